/*
 * Names the parameters in a fixed order; Idx copies ordinal(), so reordering or inserting
 * constants shifts every index.
 */
package tw.com.pelvotix.mrs.struct;

public enum Param{
	PowerOffEnable,
	PowerOffTime,
	CMDSource,
	FlightMode,
	multiRotorMode,
	LPLevel1_Voltage,
	LPLevel2_Voltage,
	MotorPowerOffTime,
	MotorPowerEnable,
	/**
	 * Sentinel: its Idx equals the parameter count and sizes the arrays.
	 */
	Length;
	public int Idx = ordinal();
}
