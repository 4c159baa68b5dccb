/*
 * Computes a 16-bit CRC over data's first len bytes.
 */
package tw.com.pelvotix.mrs.struct;

public class CRC16 {
	/**
	 * The YMODEM checksum, CRC-16/XMODEM: polynomial 0x1021, initial value 0, no reflection.
	 * Returns 0 to 0xFFFF.
	 */
	public static int getCRC1021(byte[] data, int len){
		int crc = 0;
		for(int i=0;i<len;i++){
			crc ^= (data[i] & 0xFF) << 8;
			for(int bit=0;bit<8;bit++)
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		// Bits shifted above bit 15 never reach the low 16 bits, so one final mask is enough.
		return crc & 0xFFFF;
	}
}
