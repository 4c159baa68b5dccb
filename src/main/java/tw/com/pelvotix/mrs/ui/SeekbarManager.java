/*
 * Binds the seek bar, value text and min/max labels inside one supplied view either to a radio
 * channel, shown read-only, or to a parameter the user can edit, converting between stored
 * MCU-scale floats and integer UI values with ParserMCUtoUI and ParserUItoMCU. Progress is always
 * the UI value minus uiMin, and a value outside the bar is clamped and the value text turned red.
 * initRadioBar or initParameterBar must run before the matching update method, because they look
 * up the views, pick the data source and set uiMin. An optional title check box writes per-channel
 * reverse flags back through MRS.setTransmitterReverse.
 */
package tw.com.pelvotix.mrs.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Property;
import tw.com.pelvotix.mrs.struct.Radio;
import tw.com.pelvotix.mrs.struct.RadioDatas;

public class SeekbarManager {
	private static final boolean D = true;
	
	private static final String TAG = "MRSSeekbarManager";
	public Button btnPlus, btnMinus;
	public SeekBar seekBar;
	public TextView value, title, minText, maxText, minValue, maxValue;
	/**
	 * Range ends in UI units, computed once by the init methods; progress 0 stands for uiMin.
	 */
	private int uiMin, uiMax;
	/**
	 * paraName also serves as the channel index for the title check box.
	 */
	private int paraName, radioName;
	private Context mContext;
	private ParamDatas para;
	private Property pro;
	private RadioDatas radioDatas;
	private View v;
	
	/**
	 * The first auto-repeat fires 500 ms after a press; later repeats wait 100, then 60, then 20
	 * ms.
	 */
	private static final int REPEAT_TIME_START = 500;
    private static final int REPEAT_TIME_LEVEL_1 = 100;
    private static final int REPEAT_TIME_LEVEL_2 = 60;
	private static final int REPEAT_TIME_LEVEL_3 = 20;
	
	private static final int REPEAT_N_LEVEL_1 = 1;
    private static final int REPEAT_N_LEVEL_2 = 2;
	private static final int REPEAT_N_LEVEL_3 = 3;
	
	/**
	 * Repeat counts at which the speed changes: with these values, repeats 1 to 9 step by 1 every
	 * 100 ms, the 10th switches to 60 ms, the 30th to 20 ms, and the 50th and 80th raise the step
	 * to 2 and then 3.
	 */
	private static final int REPEAT_EDGE_1 = 10;
	private static final int REPEAT_EDGE_2 = 30;
	private static final int REPEAT_EDGE_3 = 50;
	private static final int REPEAT_EDGE_4 = 80;
	
	private static final String UNIT_PERCENTAGE = "%";
	/**
	 * Appended to every number shown; radio bars keep the percent default, and initParameterBar
	 * replaces it.
	 */
	public String unit = UNIT_PERCENTAGE;
	
	public LinearLayout checkBoxArea;
	public TextView checkBoxText;
	public CheckBox checkBox;
	public RelativeLayout titleArea;
	public LinearLayout maxminTextArea;
	/**
	 * Set only by initRadioBarTitleCheckBox, so updateRadioBarTitleCheckBox does nothing until the
	 * check box views and para exist.
	 */
	private boolean checkBoxFlag = false;
	/**
	 * Taken when the object is built; the check box listener edits this array and hands the whole
	 * array back to MRS.
	 */
	private int[] reverse = MRS.getTransmitterReverse();
	
	/**
	 * Only stores the context and root view; every view lookup happens in the init methods.
	 */
	public SeekbarManager(Context context, View view) {
		this.mContext = context;
		this.v = view;
	}
	
	/**
	 * The bar is disabled, so it only displays the channel; it starts at the property's default
	 * value.
	 */
	public void initRadioBar(int Name) {
		this.title = (TextView) v.findViewById(R.id.sbr_title);
		this.minText = (TextView) v.findViewById(R.id.sbr_min_text);
		this.maxText = (TextView) v.findViewById(R.id.sbr_max_text);
		this.minValue = (TextView) v.findViewById(R.id.sbr_min_value);
		this.maxValue = (TextView) v.findViewById(R.id.sbr_max_value);
		this.value = (TextView) v.findViewById(R.id.sbr_value);
		this.seekBar = (SeekBar) v.findViewById(R.id.sbr_seekbar);
		seekBar.setEnabled(false);
		
		radioDatas = MRS.getRadio();
		radioName = Name;
		pro = radioDatas.getProperty(radioName);
		
		uiMin = (int)radioDatas.ParserMCUtoUI(radioName, pro.minValue);
		uiMax = (int)radioDatas.ParserMCUtoUI(radioName, pro.maxValue);
		
		// abs keeps the maximum non-negative even when the converted minimum is larger than the
		// converted maximum.
		seekBar.setMax(Math.abs(uiMax-uiMin));

		minValue.setText(String.valueOf(uiMin)+unit);
		maxValue.setText(String.valueOf(uiMax)+unit);
		
		setRadioBarValue(pro.getDefaultValue());
	}
	
	public void updateRadioBarValue() {		
		setRadioBarValue(radioDatas.get(radioName));
	}
	
	/**
	 * Converts the MCU value to an integer UI value, shows it, then offsets it by uiMin to get
	 * progress, clamping to 0..max and flagging the error colour when clamped.
	 */
	private void setRadioBarValue(float data) {
		// snap values close to the full range to the range end
		if (data >= 995.0F && data < 1000.0F) {
			data = 1000.0F;
        } else if (data > -1000.0F && data <= -995.0F) {
        	data = -1000.0F;
        }
		
		// CH2 shows the negated value and uses the negated sum as progress: with uiMin -100 and a
		// converted 40, the text is "-40%" and progress is -(40 + -100) = 60.
		if (radioName == Radio.CH2.Idx) {
			int val = (int)radioDatas.ParserMCUtoUI(radioName, data);
			value.setText(String.valueOf(val*-1)+unit);
			val += uiMin; //val= 啟動UI的值了
			if (val*-1 > seekBar.getMax()) {
				seekBar.setProgress(seekBar.getMax());
				setRadioError(true);
			} else if (val*-1 < 0) {
				seekBar.setProgress(0);
				setRadioError(true);
			} else {
				seekBar.setProgress(val*-1);
				setRadioError(false);
			}
		} else {
			// Example: with uiMin -100, a converted 40 shows "40%" and gives progress 140, which
			// is clamped to max and shown red if max is below 140.
			int val = (int)radioDatas.ParserMCUtoUI(radioName, data);
			value.setText(String.valueOf(val)+unit);
			val -= uiMin; //val= 啟動UI的值了 pro會儲存MC的值
			if (val > seekBar.getMax()) {
				seekBar.setProgress(seekBar.getMax());
				setRadioError(true);
			} else if (val < 0) {
				seekBar.setProgress(0);
				setRadioError(true);
			} else {
				seekBar.setProgress(val);
				setRadioError(false);
			}
		}
	}
	
	/**
	 * setError with a blank message shows only the error icon; passing null removes it.
	 */
	private void setRadioError(boolean enable) {
		if (enable) {
			value.setError(" ");
			value.setTextColor(Color.RED);
		} else {
			value.setError(null);
			value.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * On each click the command source is read again. When checked, -1 is written to the channel's
	 * reverse slot, and when unchecked, 1 is written. Command sources 2, 3, 5 and 7 send CH1, CH2,
	 * CH3 and CH4 to slots 1, 2, 0 and 3. Other sources use the channel index as the slot.
	 */
	public void initRadioBarTitleCheckBox(int Name, String text) {
		paraName = Name;
		para = MRS.getParameter();
		
		checkBoxFlag = true;
		checkBoxArea = (LinearLayout) v.findViewById(R.id.sbr_title_check_box_area);
		checkBoxText = (TextView) v.findViewById(R.id.sbr_title_check_box_text);
		checkBox = (CheckBox) v.findViewById(R.id.sbr_title_check_box);
		
		checkBoxArea.setVisibility(View.VISIBLE);
		checkBoxText.setText(text);
		
		checkBox.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// for command sources 2, 3, 5 and 7 the channels map to other reverse slots
				if (checkBox.isChecked()) {
					if (para.get(Param.CMDSource.Idx)==2.0F
					   ||para.get(Param.CMDSource.Idx)==3.0F
					   ||para.get(Param.CMDSource.Idx)==5.0F
					   ||para.get(Param.CMDSource.Idx)==7.0F) 
					{
						if (paraName==Radio.CH1.Idx) reverse[1] = -1;
						else if (paraName==Radio.CH2.Idx) reverse[2] = -1;
						else if (paraName==Radio.CH3.Idx) reverse[0] = -1;
						else if (paraName==Radio.CH4.Idx) reverse[3] = -1;
					} else {
						reverse[paraName] = -1;
					}
					MRS.setTransmitterReverse(reverse);
				} else {
					if (para.get(Param.CMDSource.Idx)==2.0F
					   ||para.get(Param.CMDSource.Idx)==3.0F
					   ||para.get(Param.CMDSource.Idx)==5.0F
					   ||para.get(Param.CMDSource.Idx)==7.0F) 
					{
						if (paraName==Radio.CH1.Idx) reverse[1] = 1;
						else if (paraName==Radio.CH2.Idx) reverse[2] = 1;
						else if (paraName==Radio.CH3.Idx) reverse[0] = 1;
						else if (paraName==Radio.CH4.Idx) reverse[3] = 1;
					} else {
						reverse[paraName] = 1;
					}
					MRS.setTransmitterReverse(reverse);
				}
			}
		});
	}
	
	/**
	 * Re-reads the reverse array from MRS into a local and ticks the box when the slot is -1. With
	 * command sources 2, 3, 5 and 7, CH1, CH2 and CH3 read slots 1, 2 and 0. Every other case
	 * reads the slot at the channel's own index.
	 */
	public void updateRadioBarTitleCheckBox() {
		int[] reverse = MRS.getTransmitterReverse();
		if (checkBoxFlag == true) {
			if (para.get(Param.CMDSource.Idx)==2.0F
			   ||para.get(Param.CMDSource.Idx)==3.0F
			   ||para.get(Param.CMDSource.Idx)==5.0F
			   ||para.get(Param.CMDSource.Idx)==7.0F) 
			{
				if (paraName==Radio.CH1.Idx) {
					if (reverse[1] == -1) {
						checkBox.setChecked(true);
					} else {
						checkBox.setChecked(false);
					}
				} 
				else if (paraName==Radio.CH2.Idx) {
					if (reverse[2] == -1) {
						checkBox.setChecked(true);
					} else {
						checkBox.setChecked(false);
					}
				} 
				else if (paraName==Radio.CH3.Idx) {
					if (reverse[0] == -1) {
						checkBox.setChecked(true);
					} else {
						checkBox.setChecked(false);
					}
				}
				else if (paraName==Radio.CH4.Idx) {
					if (reverse[paraName] == -1) {
						checkBox.setChecked(true);
					} else {
						checkBox.setChecked(false);
					}
				}
			} else {
				if (reverse[paraName] == -1) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
			}
		}
	}

	/**
	 * Progress p maps back to storage as ParserUItoMCU(p) plus the property's MCU minimum, the
	 * reverse of the offset used when displaying. The value is stored only when a drag ends, a
	 * button is clicked, or a held button is released, not on every progress change.
	 */
	public void initParameterBar(int Name, String Unit) {
		this.title = (TextView) v.findViewById(R.id.sb_title);
		this.titleArea = (RelativeLayout) v.findViewById(R.id.sb_title_area);
		this.maxminTextArea = (LinearLayout) v.findViewById(R.id.sb_max_min_text_area);
		this.minText = (TextView) v.findViewById(R.id.sb_min_text);
		this.maxText = (TextView) v.findViewById(R.id.sb_max_text);
		this.minValue = (TextView) v.findViewById(R.id.sb_min_value);
		this.maxValue = (TextView) v.findViewById(R.id.sb_max_value);
		this.value = (TextView) v.findViewById(R.id.sb_value);
		this.seekBar = (SeekBar) v.findViewById(R.id.sb_seekbar);
		this.btnPlus = (Button) v.findViewById(R.id.sb_plus);
		this.btnMinus = (Button) v.findViewById(R.id.sb_minus);

		para = MRS.getParameter();
		paraName = Name;
		pro = para.getProperty(paraName);
		uiMin = (int)para.ParserMCUtoUI(paraName, pro.minValue);
		uiMax = (int)para.ParserMCUtoUI(paraName, pro.maxValue);
		unit = Unit;
		
		// Unlike the radio bar, no abs here, so this assumes uiMax is at least uiMin.
		seekBar.setMax(uiMax-uiMin);

		minValue.setText(String.valueOf(uiMin)+unit);
		maxValue.setText(String.valueOf(uiMax)+unit);
		
		// Runs before the change listener is attached, so this first fill sets the text directly.
		updateParameterBarValue();
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float data = para.ParserUItoMCU(paraName, progress) + pro.minValue;
				value.setText(String.valueOf((int)para.ParserMCUtoUI(paraName, data))+unit);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Commits once when the drag ends, not for each intermediate position.
				float data = para.ParserUItoMCU(paraName, seekBar.getProgress()) + pro.minValue;
				para.set(paraName, data);
			}  
		});

		// A tap steps by one and stores the result immediately.
		btnPlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				seekBar.setProgress(seekBar.getProgress()+1);
				
				float data = para.ParserUItoMCU(paraName, seekBar.getProgress()) + pro.minValue;
				para.set(paraName, data);
			}
		});

		// Pressing schedules a self-repeating step after 500 ms; releasing or cancelling stops it,
		// resets the speed state and stores the final progress. Example: a tap shorter than 500 ms
		// removes the step before it runs, stores the unchanged value, and the click listener then
		// adds one.
		btnPlus.setOnTouchListener(new View.OnTouchListener() {
			private Handler mHandler = null;
			private int delayTime = REPEAT_TIME_LEVEL_1;
			private int n = REPEAT_N_LEVEL_1;
			private int count = 0;

			Runnable mAction = new Runnable() {
				public void run() {
					// count is incremented before the switch, so each threshold takes effect on
					// that repeat's rescheduling delay or step.
					switch(++count) {
					case REPEAT_EDGE_1: delayTime = REPEAT_TIME_LEVEL_2; break;
					case REPEAT_EDGE_2: delayTime = REPEAT_TIME_LEVEL_3; break;
					case REPEAT_EDGE_3: n = REPEAT_N_LEVEL_2; break;
					case REPEAT_EDGE_4: n = REPEAT_N_LEVEL_3; break;
					}
					seekBar.setProgress(seekBar.getProgress()+n);
					// Re-posts itself with the current delay until ACTION_UP or ACTION_CANCEL
					// removes it.
					mHandler.postDelayed(this, delayTime);
				}
			};

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mHandler != null) {
						mHandler.removeCallbacks(mAction);
						mHandler = null;
						count = 0;
						n = REPEAT_N_LEVEL_1;
						delayTime = REPEAT_TIME_LEVEL_1;
					} else {
						// A release with no active handler is consumed and stores nothing.
						return true;
					}
					float data = para.ParserUItoMCU(paraName, seekBar.getProgress()) + pro.minValue;
					para.set(paraName, data);
					// Returning false lets the button's own handling, including its click
					// listener, run after the release.
					return false;
				case MotionEvent.ACTION_DOWN:
					if (mHandler == null) {
						mHandler = new Handler();
						mHandler.postDelayed(mAction, REPEAT_TIME_START);
					} else {
						// A second press while repeating is consumed so that no second handler is
						// started.
						return true;
					}
					break;
				}
				return false;
			}
		});

		// Mirror of the plus tap: steps down by one and stores the result.
		btnMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				seekBar.setProgress(seekBar.getProgress()-1);

				float data = para.ParserUItoMCU(paraName, seekBar.getProgress()) + pro.minValue;
				para.set(paraName, data);
			}
		});

		// Same press-and-hold logic as the plus button, stepping down by n on each repeat.
		btnMinus.setOnTouchListener(new View.OnTouchListener() {
			private Handler mHandler = null;
			private int delayTime = REPEAT_TIME_LEVEL_1;
			private int n = REPEAT_N_LEVEL_1;
			private int count = 0;

			Runnable mAction = new Runnable() {
				public void run() {
					switch(++count) {
					case REPEAT_EDGE_1: delayTime = REPEAT_TIME_LEVEL_2; break;
					case REPEAT_EDGE_2: delayTime = REPEAT_TIME_LEVEL_3; break;
					case REPEAT_EDGE_3: n = REPEAT_N_LEVEL_2; break;
					case REPEAT_EDGE_4: n = REPEAT_N_LEVEL_3; break;
					}
					seekBar.setProgress(seekBar.getProgress()-n);
					mHandler.postDelayed(this, delayTime);
				}
			};

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mHandler != null) {
						mHandler.removeCallbacks(mAction);
						mHandler = null;
						count = 0;
						delayTime = REPEAT_TIME_LEVEL_1;
						n = REPEAT_N_LEVEL_1;
					} else {
						return true;
					}
					float data = para.ParserUItoMCU(paraName, seekBar.getProgress()) + pro.minValue;
					para.set(paraName, data);
					return false;
				case MotionEvent.ACTION_DOWN:
					if (mHandler == null) {
						mHandler = new Handler();
						mHandler.postDelayed(mAction, REPEAT_TIME_START);
					} else {
						return true;
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Reads the stored value and maps it to text and progress as setRadioBarValue does, with the
	 * same clamping and red error colour. Calls after initialisation also trigger
	 * onProgressChanged, which rewrites the text but stores nothing.
	 */
	public void updateParameterBarValue() {
		float data = para.get(paraName);
		int val = (int)para.ParserMCUtoUI(paraName, data);
		value.setText(String.valueOf(val)+unit);
		val -= uiMin; //val= 啟動UI的值了 pro會儲存MC的值
		if (val > seekBar.getMax()) {
			seekBar.setProgress(seekBar.getMax());
			setRadioError(true);
		} else if (val < 0) {
			seekBar.setProgress(0);
			setRadioError(true);
		} else {
			seekBar.setProgress(val);
			setRadioError(false);
		}
	}
}
