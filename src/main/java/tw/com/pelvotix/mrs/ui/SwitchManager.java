/*
 * Binds a pair of buttons to a two-valued parameter: one button stands for its property's
 * minValue, the other for its maxValue, and the button matching the current value is filled. The
 * constructor's direction flag picks the layout: false puts max on button 0, true puts min there.
 * initParameterSwitch must run before updateParameterSwitch or any click, since it loads the
 * parameter data, the property and the click listeners. A click writes the new value and reports
 * the parameter name to MRS.
 */
package tw.com.pelvotix.mrs.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Property;

public class SwitchManager {
	
	private static final String TAG = "MRSSwitchManager";
	private static final boolean DEBUG = true;	
	
	/**
	 * Values for the constructor's Dir argument. LEFT makes button 0 the max side, and RIGHT makes
	 * it the min side.
	 */
	public static final boolean DIR_LEFT_1 = false;
	public static final boolean DIR_RIGHT_1 = true;

	private boolean DirectionFlag = false;
	private Context mContext;
	private View v;
	public Button[] switchs  = new Button[2];
	ParamDatas para;
	Property pro;	
	int paraName;	
	
	public SwitchManager(Context context,View view,boolean Dir) {
		mContext = context;
		v = view;
		DirectionFlag = Dir;
		switchs[0] = (Button) v.findViewById(R.id.sw_switch_0);
		switchs[1] = (Button) v.findViewById(R.id.sw_switch_1);		
	}
	
	public void initParameterSwitch(int name){
		paraName = name;
		para = MRS.getParameter();
		pro = para.getProperty(paraName);
				
		if(DirectionFlag){
			setOnClickListenerRight();
		}else{
			setOnClickListenerLeft();
		}		
	}
	
	/**
	 * Only an exact float match with maxValue fills the max side. Any other value, not just
	 * minValue, fills the min side.
	 */
	public void updateParameterSwitch() {
		
		  if(para.get(paraName) == pro.maxValue){
			  if(!DirectionFlag){
				switchs[0].setBackgroundResource(R.drawable.state_box_fill);
				switchs[1].setBackgroundResource(R.drawable.state_box);   
			  }else{
				switchs[0].setBackgroundResource(R.drawable.state_box);
				switchs[1].setBackgroundResource(R.drawable.state_box_fill);		    		  
			  }
		  }else{				    
			  if(!DirectionFlag){
				switchs[0].setBackgroundResource(R.drawable.state_box);
				switchs[1].setBackgroundResource(R.drawable.state_box_fill);		    		  
			  }else{
				switchs[0].setBackgroundResource(R.drawable.state_box_fill);
				switchs[1].setBackgroundResource(R.drawable.state_box);  		   
			  }
		  }	    

	}		
	
	
	/**
	 * Button 0 is min and button 1 is max. Clicking the side whose value is already set does
	 * nothing, so nothing is written or reported again. The highlight changes before the value is
	 * stored.
	 */
	private void setOnClickListenerRight() {
		switchs[0].setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(para.get(paraName) != pro.minValue){
					switchs[0].setBackgroundResource(R.drawable.state_box_fill);
					switchs[1].setBackgroundResource(R.drawable.state_box);  
		    		setMCUValue(pro.minValue);
		    	}
		    }
		});
		
		switchs[1].setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(para.get(paraName) != pro.maxValue){
					switchs[0].setBackgroundResource(R.drawable.state_box);
					switchs[1].setBackgroundResource(R.drawable.state_box_fill);		    		
		    		setMCUValue(pro.maxValue);
		    	}
		    }
		});		  
	}	
	
	/**
	 * Mirror of the right layout: button 0 writes maxValue and button 1 writes minValue, with the
	 * same guard against writing an unchanged value.
	 */
	private void setOnClickListenerLeft() {
		switchs[0].setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(para.get(paraName) != pro.maxValue){
					switchs[0].setBackgroundResource(R.drawable.state_box_fill);
					switchs[1].setBackgroundResource(R.drawable.state_box);  
		    		setMCUValue(pro.maxValue);
		    	}
		    }
		});
		
		switchs[1].setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(para.get(paraName) != pro.minValue){
					switchs[0].setBackgroundResource(R.drawable.state_box);
					switchs[1].setBackgroundResource(R.drawable.state_box_fill);		    		
		    		setMCUValue(pro.minValue);
		    	}
		    }
		});	 
	}
	
	
	/**
	 * Stores the value in the shared parameter data first, then tells MRS which parameter changed.
	 */
	private void setMCUValue(float data){		
		para.set(paraName,data);
		MRS.setUpdateParaName(paraName);
	}
	
}
