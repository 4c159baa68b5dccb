/*
 * Names ten radio channels; Length's ordinal, 10, sizes channel arrays.
 */
package tw.com.pelvotix.mrs.struct;

public enum Radio{					
	CH1,	
	CH2,
	CH3,	
	CH4,
	CH5,	
	CH6,
	CH7,	
	CH8,
	CH9,	
	CH10,
	Length;	
	public int Idx = ordinal();		
}
