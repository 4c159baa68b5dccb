/*
 * Builds a settings page that binds two on/off switches and two time spinners to parameter
 * entries, lets the user pick two sounds from one title list, and drives sound playback on the
 * connected device. Both sound spinners write into the shared array from MRS.getLostBBCall (slot 0
 * for the lost sound, slot 1 for the battery sound) and send it back after each pick. The play and
 * edit buttons write a byte through MRS.setBBCall. Those buttons and the send button each raise
 * the stop flag, poll MRS.getMode in 100 ms steps until it reads MODE_WAIT or MRS.WAIT_LIMIT is
 * reached, and then set a new mode. onStart calls updateUI so every view is refreshed from MRS
 * state.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Property;
import tw.com.pelvotix.mrs.ui.SpinnerManager;
import tw.com.pelvotix.mrs.ui.SwitchManager;

public class ParameterFragment13 extends Fragment{
	
	@SuppressWarnings("unused")
	private static final String TAG = "MRSParameterFragment13";
	@SuppressWarnings("unused")
	private static final boolean D = true;
	
	private int checkCell = MRS.getCellCount();
	private int[] Voltage_3s ={367,363,360,357,353,350,347,343,340,337,333};
	private int[] Voltage_4s ={363,360,358,355,353,350,348,345,343,340,338};
	private SwitchManager smPowerOffEnable;
	private SwitchManager smPowerOffEnable2;
	private SpinnerManager spmPowerOffTime;
	private SpinnerManager spmPowerOffTime2;
	private ParameterFragment2.ListViewDialog.Item[] items;
	/**
	 * Starts from the flag MRS holds, so the play label set in updateUI matches the device after
	 * the fragment is recreated; each click flips it and stores it back with setBBCallFlag.
	 */
	private boolean isPlaying = MRS.getBBCallFlag();
	private Spinner lost_music;
	/**
	 * Same role as isPlaying for the battery sound button, kept in MRS through setBBCallFlag2.
	 */
	private boolean isPlaying2 = MRS.getBBCallFlag2();
	private Spinner battery;
	private Button btn_music ;
	private Button btn_battery_music;
	private byte[] BBcall = new byte[1];
	private byte[] SetBBcall = new byte[1];//傳要播放的音樂
	/**
	 * Shared with MRS: slot 0 holds the lost-sound index and slot 1 the battery-sound index, so
	 * the array from getLostBBCall needs at least two entries for the battery listener and
	 * updateUI to work.
	 */
	private byte[] SetBBcall_song = MRS.getLostBBCall();
	/**
	 * Selected positions start at 1 until a spinner reports a selection; the play buttons send
	 * these values.
	 */
	private int music=1;
	private int music2=1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "++ onCreate ++");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "++ onCreateView ++");
		View v = inflater.inflate(R.layout.parameter_fragment13, container, false);		
		
		smPowerOffEnable = new SwitchManager(
				this.getActivity(), v.findViewById(R.id.ppf13_power_off_enable), false);
		smPowerOffEnable.switchs[0].setText(R.string.ppf7_power_off_enable_1);
		smPowerOffEnable.switchs[1].setText(R.string.ppf7_power_off_enable_0);		
		// initParameterSwitch ties the switch to a parameter index, and updatePowerOffEnable later
		// re-reads both switches from it.
		smPowerOffEnable.initParameterSwitch(Param.MotorPowerEnable.Idx);
		
		smPowerOffEnable2 = new SwitchManager(
				this.getActivity(), v.findViewById(R.id.ppf7_power_off_enable), false);
		smPowerOffEnable2.switchs[0].setText(R.string.ppf7_power_off_enable_1);
		smPowerOffEnable2.switchs[1].setText(R.string.ppf7_power_off_enable_0);		
		smPowerOffEnable2.initParameterSwitch(Param.PowerOffEnable.Idx);
		
		spmPowerOffTime = new SpinnerManager(this.getActivity());
		// The items come from initItemsPowerOffTime, where each stored value is offset from the
		// number shown in its label.
		spmPowerOffTime.initObjectSpinner(
				Param.MotorPowerOffTime.Idx, 
				(Spinner) v.findViewById(R.id.ppf13_power_off_time), 
				R.layout.spinner_style_type3, 
				R.layout.spinner_drop_down_item_style_type1, 
				initItemsPowerOffTime());
		
		spmPowerOffTime2 = new SpinnerManager(this.getActivity());
		spmPowerOffTime2.initObjectSpinner(
				Param.PowerOffTime.Idx, 
				(Spinner) v.findViewById(R.id.ppf7_power_off_time), 
				R.layout.spinner_style_type3, 
				R.layout.spinner_drop_down_item_style_type1, 
				initItemsPowerOffTime2());
		
		lost_music = (Spinner) v.findViewById(R.id.ppf13_music);
		String[] list = getResources().getStringArray(R.array.ppf13_music_title);
		// One adapter feeds both sound spinners, so they list the same titles and a position means
		// the same sound in either one.
		ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(),R.layout.spinner_style_type1, list) ;
		lost_music.setAdapter(adp);
		lost_music.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is kept in three places: music for the play button, BBcall, and
				// slot 0 of the shared song array, which is then sent whole.
				music=position;
				BBcall[0]=(byte) music;
				
				SetBBcall_song[0]=(byte) position;
				MRS.setLostBBCall(SetBBcall_song);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		battery = (Spinner) v.findViewById(R.id.ppf13_music_battery);
		battery.setAdapter(adp);
		battery.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				music2=position;
				SetBBcall[0]=(byte) music2;
				
				
				// Only slot 1 changes here; slot 0 keeps whatever the other spinner last wrote,
				// and the full array is sent each time.
				SetBBcall_song[1]=(byte) position;
				
				MRS.setLostBBCall(SetBBcall_song);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		
		btn_music = (Button)v.findViewById(R.id.ppf13_music_play);
		btn_music.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With no device connected a click does nothing, so isPlaying and the label stay
				// as they were.
				if (MRS.getDeviceConnectFlag()) {
					isPlaying = !isPlaying;
					MRS.setBBCallFlag(isPlaying);
					// Starting sends the chosen sound index and stopping sends 0. Both paths end
					// in MODE_BBCALL, so start or stop is carried by the byte, not by the mode.
					if( isPlaying ){
						

						BBcall[0]=(byte) music;
						MRS.setBBCall(BBcall);
						btn_music.setText( getString(R.string.ppf13_music_stop) );
						// set stop->
						MRS.setStopRadioFlag(true);
						/** wait mode change -> stop **/
						for(int waited = 0; MRS.getMode()!=MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
							// This check sits inside a loop that sleeps on the UI thread in 100 ms
							// steps until the mode reads MODE_WAIT, and gives up once waited
							// reaches MRS.WAIT_LIMIT.
							if( MRS.getMode()!=MRS.MODE_WAIT ) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						// Reached whether the wait ended at MODE_WAIT or at the time limit.
						MRS.setMode(MRS.MODE_BBCALL);
					}else{
						BBcall[0]=0;
						MRS.setBBCall(BBcall);
						btn_music.setText( getString(R.string.ppf13_music_play) );

						// set stop->
						MRS.setStopRadioFlag(true);
						/** wait mode change -> stop **/
						for(int waited = 0; MRS.getMode()!=MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
							if( MRS.getMode()!=MRS.MODE_WAIT ) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						MRS.setMode(MRS.MODE_BBCALL);
					}
				}
			}
			
			
		});
		
		btn_battery_music = (Button)v.findViewById(R.id.ppf13_music_battery_play);
		btn_battery_music.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (MRS.getDeviceConnectFlag()) {
					isPlaying2 = !isPlaying2;
					MRS.setBBCallFlag2(isPlaying2);
					// Mirrors the first play button but uses SetBBcall and music2, the battery
					// sound index.
					if( isPlaying2 ){
						
						SetBBcall[0]=(byte) music2;
						MRS.setBBCall(SetBBcall);
						btn_battery_music.setText( getString(R.string.ppf13_music_stop) );
						// set stop->
						MRS.setStopRadioFlag(true);
						/** wait mode change -> stop **/
						for(int waited = 0; MRS.getMode()!=MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
							if( MRS.getMode()!=MRS.MODE_WAIT ) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						MRS.setMode(MRS.MODE_BBCALL);
					}else{
						SetBBcall[0]=0;
						MRS.setBBCall(SetBBcall);
						btn_battery_music.setText( getString(R.string.ppf13_music_play) );

						// set stop->
						MRS.setStopRadioFlag(true);
						/** wait mode change -> stop **/
						for(int waited = 0; MRS.getMode()!=MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
							if( MRS.getMode()!=MRS.MODE_WAIT ) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						MRS.setMode(MRS.MODE_BBCALL);
					}
				}
			}
			
			
		});
		
		 Button btn_edit_music=(Button)v.findViewById(R.id.ppf13_edit_music);
		 btn_edit_music.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (MRS.getDeviceConnectFlag()) {
						// -1 goes out as the command byte and the mode change runs before the
						// editor screen opens.
						SetBBcall[0]=-1;
						MRS.setBBCall(SetBBcall);
						MRS.setStopRadioFlag(true);
						/** wait mode change -> stop **/
						for(int waited = 0; MRS.getMode()!=MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
							if( MRS.getMode()!=MRS.MODE_WAIT ) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						MRS.setMode(MRS.MODE_BBCALL);
					}
					// The Edit_music screen opens even without a connection; only the command byte
					// and the mode change depend on the connection.
					Intent intent = new Intent();
					intent.setClass(getActivity(), Edit_music.class);
					startActivity(intent);
					
				}
			});
		
	     Button sendParameter = (Button)v.findViewById(R.id.ppf13_btn_send);
	        sendParameter.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				if( MRS.getDeviceConnectFlag() )
	    				{
	    					// set stop->
	    					MRS.setMode(MRS.MODE_WAIT);
	    					// MODE_WAIT was just set, so if the mode still reads MODE_WAIT at the
	    					// first check, the loop below ends without sleeping.
	    					MRS.setStopRadioFlag(true);
	    					/** wait mode change -> stop **/
	    					for(int waited = 0; MRS.getMode()!=MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
	    						if( MRS.getMode()!=MRS.MODE_WAIT ) {
	    							try {
	    								Thread.sleep(100);
	    							} catch (InterruptedException e) {
	    								e.printStackTrace();
	    							}
	    						}
	    					}
	    					// Mode 13 is held until the mode reads 16 again (at most MRS.WAIT_LIMIT). The stop flag is
	    					// raised again on every poll, and only then is mode 31 set.
	    					MRS.setMode(MRS.MODE_POWER_OFF);
							MRS.setStopRadioFlag(true);
							
							for(int waited = 0; MRS.getMode()!=MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
								MRS.setStopRadioFlag(true);
	    						if( MRS.getMode()!=MRS.MODE_WAIT ) {
	    							try {
	    								Thread.sleep(100);
	    							} catch (InterruptedException e) {
	    								e.printStackTrace();
	    							}
	    						}
	    					}	
	    					// Set once the second wait ends, whether the mode reached MODE_WAIT or
	    					// WAIT_LIMIT ran out.
	    					MRS.setMode(MRS.MODE_SETBBCALL);
	    					
	    				}
	    			}
	    		});

		return v;
	}
	
	private SpinnerManager.Item[] initItemsPowerOffTime(){
		ParamDatas para = MRS.getParameter();
		Property pro = para.getProperty(Param.MotorPowerOffTime.Idx);
		float increment = 10;
		// The step count covers minValue to maxValue inclusive, for example minValue 40 and
		// maxValue 100 give 60/10 + 1 = 7 items.
		int count = (int)((pro.maxValue-pro.minValue)/increment)+1;
		SpinnerManager.Item[] items = new SpinnerManager.Item[count];
		float value = pro.minValue;
		for(int i=0;i<count;i++){
			// The stored value is rounded (value/10 - 3) times 10, while the label shows value
			// itself: for value 40 rounded is "1", so the item holds 10.0 and reads "40" plus the
			// unit.
			String rounded = String.format("%.0f", value/10-3);
			String unit;
			if(rounded.equals("1"))
				unit = getString(R.string.ppf13_power_off_time_unit);
			else
				unit = getString(R.string.ppf13_power_off_time_unit);
			items[i] = new SpinnerManager.Item(Float.valueOf(rounded)*10, ""+(int)value+" "+unit);
			value += increment;
		}
		
		return items; 
		
	}

	/**
	 * Always builds six items from minValue in steps of 60; maxValue is not consulted.
	 */
	private SpinnerManager.Item[] initItemsPowerOffTime2(){
		ParamDatas para = MRS.getParameter();
		Property pro = para.getProperty(Param.PowerOffTime.Idx);
		int count = 6;
		float increment = 60;
		SpinnerManager.Item[] items = new SpinnerManager.Item[count];
		
		float value = pro.minValue;
		
		for(int i=0;i<count;i++){
			
			// For value 60 rounded is "1", which selects the singular unit and stores 60.0; for
			// 120 it is "2", giving the plural unit and 120.0. Labels show rounded, not value.
			String rounded = String.format("%.0f", value/60);
			String unit;
			
			if(rounded.equals("1"))
				unit = getString(R.string.ppf7_power_off_time_unit);
			else
				unit = getString(R.string.ppf7_power_off_time_units);
			items[i] = new SpinnerManager.Item(Float.valueOf(rounded)*60, ""+rounded+" "+unit);
			value += increment;
		}

		
		return items; 
	}
	

	
	/**
	 * Builds items from minValue to maxValue in steps of increment, in descending order because
	 * the array is filled from the last slot back.
	 */
	private ParameterFragment2.ListViewDialog.Item[] ItemsLPLevelVoltage(int paraName, float increment){
		ParamDatas para = MRS.getParameter();
		Property pro = para.getProperty(paraName);
		// Adding 0.5f before truncating rounds the step count to the nearest whole number, so a
		// float quotient like 5.9999 still counts as 6: minValue 3.0, maxValue 3.6 and increment
		// 0.1 give 7 items.
		int count = (int)((pro.maxValue-pro.minValue)/increment+0.5f)+1;
		ParameterFragment2.ListViewDialog.Item[] items = new ParameterFragment2.ListViewDialog.Item[count];
		float value = pro.minValue;
		
		// items[count-1] gets minValue and items[0] the largest value; each value goes through
		// para.round(value, 3) and is labelled with one decimal.
		for(int i=count-1;i>=0;i--){	
			value = para.round(value, 3);			
			items[i] = new ParameterFragment2.ListViewDialog.Item(value, String.format("%.1f", value));
			value += increment;
		}
		return items; 
	}


	@Override
	public void onStart() {
		Log.d(TAG, "++ onStart ++");
		super.onStart();
		// Runs on every start, so the views reflect MRS state again after returning from the
		// Edit_music screen.
		updateUI();
	}
	
	private void updateUI(){
	
		updatePowerOffEnable();
		updatePowerOffTime();
		if(isPlaying)
			btn_music.setText( getString(R.string.ppf13_music_stop) );
		else
			btn_music.setText( getString(R.string.ppf13_music_play ) );
		
		if(isPlaying2)
			btn_battery_music.setText( getString(R.string.ppf13_music_stop) );
		else
			btn_battery_music.setText( getString(R.string.ppf13_music_play ) );
		// The selections come from the shared song array, so both sound spinners show the indices
		// it currently holds.
		lost_music.setSelection(SetBBcall_song[0]);
		battery.setSelection(SetBBcall_song[1]);
		MRS.getParameter();
		checkCell = MRS.getCellCount();
	}
	
	private void updatePowerOffEnable(){
		smPowerOffEnable.updateParameterSwitch();
		smPowerOffEnable2.updateParameterSwitch();
	}
	
	private void updatePowerOffTime(){
		spmPowerOffTime.updateObjectSpinner();
		spmPowerOffTime2.updateObjectSpinner();
	}
	


	@Override
	public void onDestroy() {
		Log.d(TAG, "++ onDestroy ++");
		super.onDestroy(); 

	}
	
	@Override 
	public void onStop() {
		Log.d(TAG, "++ onStop ++");
		super.onStop();
	}

}
