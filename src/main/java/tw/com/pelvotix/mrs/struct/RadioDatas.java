/*
 * Holds one float per radio channel, indexed by Radio.Idx, beside a static Property table that
 * each constructor call refills with every channel's range, default and scale. Most channels span
 * -1000 to 1000 with zoom 10, so UI 50 maps to MCU 500 and MCU 1000 back to UI 100. Values are
 * read and written through synchronized accessors. The nested STATE enum records how many
 * positions a switch function has and the edge values separating them.
 */
package tw.com.pelvotix.mrs.struct;

import java.util.Arrays;

public class RadioDatas{
   	private static final int Length = Radio.Length.Idx;				
   	private static Property[] Property = new Property[Length];	// min & max	
   	private float[] Data = new float [Length];					// value			
	public RadioDatas(){
		Property[Radio.CH1.Idx] =	new Property(-1000,	1000,	0,	10,	0);
		Property[Radio.CH2.Idx] =	new Property(-1000,	1000,	0,	10,	0);
		Property[Radio.CH3.Idx] =	new Property(-1000,	1000,	0,	10,	0);
		Property[Radio.CH4.Idx] =	new Property(-1000,	1000,	0,	10,	0);
		Property[Radio.CH5.Idx] =	new Property(-1000,	1000,	0,	10,	0);
		// CH6 starts at its minimum, -1000, unlike the other wide channels, which start at 0.
		Property[Radio.CH6.Idx] =	new Property(-1000,	1000,	-1000,	10,	0);
		Property[Radio.CH7.Idx] =	new Property(-1000,	1000,	0,	10,	0);
		Property[Radio.CH8.Idx] =	new Property(-1000,	1000,	0,	10,	0);
		// CH9 is a 0-to-1 channel with zoom 1, so its UI and MCU values are equal.
		Property[Radio.CH9.Idx] =	new Property(0,	1,	0,	1,	0);
		Property[Radio.CH10.Idx] =	new Property(-1000,	1000,	0,	10,	0);

		for(int i=0;i<Length;i++)
			if(Property[i] != null)	
				Data[i] = Property[i].getDefaultValue();
	}
		
	public synchronized float[] getData(){return Data;}
	/**
	 * Widens each incoming short into the existing float array in place; a length mismatch leaves
	 * all values untouched.
	 */
	public synchronized void setData(short[] data){
		if(Data.length == data.length){
			for(int i=0;i<data.length;i++)
				Data[i] = data[i];
		}
	}
	public synchronized void clearData(){
		Arrays.fill(Data, 0);
	}
	public synchronized float get(int radioIdx){
		return Data[radioIdx];
	}
	public synchronized void set(int radioIdx, float data){
		Data[radioIdx] = data;
	}
	public Property getProperty(int radioIdx){
		return Property[radioIdx];
	}
	public float ParserUItoMCU(int radioIdx, float data){
		return Property[radioIdx].zoom * data + Property[radioIdx].offset;
	}
	public float ParserMCUtoUI(int radioIdx, float data){
		return (data - Property[radioIdx].offset) / Property[radioIdx].zoom;
	}
	
	public enum STATE{
		/**
		 * Two positions use both edges; LandingGear's count of 1 makes getEdge return only its
		 * first edge, 0.
		 */
		FlightMode(2, -10, 60),
		Gimbal(2, 0.0f, 450),
		LandingGear(1, 0, 0);
		
		private int count;
		private float edge1;
		private float edge2;
		
		STATE(int count, float edge1, float edge2){
			this.count = count;
			this.edge1 = edge1;
			this.edge2 = edge2;
		}
		public int getCount(){
			return count;
		}
		/**
		 * Builds a new array on each call, so callers may change it without affecting the enum
		 * constant.
		 */
		public float[] getEdge(){
			float[] edge; 
			if(count == 1){
				edge = new float[]{edge1};
			}else{
				edge = new float[]{edge1, edge2};
			}
			return edge;
		}
		
	}

}
