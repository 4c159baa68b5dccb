/*
 * Static helpers that turn char, int, short and float values and arrays into byte arrays and back
 * through java.nio buffer views. A newly allocated or wrapped ByteBuffer is big-endian, so every
 * conversion here reads and writes the most significant byte first. SwapByteArrayOrderType
 * reverses bytes inside each 2- or 4-byte group to move between that order and the opposite one.
 * The byte-to-array converters return null when the byte count is not a whole multiple of the
 * element width instead of dropping the leftover bytes.
 */
package tw.com.pelvotix.mrs.struct;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class Parser {
	public static final int BYTE_SIZE_CHAR  = Character.SIZE/8;// 2 byte
	public static final int BYTE_SIZE_FLOAT = Float.SIZE/8;	   // 4 byte
	public static final int BYTE_SIZE_INT   = Integer.SIZE/8;  // 4 byte
	public static final int BYTE_SIZE_SHORT = Short.SIZE/8;    // 2 byte
	
	/**
	 * The order-type codes equal the element widths, so SwapByteArrayOrderType can use the code
	 * directly as its group size.
	 */
	public static final int ORDER_TYPE_FLOAT= BYTE_SIZE_FLOAT;
	public static final int ORDER_TYPE_INT  = BYTE_SIZE_INT;
	public static final int ORDER_TYPE_SHORT= BYTE_SIZE_SHORT;
	//---------------------------------------------------------------------------------------
	public static char[] IntArrayToCharArray(int[] iData){
		// The cast keeps only the low 16 bits of each int, so values outside 0 to 65535 wrap.
		char[] cData = new char[iData.length];
		for(int i=0;i<iData.length;i++)
			cData[i] = (char) iData[i];
		return cData;
	}
	public static int[] CharArrayToIntArray(char[] cData){
		int[] iData = new int[cData.length];
		for(int i=0;i<cData.length;i++)
			iData[i] = cData[i];
		return iData;
	}
	//---------------------------------------------------------------------------------------
	public static byte[] CharArrayToByteArray(char[] cData){
		// The char view writes through into byteBuffer but has its own position, so byteBuffer is
		// still at position 0 and get copies every written byte.
		ByteBuffer byteBuffer = ByteBuffer.allocate(cData.length*BYTE_SIZE_CHAR);
		CharBuffer charBuffer = byteBuffer.asCharBuffer();
		byte[] bData = new byte[cData.length*BYTE_SIZE_CHAR];
		charBuffer.put(cData);
		byteBuffer.get(bData);
		return bData;
	}
	public static char[] ByteArrayToCharArray(byte[] bData){
		if((bData.length % BYTE_SIZE_CHAR) != 0)return null;
		ByteBuffer byteBuffer = ByteBuffer.wrap(bData);
		CharBuffer charBuffer = byteBuffer.asCharBuffer();
		char cData[] = new char[bData.length/BYTE_SIZE_CHAR];
		charBuffer.get(cData);
		return cData;
	}
	//--------------------------------------------------------------------------------------
	public static byte[] FloatArrayToByteArray(float[] fData){
		ByteBuffer byteBuffer = ByteBuffer.allocate(fData.length*BYTE_SIZE_FLOAT);
		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
		byte[] bData = new byte[fData.length*BYTE_SIZE_FLOAT];
		floatBuffer.put(fData);
		byteBuffer.get(bData);
		return bData;
	}	
	public static byte[] FloatToByteArray(float fData){
		ByteBuffer byteBuffer = ByteBuffer.allocate(BYTE_SIZE_FLOAT);
		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
		byte[] bData = new byte[BYTE_SIZE_FLOAT];
		floatBuffer.put(fData);
		byteBuffer.get(bData);
		return bData;
	}
	/**
	 * Reads only the first four bytes; a shorter array throws BufferUnderflowException.
	 */
	public static float ByteArrayToFloat(byte[] bData){
		ByteBuffer byteBuffer = ByteBuffer.wrap(bData);
		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
		return floatBuffer.get();
	}
	public static float[] ByteArrayToFloatArray(byte[] bData){
		if((bData.length % BYTE_SIZE_FLOAT) != 0)return null;
		ByteBuffer byteBuffer = ByteBuffer.wrap(bData);
		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
		float fData[] = new float[bData.length/BYTE_SIZE_FLOAT];
		floatBuffer.get(fData);
		return fData;
	}
	public static short[] ByteArrayToShortArray(byte[] bData){
		if((bData.length % BYTE_SIZE_SHORT) != 0)return null;
		ByteBuffer byteBuffer = ByteBuffer.wrap(bData);
		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
		short sData[] = new short[bData.length/BYTE_SIZE_SHORT];
		shortBuffer.get(sData);
		return sData;
	}
	//--------------------------------------------------------------------------------------
	//Byte to unsigned char(0~255)
	public static int unsignedByteToInt(byte b) { 
		// Masking with 0xFF drops sign extension, e.g. byte -1 becomes 255.
		return (int)b & 0xFF;
	}	
	//--------------------------------------------------------------------------------------
	public static byte[] SwapByteArrayOrderType(byte[] inData, int orderType){
		byte[] outData = new byte[inData.length];
		// Any code other than 2 or 4 returns null, as does an input whose length is not a multiple
		// of the group size.
		if(	(orderType != ORDER_TYPE_FLOAT)&&
			(orderType != ORDER_TYPE_INT)&&
			(orderType != ORDER_TYPE_SHORT))
				return null;
		if((inData.length % orderType) != 0)return null;
		// Each output byte comes from the mirror position in the same group, and j advances one
		// group after the group's last byte, e.g. orderType 4 turns a0 a1 a2 a3 b0 b1 b2 b3 into
		// a3 a2 a1 a0 b3 b2 b1 b0.
		for(int i=0, j=0, factor=orderType; i<inData.length;i++){
			outData[i]=inData[factor-1-(i%factor)+j];
			if((factor-1-(i%factor)) == 0)
				j += factor;
		}
		return outData;
	}
	//--------------------------------------------------------------------------------------
	public static byte[] IntToByteArray(int iData){
		ByteBuffer byteBuffer = ByteBuffer.allocate(BYTE_SIZE_INT);
		IntBuffer intBuffer = byteBuffer.asIntBuffer();
		byte[] bData = new byte[BYTE_SIZE_INT];
		intBuffer.put(iData);
		byteBuffer.get(bData);
		return bData;
	}
	/**
	 * Like ByteArrayToFloat, needs at least four bytes and ignores any beyond them.
	 */
	public static int ByteArrayToInt(byte[] bData){
		ByteBuffer byteBuffer = ByteBuffer.wrap(bData);
		IntBuffer intBuffer = byteBuffer.asIntBuffer();
		return intBuffer.get();
	}
	//--------------------------------------------------------------------------------------	
	public static char ByteArrayToChar(byte[] bData){
		ByteBuffer byteBuffer = ByteBuffer.wrap(bData);
		CharBuffer charBuffer = byteBuffer.asCharBuffer();
		return charBuffer.get();
	}	
	public static byte[] CharToByteArray(char cData){
		ByteBuffer byteBuffer = ByteBuffer.allocate(BYTE_SIZE_CHAR);
		CharBuffer charBuffer = byteBuffer.asCharBuffer();
		byte[] bData = new byte[BYTE_SIZE_CHAR];
		charBuffer.put(cData);
		byteBuffer.get(bData);
		return bData;
	}
	/**
	 * Despite the singular name this packs a whole short array, two big-endian bytes per element.
	 */
	public static byte[] ShortToByteArray(short[] sData){
		ByteBuffer byteBuffer = ByteBuffer.allocate(sData.length*BYTE_SIZE_SHORT);
		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
		byte[] bData = new byte[sData.length*BYTE_SIZE_SHORT];
		shortBuffer.put(sData);
		byteBuffer.get(bData);
		return bData;
	}
}
