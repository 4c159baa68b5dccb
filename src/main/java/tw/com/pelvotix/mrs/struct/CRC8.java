/*
 * Computes an 8-bit CRC over the whole array, low bit first; an empty array returns 0.
 */
package tw.com.pelvotix.mrs.struct;

public class CRC8 {
	// CRC-8/MAXIM (Dallas 1-Wire): polynomial 0x31 reflected (0x8C), initial value 0.
	public static byte calcCrc8(byte[] data){
		int crc = 0;
		for(byte b : data){
			crc ^= b & 0xFF;
			for(int bit=0;bit<8;bit++)
				crc = ((crc & 0x01) != 0) ? (crc >>> 1) ^ 0x8C : crc >>> 1;
		}
		return (byte) crc;
	}
}
