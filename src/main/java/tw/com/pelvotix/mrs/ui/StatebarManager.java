/*
 * Drives one status bar for a radio channel: a disabled seek bar with min, max and current labels
 * in percent, up to three state boxes of which the matching one is filled, and a checkbox that
 * flips the channel's transmitter reverse sign. The constructor binds the views and the checkbox
 * listener. initRadioBar must run before updateRadioBarValue, because it loads radioDatas,
 * radioName and the UI range that setRadioBarValue reads. Each value update moves the bar, marks
 * out-of-range values in red and refreshes the state boxes.
 */
package tw.com.pelvotix.mrs.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Property;
import tw.com.pelvotix.mrs.struct.Radio;
import tw.com.pelvotix.mrs.struct.RadioDatas;

public class StatebarManager {
	
	private static final String TAG = "MRSStatebarManager";
	private static final boolean DEBUG = true;

	private Context mContext;
	private MRS mrs ;	
	private View view; 
	private RadioDatas radioDatas ;
	private Property pro;
	/**
	 * Supplies the edge count and edge thresholds that setState uses to pick a box.
	 */
	private RadioDatas.STATE stateInfo;
	private int paraName;
	private boolean checkBoxFlag = false;
	public TextView title;
	public ImageButton titleButton1;
	public ImageButton titleButton2;
	public LinearLayout checkBoxArea;
	public TextView checkBoxText;
	public CheckBox checkBox;
	public TextView[] stateText = new TextView[3];
	
	public TextView minValue;
	public TextView maxValue;
	public TextView value;
	public SeekBar seekBar;
	public LinearLayout valueArea;
	private int radioName;
	private int uiMin, uiMax;	
	/**
	 * Number of state boxes in use, one more than the edge count: one edge gives two boxes, two
	 * edges give three.
	 */
	private int count;


	public StatebarManager(Context context,View v, RadioDatas.STATE stateInfo, int paraName) {
		
		this.mContext = context;
		this.view = v;
		this.paraName = paraName;
		checkBoxFlag = true;
		// The listener below keeps this array. Each click changes one slot and writes the whole
		// array back through MRS.
		final int[] reverse = MRS.getTransmitterReverse();

		
		title = (TextView) view.findViewById(R.id.stb_title);
		titleButton1 = (ImageButton) view.findViewById(R.id.stb_title_button_1);
		titleButton2 = (ImageButton) view.findViewById(R.id.stb_title_button_2);
		stateText[0] = (TextView) view.findViewById(R.id.stb_state_0);
		stateText[1] = (TextView) view.findViewById(R.id.stb_state_1);
		stateText[2] = (TextView) view.findViewById(R.id.stb_state_2);
		
		
		checkBoxArea = (LinearLayout) view.findViewById(R.id.stb_title_check_box_area);
		checkBoxText = (TextView) view.findViewById(R.id.stb_title_check_box_text);
		checkBox = (CheckBox) view.findViewById(R.id.stb_title_check_box);
		checkBoxArea.setVisibility(View.VISIBLE);
		checkBoxText.setText(R.string.ppf2_transmitter_title_check_box);		
		

		this.stateInfo = stateInfo;
		this.count = stateInfo.getCount() + 1 ;
		// Boxes past count are set to GONE, so they take no layout space.
		for(int i =0; i < stateText.length ; i++){
			if (i < count) {
				stateText[i].setVisibility(View.VISIBLE);
			} else {
				stateText[i].setVisibility(View.GONE);	
			}		
		}
		
		minValue = (TextView) view.findViewById(R.id.stb_min_value);
		maxValue = (TextView) view.findViewById(R.id.stb_max_value);
		value = (TextView) view.findViewById(R.id.stb_value);
		seekBar = (SeekBar) view.findViewById(R.id.stb_seekbar);
		valueArea = (LinearLayout) view.findViewById(R.id.stb_value_area);
		valueArea.setVisibility(View.GONE);
		
		checkBox.setOnClickListener( new View.OnClickListener() {                 
			public void onClick(View v) {
		
				// Checked means reversed: the slot becomes -1, and unchecked restores 1.
				// updateRadioBarTitleCheckBox reads this same encoding back.
				if(checkBox.isChecked())	{
					reverse[paraName] = -1;
					MRS.setTransmitterReverse(reverse);					
				} else{
					reverse[paraName] = 1;
					MRS.setTransmitterReverse(reverse);
				}

			}
		}); 		

	}
	
	
	/**
	 * Syncs the checkbox with the stored reverse array. Only -1 counts as checked, so any other
	 * value shows unchecked.
	 */
	public void updateRadioBarTitleCheckBox(){

		int[] reverse = MRS.getTransmitterReverse();
		if (checkBoxFlag) {
			if (reverse[paraName] == -1) {				
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);				
			}
		} 
	}
		
		
	public void initRadioBar(int name) {		
		
		// The bar only displays the value, so dragging it is turned off.
		seekBar.setEnabled(false);
		radioDatas = MRS.getRadio();
		radioName = name;
		pro = radioDatas.getProperty(radioName);				
		uiMin = (int) radioDatas.ParserMCUtoUI(radioName, pro.minValue);		
		uiMax = (int) radioDatas.ParserMCUtoUI(radioName, pro.maxValue);

		// The bar runs from 0 to uiMax-uiMin, so progress is the UI value offset by uiMin. For
		// example, a range of -100..100 gives a max of 200.
		seekBar.setMax( uiMax - uiMin );
		minValue.setText(String.valueOf( uiMin ) + "%");
		maxValue.setText(String.valueOf( uiMax ) + "%");
	
		// Starts from the property's default value. updateRadioBarValue later shows the live
		// value.
		setRadioBarValue(pro.getDefaultValue());					
	
	}	
	
	
	/**
	 * Needs initRadioBar first, which sets radioDatas and radioName.
	 */
	public void updateRadioBarValue() {	
		
		setRadioBarValue(radioDatas.get(radioName));			

	}
		
	
	private void setRadioBarValue(float data) {		
		// The raw value is converted to UI percent and truncated to an int before the offset. With
		// uiMin -100 and uiMax 100, a UI value of 50 gives progress 150. A value of 120 gives 220,
		// which is pinned to 200 and flagged red.
		int val = (int) radioDatas.ParserMCUtoUI(radioName, data);	
		value.setText(String.valueOf(val) + "%");			
		int progress = val - uiMin;
		
		if(progress > seekBar.getMax()){
			seekBar.setProgress(seekBar.getMax());
			setRadioError(true);	
		} else if(progress < 0){
			seekBar.setProgress(0);
			setRadioError(true);	
		}else{
			seekBar.setProgress(progress);	
			setRadioError(false);	
		}	
		// CH7 is shown as a three-position switch: raw 0, 1 and 2 set the bar to empty, half and
		// full. This overrides the position set above, while the error colour set above stays.
		if(radioName == Radio.CH7.Idx){
			if(data == 2){
				seekBar.setProgress(seekBar.getMax());
			} else if (data == 1 ){
				seekBar.setProgress(seekBar.getMax() / 2);
			} else {
				seekBar.setProgress(0);
			}
		}
		
		setState(data);
	}	
		
	/**
	 * A blank error string still makes the TextView show its error icon, and null clears it. The
	 * text turns red, or back to white.
	 */
	private void setRadioError(boolean enable){
		
		if(enable){
			value.setError(" ");
			value.setTextColor(0xFFFF0000);			
		}
		else{
			value.setError(null);	
			value.setTextColor(0xFFFFFFFF);
		}	
	}

	/**
	 * Maps the raw value to a box by its edges. With one edge, values up to edge[0] are state 0
	 * and values above it are state 1. With two edges, (edge[0], edge[1]] is state 1 and anything
	 * above edge[1] is state 2. For example, with edges 10 and 20, the value 15 gives state 1.
	 */
	private void setState(float data) {

		int state;
		float[] edge = stateInfo.getEdge();	
		
		if(stateInfo.getCount() ==1){
			if (data <= edge[0]) {
				state = 0;
			} else{
				state = 1;
			}
		} else {
			if (data <= edge[0]) {
				state = 0;
			} else if (edge[0] < data && data <= edge[1] ){
				state =1; 		
			} else {
				state = 2;
			}
		}			
		
		// For CH7 the raw value picks the box directly, and any value other than 0 or 1 lands in
		// box 2.
		if(radioName == Radio.CH7.Idx){
			if(data == 0){
				state = 0;
			} else if( data == 1){
				state = 1;
			} else {
				state = 2;
			}
		}
		
		// The box matching state is filled, and every other box in use is reset to the outline.
		for(int i =0 ;i< count;i++){	
		    if(i == state){
		    	stateText[i].setBackgroundResource(R.drawable.state_box_fill);
		    }else{
		    	stateText[i].setBackgroundResource(R.drawable.state_box);	
		    }	    	
		    
		}
		
	}	
	
	
}
