/*
 * Checks the struct helpers in plain JUnit with no Android runner: Parser's byte-order swaps and
 * conversions, ParamDatas' defaults, reset and rounding, and CRC16 against a known check value.
 */
package tw.com.pelvotix.mrs.struct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StructRulesTest {

	@Test
	public void swapTurnsEachGroupAroundAndRefusesBadShapes() {
		byte[] be = Parser.ShortToByteArray(new short[]{0x1234, -2});
		// ShortToByteArray writes the high byte first, so swapping each two-byte group gives 34 12
		// FE FF.
		assertArrayEquals(new byte[]{0x34, 0x12, (byte) 0xFE, (byte) 0xFF},
				Parser.SwapByteArrayOrderType(be, Parser.ORDER_TYPE_SHORT));
		byte[] f = Parser.FloatToByteArray(1.5f);
		byte[] le = Parser.SwapByteArrayOrderType(f, Parser.ORDER_TYPE_FLOAT);
		assertArrayEquals(new byte[]{f[3], f[2], f[1], f[0]}, le);
		assertEquals(1.5f, Parser.ByteArrayToFloat(Parser.SwapByteArrayOrderType(le, Parser.ORDER_TYPE_FLOAT)), 0);
		// A length that is not a multiple of the group size, or the order type 3, gives null
		// instead of a partial result.
		assertNull(Parser.SwapByteArrayOrderType(new byte[3], Parser.ORDER_TYPE_SHORT));
		assertNull(Parser.SwapByteArrayOrderType(new byte[6], 3));
		assertNull(Parser.ByteArrayToShortArray(new byte[3]));
		assertEquals(255, Parser.unsignedByteToInt((byte) -1));
	}

	@Test
	public void paramDatasStartAtDefaultsAndConvertUiToMcu() {
		ParamDatas p = new ParamDatas();
		assertEquals(300f, p.get(Param.PowerOffTime.Idx), 0);
		assertEquals(10.5f, p.get(Param.LPLevel1_Voltage.Idx), 0);
		assertEquals(1f, p.get(Param.CMDSource.Idx), 0);
		p.set(Param.CMDSource.Idx, 5);
		p.setToDefault(Param.CMDSource.Idx);
		assertEquals(1f, p.get(Param.CMDSource.Idx), 0);
		assertEquals(4f, p.ParserUItoMCU(Param.CMDSource.Idx, 4), 0);
		assertEquals(true, p.equalsUIvsMCU(Param.FlightMode.Idx, 2));
		// round(10.456, 2) gives 10.46, while a negative count of places gives 0.
		assertEquals(10.46f, p.round(10.456f, 2), 0.0001f);
		assertEquals(0f, p.round(10.456f, -1), 0);
	}

	@Test
	public void crc16IsTheXmodemChecksum() {
		// 0x31C3 is the known CRC-16/XMODEM check value for the nine ASCII digits. With a start
		// value of 0, 128 zero bytes keep the CRC at 0.
		assertEquals(0x31C3, CRC16.getCRC1021("123456789".getBytes(), 9));
		assertEquals(0, CRC16.getCRC1021(new byte[128], 128));
	}
}
