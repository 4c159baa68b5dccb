package tw.com.pelvotix.mrs.parameterpage;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.ui.WarningDialog;

/**
 * Dialog for the attitude and manual PID gain pages. Each seekbar percent maps to a gain that is
 * kept in the MRS arrays and sent to the device.
 */
public class Advanced_StablizeGain extends DialogFragment {
	private Button attitude_mode;
	private Button manual_mode;
	private LinearLayout attitude_layout;
	private LinearLayout manual_layout;
	private LinearLayout segment;

	private TextView stablize_pitch_value;
	private TextView stablize_roll_value;
	private TextView manual_pitch_value;
	private TextView manual_roll_value;
	private TextView stablize_pitch_kd_value;
	private TextView stablize_pitch_ki_value;
	private TextView stablize_roll_kd_value;
	private TextView stablize_roll_ki_value;
	private TextView manual_pitch_kd_value;
	private TextView manual_pitch_ki_value;
	private TextView manual_roll_kd_value;
	private TextView manual_roll_ki_value;
	private TextView stablize_pitch_value2;
	private TextView stablize_roll_value2;
	private TextView manual_pitch_value2;
	private TextView manual_roll_value2;
	private TextView stablize_pitch_kd_value2;
	private TextView stablize_pitch_ki_value2;
	private TextView stablize_roll_kd_value2;
	private TextView stablize_roll_ki_value2;
	private TextView manual_pitch_kd_value2;
	private TextView manual_pitch_ki_value2;
	private TextView manual_roll_kd_value2;
	private TextView manual_roll_ki_value2;
	private TextView stablize_yaw_kp_value;
	private TextView stablize_yaw_ki_value;
	private TextView stablize_yaw_kd_value;
	private TextView manual_yaw_kp_value;
	private TextView manual_yaw_ki_value;
	private TextView manual_yaw_kd_value;
	private TextView stablize_yaw_kp_value2;
	private TextView stablize_yaw_ki_value2;
	private TextView stablize_yaw_kd_value2;
	private TextView manual_yaw_kp_value2;
	private TextView manual_yaw_ki_value2;
	private TextView manual_yaw_kd_value2;

	private LinearLayout[] attitude = new LinearLayout[9];
	private LinearLayout[] manual = new LinearLayout[9];
	private Button[] btn_attitude = new Button[9];
	private Button[] btn_manual = new Button[9];
	private boolean[] attitude_click = new boolean[9];
	private boolean[] manual_click = new boolean[9];

	/**
	 * These arrays are read from MRS once, when the fragment is created. The reset handler writes
	 * into them and then hands them back through the MRS setters.
	 */
	private float[] Stablize_RollAngle = MRS.getStablize_RollAngle();
	private float[] Stablize_PitchAngle = MRS.getStablize_PitchAngle();
	private float[] Stablize_RollRate = MRS.getStablize_RollRate();
	private float[] Stablize_PitchRate = MRS.getStablize_PitchRate();
	private float[] Stablize_YawRate = MRS.getStablize_YawRate();

	private float[] Manual_RollRate = MRS.getManual_RollRate();
	private float[] Manual_PitchRate = MRS.getManual_PitchRate();
	private float[] Manual_YawRate = MRS.getManual_YawRate();
	private SeekBar stablize_pitch_ki;
	private SeekBar stablize_pitch_kd;
	private SeekBar stablize_roll_kd;
	private SeekBar stablize_roll_ki;
	private SeekBar manual_pitch_ki;
	private SeekBar manual_pitch_kd;
	private SeekBar manual_roll_kd;
	private SeekBar manual_roll_ki;
	private SeekBar stablize_pitch;
	private SeekBar stablize_roll;
	private SeekBar manual_pitch;
	private SeekBar manual_roll;
	private SeekBar stablize_yaw_kp;
	private SeekBar stablize_yaw_ki;
	private SeekBar stablize_yaw_kd;
	private SeekBar manual_yaw_kp;
	private SeekBar manual_yaw_ki;
	private SeekBar manual_yaw_kd;

	private boolean isConfirm = false;
	private boolean isOnClick = true;

	private float temp1;
	private float temp2;
	private float temp3;
	private float temp4;
	private float temp5;
	private float temp6;
	private float temp7;
	private float temp8;
	private float temp9;
	private float temp10;
	private float temp11;
	private float temp12;
	private float temp13;
	private float temp14;
	private float temp15;
	private float temp16;
	private float temp17;
	private float temp18;

	/**
	 * Each gain follows gain = MinValue + progress × CheckValue, with progress from 0 to 100
	 * percent. The reset values below follow this rule, so keep both tables in step with them.
	 */
	private float CheckValueStablize_Roll_Ki = (float) 0.002;
	private float CheckValueStablize_Roll_Kd = (float) 0.00007;
	private float CheckValueStablize_Pitch_Ki = (float) 0.0026;
	private float CheckValueStablize_Pitch_Kd = (float) 0.00012;
	private float CheckValueStablize_Yaw_Ki = (float) 0.0032;
	private float CheckValueStablize_Yaw_Kd = (float) 0.00016;
	private float CheckValueRoll = (float) 0.00086;
	private float CheckValueManual_Roll_Ki = (float) 0.014;
	private float CheckValueManual_Roll_Kd = (float) 0.00005;
	private float CheckValueManual_Pitch_Ki = (float) 0.0196;
	private float CheckValueManual_Pitch_Kd = (float) 0.000096;
	private float CheckValueManual_Yaw_Ki = (float) 0.01;
	private float CheckValueManual_Yaw_Kd = (float) 0.00008;
	private float CheckValueYaw = (float) 0.006;
	private float CheckValueRollRate = (float) 0.00054;
	private float CheckValuePitchRate = (float) 0.00092;
	private float CheckValueStablizeRate = (float) 0.00064;

	private float MinValueStablize_Roll_Ki = (float) 0.4;
	private float MinValueStablize_Roll_Kd = 0;
	private float MinValueStablize_Pitch_Ki = (float) 0.52;
	private float MinValueStablize_Pitch_Kd = 0;
	private float MinValueStablize_Yaw_Ki = (float) 0.64;
	private float MinValueStablize_Yaw_Kd = 0;
	private float MinValueStablizeRate = (float) 0.1084;
	private float MinValueRoll = (float) 0.0831;
	private float MinValueManual_Roll_Ki = 0;
	private float MinValueManual_Roll_Kd = 0;
	private float MinValueManual_Pitch_Ki = 0;
	private float MinValueManual_Pitch_Kd = 0;
	private float MinValueManual_Yaw_Ki = (float) 0.4;
	private float MinValueManual_Yaw_Kd = 0;
	private float MinValueYaw = (float) 1.1;
	private float MinValueRollRate = (float) 0.0899;
	private float MinValuePitchRate = (float) 0.1552;

	private static final String TAG = "MRSAdvance_StablizeGainDialog";
	private static final boolean D = true;

	/**
	 * Shows a confirmation dialog first. Only OK runs the reset; cancel has no listener, so it
	 * just closes the dialog.
	 */
	private View.OnClickListener onClickStablizeGainReset = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), 
					getString(R.string.warning_reset_content), 
					getString(R.string.temp_warning_ok),
					onClickAdvancedStablizeGainReset,
					getString(R.string.temp_warning_cancel), null);
			df.show(getActivity().getFragmentManager(), "Warning_Dialog");
		}
	};

	private View.OnClickListener onClickManualGainReset = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), 
					getString(R.string.warning_reset_content), 
					getString(R.string.temp_warning_ok),
					onClickAdvancedManualGainReset,
					getString(R.string.temp_warning_cancel), null);
			df.show(getActivity().getFragmentManager(), "Warning_Dialog");
		}
	};

	/**
	 * Restores the attitude gains to their defaults, then resends all six rate tables to a
	 * connected device, one at a time.
	 */
	DialogInterface.OnClickListener onClickAdvancedStablizeGainReset = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Each seekbar and its two labels are set together. The labels below are fixed text,
			// so they must match the progress value set above them.
			stablize_roll.setProgress(50);
			stablize_roll_value.setText(stablize_roll.getProgress()+"%");
			stablize_roll_value2.setText(stablize_roll.getProgress()+"%");

			stablize_pitch.setProgress(50);
			stablize_pitch_value.setText(stablize_pitch.getProgress()+"%");
			stablize_pitch_value2.setText(stablize_pitch.getProgress()+"%");

			stablize_roll_ki.setProgress(50);
			stablize_roll_ki_value.setText("50%");
			stablize_roll_ki_value2.setText("50%");

			stablize_roll_kd.setProgress(50);
			stablize_roll_kd_value.setText("50%");
			stablize_roll_kd_value2.setText("50%");

			stablize_pitch_ki.setProgress(50);
			stablize_pitch_ki_value.setText("50%");
			stablize_pitch_ki_value2.setText("50%");

			stablize_pitch_kd.setProgress(50);
			stablize_pitch_kd_value.setText("50%");
			stablize_pitch_kd_value2.setText("50%");

			stablize_yaw_kp.setProgress(35);
			stablize_yaw_kp_value.setText("35%");
			stablize_yaw_kp_value2.setText("35%");

			stablize_yaw_ki.setProgress(35);
			stablize_yaw_ki_value.setText("35%");
			stablize_yaw_ki_value2.setText("35%");

			stablize_yaw_kd.setProgress(0);
			stablize_yaw_kd_value.setText("0%");
			stablize_yaw_kd_value2.setText("0%");

			// Ki and Kd defaults as derived from their seekbar percents: roll 0.4 + 50 × 0.002 =
			// 0.5 and 0 + 50 × 0.00007 = 0.0035; pitch 0.52 + 50 × 0.0026 = 0.65 and 0 + 50 ×
			// 0.00012 = 0.006; yaw 0.64 + 35 × 0.0032 = 0.752 and kd 0 at 0%.
			Stablize_RollRate[1] = (float) 0.5;
			Stablize_RollRate[2] = (float) 0.0035;

			Stablize_PitchRate[1] = (float) 0.65;
			Stablize_PitchRate[2] = (float) 0.006;

			Stablize_YawRate[1] = (float) 0.752;
			Stablize_YawRate[2] = 0;  //Yaw kd

			// Kp defaults: yaw 1.1 + 35 × 0.006 = 1.31; roll 0.0831 + 50 × 0.00086 = 0.1261; pitch
			// 0.1084 + 50 × 0.00064 = 0.1404. Pitch uses the StablizeRate pair, not the PitchRate
			// pair.
			Stablize_YawRate[0] = (float) 1.31;  //Yaw kp
			Stablize_RollRate[0] = (float) 0.1261;
			Stablize_PitchRate[0] = (float) 0.1404;

			// Push the arrays back before the snapshot and the transmit, so MRS holds the reset
			// values.
			MRS.setStablize_RollRate(Stablize_RollRate);
			MRS.setStablize_PitchRate(Stablize_PitchRate);
			MRS.setStablize_YawRate(Stablize_YawRate);
			// temp1 to temp9 keep the values just set, in roll, pitch, yaw order, index 0 to 2
			// each.
			temp1 = Stablize_RollRate[0];
			temp2 = Stablize_RollRate[1];
			temp3 = Stablize_RollRate[2];
			temp4 = Stablize_PitchRate[0];
			temp5 = Stablize_PitchRate[1];
			temp6 = Stablize_PitchRate[2];
			temp7 = Stablize_YawRate[0];
			temp8 = Stablize_YawRate[1];
			temp9 = Stablize_YawRate[2];

			// This flag is set whether or not a device is connected.
			MRS.setStopRadioFlag(true);

			if(MRS.getDeviceConnectFlag()){
				// before each command, wait until the device is back in mode 16
				while(true){
					if (MRS.getMode() == 16){
						break;
					}
					if (MRS.getMode() != 16){
						try {
							// The loop exits only when the mode reads 16. It polls every 100 ms,
							// and an interrupt is printed and polling goes on.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} 
					}
				}
				// Keep this order: command, then payload, then mode 15. The next loop waits for
				// mode 16 again before the next command is set.
				MRS.setCommand(114);  
				byte[] data3 = floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable());
				MRS.setPIDParameter(data3);  
				MRS.setMode(15);

				while (true){
					if (MRS.getMode() == 16)
						break;
					if (MRS.getMode() != 16){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				MRS.setCommand(115); 
				byte[] data4 = floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable());
				MRS.setPIDParameter(data4);
				MRS.setMode(15);

				while (true){
					if (MRS.getMode() == 16)
						break;
					if (MRS.getMode() != 16){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				MRS.setCommand(116); 
				byte[] data5 = floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable());
				MRS.setPIDParameter(data5);
				MRS.setMode(15);

				while (true){
					if (MRS.getMode() == 16)
						break;
					if (MRS.getMode() != 16){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// The manual rate arrays are not reset here, but their current values are still
				// resent with commands 117 to 119.
				MRS.setCommand(117); 
				byte[] data6 = floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable());
				MRS.setPIDParameter(data6);
				MRS.setMode(15);

				while (true){
					if (MRS.getMode() == 16)
						break;

					if (MRS.getMode() != 16){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				MRS.setCommand(118); 
				byte[] data7 = floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable());
				MRS.setPIDParameter(data7);
				MRS.setMode(15);
				while (true){
					if (MRS.getMode() == 16)
						break;

					if (MRS.getMode() != 16){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				MRS.setCommand(119); 
				byte[] data8 = floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable());
				MRS.setPIDParameter(data8);
				// No wait follows this last mode switch, so the handler returns right after it.
				MRS.setMode(15);
			} 
		}
	};

}
