/*
 * Edits gimbal settings held in two arrays taken from MRS. The endpoint and trimming seekbars,
 * each with minus and plus buttons, write scaled values into Gimbal_Para[0] and [1], and three
 * checkboxes write 0/1 flags into Gimbal_enable[0..2]; every change is pushed back through MRS
 * setters. The send button raises the stop-radio flag and, if a device is connected, polls until
 * the mode is MODE_WAIT or the limit runs out. It then packs the parameters as shorts plus the
 * flags into an 8-byte payload and switches the mode to MODE_GIMBAL. onStart redraws every widget
 * from the arrays.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Parser;
import tw.com.pelvotix.mrs.ui.SeekbarManager;

public class ParameterFragment6 extends Fragment {
	private final static String TAG = "MRSParameterFragment6";
	private final static boolean D = true;
	
	/**
	 * Length is a sentinel whose ordinal, 2, counts the real entries before it.
	 */
	private enum ATTITUDEGAIN{ 
		phi,
		theta,
		Length;
	}
	private SeekbarManager[] smAttitudeGain;
	/**
	 * Both arrays are fetched once, when the fragment is constructed; the listeners below write
	 * into them and hand them back to MRS.
	 */
	private float[] Gimbal_Para = MRS.getGimbalPara();
	private byte[] Gimbal_enable = MRS.getGimbalEnable();
	private SeekBar endpoint_seekbar, trimming_seekbar;
	private TextView endpoint_value, trimming_value;
	private CheckBox control, compensation, angular;
	private Button endpoint_minus, endpoint_plus;
	
	public ParameterFragment6() {
		smAttitudeGain = new SeekbarManager[ATTITUDEGAIN.Length.ordinal()];
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (D) Log.d(TAG, "++ onCreate ++");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (D) Log.d(TAG, "++ onCreateView ++");
		
		View v = inflater.inflate(R.layout.parameter_fragment6, container, false);
		control = (CheckBox)v.findViewById(R.id.ppf6_gimbal_ch7_control);
		compensation = (CheckBox)v.findViewById(R.id.ppf6_correct_checkbox);
		angular = (CheckBox)v.findViewById(R.id.ppf6_angular_checkbox);
		endpoint_seekbar = (SeekBar)v.findViewById(R.id.ppf6_angle_endpoint_seekbar);
		trimming_seekbar = (SeekBar)v.findViewById(R.id.ppf6_angle_trimming_seekbar);
		endpoint_value = (TextView)v.findViewById(R.id.ppf6_angle_endpoint_value);
		trimming_value = (TextView)v.findViewById(R.id.ppf6_angle_trimming_value);
		endpoint_minus = (Button)v.findViewById(R.id.ppf6_angle_endpoint_minus);
		endpoint_plus = (Button)v.findViewById(R.id.ppf6_angle_endpoint_plus);
		Button trimming_minus = (Button)v.findViewById(R.id.ppf6_angle_trimming_minus);
		Button trimming_plus = (Button)v.findViewById(R.id.ppf6_angle_trimming_plus);
		Button sendParameter = (Button)v.findViewById(R.id.ppf6_btn_send);
		
		endpoint_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Endpoint mapping: progress 12 is 0, and each step away is 10 units with the sign
				// flipped. Progress 15 (shown as 3) stores -30, and progress 9 (shown as -3)
				// stores 30.
				Gimbal_Para[0] = (float)((endpoint_seekbar.getProgress()-12)*-10);
				MRS.setGimbalPara(Gimbal_Para);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This also runs for programmatic setProgress calls, so the buttons and
				// updateGimbal refresh this label too.
				endpoint_value.setText(new StringBuilder(String.valueOf(endpoint_seekbar.getProgress()-12)).toString());
			}
		});
		endpoint_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SeekBar clamps setProgress to its range, so the progress is read back rather
				// than computed; at 0 the minus button leaves the stored value unchanged.
				endpoint_seekbar.setProgress(endpoint_seekbar.getProgress()-1);
				Gimbal_Para[0] = (float)((endpoint_seekbar.getProgress()-12)*-10);
				MRS.setGimbalPara(Gimbal_Para);
			}
			
		});
		endpoint_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endpoint_seekbar.setProgress(endpoint_seekbar.getProgress()+1);
				Gimbal_Para[0] = (float)((endpoint_seekbar.getProgress()-12)*-10);
				MRS.setGimbalPara(Gimbal_Para);
			}
		});
		trimming_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Trimming mapping: progress 25 is 0, and each step is 100 units with the same
				// sign. Progress 30 stores 500, and progress 20 stores -500.
				Gimbal_Para[1] = (float)(trimming_seekbar.getProgress()-25)*100;
				MRS.setGimbalPara(Gimbal_Para);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				trimming_value.setText(new StringBuilder(String.valueOf(trimming_seekbar.getProgress()-25)).toString());
				
			}
		});
		trimming_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trimming_seekbar.setProgress(trimming_seekbar.getProgress()-1);
				Gimbal_Para[1] = (float)(trimming_seekbar.getProgress()-25)*100;
				MRS.setGimbalPara(Gimbal_Para);
			}
		});
		trimming_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trimming_seekbar.setProgress(trimming_seekbar.getProgress()+1);
				Gimbal_Para[1] = (float)(trimming_seekbar.getProgress()-25)*100;
				MRS.setGimbalPara(Gimbal_Para);
			}
		});
		control.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			 
			  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			   // Checking control disables and dims the compensation box, but leaves that box's
			   // own checked state and flag as they are.
			   if(isChecked){
				Gimbal_enable[0] = 1;
				compensation.setEnabled(false);
				compensation.setAlpha(0.3f);
				
			   }else{
				Gimbal_enable[0] = 0;
				compensation.setEnabled(true);
				compensation.setAlpha(1);
			   }
			   MRS.setGimbalEnable(Gimbal_enable);
			  }
		});
		compensation.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Besides setting flag byte 1, this box selects gimbal mode 1 when checked and 0
				// when cleared.
				if(isChecked){
					Gimbal_enable[1] = 1;
					MRS.setGimbalEnable(Gimbal_enable);
					MRS.setGimbalMode(1);
				}else{
					Gimbal_enable[1] = 0;
					MRS.setGimbalEnable(Gimbal_enable);
					MRS.setGimbalMode(0);
				}
				MRS.setGimbalEnable(Gimbal_enable);
			}
		});
		angular.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// While angular is checked, the endpoint seekbar and its buttons are disabled and
				// dimmed, so Gimbal_Para[0] keeps its last value on this screen.
				if(isChecked){
					Gimbal_enable[2] = 1;
					endpoint_minus.setEnabled(false);
					endpoint_plus.setEnabled(false);
					endpoint_seekbar.setEnabled(false);
					
					endpoint_minus.setAlpha(0.3f);
					endpoint_plus.setAlpha(0.3f);
					endpoint_seekbar.setAlpha(0.3f);
				}else{
					Gimbal_enable[2] = 0;
					
					endpoint_minus.setEnabled(true);
					endpoint_plus.setEnabled(true);
					endpoint_seekbar.setEnabled(true);
					
					endpoint_minus.setAlpha(1);
					endpoint_plus.setAlpha(1);
					endpoint_seekbar.setAlpha(1);
				}
				MRS.setGimbalEnable(Gimbal_enable);
			}
		});
		sendParameter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stop-radio flag is raised on every press, even when no device is connected
				// and nothing is sent.
				MRS.setStopRadioFlag(true);
				// The wait below sleeps in 100 ms steps on the UI thread that runs this click, so
				// the screen freezes for up to about WAIT_LIMIT ms; if the limit passes first, the
				// data is still sent.
				if(MRS.getDeviceConnectFlag()){
					
					// wait until the device reaches mode 16, at most MRS.WAIT_LIMIT, before sending
					for(int waited = 0; MRS.getMode()!=MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
						if(MRS.getMode()!=MRS.MODE_WAIT){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								// An interrupt only prints the stack trace, and polling continues
								// with the next step.
								e.printStackTrace();
							}
						}

					}
					
					// Payload layout: the parameter bytes from FloatArrayToShortBytes come first
					// and the enable flags follow straight after. Any of the 8 bytes left over
					// stay zero, and arraycopy throws IndexOutOfBoundsException if the two
					// together exceed 8.
					byte[] cdata = FloatArrayToShortBytes(Gimbal_Para);
					byte[] data = new byte[8];
					
					System.arraycopy(cdata, 0, data, 0, cdata.length);
					System.arraycopy(Gimbal_enable, 0, data, cdata.length, Gimbal_enable.length); 
					
					MRS.setGimbal(data);
					MRS.setMode(MRS.MODE_GIMBAL);
					
				}
			}
		});
		return v;
	}
	/**
	 * Each float is narrowed to a short by the Java cast, which truncates toward zero (-30.7
	 * becomes -30) and wraps values outside the short range. The shorts then go to Parser for byte
	 * conversion and reordering per ORDER_TYPE_SHORT.
	 */
	private byte[] FloatArrayToShortBytes(float[] Data) {
		byte[] bs = new byte[Data.length*2];
		short[] cdata = new short[Data.length];
		for (int i = 0; i < cdata.length; i++) {
			cdata[i] = (short)Data[i];
		}
		return Parser.SwapByteArrayOrderType(Parser.ShortToByteArray(cdata), Parser.ORDER_TYPE_SHORT);
	}
	@Override
	public void onStart() {
		if (D) Log.d(TAG, "++ onStart ++");
		super.onStart();
		updateGimbal();
	}

	private void updateGimbal() {
		// These invert the listener mappings, truncating toward zero. Gimbal_Para[0] of -35 gives
		// -3.5, cut to -3, so progress 15; Gimbal_Para[1] of 550 gives 5, so progress 30.
		endpoint_seekbar.setProgress(12-(int)(Gimbal_Para[0]/10));
		endpoint_value.setText(new StringBuilder(String.valueOf(-(int)(Gimbal_Para[0]/10))).toString());
		trimming_seekbar.setProgress((int)(Gimbal_Para[1])/100+25);
		trimming_value.setText(new StringBuilder(String.valueOf((int)(Gimbal_Para[1])/100)).toString());
		// setChecked runs a box's listener when its state changes, so restoring these boxes also
		// writes the flags back through MRS; for compensation, it calls MRS.setGimbalMode as well.
		if(Gimbal_enable[0]==0){
			control.setChecked(false);
			compensation.setEnabled(true);
			compensation.setAlpha(1);
		}
		else{
			control.setChecked(true);
			compensation.setEnabled(false);
			compensation.setAlpha(0.3f);
		}
		if(Gimbal_enable[1]==1){
			compensation.setChecked(true);
		}
		else{
			compensation.setChecked(false);
		}
		if(Gimbal_enable[2]==0){
			angular.setChecked(false);
			endpoint_minus.setEnabled(true);
			endpoint_plus.setEnabled(true);
			endpoint_seekbar.setEnabled(true);
			
			endpoint_minus.setAlpha(1);
			endpoint_plus.setAlpha(1);
			endpoint_seekbar.setAlpha(1);
		}
		else{
			angular.setChecked(true);
			endpoint_minus.setEnabled(false);
			endpoint_plus.setEnabled(false);
			endpoint_seekbar.setEnabled(false);
			
			endpoint_minus.setAlpha(0.3f);
			endpoint_plus.setAlpha(0.3f);
			endpoint_seekbar.setAlpha(0.3f);
		}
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
	}
}
