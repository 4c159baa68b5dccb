/*
 * Keeps one float value per Param index, with a class-wide Property table giving each index its
 * range, default and UI-to-MCU scale and offset. The constructor fills that static table, so every
 * new instance rewrites entries shared by all instances, and then seeds this instance's values
 * from the defaults. Indexes the constructor does not assign keep a null Property and start at 0.
 * Value access is synchronized on the instance, while the conversion helpers read the shared table
 * without locking.
 */
package tw.com.pelvotix.mrs.struct;

import java.util.Arrays;

public class ParamDatas {
   	private static final int Length = Param.Length.Idx;				
   	/**
   	 * Static, so one table serves every ParamDatas instance; only the nine indexes set in the
   	 * constructor are non-null.
   	 */
   	private static Property[] Property = new Property[Length];	// min & max	
   	private float[] Data = new float [Length];					// value			
	public ParamDatas(){
		Property[Param.PowerOffEnable.Idx] = 	new Property(0,		1,		0,	      	1, 	0);
		Property[Param.PowerOffTime.Idx] = 		new Property(300,	600,	300, 	  	1,  0);
		Property[Param.CMDSource.Idx] = 		new Property(0,		8,		1,	      	1,  0);
		Property[Param.FlightMode.Idx] = 		new Property(1,		2,		2,	     	1,  0);
		Property[Param.multiRotorMode.Idx] = 	new Property(0,		5,		0,	    	1, 	0);
		Property[Param.LPLevel1_Voltage.Idx] =  new Property(10,	11,		10.5f,		1, 	0);
		Property[Param.LPLevel2_Voltage.Idx] =  new Property(13.5f,	14.5f,	14,	1, 	0);
		Property[Param.MotorPowerOffTime.Idx] = new Property(30,	180,	0,		1, 	0);
		Property[Param.MotorPowerEnable.Idx] = 	new Property(0,		1,		1,		1, 	0);
		// initial
		for(int i=0;i<Length;i++)
			if(Property[i] != null)	
				Data[i] = Property[i].getDefaultValue();
	}
	//--------------------------------------------------------------------------------------
	public void setMultiRotorType(){
		int type = (int) Data[Param.multiRotorMode.Idx];
	}
	/**
	 * Returns the live array, so callers writing into it change this object's values directly.
	 */
	public synchronized float[] getData(){return Data;}
	/**
	 * Takes the caller's array itself rather than copying it, and a length mismatch is silently
	 * ignored.
	 */
	public synchronized void setData(float[] data){
		if(Data.length == data.length)
			Data = data;
	}
	public synchronized void clearData(){Arrays.fill(Data, 0);}																					
	public synchronized float get(int name){
		return Data[name];
	}
	public synchronized void set(int name, float data){
		Data[name] = data;
	}
	//--------------------------------------------------------------------------------------
	public Property getProperty(int name){
		return Property[name];
	}
	/**
	 * Every entry here has zoom 1 and offset 0, so this currently returns data unchanged; a null
	 * entry throws NullPointerException.
	 */
	public float ParserUItoMCU(int name, float data){
		return Property[name].zoom * data + Property[name].offset;
	}
	public float ParserMCUtoUI(int name, float data){
		return (data - Property[name].offset) / Property[name].zoom;
	}
	public boolean equalsUIvsMCU(int name, float uiData){
		float mcuData = ParserUItoMCU(name,uiData);
		// Exact float equality, so a UI value matches only if scaling reproduces the stored bits
		// precisely.
		return mcuData == get(name);
	}
	//--------------------------------------------------------------------------------------

	/*--------------------------------------------------------
	 * Item			: Default
	 *-------------------------------------------------------- */
	public synchronized void setToDefault(int name){
		Data[name] = Property[name].getDefaultValue();
	}		
	//--------------------------------------------------------------------------------------
	public float round(float in, int point){
		if(point<0) return 0;
		float out=0;
		float	figure = (float) Math.pow( 10, point);
		int temp = (int) ((in * figure ) + 0.5);
		out = temp / figure;
		return out;
	}
}
