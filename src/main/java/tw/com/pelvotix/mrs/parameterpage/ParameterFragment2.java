/*
 * Shows live transmitter channels and lets the user set channel reverse and start radio
 * calibration. onCreateView binds four SeekbarManager bars (CH1 to CH4) and two StatebarManager
 * bars (CH6, CH7) into arrays indexed by enum ordinals, plus two checkboxes that flip the CH5 and
 * CH8 entries of the Reverse array between -1 and 1. onStart switches the device into radio-data
 * mode, syncs the views once and registers mBroadcast; each radio broadcast then repeats a similar
 * refresh until onStop unregisters it. The Send button waits for MODE_WAIT before pushing Reverse
 * and requesting the reverse mode. ListViewDialog is a nested picker that writes a chosen item's
 * value into ParamDatas.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Radio;
import tw.com.pelvotix.mrs.struct.RadioDatas;
import tw.com.pelvotix.mrs.ui.SeekbarManager;
import tw.com.pelvotix.mrs.ui.StatebarManager;
import tw.com.pelvotix.mrs.ui.WarningDialog;

public class ParameterFragment2 extends Fragment {
	private static final String TAG = "MRSParameterFragment2";
	/**
	 * Debug logging switch; the nested ListViewDialog reads it too.
	 */
	private static final boolean D = true;
	
	// MRS defaults
	private ListViewDialog.Item[] itemsFlightMode;

	/**
	 * Only assigned here, so the check==0 tests in updateRadioDir and mBroadcast always pass and
	 * the CH5 switch buttons are repainted on every refresh.
	 */
	private int check=0;
	/**
	 * Per-channel reverse factors read from MRS when the fragment is constructed, indexed by
	 * Radio.CHn.Idx; this fragment writes only -1 (reversed) or 1 into the CH5 and CH8 entries and
	 * hands the whole array back through MRS.setTransmitterReverse.
	 */
	private int[] Reverse=MRS.getTransmitterReverse();

	
	// component defaults
	private static enum STATE{
		FlightMode,
		Gimbal_mode,
		Gimbal_angle,
		Length
	};
	
	private CheckBox shtter_checkbox;
	private SeekBar gimbal_seekbar;
	private TextView GimbalValue;
	private LinearLayout gimbal_view;
	private CheckBox gimbal_angle_checkbox;
	private Button Ch5_switch1;
	private Button Ch5_switch2;
	/**
	 * Indexed by RadioBar ordinal; all four entries are created in onCreateView, which must run
	 * before updateRadioDir or mBroadcast dereference them.
	 */
	SeekbarManager seekbarManager[] = new SeekbarManager[RadioBar.Length.ordinal()];
	private StatebarManager statebarManager[] = new StatebarManager[STATE.Length.ordinal()];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (D) Log.d(TAG, "++ onCreate ++");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (D) Log.d(TAG, "++ onCreateView ++");
		
		View v = inflater.inflate(R.layout.parameter_fragment2, container, false);
		
		gimbal_seekbar = (SeekBar) v.findViewById(R.id.ppf2_gimbal_seekbar);		
		GimbalValue = (TextView) v.findViewById(R.id.ppf2_gimbal_value);
		Ch5_switch1 = (Button) v.findViewById(R.id.ppf2_sw_switch_0);
		Ch5_switch2 = (Button) v.findViewById(R.id.ppf2_sw_switch_1);
		
		gimbal_view = (LinearLayout) v.findViewById(R.id.ppf2_gimbal_view);
		// The gimbal bar only displays the CH8 position computed in updateRadioDir and mBroadcast;
		// it takes no touch input.
		gimbal_seekbar.setEnabled(false);
		
		shtter_checkbox = (CheckBox) v.findViewById(R.id.ppf2_ch5_check_box);
		gimbal_angle_checkbox = (CheckBox) v.findViewById(R.id.ppf2_ch8_check_box);
		
		Button radioCalibration = (Button)v.findViewById(R.id.ppf2_calibration);
		Button sendParameter = (Button)v.findViewById(R.id.ppf2_btn_send);
		
		// With attitude checking on, the whole gimbal section is hidden; the same flag also picks
		// the first flight-mode state label below.
		if(MRS.getCheckAttitude() == true) 	{
			gimbal_view.setVisibility(View.GONE);
		}
		else {
			gimbal_view.setVisibility(View.VISIBLE);
		}
		
		// Sensitive before ch1 - Aileron
		{
			// Each block builds a manager over its included layout, binds it to a channel index,
			// sets the labels, then adds the reverse checkbox with a shared title.
			seekbarManager[RadioBar.Aileron.ordinal()] = new SeekbarManager(getActivity(), v.findViewById(R.id.ppf2_aileron));
			SeekbarManager sbm = seekbarManager[RadioBar.Aileron.ordinal()];
			sbm.initRadioBar(Radio.CH1.Idx);
			sbm.title.setText(R.string.ppf2_aileron_title);
			sbm.minText.setText(R.string.ppf2_aileron_min_text);
			sbm.maxText.setText(R.string.ppf2_aileron_max_text);
			sbm.initRadioBarTitleCheckBox(Radio.CH1.Idx, getString(R.string.ppf2_transmitter_title_check_box));
		}
		
		// Sensitive before ch2 - Elevator
		{
			seekbarManager[RadioBar.Elevator.ordinal()] = new SeekbarManager(getActivity(), v.findViewById(R.id.ppf2_elevator));
			SeekbarManager sbm = seekbarManager[RadioBar.Elevator.ordinal()];
			sbm.initRadioBar(Radio.CH2.Idx);
			sbm.title.setText(R.string.ppf2_elevator_title);
			sbm.minText.setText(R.string.ppf2_elevator_min_text);
			sbm.maxText.setText(R.string.ppf2_elevator_max_text);
			sbm.initRadioBarTitleCheckBox(Radio.CH2.Idx, getString(R.string.ppf2_transmitter_title_check_box));
		}
		
		// Sensitive before ch3 - Rudder
		{
			// The Rudder slot is bound to CH3 and labelled with the throttle strings; the Throttle
			// slot below uses CH4 with the rudder strings.
			seekbarManager[RadioBar.Rudder.ordinal()] = new SeekbarManager(getActivity(), v.findViewById(R.id.ppf2_rudder));
			SeekbarManager sbm = seekbarManager[RadioBar.Rudder.ordinal()];
			sbm.initRadioBar(Radio.CH3.Idx);
			sbm.title.setText(R.string.ppf2_throttle_title);
			sbm.minText.setText(R.string.ppf2_throttle_min_text);
			sbm.maxText.setText(R.string.ppf2_throttle_max_text);
			sbm.initRadioBarTitleCheckBox(Radio.CH3.Idx, getString(R.string.ppf2_transmitter_title_check_box));
		}
		
		// Sensitive before ch4 - Throttle
		{
			seekbarManager[RadioBar.Throttle.ordinal()] = new SeekbarManager(getActivity(), v.findViewById(R.id.ppf2_throttle));
			SeekbarManager sbm = seekbarManager[RadioBar.Throttle.ordinal()];
			sbm.initRadioBar(Radio.CH4.Idx);
			sbm.title.setText(R.string.ppf2_rudder_title);
			sbm.minText.setText(R.string.ppf2_rudder_min_text);
			sbm.maxText.setText(R.string.ppf2_rudder_max_text);
			sbm.initRadioBarTitleCheckBox(Radio.CH4.Idx, getString(R.string.ppf2_transmitter_title_check_box));
		}
		
		// Sensitive after ch6 - FlightMode
		{
			// StatebarManager takes both a RadioDatas state kind and the channel index; its
			// stateText needs at least three labels, filled as 0, 1, 2.
			statebarManager[STATE.FlightMode.ordinal()] = new StatebarManager(getActivity(), v.findViewById(R.id.ppf2_flight_mode), RadioDatas.STATE.FlightMode, Radio.CH6.Idx);
			StatebarManager stbm = statebarManager[STATE.FlightMode.ordinal()];
			stbm.initRadioBar(Radio.CH6.Idx);
			stbm.title.setText(R.string.ppf2_flight_mode_title);
			// With attitude checking on, labels 0 and 1 both show flight_mode_state_1.
			if(MRS.getCheckAttitude() == true) stbm.stateText[0].setText(R.string.ppf2_flight_mode_state_1);
			else stbm.stateText[0].setText(R.string.ppf2_flight_mode_state_0);
			stbm.stateText[1].setText(R.string.ppf2_flight_mode_state_1);
			stbm.stateText[2].setText(R.string.ppf2_flight_mode_state_3);
			
    	    String itemName[]=getResources().getStringArray(R.array.ppf2_flight_mode_menu_list);
    	    
    	    // Values 1 and 2 pair with the first two entries of the string array, so that array
    	    // needs at least two items or this throws ArrayIndexOutOfBoundsException.
    	    itemsFlightMode = new ListViewDialog.Item[] {
    	            new ListViewDialog.Item(1, itemName[0]),
    	            new ListViewDialog.Item(2, itemName[1]),
    	    };
		}
		
		// Sensitive after ch7 - Gimbal Control
		{
			statebarManager[STATE.Gimbal_mode.ordinal()] = new StatebarManager(getActivity(), v.findViewById(R.id.ppf2_gimbal_mode), RadioDatas.STATE.Gimbal, Radio.CH7.Idx);
			StatebarManager stbm = statebarManager[STATE.Gimbal_mode.ordinal()];
			stbm.initRadioBar(Radio.CH7.Idx);
			stbm.title.setText(R.string.ppf2_ch7_title);
			stbm.stateText[0].setText(getString(R.string.ppf2_auto_title));
			stbm.stateText[1].setText(getString(R.string.ppf2_fix_title));
			stbm.stateText[2].setText(getString(R.string.ppf2_shutter_title));
		}
		
		// Radio Calibration
		radioCalibration.setOnClickListener(onClickCalibration);
		
		// Shutter (CH5)
		shtter_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// setChecked in updateRadioDir and mBroadcast also fires this listener whenever
				// the state changes, so syncing the box from Reverse writes the same value back
				// and calls setTransmitterReverse again.
				if(isChecked == true) Reverse[Radio.CH5.Idx]=-1;
				else Reverse[Radio.CH5.Idx]=1;
				
				MRS.setTransmitterReverse(Reverse);
			}
		});

		// Gimbal angle (CH8)
		gimbal_angle_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if(isChecked == true) Reverse[Radio.CH8.Idx]=-1;
				else Reverse[Radio.CH8.Idx]=1;		
				
				MRS.setTransmitterReverse(Reverse);				
			}
		});

		// Send transmitter reverse settings
		sendParameter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Raised before waiting; onStart clears it again.
				MRS.setStopRadioFlag(true);
				// While disconnected nothing is sent, but the stop flag stays raised.
				if(MRS.getDeviceConnectFlag())
				{
			    		// Wait until the device reaches mode 16, at most MRS.WAIT_LIMIT
			    		for(int waited = 0; MRS.getMode()!=MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
			    		{			    			
			    			if(MRS.getMode()!=MRS.MODE_WAIT)
			    			{
								try {
									// Polls every 100 ms inside the click callback; waited sums
									// the sleeps, so after about WAIT_LIMIT/100 tries the loop
									// gives up and the send below goes ahead even if MODE_WAIT was
									// never seen.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
			    			}
			    		}			
			    		
			    		// Runs whether the wait ended at MODE_WAIT or at the limit.
			    		MRS.setTransmitterReverse(Reverse);				
						MRS.setMode(MRS.MODE_TRANSITTER_REVERSE);
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onStart() {
		if (D) Log.d(TAG, "++ onStart ++");
		super.onStart();
		
		// Clears the stop flag raised by Send and puts the device in radio-data mode before the
		// first refresh and before the receiver starts getting radio broadcasts.
		MRS.setStopRadioFlag(false);
		MRS.setCommand(202);
		MRS.setMode(MRS.MODE_RADIO_DATA);

		updateRadioDir();
		updateFlightMode();
		
		// Registered here and unregistered in onStop, so views are updated only while the fragment
		// is started.
		getActivity().registerReceiver(mBroadcast, new IntentFilter(MRS.BROADCAST_MESSAGE_RADIO));
	}
	
	/**
	 * One-time sync at start so the screen is filled before the first broadcast; unlike mBroadcast
	 * it refreshes only the reverse checkboxes, not the bar values.
	 */
	private void updateRadioDir() {
		
		seekbarManager[RadioBar.Aileron.ordinal()].updateRadioBarTitleCheckBox();
		seekbarManager[RadioBar.Elevator.ordinal()].updateRadioBarTitleCheckBox();
		seekbarManager[RadioBar.Rudder.ordinal()].updateRadioBarTitleCheckBox();
		seekbarManager[RadioBar.Throttle.ordinal()].updateRadioBarTitleCheckBox();
		
		statebarManager[STATE.FlightMode.ordinal()].updateRadioBarTitleCheckBox();
		statebarManager[STATE.Gimbal_mode.ordinal()].updateRadioBarTitleCheckBox();

		// A box is checked exactly when its Reverse entry is -1; any other value, including 0,
		// leaves it unchecked.
		if(Reverse[Radio.CH5.Idx] == -1) shtter_checkbox.setChecked(true);
		else shtter_checkbox.setChecked(false);
		
		if(Reverse[Radio.CH8.Idx] == -1) gimbal_angle_checkbox.setChecked(true);
		else gimbal_angle_checkbox.setChecked(false);
		
		RadioDatas radioDatas = MRS.getRadio();
		float gim8 = radioDatas.get(Radio.CH8.Idx);
		float gim5=radioDatas.get(Radio.CH5.Idx);
		
		if(check==0)
		{
			// Negative CH5 fills the second switch button; zero or positive fills the first.
			if(gim5<0)
			{
				Ch5_switch1.setBackgroundResource(R.drawable.state_box);
				Ch5_switch2.setBackgroundResource(R.drawable.state_box_fill);
			}
			else
			{
				Ch5_switch1.setBackgroundResource(R.drawable.state_box_fill);
				Ch5_switch2.setBackgroundResource(R.drawable.state_box);
			}
		}

		
		
		// Snaps values one short of ±250 and ±120 so the truncating /10 below gives 25 or 12
		// rather than 24 or 11; for example 119 unsnapped would give 11.
		if(gim8==249)
			gim8=250;
		else if(gim8==-249)
			gim8=-250;
		else if(gim8==119)
			gim8=120;
		else if(gim8==-119)
			gim8=-120;
				
		// Both branches give 12 minus the truncated tenth of gim8, so 12 is the centre: -120 gives
		// 12+12=24, 0 gives 12, 120 gives 0, and 250 gives -13, which SeekBar clamps to 0.
		if (gim8<0)
			gimbal_seekbar.setProgress(12+((int)gim8/10*-1));
		else
			gimbal_seekbar.setProgress(12-((int)gim8/10));
		// Shows that tenth with its sign flipped, so -120 reads as 12° and 120 as -12°; the bar
		// progress equals 12 plus the number shown.
		GimbalValue.setText(""+((int)gim8/10*-1)+"°");
	}
	
	private void updateFlightMode() {
		ParamDatas para = MRS.getParameter();
		float val = para.get(Param.FlightMode.Idx);
	}
	
	@Override
	public void onDestroy() {
		if (D) Log.d(TAG, "++ onDestroy ++");
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		if (D) Log.d(TAG, "++ onStop ++");
		super.onStop();
		getActivity().unregisterReceiver(mBroadcast);
	}

	/**
	 * Calibration needs a connected device; otherwise a one-button warning is shown. Both dialogs
	 * are non-cancelable, so they close only through their own buttons.
	 */
	private View.OnClickListener onClickCalibration = new View.OnClickListener() {
		public void onClick(View v) {
			if(MRS.getDeviceConnectFlag()) {
				DialogFragment df = CalibrationDialog.newInstance();
				df.setCancelable(false);
				df.show(getActivity().getFragmentManager(), "Calibration_Dialog");
			}
			else {
				// Warning
				DialogFragment df = WarningDialog.newInstance(getString(R.string.ppf2_calibration_dialog_title), getString(R.string.ppf2_calibration_dialog_message), getString(R.string.temp_warning_ok), null, null, null);
				df.setCancelable(false);
				df.show(getActivity().getFragmentManager(), "Calibration_Warning_Dialog");
			}
		}
	};
	
	////////////////////////////////////////////////////
	// BroadcastReceiver
	////////////////////////////////////////////////////
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			String mAction = mIntent.getAction();
			// Each radio broadcast refreshes bar values first, then the reverse checkboxes, then
			// the gimbal and CH5 views; data comes from MRS.getRadio(), not from intent extras.
			if(MRS.BROADCAST_MESSAGE_RADIO.equals(mAction)) {
				seekbarManager[RadioBar.Aileron.ordinal()].updateRadioBarValue();
				seekbarManager[RadioBar.Elevator.ordinal()].updateRadioBarValue();
				seekbarManager[RadioBar.Rudder.ordinal()].updateRadioBarValue();
				seekbarManager[RadioBar.Throttle.ordinal()].updateRadioBarValue();
				statebarManager[STATE.FlightMode.ordinal()].updateRadioBarValue();
				statebarManager[STATE.Gimbal_mode.ordinal()].updateRadioBarValue();
				seekbarManager[RadioBar.Aileron.ordinal()].updateRadioBarTitleCheckBox();
				seekbarManager[RadioBar.Elevator.ordinal()].updateRadioBarTitleCheckBox();
				seekbarManager[RadioBar.Rudder.ordinal()].updateRadioBarTitleCheckBox();
				seekbarManager[RadioBar.Throttle.ordinal()].updateRadioBarTitleCheckBox();
				statebarManager[STATE.FlightMode.ordinal()].updateRadioBarTitleCheckBox();
				statebarManager[STATE.Gimbal_mode.ordinal()].updateRadioBarTitleCheckBox();
				
				if(Reverse[Radio.CH5.Idx] == -1) shtter_checkbox.setChecked(true);
				else shtter_checkbox.setChecked(false);
				
				if(Reverse[Radio.CH8.Idx] == -1) gimbal_angle_checkbox.setChecked(true);
				else gimbal_angle_checkbox.setChecked(false);
				
				RadioDatas radioDatas = MRS.getRadio();
				float gim8 = radioDatas.get(Radio.CH8.Idx);
				float gim5 = radioDatas.get(Radio.CH5.Idx);
				
				if(gim8==249)
					gim8=250;
				else if(gim8==-249)
					gim8=-250;
				else if(gim8==119)
					gim8=120;
				else if(gim8==-119)
					gim8=-120;
				
				if (gim8<0)
					gimbal_seekbar.setProgress(12+((int)gim8/10*-1));
				else
					gimbal_seekbar.setProgress(12-((int)gim8/10));
				GimbalValue.setText(""+((int)gim8/10*-1)+"°");
				if(check==0)
				{
					if(gim5<0)
					{
						Ch5_switch1.setBackgroundResource(R.drawable.state_box);
						Ch5_switch2.setBackgroundResource(R.drawable.state_box_fill);
					}
					else
					{
						Ch5_switch1.setBackgroundResource(R.drawable.state_box_fill);
						Ch5_switch2.setBackgroundResource(R.drawable.state_box);
					}
				}
			}
		}
	};

	/**
	 * Picks one Item and stores its value in ParamDatas under paraName. newInstance keeps its
	 * arguments in static fields rather than the fragment's arguments, so all instances share them
	 * and the most recent call wins.
	 */
	public static class ListViewDialog extends DialogFragment implements AdapterView.OnItemClickListener {
		private static Item[] mItems = null;
		static TextView mTextView = null;
		ArrayList<HashMap<String, Item>> mList = null;
		/**
		 * Position of the last clicked row, kept for onClickOk; -1 until a row is clicked.
		 */
		static int selectItem = -1;
		static int paraName = -1;
		private static int titleID = -1;

		public static ListViewDialog newInstance(int name, int title,Item[] items,TextView textView) {
			ListViewDialog flightModeMenuDialog = new ListViewDialog();
			paraName = name;
			titleID = title;
		    mItems = items;
		    mTextView = textView;
		    
		    return flightModeMenuDialog;
		}
	    
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ListView listView = new ListView(getActivity());
			listView.setOnItemClickListener(this);
			
			mList = new ArrayList<HashMap<String, Item>>();
	        // Each row is a one-entry map keyed "item"; SimpleAdapter binds that value to the row
	        // text view through toString, which returns the content.
	        for (Item item : mItems) {
	            HashMap<String, Item> hm = new HashMap<String, Item>();
	            hm.put("item", item);
	            mList.add(hm);
	        }
			String[] from = {"item"};
			int[] to = { R.id.pager_menu_item_name };
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), mList, R.layout.pager_menu_item, from, to);
			listView.setAdapter(adapter);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.dialog);
			// titleID must be a valid string resource id; the -1 default would make getString
			// throw Resources.NotFoundException.
			builder.setTitle(this.getResources().getString(titleID));
			builder.setView(listView);

			return builder.create();
		}
		
		/**
		 * Menu entry pairing a UI value, later converted with ParserUItoMCU, with the label shown
		 * in the list and copied to the target TextView.
		 */
		public static class Item {
			private float mValue;
			private String mContent;
			
			public Item(float value, String content) {
				mValue = value;
				mContent = content;
			}
			
			public float getValue() {
				return mValue;
			}
			
			public String getContent() {
				return mContent;
			}
			
			@Override
			public String toString() {
				return mContent;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Item item = mList.get(position).get("item");
			selectItem = position;
			
			if(D) Log.d(TAG, "Value:" + item.getValue() + " Content:" + item.getContent());
			
			// Manual special process
			if(position == 0 && paraName == Param.FlightMode.Idx) {
				ParamDatas para = MRS.getParameter();
				if(item.getValue() != para.get(paraName)) {	
					DialogFragment df = WarningDialog.newInstance(
							getString(R.string.temp_warning_title_1), 
							getString(R.string.ppf2_flight_mode_manual_warning), 
							getString(R.string.temp_warning_ok), onClickOk, 
							getString(R.string.temp_warning_cancel), onClickCancel);
					df.setCancelable(false);
					df.show(getActivity().getFragmentManager(), "Warning_Dialog");
				}
				else {
					dismiss();
				}
			}
			else {
				// Other rows apply at once: label, converted value, close. Unlike onClickOk, this
				// path does not call MRS.setUpdateParaName.
				mTextView.setText(item.getContent());
				ParamDatas para = MRS.getParameter();
				float data = para.ParserUItoMCU(paraName, item.getValue());
				para.set(paraName, data);
				dismiss();
			}
		}
		

	    private DialogInterface.OnClickListener onClickOk = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Relies on selectItem from onItemClick, which set it before the warning was
				// shown.
				Item item = mList.get(selectItem).get("item");
				mTextView.setText(item.getContent());
				ParamDatas para = MRS.getParameter();
				float data = para.ParserUItoMCU(paraName, item.getValue());
				para.set(paraName, data);
				// Marks which parameter changed, after the new value is stored.
				MRS.setUpdateParaName(paraName);
				dismiss();
			}
	    };
	    
	    private DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel leaves both the parameter and mTextView unchanged.
				dismiss();
			}
	    };
	    
	}

    /**
     * Slots of seekbarManager; Length stays last so its ordinal (4) sizes the array.
     */
    private enum RadioBar {Aileron, Elevator, Rudder, Throttle, Length};
	
}
