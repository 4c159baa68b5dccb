/*
 * Describes one setting: its allowed range, a list of candidate defaults with the active one
 * chosen by defaultIdx, and a zoom and offset that ParamDatas and RadioDatas use to scale between
 * UI and MCU units.
 */
package tw.com.pelvotix.mrs.struct;

public class Property{
	public 	float minValue;
	public 	float maxValue;
	private int defaultIdx = 0;
	private float defaultValue[];
	public 	float zoom ;
	public  float offset;
	public Property(float minValue, float maxValue, float[] defaultValue, float zoom, float offset){
		this.minValue = minValue;
		this.maxValue = maxValue;
		// Keeps the caller's array, so later writes to it change the defaults seen here.
		this.defaultValue = defaultValue;
		this.zoom = zoom;
		this.offset = offset;
	}
	public Property(float minValue, float maxValue, float defaultValue, float zoom, float offset){
		this(minValue, maxValue, new float[]{defaultValue}, zoom, offset);
	}
	/**
	 * Not range-checked; an index past the default list makes getDefaultValue throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setDefaultIdx(int Idx){
		defaultIdx = Idx;
	}
	public float getDefaultValue(){
		return defaultValue[defaultIdx];
	}
}
