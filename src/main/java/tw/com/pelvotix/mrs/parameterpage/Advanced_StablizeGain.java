/*
 * Shows a dialog of seekbars for the attitude and manual roll, pitch and yaw gains. It turns each
 * bar's percent into a gain stored in the MRS float arrays, and turns the stored gains back into
 * percents when the dialog starts. Dragging a bar writes its gain on release, while the plus and
 * minus buttons move the bar by one step and write the gain at once. onStart fills the bars from
 * the arrays and copies all eighteen values into backups, which onStop writes back into the arrays
 * and MRS. The send buttons and the confirmed resets push six gain groups to a connected device in
 * a fixed order, each after polling MRS for MODE_WAIT, and they refresh the backups so the sent
 * values outlive onStop.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Parser;
import tw.com.pelvotix.mrs.ui.WarningDialog;

//界面控制
/**
 * Dialog for the attitude and manual PID gain pages. Each seekbar percent maps to a gain that is
 * kept in the MRS arrays and sent to the device.
 *
 * Dialog for the stabilize and manual rate gains. Each slider shows a gain as a percent, and the
 * gains are put back as they were on stop unless confirmed.
 *
 * Dialog page for the attitude (stablize) and manual PID gains. Each gain has a seekbar, a
 * minus and a plus button, and two percent labels. The gain is derived from the seekbar
 * progress and written into the MRS arrays. The two send buttons push all six PID groups to
 * the device.
 */
public class Advanced_StablizeGain extends DialogFragment {
	/**
	 * Page switch buttons. attitude_mode shows attitude_layout and manual_mode shows
	 * manual_layout; each fills its own background with state_box_fill and sets the other one back
	 * to state_box.
	 */
	private Button attitude_mode;
	private Button manual_mode;
	/**
	 * Only one of these two pages is visible at a time. onCreateDialog picks the first page from
	 * MRS.getCheckAttitude(), and after that only the mode buttons switch between them.
	 */
	private LinearLayout attitude_layout;
	private LinearLayout manual_layout;
	/**
	 * Hidden together with attitude_layout when MRS.getCheckAttitude() is true, which leaves the
	 * manual page as the only page shown.
	 */
	private LinearLayout segment;

	/**
	 * Every gain has two percent labels, the plain one and a twin whose name ends in 2. Each code
	 * path that writes one label writes the same text to the other, so a change to one label's
	 * handling needs the same change for its twin.
	 */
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
	/**
	 * Yaw has Kp labels as well as Ki and Kd. For roll and pitch, index 0 of the arrays is shown
	 * through the separate stablize_ and manual_ roll and pitch labels declared above.
	 */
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

	/**
	 * Collapsible rows, one per gain, filled in onCreateDialog in the order of their ids. Index i
	 * of attitude, btn_attitude and attitude_click refers to the same row, and the manual arrays
	 * follow the same scheme; the size 9 must match the number of rows looked up.
	 */
	private LinearLayout[] attitude = new LinearLayout[9];
	private LinearLayout[] manual = new LinearLayout[9];
	private Button[] btn_attitude = new Button[9];
	private Button[] btn_manual = new Button[9];
	/**
	 * True while the row at that index is open by its button. After any row button click at most
	 * one entry of the array is true, and each mode button clears the array of the page it shows.
	 */
	private boolean[] attitude_click = new boolean[9];
	private boolean[] manual_click = new boolean[9];

	private float[] Stablize_RollAngle = MRS.getStablize_RollAngle();
	private float[] Stablize_PitchAngle = MRS.getStablize_PitchAngle();
	/**
	 * Each array is read once, when the fragment is constructed. Index 0 holds the rate value for
	 * roll and pitch and the Kp for yaw, index 1 holds Ki and index 2 holds Kd. Handlers write one
	 * element and then pass the whole array to the matching MRS setter, so the other two entries
	 * go along as they stand.
	 * These arrays are fetched once, when the fragment is built. Every later read, backup and
	 * restore works on these same references.
	 */
	private float[] Stablize_RollRate = MRS.getStablize_RollRate();
	private float[] Stablize_PitchRate = MRS.getStablize_PitchRate();
	private float[] Stablize_YawRate = MRS.getStablize_YawRate();

	/**
	 * Same layout as the attitude arrays: [0] is the rate or yaw Kp, [1] is Ki and [2] is Kd.
	 * Apart from onStop's restore, only the manual bars, their plus and minus buttons and the
	 * manual reset write them, and each write is followed by the matching MRS.setManual_ call with
	 * the whole array.
	 */
	private float[] Manual_RollRate = MRS.getManual_RollRate();
	private float[] Manual_PitchRate = MRS.getManual_PitchRate();
	private float[] Manual_YawRate = MRS.getManual_YawRate();
	/**
	 * A bar's progress is the percent shown in its labels. The gain is steps × CheckValue +
	 * MinValue, where steps equals progress except at the bends: attitude roll and pitch Ki below
	 * 50, and the four roll/pitch rate bars and manual yaw Kp above 50.
	 */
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

	/**
	 * Read only by onStop, where false makes it write temp1 to temp18 back. Both send handlers set
	 * it true and set it false again before returning, so onStop sees false after them too; the
	 * backups those handlers refresh are what keep the sent values.
	 */
	private boolean isConfirm = false;
	/**
	 * Starts true, matching the attitude page shown first when MRS.getCheckAttitude() is false. It
	 * only decides whether a mode button shows its warning dialog; the mode buttons set the
	 * visible layout whatever its value.
	 */
	private boolean isAttitudeSelected = true;

	// backup of the gains, restored in onStop when not confirmed
	/**
	 * Copies of the nine attitude values, taken again after each send or reset that sends them.
	 */
	private float temp1;
	private float temp2;
	private float temp3;
	private float temp4;
	private float temp5;
	private float temp6;
	private float temp7;
	private float temp8;
	private float temp9;
	/**
	 * Copies of the nine manual values, taken again after each send or reset that sends them.
	 */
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
	 * Per-percent step of each gain curve. The stored gain is the step times the mapped progress,
	 * plus the matching MinValue offset.
	 * Check values are the gain change for one percent of slider; Min values below are the gain
	 * shown as 0%. So percent = (gain - Min) / Check.
	 */
	private float CheckValueStablize_Roll_Ki = (float) 0.002;
	/**
	 * Attitude roll Kd step, with an offset of 0: 50% gives 50 × 0.00007 = 0.0035, the attitude
	 * reset value, and 100% gives 0.007.
	 */
	private float CheckValueStablize_Roll_Kd = (float) 0.00007;
	private float CheckValueStablize_Pitch_Ki = (float) 0.0026;
	/**
	 * Attitude pitch Kd step with a zero offset: 50% gives 0.006, the reset value, and 100% gives
	 * 0.012.
	 */
	private float CheckValueStablize_Pitch_Kd = (float) 0.00012;
	private float CheckValueStablize_Yaw_Ki = (float) 0.0032;
	private float CheckValueStablize_Yaw_Kd = (float) 0.00016;
	/**
	 * Step of the attitude roll rate bar, writing Stablize_RollRate[0] with MinValueRoll. 50%
	 * gives 50 × 0.00086 + 0.0831 = 0.1261, the reset value. Above 50 each percent counts twice,
	 * so 100% gives 150 × 0.00086 + 0.0831 = 0.2121.
	 */
	private float CheckValueRoll = (float) 0.00086;
	/**
	 * Manual roll Ki step with MinValue 0: 50% gives 50 × 0.014 = 0.7, the manual reset value, and
	 * 100% gives 1.4.
	 */
	private float CheckValueManual_Roll_Ki = (float) 0.014;
	private float CheckValueManual_Roll_Kd = (float) 0.00005;
	/**
	 * Manual pitch Ki step with MinValue 0: 50% gives 50 × 0.0196 = 0.98, and 100% gives 1.96.
	 */
	private float CheckValueManual_Pitch_Ki = (float) 0.0196;
	private float CheckValueManual_Pitch_Kd = (float) 0.000096;
	private float CheckValueManual_Yaw_Ki = (float) 0.01;
	private float CheckValueManual_Yaw_Kd = (float) 0.00008;
	/**
	 * Shared by the attitude and manual yaw Kp bars, both with MinValueYaw. 35% gives 35 × 0.006 +
	 * 1.1 = 1.31 and 50% gives 1.4, the two yaw Kp defaults of the resets.
	 */
	private float CheckValueYaw = (float) 0.006;
	/**
	 * Step of the manual roll rate bar with MinValueRollRate: 50% gives 50 × 0.00054 + 0.0899 =
	 * 0.1169, and with the doubled slope 100% gives 150 × 0.00054 + 0.0899 = 0.1709.
	 */
	private float CheckValueRollRate = (float) 0.00054;
	/**
	 * Step of the manual pitch rate bar with MinValuePitchRate: 50% gives 50 × 0.00092 + 0.1552 =
	 * 0.2012, and 100% gives 150 × 0.00092 + 0.1552 = 0.2932.
	 */
	private float CheckValuePitchRate = (float) 0.00092;
	/**
	 * Step of the attitude pitch rate bar with MinValueStablizeRate: 50% gives 50 × 0.00064 +
	 * 0.1084 = 0.1404, and 100% gives 150 × 0.00064 + 0.1084 = 0.2044.
	 */
	private float CheckValueStablizeRate = (float) 0.00064;

	/**
	 * A Min of 0 puts gain 0 at 0%, so those percents are just gain / Check.
	 * Offset of the roll Ki curve. Because the curve below 50% is shifted, the result equals 0.4
	 * at about 41.1% progress, not at 0%: 50 - (50 - 41.1) * 5.625 is about 0.
	 */
	private float MinValueStablize_Roll_Ki = (float) 0.4;
	private float MinValueStablize_Roll_Kd = 0;
	private float MinValueStablize_Pitch_Ki = (float) 0.52;
	private float MinValueStablize_Pitch_Kd = 0;
	private float MinValueStablize_Yaw_Ki = (float) 0.64;
	private float MinValueStablize_Yaw_Kd = 0;
	/**
	 * Offset of the attitude pitch rate bar, paired with CheckValueStablizeRate. The attitude roll
	 * rate bar uses MinValueRoll and CheckValueRoll instead.
	 */
	private float MinValueStablizeRate = (float) 0.1084;
	private float MinValueRoll = (float) 0.0831;
	private float MinValueManual_Roll_Ki = 0;
	private float MinValueManual_Roll_Kd = 0;
	private float MinValueManual_Pitch_Ki = 0;
	private float MinValueManual_Pitch_Kd = 0;
	/**
	 * Offset of the manual yaw Ki bar: 0% gives 0.4, 35% gives 0.4 + 0.35 = 0.75 and 50% gives
	 * 0.9, the two manual reset values.
	 */
	private float MinValueManual_Yaw_Ki = (float) 0.4;
	private float MinValueManual_Yaw_Kd = 0;
	/**
	 * Offset of both yaw Kp bars, so either bar at 0% gives 1.1.
	 */
	private float MinValueYaw = (float) 1.1;
	private float MinValueRollRate = (float) 0.0899;
	private float MinValuePitchRate = (float) 0.1552;

	/**
	 * Tag for the onStart and onStop log lines.
	 */
	private static final String TAG = "MRSAdvance_StablizeGainDialog";
	private static final boolean D = true;

	/**
	 * Opens a confirmation WarningDialog instead of resetting at once. Only its OK button is given
	 * onClickAdvancedStablizeGainReset; the cancel button gets a null listener.
	 */
	private View.OnClickListener onClickStablizeGainReset = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), 
					getString(R.string.warning_reset_content), 
					getString(R.string.temp_warning_ok),
					onClickAdvancedStablizeGainReset,
					getString(R.string.temp_warning_cancel), null);
			// Shown through the activity's fragment manager under the tag Warning_Dialog, the same
			// tag the other warnings in this dialog use.
			df.show(getActivity().getFragmentManager(), "Warning_Dialog");
		}
	};

	/**
	 * Manual counterpart of the reset button above: the confirmation's OK button runs
	 * onClickAdvancedManualGainReset.
	 */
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
	 * Restores the default attitude gains. It sets each bar to its default percent, writes the
	 * matching gains straight into the arrays, stores them in MRS and in the attitude backups,
	 * and, with a device connected, sends all six groups as commands 114 to 119. Bars and values
	 * agree: roll Ki at 50% is 50 × 0.002 + 0.4 = 0.5, the value written below.
	 */
	DialogInterface.OnClickListener onClickAdvancedStablizeGainReset = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// setProgress fires onProgressChanged, which updates the labels, but not
			// onStopTrackingTouch. That is why the gains have to be written into the arrays
			// further down instead of coming from the bar listeners.
			stablize_roll.setProgress(50);
			stablize_roll_value.setText(stablize_roll.getProgress()+"%");
			stablize_roll_value2.setText(stablize_roll.getProgress()+"%");

			stablize_pitch.setProgress(50);
			stablize_pitch_value.setText(stablize_pitch.getProgress()+"%");
			stablize_pitch_value2.setText(stablize_pitch.getProgress()+"%");

			// Attitude Ki and Kd default to the middle of their bars; 50 is the bend point of the
			// Ki curve, so both Ki branches give the same value there.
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

			// Yaw Kp and Ki default to 35%, not 50%: 35 × 0.006 + 1.1 = 1.31 and 35 × 0.0032 +
			// 0.64 = 0.752, the values written below.
			stablize_yaw_kp.setProgress(35);
			stablize_yaw_kp_value.setText("35%");
			stablize_yaw_kp_value2.setText("35%");

			stablize_yaw_ki.setProgress(35);
			stablize_yaw_ki_value.setText("35%");
			stablize_yaw_ki_value2.setText("35%");

			// 0% with a zero offset gives yaw Kd 0 × 0.00016 + 0 = 0.
			stablize_yaw_kd.setProgress(0);
			stablize_yaw_kd_value.setText("0%");
			stablize_yaw_kd_value2.setText("0%");

			// Each value is what the bar handlers compute for the positions set above: roll Ki 50
			// × 0.002 + 0.4 = 0.5, roll Kd 50 × 0.00007 = 0.0035, pitch Ki 50 × 0.0026 + 0.52 =
			// 0.65 and pitch Kd 50 × 0.00012 = 0.006. A changed default needs both the setProgress
			// call and the value here changed.
			Stablize_RollRate[1] = (float) 0.5;
			Stablize_RollRate[2] = (float) 0.0035;

			Stablize_PitchRate[1] = (float) 0.65;
			Stablize_PitchRate[2] = (float) 0.006;

			Stablize_YawRate[1] = (float) 0.752;
			Stablize_YawRate[2] = 0;  //Yaw kd

			// Index 0 of each array: yaw Kp 1.31, and the rates 50 × 0.00086 + 0.0831 = 0.1261 for
			// roll and 50 × 0.00064 + 0.1084 = 0.1404 for pitch, both at the bend where the two
			// rate branches meet.
			Stablize_YawRate[0] = (float) 1.31;  //Yaw kp
			Stablize_RollRate[0] = (float) 0.1261;
			Stablize_PitchRate[0] = (float) 0.1404;

			// The arrays go to MRS before any send, because floatArrayToByteArray reads the values
			// through the MRS getter chosen by the command, not from these fields.
			MRS.setStablize_RollRate(Stablize_RollRate);
			MRS.setStablize_PitchRate(Stablize_PitchRate);
			MRS.setStablize_YawRate(Stablize_YawRate);
			// Backing up now makes onStop write these defaults back rather than the values from
			// before the reset. The manual backups are refreshed only inside the connected branch
			// below.
			keepStablizeGains();

			// Set whether or not a device is connected.
			MRS.setStopRadioFlag(true);

			// Without a device the defaults stay in the arrays, MRS and the attitude backups, and
			// nothing is sent.
			if(MRS.getDeviceConnectFlag()){
				// before each command, wait until the device is back in mode 16
				for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
					if (MRS.getMode() == MRS.MODE_WAIT){
						break;
					}
					if (MRS.getMode() != MRS.MODE_WAIT){
						try {
							// The loop exits when the mode reads 16 or MRS.WAIT_LIMIT has passed.
							// It polls every 100 ms, and an interrupt is printed and polling goes on.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} 
					}
				}
				// The command has to be set before floatArrayToByteArray, which picks the MRS
				// array to serialize from MRS.getCommand(); 114 is 0x72, the attitude yaw group.
				// This group goes out even when the wait above ended by timeout.
				MRS.setCommand(114);  
				// The enable flag passed in is the one MRS holds now; this reset does not change
				// it.
				byte[] data3 = floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable());
				MRS.setPIDParameter(data3);  
				// Payload first, then the mode. The next loop waits for MODE_WAIT again before
				// command and payload are overwritten for the next group.
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// Each wait has its own counter, so with the first wait the six groups can block
				// this handler for up to six times MRS.WAIT_LIMIT.
				for (int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
					if (MRS.getMode() == MRS.MODE_WAIT)
						break;
					if (MRS.getMode() != MRS.MODE_WAIT){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 115 is 0x73, so the payload comes from MRS.getStablize_RollRate() with the
				// attitude roll enable flag.
				MRS.setCommand(115); 
				byte[] data4 = floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable());
				MRS.setPIDParameter(data4);
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				for (int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
					if (MRS.getMode() == MRS.MODE_WAIT)
						break;
					if (MRS.getMode() != MRS.MODE_WAIT){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 116 is 0x74, the attitude pitch group with the values and enable flag MRS holds
				// for it.
				MRS.setCommand(116); 
				byte[] data5 = floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable());
				MRS.setPIDParameter(data5);
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				for (int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
					if (MRS.getMode() == MRS.MODE_WAIT)
						break;
					if (MRS.getMode() != MRS.MODE_WAIT){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 117 is 0x75, the manual roll group. The attitude reset resends the manual groups
				// with their current values, so the device receives all six groups each time.
				MRS.setCommand(117); 
				byte[] data6 = floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable());
				MRS.setPIDParameter(data6);
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				for (int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
					if (MRS.getMode() == MRS.MODE_WAIT)
						break;

					if (MRS.getMode() != MRS.MODE_WAIT){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 118 is 0x76, the manual pitch group.
				MRS.setCommand(118); 
				byte[] data7 = floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable());
				MRS.setPIDParameter(data7);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				for (int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
					if (MRS.getMode() == MRS.MODE_WAIT)
						break;

					if (MRS.getMode() != MRS.MODE_WAIT){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 119 is 0x77, the manual yaw group and the last of the six.
				MRS.setCommand(119); 
				byte[] data8 = floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable());
				MRS.setPIDParameter(data8);
				// No wait follows this last mode switch.
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				// The manual groups went out too, so their values are kept on stop as well.
				keepManualGains();
			} 
		}
	};

	/**
	 * Takes no arguments; the gain arrays are fetched from MRS when this constructor runs, through
	 * the field initializers.
	 */
	public static Advanced_StablizeGain newInstance() {
		return new Advanced_StablizeGain();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Installs a back key listener on the dialog and returns the base fragment's view, which is
	 * null, so the layout given to the builder in onCreateDialog stays the dialog's content.
	 * getDialog() must not be null here, so the fragment has to be shown as a dialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back closes through dismiss(), so onStop then restores the backed-up gains as it
				// does for the cancel buttons. Returning true stops the key from going on to the
				// dialog's own handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					return true;
				} else {
					return false;
				}
			}
		}); // 退回鍵
		// Returns whatever the base class returns, which keeps the builder's view in place.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Shared by the attitude and manual cancel buttons. Nothing is sent; onStop then restores the
	 * gains kept at start or at the last send or reset.
	 */
	private View.OnClickListener onClickCalibrationCancel = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Restores the default manual gains, choosing between two sets by MRS.getCheckAttitude(). When
	 * it is true, roll and pitch Kd are 0 and yaw Kp and Ki sit at 50%; otherwise Kd sits at 50%
	 * and yaw Kp and Ki at 35%. The values written match what the manual bar handlers give for
	 * those positions, and they are then stored, backed up and, with a device connected, sent.
	 */
	DialogInterface.OnClickListener onClickAdvancedManualGainReset = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Manual roll Ki at 50% gives 50 × 0.014 = 0.7, written to Manual_RollRate[1] below.
			manual_roll_ki.setProgress(50);
			manual_roll_ki_value.setText("50%");
			manual_roll_ki_value2.setText("50%");

			// 0% with MinValue 0 gives Kd 0, matching Manual_RollRate[2] = 0 below, while 50%
			// gives 50 × 0.00005 = 0.0025.
			if (MRS.getCheckAttitude()) {
				manual_roll_kd.setProgress(0);
				manual_roll_kd_value.setText("0%");
				manual_roll_kd_value2.setText("0%");
			} else {
				manual_roll_kd.setProgress(50);
				manual_roll_kd_value.setText("50%");
				manual_roll_kd_value2.setText("50%");
			}

			manual_pitch_ki.setProgress(50);
			manual_pitch_ki_value.setText("50%");
			manual_pitch_ki_value2.setText("50%");

			// Same choice for pitch Kd: 0% gives 0, and 50% gives 50 × 0.000096 = 0.0048.
			if (MRS.getCheckAttitude()) {
				manual_pitch_kd.setProgress(0);
				manual_pitch_kd_value.setText("0%");
				manual_pitch_kd_value2.setText("0%");
			} else {
				manual_pitch_kd.setProgress(50);
				manual_pitch_kd_value.setText("50%");
				manual_pitch_kd_value2.setText("50%");
			}

			// When true, 50% gives Kp 50 × 0.006 + 1.1 = 1.4, since at 50 the slope has not yet
			// doubled, and Ki 50 × 0.01 + 0.4 = 0.9. Otherwise 35% gives 1.31 and 0.75.
			if (MRS.getCheckAttitude()) {
				manual_yaw_kp.setProgress(50);
				manual_yaw_kp_value.setText("50%");
				manual_yaw_kp_value2.setText("50%");
				manual_yaw_ki.setProgress(50);
				manual_yaw_ki_value.setText("50%");
				manual_yaw_ki_value2.setText("50%");
			} else {
				manual_yaw_kp.setProgress(35);
				manual_yaw_kp_value.setText("35%");
				manual_yaw_kp_value2.setText("35%");
				manual_yaw_ki.setProgress(35);
				manual_yaw_ki_value.setText("35%");
				manual_yaw_ki_value2.setText("35%");
			}

			// Yaw Kd is 0% in both sets, which is 0 with its zero offset.
			manual_yaw_kd.setProgress(0);
			manual_yaw_kd_value.setText("0%");
			manual_yaw_kd_value2.setText("0%");

			// Both rate bars go to 50, the bend point, which gives 0.1169 for roll and 0.2012 for
			// pitch.
			manual_roll.setProgress(50);
			manual_roll_value.setText("" + manual_roll.getProgress() + "%");
			manual_roll_value2.setText("" + manual_roll.getProgress() + "%");
			manual_pitch.setProgress(50);
			manual_pitch_value.setText("" + manual_pitch.getProgress() + "%");
			manual_pitch_value2.setText("" + manual_pitch.getProgress() + "%");

			// Written directly because setProgress does not run the release handlers. Each value
			// matches its bar: 50 × 0.00054 + 0.0899 = 0.1169 and 50 × 0.00092 + 0.1552 = 0.2012.
			Manual_RollRate[0] = 0.1169f;
			Manual_PitchRate[0] = 0.2012f;

			// 50 × 0.014 = 0.7, matching the roll Ki bar at 50%.
			Manual_RollRate[1] = 0.7f;
			if (MRS.getCheckAttitude()) {
				Manual_RollRate[2] = 0f;
			} else {
				Manual_RollRate[2] = 0.0025f;
			}

			// 50 × 0.0196 = 0.98, matching the pitch Ki bar at 50%.
			Manual_PitchRate[1] = 0.98f;
			if (MRS.getCheckAttitude()) {
				Manual_PitchRate[2] = 0f;
			} else {
				Manual_PitchRate[2] = 0.0048f;
			}

			// Repeats the same MRS.getCheckAttitude() test as the bars above, so the values always
			// match the positions chosen there.
			if (MRS.getCheckAttitude()) {
				Manual_YawRate[0] = 1.4f;
				Manual_YawRate[1] = 0.9f;
			} else {
				Manual_YawRate[0] = 1.31f;
				Manual_YawRate[1] = 0.75f;
			}
			// Yaw Kd is 0 in both sets, matching its bar at 0%.
			Manual_YawRate[2] = 0f;

			// Stored before any send, because the payloads are read back through the MRS getters.
			MRS.setManual_RollRate(Manual_RollRate);
			MRS.setManual_PitchRate(Manual_PitchRate);
			MRS.setManual_YawRate(Manual_YawRate);
			// The manual defaults become the backups. The attitude backups are refreshed only in
			// the connected branch below, after those groups have been resent.
			keepManualGains();

			// Set whether or not a device is connected.
			MRS.setStopRadioFlag(true);

			// These loops test the mode in the loop condition, so they exit as soon as MODE_WAIT
			// is read. The send after each loop runs whether the loop ended on the mode or on
			// MRS.WAIT_LIMIT.
			if (MRS.getDeviceConnectFlag()) {
				// Wait until the device reports mode 16 before the first command, in 100 ms steps
				// for at most MRS.WAIT_LIMIT.
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					// 告訴android可以送指令
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Same order as the attitude reset: attitude yaw, roll and pitch, then manual
				// roll, pitch and yaw, as commands 114 to 119 (0x72 to 0x77).
				MRS.setCommand(114);
				byte[] data3 = floatArrayToByteArray(Stablize_YawRate,
						MRS.getStablize_YawRate_enable());

				MRS.setPIDParameter(data3);
				MRS.setMode(MRS.MODE_PIDPARAMETER);// 告訴HERO
				// Polls until MRS reports MODE_WAIT again, at most MRS.WAIT_LIMIT in 100 ms steps,
				// before the next command overwrites this one.
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					// 確定hero有沒有接收到
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// 115 is 0x73, whose payload comes from MRS.getStablize_RollRate().
				MRS.setCommand(115);
				byte[] data4 = floatArrayToByteArray(Stablize_RollRate,
						MRS.getStablize_RollRate_enable());

				MRS.setPIDParameter(data4);
				MRS.setMode(MRS.MODE_PIDPARAMETER);// 告訴HERO動作
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					// 確定hero有沒有接收到
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 116 is 0x74, the attitude pitch group.
				MRS.setCommand(116);
				byte[] data5 = floatArrayToByteArray(Stablize_PitchRate,
						MRS.getStablize_PitchRate_enable());
				MRS.setPIDParameter(data5);
				MRS.setMode(MRS.MODE_PIDPARAMETER);// 告訴HERO

				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					// 確定hero有沒有接收到
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// 117 is 0x75, the manual roll group holding the defaults just written.
				MRS.setCommand(117);
				byte[] data6 = floatArrayToByteArray(Manual_RollRate,
						MRS.getManual_RollRate_enable());

				MRS.setPIDParameter(data6);
				MRS.setMode(MRS.MODE_PIDPARAMETER);// 告訴HERO
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					// 確定hero有沒有接收到
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// 118 is 0x76, the manual pitch group.
				MRS.setCommand(118);
				byte[] data7 = floatArrayToByteArray(Manual_PitchRate,
						MRS.getManual_PitchRate_enable());
				MRS.setPIDParameter(data7);
				MRS.setMode(MRS.MODE_PIDPARAMETER);// 告訴HERO
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					// 確定hero有沒有接收到
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// 119 is 0x77, the manual yaw group, the last one sent.
				MRS.setCommand(119);
				byte[] data8 = floatArrayToByteArray(Manual_YawRate,
						MRS.getManual_YawRate_enable());

				MRS.setPIDParameter(data8);
				// The last block sets mode 15 and goes on without waiting for mode 16.
				MRS.setMode(MRS.MODE_PIDPARAMETER);// 告訴HERO
				// The attitude groups went out too, so their values are kept on stop as well.
				keepStablizeGains();
			}
		}

	};

    /**
     * Inflates the layout, looks up every row, button, label and bar, chooses the visible page,
     * wires all listeners and wraps the view in an AlertDialog using R.style.dialog. No values are
     * put on the bars here; onStart does that through updateUI after this has run.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
   
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent, since the AlertDialog built at the end holds the view.
        View AdvancedGainDialogView = inflater.inflate(R.layout.parameter_fragment4_advanced_stablize, null);
        
        // The two pages and the segment row, shown and hidden by the mode buttons and by the
        // MRS.getCheckAttitude() test below.
        attitude_layout = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_stablize_gain);
        manual_layout = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_gain);
        segment = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_segment);
        attitude_mode = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_attitude_advanced_gain_mode);
        manual_mode = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_advanced_gain_mode);
        
        // The order of these rows fixes the index used by btn_attitude and attitude_click, whose
        // listeners below open row i for button i.
        attitude[0] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_stablize_ail_i_gain);
        attitude[1] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_stablize_ail_d_gain);
        attitude[2] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_stablize_ele_i_gain);
        attitude[3] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_stablize_ele_d_gain);
        attitude[4] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_stablize_rud_i_gain);
        attitude[5] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_stablize_rud_d_gain);
        attitude[6] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_stablize_rud_p_gain);
        attitude[7] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_attitude_ail_gain);
        attitude[8] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_attitude_ele_gain);
        // Manual rows follow the same index order as the attitude rows, from the ail_i row at 0 to
        // the ele row at 8.
        manual[0] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_ail_i_gain);
        manual[1] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_ail_d_gain);
        manual[2] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_ele_i_gain);
        manual[3] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_ele_d_gain);
        manual[4] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_rud_i_gain);
        manual[5] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_rud_d_gain);
        manual[6] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_rud_p_gain);
        manual[7] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_ail_gain);
        manual[8] = (LinearLayout) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_ele_gain);
        
        // Button i toggles row i; the lookups must keep the same order as the rows above.
        btn_attitude[0] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_attitude_ail_i_btn);
        btn_attitude[1] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_attitude_ail_d_btn);
        btn_attitude[2] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_attitude_ele_i_btn);
        btn_attitude[3] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_attitude_ele_d_btn);
        btn_attitude[4] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_attitude_rud_i_btn);
        btn_attitude[5] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_attitude_rud_d_btn);
        btn_attitude[6] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_attitude_rud_p_btn);
        btn_attitude[7] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_attitude_ail_gain_btn);
        btn_attitude[8] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_attitude_ele_gain_btn);
        
        btn_manual[0] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_ail_i_btn);
        btn_manual[1] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_ail_d_btn);
        btn_manual[2] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_ele_i_btn);
        btn_manual[3] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_ele_d_btn);
        btn_manual[4] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_rud_i_btn);
        btn_manual[5] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_rud_d_btn);
        btn_manual[6] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_advanced_manual_rud_p_btn);
        btn_manual[7] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_ail_gain_btn);
        btn_manual[8] = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_ele_gain_btn);

        // Attitude labels, each paired with a twin ending in 2 that always receives the same text.
        stablize_roll_ki_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_roll_rate_ki_value);
        stablize_roll_kd_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_roll_rate_kd_value);
        stablize_pitch_ki_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_pitch_rate_ki_value);
        stablize_pitch_kd_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_pitch_rate_kd_value);
        stablize_yaw_kp_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_kp_value);
        stablize_yaw_ki_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_ki_value);
        stablize_yaw_kd_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_kd_value);
        stablize_roll_value = (TextView) AdvancedGainDialogView.findViewById(R.id.ppf4_stablize_roll_rate_value);
        stablize_pitch_value = (TextView) AdvancedGainDialogView.findViewById(R.id.ppf4_stablize_pitch_rate_value);
        stablize_roll_ki_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_roll_rate_ki_value2);
        stablize_roll_kd_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_roll_rate_kd_value2);
        stablize_pitch_ki_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_pitch_rate_ki_value2);
        stablize_pitch_kd_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_pitch_rate_kd_value2);
        stablize_yaw_kp_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_kp_value2);
        stablize_yaw_ki_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_ki_value2);
        stablize_yaw_kd_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_kd_value2);
        stablize_roll_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.ppf4_stablize_roll_rate_value2);
        stablize_pitch_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.ppf4_stablize_pitch_rate_value2);
        
        manual_roll_ki_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_ki_value);
        manual_roll_kd_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_kd_value);
        manual_pitch_ki_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_ki_value);
        manual_pitch_kd_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_kd_value);
        manual_yaw_kp_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_kp_value);
        manual_yaw_ki_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_ki_value);
        manual_yaw_kd_value = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_kd_value);
        manual_roll_ki_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_ki_value2);
        manual_roll_kd_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_kd_value2);
        manual_pitch_ki_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_ki_value2);
        manual_pitch_kd_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_kd_value2);
        manual_yaw_kp_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_kp_value2);
        manual_yaw_ki_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_ki_value2);
        manual_yaw_kd_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_kd_value2);
        
        // Attitude bars. Their positions are set in onStart from the arrays, not here.
        stablize_roll_ki = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_roll_rate_ki_seekbar);
        stablize_roll_kd = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_roll_rate_kd_seekbar);
        stablize_pitch_ki = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_pitch_rate_ki_seekbar);
        stablize_pitch_kd = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_pitch_rate_kd_seekbar);
        stablize_yaw_kp = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_kp_seekbar);
        stablize_yaw_ki = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_ki_seekbar);
        stablize_yaw_kd = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_kd_seekbar);
        stablize_roll = (SeekBar) AdvancedGainDialogView.findViewById(R.id.ppf4_stablize_roll_rate_seekbar);
        stablize_pitch = (SeekBar) AdvancedGainDialogView.findViewById(R.id.ppf4_stablize_pitch_rate_seekbar);
        
        manual_roll_ki = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_ki_seekbar);
        manual_roll_kd = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_kd_seekbar);
        manual_pitch_ki = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_ki_seekbar);
        manual_pitch_kd = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_kd_seekbar);
        manual_yaw_kp = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_kp_seekbar);
        manual_yaw_ki = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_ki_seekbar);
        manual_yaw_kd = (SeekBar) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_kd_seekbar);
        
        // Plus and minus buttons are local variables because only their listeners use them; each
        // moves its bar by one and writes the gain at once.
        Button stablize_roll_minus = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_stablize_roll_rate_minus);
        Button stablize_roll_plus = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_stablize_roll_rate_plus);
        
        Button stablize_pitch_minus = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_stablize_pitch_rate_minus);
        Button stablize_pitch_plus = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_stablize_pitch_rate_plus);
        
        Button stablize_roll_ki_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_roll_rate_ki_minus);
        Button stablize_roll_ki_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_roll_rate_ki_plus);
        Button stablize_roll_kd_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_roll_rate_kd_minus);
        Button stablize_roll_kd_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_roll_rate_kd_plus);
        
        Button manual_roll_ki_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_ki_minus);
        Button manual_roll_ki_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_ki_plus);
        Button manual_roll_kd_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_kd_minus);
        Button manual_roll_kd_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_kd_plus);
        
        Button stablize_pitch_ki_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_pitch_rate_ki_minus);
        Button stablize_pitch_ki_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_pitch_rate_ki_plus);
        Button stablize_pitch_kd_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_pitch_rate_kd_minus);
        Button stablize_pitch_kd_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_pitch_rate_kd_plus);
        
        Button manual_pitch_ki_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_ki_minus);
        Button manual_pitch_ki_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_ki_plus);
        Button manual_pitch_kd_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_kd_minus);
        Button manual_pitch_kd_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_kd_plus);
        
        Button stablize_yaw_ki_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_ki_minus);
        Button stablize_yaw_ki_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_ki_plus);
        Button stablize_yaw_kd_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_kd_minus);
        Button stablize_yaw_kd_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_kd_plus);
        
        Button manual_yaw_ki_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_ki_minus);
        Button manual_yaw_ki_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_ki_plus);
        Button manual_yaw_kd_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_kd_minus);
        Button manual_yaw_kd_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_kd_plus);
        
        Button stablize_yaw_kp_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_kp_minus);
        Button stablize_yaw_kp_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_yaw_rate_kp_plus);
        Button manual_yaw_kp_minus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_kp_minus);
        Button manual_yaw_kp_plus = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_yaw_rate_kp_plus);
        
        // Both reset buttons open a confirmation first, and both cancel buttons share one listener
        // that only dismisses.
        Button SReset = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_gain_reset);
        SReset.setOnClickListener(onClickStablizeGainReset);
        Button SCancel = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_btn_cancel);
        SCancel.setOnClickListener(onClickCalibrationCancel);
        Button MReset = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_gain_reset);
        MReset.setOnClickListener(onClickManualGainReset);
        Button MCancel = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_btn_cancel);
        MCancel.setOnClickListener(onClickCalibrationCancel);
        
        // Manual rate labels and bars, with the same two-label scheme as the attitude ones.
        manual_roll_value = (TextView) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_roll_rate_value);
        manual_pitch_value = (TextView) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_pitch_rate_value);
        manual_roll_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_roll_rate_value2);
        manual_pitch_value2 = (TextView) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_pitch_rate_value2);
        manual_roll = (SeekBar) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_roll_rate_seekbar);
        manual_pitch = (SeekBar) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_pitch_rate_seekbar);
        Button manual_roll_minus = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_roll_rate_minus);
        Button manual_roll_plus = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_roll_rate_plus);
        Button manual_pitch_minus = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_pitch_rate_minus);
        Button manual_pitch_plus = (Button) AdvancedGainDialogView.findViewById(R.id.ppf4_manual_pitch_rate_plus);
        
        
        // When true only the manual page exists: the segment row and the attitude page are hidden.
        // Otherwise the attitude page shows first, matching isAttitudeSelected starting as true.
        if(MRS.getCheckAttitude()){//判断有无姿态传感器 0→有姿态传感器 ; 1→无
            segment.setVisibility(View.GONE);
            attitude_layout.setVisibility(View.GONE);
            manual_layout.setVisibility(View.VISIBLE);
            
        }else{
            segment.setVisibility(View.VISIBLE);
            attitude_layout.setVisibility(View.VISIBLE);
            manual_layout.setVisibility(View.GONE);
        }
        
        // Shows the attitude page and marks its button as filled. It then collapses every attitude
        // row and clears attitude_click, so the next row click opens that row.
        attitude_mode.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                 
                attitude_layout.setVisibility(View.VISIBLE);
                manual_layout.setVisibility(View.GONE);
                
                attitude_mode.setBackgroundResource(R.drawable.state_box_fill);
                manual_mode.setBackgroundResource(R.drawable.state_box);
                
                // Rows start collapsed after each switch. Without clearing attitude_click, a row
                // left open earlier would need two clicks to open again, because the first click
                // would only toggle its flag back to false.
                for(int i=0;i<attitude.length;i++){
                    attitude[i].setVisibility(View.GONE);
                    attitude_click[i] = false;
                }
                
                // The warning appears only when coming from the manual page (isAttitudeSelected false).
                // Pressing the attitude button while it is already selected shows nothing.
                if(isAttitudeSelected == true){
                    
                }else{
                    // The flag is set before the dialog is built, so only the first press after
                    // coming from the manual page shows the warning.
                    isAttitudeSelected = true;
                    DialogFragment df = WarningDialog.newInstance(
                            getString(R.string.temp_warning_title_1),
                            getString(R.string.ppf4_attitude_gain_title),
                            getString(R.string.temp_warning_ok),
                            null,
                            null,
                            null);
                    
                    df.show(getActivity().getFragmentManager(), "Warning_Dialog");
                }
                
            }
        });
        
        // Shows the manual page and marks its button as filled; the attitude rows and flags are
        // left as they are.
        manual_mode.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                 
                attitude_layout.setVisibility(View.GONE);
                manual_layout.setVisibility(View.VISIBLE);
                
                attitude_mode.setBackgroundResource(R.drawable.state_box);
                manual_mode.setBackgroundResource(R.drawable.state_box_fill);
                
                // Collapses every manual row and clears manual_click, for the same two-click
                // reason as on the attitude side.
                for(int i=0;i<manual.length;i++){
                    manual[i].setVisibility(View.GONE);
                    manual_click[i] = false;
                }
                
                // Warns only when switching from the attitude page. isAttitudeSelected becomes false, so
                // repeated presses stay silent.
                if(isAttitudeSelected == false){
                    
                }else{
                    // Marks the manual page as selected before warning, so further presses stay
                    // silent until the attitude button is pressed.
                    isAttitudeSelected = false;
                    DialogFragment df = WarningDialog.newInstance(
                            getString(R.string.temp_warning_title_1),
                            getString(R.string.ppf4_basic_gain_title),
                            getString(R.string.temp_warning_ok),
                            null,
                            null,
                            null);
                    
                    df.show(getActivity().getFragmentManager(), "Warning_Dialog");
                }
                
            }
        });
            
        // All rows start collapsed, and the click flags start false, so the first press on any row
        // button opens its row.
        for(int i=0;i<attitude.length;i++){
            attitude[i].setVisibility(View.GONE);
        }
        
        // Manual rows start collapsed too, independent of which page is visible.
        for(int i=0;i<manual.length;i++){
            manual[i].setVisibility(View.GONE);
        }
        
        // Each row button toggles its own flag. Opening hides every other row of the page and
        // clears their flags, while closing hides only this row. The nine listeners differ only in
        // the index.
        btn_attitude[0].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The flag flips before the test, so it reads the new state: true means this press
                // opens the row.
                attitude_click[0] = !attitude_click[0];
                if(attitude_click[0]){
                    for(int i=0;i<attitude.length;i++){
                        if(i!=0){
                            attitude_click[i] = false;
                            attitude[i].setVisibility(View.GONE);
                        }else{
                            attitude[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    // Closing touches only this row, since opening already left every other row of
                    // the page closed.
                    attitude[0].setVisibility(View.GONE);
                }
            }
        });
        // Index 1, the ail_d row; same toggle as index 0.
        btn_attitude[1].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                attitude_click[1] = !attitude_click[1];
                if(attitude_click[1]){
                    for(int i=0;i<attitude.length;i++){
                        if(i!=1){
                            attitude_click[i] = false;
                            attitude[i].setVisibility(View.GONE);
                        }else{
                            attitude[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    attitude[1].setVisibility(View.GONE);
                }
            }
        });
        btn_attitude[2].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                attitude_click[2] = !attitude_click[2];
                if(attitude_click[2]){
                    for(int i=0;i<attitude.length;i++){
                        if(i!=2){
                            attitude_click[i] = false;
                            attitude[i].setVisibility(View.GONE);
                        }else{
                            attitude[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    attitude[2].setVisibility(View.GONE);
                }
            }
        });
        btn_attitude[3].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                attitude_click[3] = !attitude_click[3];
                if(attitude_click[3]){
                    for(int i=0;i<attitude.length;i++){
                        if(i!=3){
                            attitude_click[i] = false;
                            attitude[i].setVisibility(View.GONE);
                        }else{
                            attitude[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    attitude[3].setVisibility(View.GONE);
                }
            }
        });
        btn_attitude[4].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                attitude_click[4] = !attitude_click[4];
                if(attitude_click[4]){
                    for(int i=0;i<attitude.length;i++){
                        if(i!=4){
                            attitude_click[i] = false;
                            attitude[i].setVisibility(View.GONE);
                        }else{
                            attitude[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    attitude[4].setVisibility(View.GONE);
                }
            }
        });
        btn_attitude[5].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                attitude_click[5] = !attitude_click[5];
                if(attitude_click[5]){
                    for(int i=0;i<attitude.length;i++){
                        if(i!=5){
                            attitude_click[i] = false;
                            attitude[i].setVisibility(View.GONE);
                        }else{
                            attitude[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    attitude[5].setVisibility(View.GONE);
                }
            }
        });
        btn_attitude[6].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                attitude_click[6] = !attitude_click[6];
                if(attitude_click[6]){
                    for(int i=0;i<attitude.length;i++){
                        if(i!=6){
                            attitude_click[i] = false;
                            attitude[i].setVisibility(View.GONE);
                        }else{
                            attitude[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    attitude[6].setVisibility(View.GONE);
                }
            }
        });
        // Indexes 7 and 8 are the ppf4_attitude_ail_gain and ppf4_attitude_ele_gain rows, toggled
        // the same way as the advanced rows.
        btn_attitude[7].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                attitude_click[7] = !attitude_click[7];
                if(attitude_click[7]){
                    for(int i=0;i<attitude.length;i++){
                        if(i!=7){
                            attitude_click[i] = false;
                            attitude[i].setVisibility(View.GONE);
                        }else{
                            attitude[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    attitude[7].setVisibility(View.GONE);
                }
            }
        });
        btn_attitude[8].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                attitude_click[8] = !attitude_click[8];
                if(attitude_click[8]){
                    for(int i=0;i<attitude.length;i++){
                        if(i!=8){
                            attitude_click[i] = false;
                            attitude[i].setVisibility(View.GONE);
                        }else{
                            attitude[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    attitude[8].setVisibility(View.GONE);
                }
            }
        });
        
        // The manual rows use their own manual_click array, so opening a manual row never changes
        // an attitude row or flag.
        btn_manual[0].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_click[0] = !manual_click[0];
                if(manual_click[0]){
                    for(int i=0;i<manual.length;i++){
                        if(i!=0){
                            manual_click[i] = false;
                            manual[i].setVisibility(View.GONE);
                        }else{
                            manual[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    manual[0].setVisibility(View.GONE);
                }
            }
        });
        btn_manual[1].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_click[1] = !manual_click[1];
                if(manual_click[1]){
                    for(int i=0;i<manual.length;i++){
                        if(i!=1){
                            manual_click[i] = false;
                            manual[i].setVisibility(View.GONE);
                        }else{
                            manual[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    manual[1].setVisibility(View.GONE);
                }
            }
        });
        btn_manual[2].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_click[2] = !manual_click[2];
                if(manual_click[2]){
                    for(int i=0;i<manual.length;i++){
                        if(i!=2){
                            manual_click[i] = false;
                            manual[i].setVisibility(View.GONE);
                        }else{
                            manual[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    manual[2].setVisibility(View.GONE);
                }
            }
        });
        btn_manual[3].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_click[3] = !manual_click[3];
                if(manual_click[3]){
                    for(int i=0;i<manual.length;i++){
                        if(i!=3){
                            manual_click[i] = false;
                            manual[i].setVisibility(View.GONE);
                        }else{
                            manual[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    manual[3].setVisibility(View.GONE);
                }
            }
        });
        btn_manual[4].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_click[4] = !manual_click[4];
                if(manual_click[4]){
                    for(int i=0;i<manual.length;i++){
                        if(i!=4){
                            manual_click[i] = false;
                            manual[i].setVisibility(View.GONE);
                        }else{
                            manual[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    manual[4].setVisibility(View.GONE);
                }
            }
        });
        btn_manual[5].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_click[5] = !manual_click[5];
                if(manual_click[5]){
                    for(int i=0;i<manual.length;i++){
                        if(i!=5){
                            manual_click[i] = false;
                            manual[i].setVisibility(View.GONE);
                        }else{
                            manual[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    manual[5].setVisibility(View.GONE);
                }
            }
        });
        btn_manual[6].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_click[6] = !manual_click[6];
                if(manual_click[6]){
                    for(int i=0;i<manual.length;i++){
                        if(i!=6){
                            manual_click[i] = false;
                            manual[i].setVisibility(View.GONE);
                        }else{
                            manual[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    manual[6].setVisibility(View.GONE);
                }
            }
        });
        // Indexes 7 and 8 of the manual page are the ppf4_manual_ail_gain and ppf4_manual_ele_gain
        // rows.
        btn_manual[7].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_click[7] = !manual_click[7];
                if(manual_click[7]){
                    for(int i=0;i<manual.length;i++){
                        if(i!=7){
                            manual_click[i] = false;
                            manual[i].setVisibility(View.GONE);
                        }else{
                            manual[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    manual[7].setVisibility(View.GONE);
                }
            }
        });
        btn_manual[8].setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_click[8] = !manual_click[8];
                if(manual_click[8]){
                    for(int i=0;i<manual.length;i++){
                        if(i!=8){
                            manual_click[i] = false;
                            manual[i].setVisibility(View.GONE);
                        }else{
                            manual[i].setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    manual[8].setVisibility(View.GONE);
                }
            }
        });
        
        // The rate is written only on release, in onStopTrackingTouch; while dragging,
        // onProgressChanged only updates the two labels. Above 50 each percent counts twice: at 75
        // the step count is 50 + 25 × 2 = 100, giving 100 × 0.00086 + 0.0831 = 0.1691.
        stablize_roll.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Both terms are scaled by 100000 and divided back at the end, so the result
                // equals steps × CheckValueRoll + MinValueRoll up to float rounding.
                float CRollRate = CheckValueRoll * 100000;
                float MRollRate = MinValueRoll * 100000;
                float sum;
                // The test is > 50, so 50 itself takes the lower branch; both branches give 50
                // steps there, so the curve has no jump.
                if(stablize_roll.getProgress() > 50){ //中位后线性曲线计算
                    sum = ((50 + (stablize_roll.getProgress()-50)*2) * CRollRate + MRollRate)/100000;
                }else{
                    sum = (stablize_roll.getProgress() * CRollRate + MRollRate)/100000;
                }
                
                // Only index 0 changes; Ki and Kd in [1] and [2] go back to MRS unchanged.
                Stablize_RollRate[0] = sum;
                MRS.setStablize_RollRate(Stablize_RollRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            // Also fires for setProgress calls made by the resets, the plus and minus buttons and
            // updateUI, which keeps the labels matching the bar on every path.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                stablize_roll_value.setText(String.valueOf(progress) + "%");  
                stablize_roll_value2.setText(String.valueOf(progress) + "%");
            }
        });
        
        // The gain is recomputed from the bar after the move. setProgress clamps at the lower end,
        // so pressing minus at 0 writes the 0% gain again, 0.0831. From 50 to 49 it gives 49 ×
        // 0.00086 + 0.0831 = 0.12524.
        stablize_roll_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The new position is read back through getProgress() instead of computing old −
                // 1, so the clamped value is the one used.
                stablize_roll.setProgress(stablize_roll.getProgress()-1);
                float CRollRate = CheckValueRoll * 100000;
                float MRollRate = MinValueRoll * 100000;
                float sum;
                if(stablize_roll.getProgress() > 50){ //中位后线性曲线计算
                    sum = ((50 + (stablize_roll.getProgress()-50)*2) * CRollRate + MRollRate)/100000;
                }else{
                    sum = (stablize_roll.getProgress() * CRollRate + MRollRate)/100000;
                }
                
                Stablize_RollRate[0] = sum;
                MRS.setStablize_RollRate(Stablize_RollRate);
            }
        });
        
        // Stepping from 50 to 51 crosses the bend: 50 + 1 × 2 = 52 steps give 52 × 0.00086 +
        // 0.0831 = 0.12782, two steps above the 50% value.
        stablize_roll_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_roll.setProgress(stablize_roll.getProgress()+1);
                float CRollRate = CheckValueRoll * 100000;
                float MRollRate = MinValueRoll * 100000;
                float sum;
                if(stablize_roll.getProgress() > 50){ //中位后线性曲线计算
                    sum = ((50 + (stablize_roll.getProgress()-50)*2) * CRollRate + MRollRate)/100000;
                }else{
                    sum = (stablize_roll.getProgress() * CRollRate + MRollRate)/100000;
                }
                
                Stablize_RollRate[0] = sum;
                MRS.setStablize_RollRate(Stablize_RollRate);
            }
        });
        
        // Attitude pitch rate bar, using CheckValueStablizeRate and MinValueStablizeRate with the
        // same doubled slope above 50. At 100 it gives 150 × 0.00064 + 0.1084 = 0.2044.
        stablize_pitch.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CPitchRate = CheckValueStablizeRate * 100000;
                float MPitchRate = MinValueStablizeRate * 100000;
                float sum;
                if(stablize_pitch.getProgress() > 50){ //中位后线性曲线计算
                    sum = ((50 + (stablize_pitch.getProgress()-50)*2) * CPitchRate + MPitchRate)/100000;
                }else{
                    sum = (stablize_pitch.getProgress() * CPitchRate + MPitchRate)/100000;
                }
                
                // Only Stablize_PitchRate[0] changes; the pitch Ki and Kd go along unchanged.
                Stablize_PitchRate[0] = sum;
                MRS.setStablize_PitchRate(Stablize_PitchRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                stablize_pitch_value.setText(String.valueOf(progress) + "%");  
                stablize_pitch_value2.setText(String.valueOf(progress) + "%");
            }
        });
       
        // From 50 to 49 gives 49 × 0.00064 + 0.1084 = 0.13976; at 0 the bar stays clamped and
        // 0.1084 is written.
        stablize_pitch_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_pitch.setProgress(stablize_pitch.getProgress()-1);
                float CPitchRate = CheckValueStablizeRate * 100000;
                float MPitchRate = MinValueStablizeRate * 100000;
                float sum;
                if(stablize_pitch.getProgress() > 50){ //中位后线性曲线计算
                    sum = ((50 + (stablize_pitch.getProgress()-50)*2) * CPitchRate + MPitchRate)/100000;
                }else{
                    sum = (stablize_pitch.getProgress() * CPitchRate + MPitchRate)/100000;
                }
                
                Stablize_PitchRate[0] = sum;
                MRS.setStablize_PitchRate(Stablize_PitchRate);
            }
        });
        
        // From 50 to 51 gives 52 × 0.00064 + 0.1084 = 0.14168 because of the doubled slope.
        stablize_pitch_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_pitch.setProgress(stablize_pitch.getProgress()+1);
                float CPitchRate = CheckValueStablizeRate * 100000;
                float MPitchRate = MinValueStablizeRate * 100000;
                float sum;
                if(stablize_pitch.getProgress() > 50){ //中位后线性曲线计算
                    sum = ((50 + (stablize_pitch.getProgress()-50)*2) * CPitchRate + MPitchRate)/100000;
                }else{
                    sum = (stablize_pitch.getProgress() * CPitchRate + MPitchRate)/100000;
                }
                
                Stablize_PitchRate[0] = sum;
                MRS.setStablize_PitchRate(Stablize_PitchRate);
            }
        });
        
        // Below 50 each percent counts 112.5 / 20 = 5.625 steps. At 45, 50 − 5 × 5.625 = 21.875
        // steps give 21.875 × 0.002 + 0.4 = 0.44375. From 50 up the curve is linear, and 100 gives
        // 0.6.
        stablize_roll_ki.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Scaled by 10000000 and divided back; the factor cancels, leaving steps × 0.002 +
                // 0.4 up to float rounding.
                float CRollRate = CheckValueStablize_Roll_Ki * 10000000;
                float MRollRate = MinValueStablize_Roll_Ki * 10000000;
                float sum;
                // The test is < 50, so 50 itself is linear; both branches give 50 steps there,
                // 0.5.
                if(stablize_roll_ki.getProgress() < 50){//中位前较陡线性曲线计算
                    // The 112.5 literal makes this expression a double, hence the cast back to
                    // float.
                    sum = (float)(((50 - (50-stablize_roll_ki.getProgress())*112.5/20) * CRollRate + MRollRate)/10000000);
                }else{
                    sum = (stablize_roll_ki.getProgress() * CRollRate + MRollRate)/10000000;
                }
                // Writes Ki only; the roll rate in [0] and Kd in [2] are sent to MRS as they
                // stand.
                Stablize_RollRate[1] = sum;
                MRS.setStablize_RollRate(Stablize_RollRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            // Labels show the raw progress, not the step count, so 45% is shown even though the
            // gain uses 21.875 steps.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                stablize_roll_ki_value.setText(String.valueOf(progress) + "%");  
                stablize_roll_ki_value2.setText(String.valueOf(progress) + "%");
            }
        });
        
        // From 50 to 49 crosses into the steep part: 50 − 5.625 = 44.375 steps give 0.08875 + 0.4
        // = 0.48875.
        stablize_roll_ki_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_roll_ki.setProgress(stablize_roll_ki.getProgress()-1);
                float CRollRate = CheckValueStablize_Roll_Ki * 10000000;
                float MRollRate = MinValueStablize_Roll_Ki * 10000000;
                float sum;
                if(stablize_roll_ki.getProgress() < 50){//中位前较陡线性曲线计算
                    sum = (float)(((50 - (50-stablize_roll_ki.getProgress())*112.5/20) * CRollRate + MRollRate)/10000000);
                }else{
                    sum = (stablize_roll_ki.getProgress() * CRollRate + MRollRate)/10000000;
                }
                Stablize_RollRate[1] = sum;
                MRS.setStablize_RollRate(Stablize_RollRate);
            }
        });
        
        // From 49 to 50 returns to the linear part and to exactly 0.5.
        stablize_roll_ki_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_roll_ki.setProgress(stablize_roll_ki.getProgress()+1);
                float CRollRate = CheckValueStablize_Roll_Ki * 10000000;
                float MRollRate = MinValueStablize_Roll_Ki * 10000000;
                float sum;
                if(stablize_roll_ki.getProgress() < 50){//中位前较陡线性曲线计算
                    sum = (float)(((50 - (50-stablize_roll_ki.getProgress())*112.5/20) * CRollRate + MRollRate)/10000000);
                }else{
                    sum = (stablize_roll_ki.getProgress() * CRollRate + MRollRate)/10000000;
                }
                
                Stablize_RollRate[1] = sum;
                MRS.setStablize_RollRate(Stablize_RollRate);
            }
        });
        
        // Linear with a zero offset, so the percent is Kd / 0.00007; 100 gives 0.007.
        stablize_roll_kd.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CRollRate = CheckValueStablize_Roll_Kd * 10000000;
                float MRollRate = MinValueStablize_Roll_Kd * 10000000;
                // With MinValue 0 the offset term adds nothing.
                float sum = (stablize_roll_kd.getProgress() * CRollRate + MRollRate)/10000000;
                Stablize_RollRate[2] = sum;
                MRS.setStablize_RollRate(Stablize_RollRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                stablize_roll_kd_value.setText(String.valueOf(progress) + "%");
                stablize_roll_kd_value2.setText(String.valueOf(progress) + "%");
            }
        });
        
        // From 50 to 49 gives 49 × 0.00007 = 0.00343; at 0 the bar stays at 0 and Kd 0 is written.
        stablize_roll_kd_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_roll_kd.setProgress(stablize_roll_kd.getProgress()-1);
                float CRollRate = CheckValueStablize_Roll_Kd * 10000000;
                float MRollRate = MinValueStablize_Roll_Kd * 10000000;
                float sum = (stablize_roll_kd.getProgress() * CRollRate + MRollRate)/10000000;
                Stablize_RollRate[2] = sum;
                MRS.setStablize_RollRate(Stablize_RollRate);
            }
        });
        
        // From 50 to 51 gives 51 × 0.00007 = 0.00357.
        stablize_roll_kd_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_roll_kd.setProgress(stablize_roll_kd.getProgress()+1);
                float CRollRate = CheckValueStablize_Roll_Kd * 10000000;
                float MRollRate = MinValueStablize_Roll_Kd * 10000000;
                float sum = (stablize_roll_kd.getProgress() * CRollRate + MRollRate)/10000000;
                Stablize_RollRate[2] = sum;
                MRS.setStablize_RollRate(Stablize_RollRate);
            }
        });
        
        // Same bend as roll Ki with pitch constants: at 45, 21.875 × 0.0026 + 0.52 = 0.576875; at
        // 50, 0.65; at 100, 0.78.
        stablize_pitch_ki.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CPitchRate = CheckValueStablize_Pitch_Ki * 10000000;
                float MPitchRate = MinValueStablize_Pitch_Ki * 10000000;
                float sum;
                // Below 50 the step count can fall under 0, which gives gains under MinValue.
                if(stablize_pitch_ki.getProgress() < 50){//中位前较陡线性曲线计算
                    sum = (float)(((50 - (50-stablize_pitch_ki.getProgress())*112.5/20) * CPitchRate + MPitchRate)/10000000);
                }else{
                    sum = (stablize_pitch_ki.getProgress() * CPitchRate + MPitchRate)/10000000;
                }
                // Writes pitch Ki only; [0] and [2] go along unchanged.
                Stablize_PitchRate[1] = sum;
                MRS.setStablize_PitchRate(Stablize_PitchRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                stablize_pitch_ki_value.setText(String.valueOf(progress) + "%");
                stablize_pitch_ki_value2.setText(String.valueOf(progress) + "%");
            }
        });
        
        // From 50 to 49 gives 44.375 × 0.0026 + 0.52 = 0.635375.
        stablize_pitch_ki_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_pitch_ki.setProgress(stablize_pitch_ki.getProgress()-1);
                float CPitchRate = CheckValueStablize_Pitch_Ki * 10000000;
                float MPitchRate = MinValueStablize_Pitch_Ki * 10000000;
                float sum;
                if(stablize_pitch_ki.getProgress() < 50){//中位前较陡线性曲线计算
                    sum = (float)(((50 - (50-stablize_pitch_ki.getProgress())*112.5/20) * CPitchRate + MPitchRate)/10000000);
                }else{
                    sum = (stablize_pitch_ki.getProgress() * CPitchRate + MPitchRate)/10000000;
                }
                Stablize_PitchRate[1] = sum;
                MRS.setStablize_PitchRate(Stablize_PitchRate);
            }
        });
        
        // From 50 to 51 gives 51 × 0.0026 + 0.52 = 0.6526, since 51 is in the linear part.
        stablize_pitch_ki_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_pitch_ki.setProgress(stablize_pitch_ki.getProgress()+1);
                float CPitchRate = CheckValueStablize_Pitch_Ki * 10000000;
                float MPitchRate = MinValueStablize_Pitch_Ki * 10000000;
                float sum;
                if(stablize_pitch_ki.getProgress() < 50){//中位前较陡线性曲线计算
                    sum = (float)(((50 - (50-stablize_pitch_ki.getProgress())*112.5/20) * CPitchRate + MPitchRate)/10000000);
                }else{
                    sum = (stablize_pitch_ki.getProgress() * CPitchRate + MPitchRate)/10000000;
                }
                Stablize_PitchRate[1] = sum;
                MRS.setStablize_PitchRate(Stablize_PitchRate);
            }
        });
        
        // Linear with a zero offset: 50 gives 0.006 and 100 gives 0.012.
        stablize_pitch_kd.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CPitchRate = CheckValueStablize_Pitch_Kd * 10000000;
                float MPitchRate = MinValueStablize_Pitch_Kd* 10000000;
                float sum = (stablize_pitch_kd.getProgress() * CPitchRate + MPitchRate)/10000000;
                Stablize_PitchRate[2] = sum;
                MRS.setStablize_PitchRate(Stablize_PitchRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                stablize_pitch_kd_value.setText(String.valueOf(progress) + "%");
                stablize_pitch_kd_value2.setText(String.valueOf(progress) + "%");
            }
        });
        
        
        // From 50 to 49 gives 49 × 0.00012 = 0.00588.
        stablize_pitch_kd_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_pitch_kd.setProgress(stablize_pitch_kd.getProgress()-1);
                float CPitchRate = CheckValueStablize_Pitch_Kd * 10000000;
                float MPitchRate = MinValueStablize_Pitch_Kd* 10000000;
                float sum = (stablize_pitch_kd.getProgress() * CPitchRate + MPitchRate)/10000000;
                Stablize_PitchRate[2] = sum;
                MRS.setStablize_PitchRate(Stablize_PitchRate);
            }
        });
        
        // From 50 to 51 gives 51 × 0.00012 = 0.00612.
        stablize_pitch_kd_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_pitch_kd.setProgress(stablize_pitch_kd.getProgress()+1);
                float CPitchRate = CheckValueStablize_Pitch_Kd * 10000000;
                float MPitchRate = MinValueStablize_Pitch_Kd* 10000000;
                float sum = (stablize_pitch_kd.getProgress() * CPitchRate + MPitchRate)/10000000;
                Stablize_PitchRate[2] = sum;
                MRS.setStablize_PitchRate(Stablize_PitchRate);
            }
        });
        
        // Attitude yaw Kp has no bend, unlike the manual yaw Kp bar with the same constants: 35
        // gives 1.31 and 100 gives 1.7. It writes index 0 of the yaw array.
        stablize_yaw_kp.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CYawRate = CheckValueYaw * 10000000;
                float MYawRate = MinValueYaw * 10000000;
                float sum = (stablize_yaw_kp.getProgress() * CYawRate + MYawRate)/10000000;
                Stablize_YawRate[0] = sum;
                MRS.setStablize_YawRate(Stablize_YawRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                stablize_yaw_kp_value.setText(String.valueOf(progress) + "%");
                stablize_yaw_kp_value2.setText(String.valueOf(progress) + "%");
            }
        });
        
        // From 35 to 34 gives 34 × 0.006 + 1.1 = 1.304.
        stablize_yaw_kp_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_yaw_kp.setProgress(stablize_yaw_kp.getProgress()-1);
                float CYawRate = CheckValueYaw * 10000000;
                float MYawRate = MinValueYaw * 10000000;
                float sum = (stablize_yaw_kp.getProgress() * CYawRate + MYawRate)/10000000;
                Stablize_YawRate[0] = sum;
                MRS.setStablize_YawRate(Stablize_YawRate);
            }
        });
        
        // From 35 to 36 gives 36 × 0.006 + 1.1 = 1.316.
        stablize_yaw_kp_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_yaw_kp.setProgress(stablize_yaw_kp.getProgress()+1);
                float CYawRate = CheckValueYaw * 10000000;
                float MYawRate = MinValueYaw * 10000000;
                float sum = (stablize_yaw_kp.getProgress() * CYawRate + MYawRate)/10000000;
                Stablize_YawRate[0] = sum;
                MRS.setStablize_YawRate(Stablize_YawRate);
            }
        });
        
        // Linear yaw Ki: 0 gives 0.64, 35 gives 0.752 and 100 gives 0.96.
        stablize_yaw_ki.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CYawRate = CheckValueStablize_Yaw_Ki * 10000000;
                float MYawRate = MinValueStablize_Yaw_Ki * 10000000;
                float sum = (stablize_yaw_ki.getProgress() * CYawRate + MYawRate)/10000000;
                Stablize_YawRate[1] = sum;
                MRS.setStablize_YawRate(Stablize_YawRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                stablize_yaw_ki_value.setText(String.valueOf(progress) + "%");
                stablize_yaw_ki_value2.setText(String.valueOf(progress) + "%");
            }
        });
        
        // From 35 to 34 gives 34 × 0.0032 + 0.64 = 0.7488.
        stablize_yaw_ki_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_yaw_ki.setProgress(stablize_yaw_ki.getProgress()-1);
                float CYawRate = CheckValueStablize_Yaw_Ki * 10000000;
                float MYawRate = MinValueStablize_Yaw_Ki * 10000000;
                float sum = (stablize_yaw_ki.getProgress() * CYawRate + MYawRate)/10000000;
                Stablize_YawRate[1] = sum;
                MRS.setStablize_YawRate(Stablize_YawRate);
            }
        });
        
        // From 35 to 36 gives 36 × 0.0032 + 0.64 = 0.7552.
        stablize_yaw_ki_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_yaw_ki.setProgress(stablize_yaw_ki.getProgress()+1);
                float CYawRate = CheckValueStablize_Yaw_Ki * 10000000;
                float MYawRate = MinValueStablize_Yaw_Ki * 10000000;
                float sum = (stablize_yaw_ki.getProgress() * CYawRate + MYawRate)/10000000;
                Stablize_YawRate[1] = sum;
                MRS.setStablize_YawRate(Stablize_YawRate);
            }
        });
        
        // Linear yaw Kd with a zero offset: 1 gives 0.00016 and 100 gives 0.016.
        stablize_yaw_kd.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CYawRate = CheckValueStablize_Yaw_Kd * 10000000;
                float MYawRate = MinValueStablize_Yaw_Kd * 10000000;
                float sum = (stablize_yaw_kd.getProgress() * CYawRate + MYawRate)/10000000;
                Stablize_YawRate[2] = sum;
                MRS.setStablize_YawRate(Stablize_YawRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                stablize_yaw_kd_value.setText(String.valueOf(progress) + "%");
                stablize_yaw_kd_value2.setText(String.valueOf(progress) + "%");
            }
        });
        
        // At 0, the attitude reset's default, minus leaves the bar at 0 and writes Kd 0.
        stablize_yaw_kd_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_yaw_kd.setProgress(stablize_yaw_kd.getProgress()-1);
                float CYawRate = CheckValueStablize_Yaw_Kd * 10000000;
                float MYawRate = MinValueStablize_Yaw_Kd * 10000000;
                float sum = (stablize_yaw_kd.getProgress() * CYawRate + MYawRate)/10000000;
                Stablize_YawRate[2] = sum;
                MRS.setStablize_YawRate(Stablize_YawRate);
            }
        });
        
        // From 0 to 1 gives 0.00016.
        stablize_yaw_kd_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                stablize_yaw_kd.setProgress(stablize_yaw_kd.getProgress()+1);
                float CYawRate = CheckValueStablize_Yaw_Kd * 10000000;
                float MYawRate = MinValueStablize_Yaw_Kd * 10000000;
                float sum = (stablize_yaw_kd.getProgress() * CYawRate + MYawRate)/10000000;
                Stablize_YawRate[2] = sum;
                MRS.setStablize_YawRate(Stablize_YawRate);
            }
        });
        
       // Manual Ki has no bend below 50, unlike the attitude roll and pitch Ki: the percent is Ki
       // / 0.014, and 100 gives 1.4.
       manual_roll_ki.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CRollRate = CheckValueManual_Roll_Ki * 10000000;
                float MRollRate = MinValueManual_Roll_Ki * 10000000;
                float sum = (manual_roll_ki.getProgress() * CRollRate + MRollRate)/10000000;
                Manual_RollRate[1] = sum;
                MRS.setManual_RollRate(Manual_RollRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                manual_roll_ki_value.setText(String.valueOf(progress) + "%");
                manual_roll_ki_value2.setText(String.valueOf(progress) + "%");
            }
        });
       
       // From 50 to 49 gives 49 × 0.014 = 0.686.
       manual_roll_ki_minus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_roll_ki.setProgress(manual_roll_ki.getProgress()-1);
               
               float CRollRate = CheckValueManual_Roll_Ki * 10000000;
               float MRollRate = MinValueManual_Roll_Ki * 10000000;
               float sum = (manual_roll_ki.getProgress() * CRollRate + MRollRate)/10000000;
               Manual_RollRate[1] = sum;
               MRS.setManual_RollRate(Manual_RollRate);
           }
       });
       
       // From 50 to 51 gives 51 × 0.014 = 0.714.
       manual_roll_ki_plus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_roll_ki.setProgress(manual_roll_ki.getProgress()+1);
               
               float CRollRate = CheckValueManual_Roll_Ki * 10000000;
               float MRollRate = MinValueManual_Roll_Ki * 10000000;
               float sum = (manual_roll_ki.getProgress() * CRollRate + MRollRate)/10000000;
               Manual_RollRate[1] = sum;
               MRS.setManual_RollRate(Manual_RollRate);
           }
       });
 
       // Linear with a zero offset: 50 gives 0.0025 and 100 gives 0.005.
       manual_roll_kd.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CRollRate = CheckValueManual_Roll_Kd * 10000000;
                float MRollRate = MinValueManual_Roll_Kd * 10000000;
                float sum = (manual_roll_kd.getProgress() * CRollRate + MRollRate)/10000000;
                Manual_RollRate[2] = sum;
                MRS.setManual_RollRate(Manual_RollRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                manual_roll_kd_value.setText(String.valueOf(progress) + "%");
                manual_roll_kd_value2.setText(String.valueOf(progress) + "%");
            }
        });
       
       // From 50 to 49 gives 49 × 0.00005 = 0.00245.
       manual_roll_kd_minus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_roll_kd.setProgress(manual_roll_kd.getProgress()-1);
               
               float CRollRate = CheckValueManual_Roll_Kd * 10000000;
               float MRollRate = MinValueManual_Roll_Kd * 10000000;
               float sum = (manual_roll_kd.getProgress() * CRollRate + MRollRate)/10000000;
               Manual_RollRate[2] = sum;
               MRS.setManual_RollRate(Manual_RollRate);
           }
       });
       
       // From 0, the default when MRS.getCheckAttitude() is true, plus gives 0.00005.
       manual_roll_kd_plus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_roll_kd.setProgress(manual_roll_kd.getProgress()+1);
               
               float CRollRate = CheckValueManual_Roll_Kd * 10000000;
               float MRollRate = MinValueManual_Roll_Kd * 10000000;
               float sum = (manual_roll_kd.getProgress() * CRollRate + MRollRate)/10000000;
               Manual_RollRate[2] = sum;
               MRS.setManual_RollRate(Manual_RollRate);
           }
       });
       
       // Linear manual pitch Ki: 50 gives 0.98 and 100 gives 1.96.
       manual_pitch_ki.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
           
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
               float CPitchRate = CheckValueManual_Pitch_Ki * 10000000;
               float MPitchRate = MinValueManual_Pitch_Ki * 10000000;
               float sum = (manual_pitch_ki.getProgress() * CPitchRate + MPitchRate)/10000000;
               Manual_PitchRate[1] = sum;
               MRS.setManual_PitchRate(Manual_PitchRate);
           }
           
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
           }
           
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress,
                   boolean fromUser) {
               manual_pitch_ki_value.setText(String.valueOf(progress) + "%");
               manual_pitch_ki_value2.setText(String.valueOf(progress) + "%");
           }
       });
       
       // From 50 to 49 gives 49 × 0.0196 = 0.9604.
       manual_pitch_ki_minus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_pitch_ki.setProgress(manual_pitch_ki.getProgress()-1);
               
               float CPitchRate = CheckValueManual_Pitch_Ki * 10000000;
               float MPitchRate = MinValueManual_Pitch_Ki * 10000000;
               float sum = (manual_pitch_ki.getProgress() * CPitchRate + MPitchRate)/10000000;
               Manual_PitchRate[1] = sum;
               MRS.setManual_PitchRate(Manual_PitchRate);
           }
       });
       
       // From 50 to 51 gives 51 × 0.0196 = 0.9996.
       manual_pitch_ki_plus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_pitch_ki.setProgress(manual_pitch_ki.getProgress()+1);
               
               float CPitchRate = CheckValueManual_Pitch_Ki * 10000000;
               float MPitchRate = MinValueManual_Pitch_Ki * 10000000;
               float sum = (manual_pitch_ki.getProgress() * CPitchRate + MPitchRate)/10000000;
               Manual_PitchRate[1] = sum;
               MRS.setManual_PitchRate(Manual_PitchRate);
           }
       });
       
       // Linear with a zero offset: 50 gives 0.0048 and 100 gives 0.0096.
       manual_pitch_kd.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
           
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
               float CPitchRate = CheckValueManual_Pitch_Kd * 10000000;
               float MPitchRate = MinValueManual_Pitch_Kd* 10000000;
               float sum = (manual_pitch_kd.getProgress() * CPitchRate + MPitchRate)/10000000;
               Manual_PitchRate[2] = sum;
               MRS.setManual_PitchRate(Manual_PitchRate);
           }
           
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
               
           }
           
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress,
                   boolean fromUser) {
               manual_pitch_kd_value.setText(String.valueOf(progress) + "%");
               manual_pitch_kd_value2.setText(String.valueOf(progress) + "%");
           }
       });
       
       // From 50 to 49 gives 49 × 0.000096 = 0.004704.
       manual_pitch_kd_minus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_pitch_kd.setProgress(manual_pitch_kd.getProgress()-1);
               
               float CPitchRate = CheckValueManual_Pitch_Kd * 10000000;
               float MPitchRate = MinValueManual_Pitch_Kd* 10000000;
               float sum = (manual_pitch_kd.getProgress() * CPitchRate + MPitchRate)/10000000;
               Manual_PitchRate[2] = sum;
               MRS.setManual_PitchRate(Manual_PitchRate);
           }
       });
       
       // From 50 to 51 gives 51 × 0.000096 = 0.004896.
       manual_pitch_kd_plus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_pitch_kd.setProgress(manual_pitch_kd.getProgress()+1);
               
               float CPitchRate = CheckValueManual_Pitch_Kd * 10000000;
               float MPitchRate = MinValueManual_Pitch_Kd* 10000000;
               float sum = (manual_pitch_kd.getProgress() * CPitchRate + MPitchRate)/10000000;
               Manual_PitchRate[2] = sum;
               MRS.setManual_PitchRate(Manual_PitchRate);
           }
       });
       
       // Manual yaw Kp doubles its slope above 50, while the attitude yaw Kp bar with the same
       // constants does not. At 75 this bar gives 100 × 0.006 + 1.1 = 1.7 while the attitude bar
       // gives 1.55; at 100 this one gives 2.0.
       manual_yaw_kp.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
           
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
               float CYawRate = CheckValueYaw * 10000000;
               float MYawRate = MinValueYaw * 10000000;
               float sum;
               // > 50 keeps 50 on the lower branch, where both branches give 1.4.
               if(manual_yaw_kp.getProgress() > 50){
                   // Uses the unscaled constants directly; it is the same steps × CheckValueYaw +
                   // MinValueYaw formula as the other branch.
                   sum = (50 + (manual_yaw_kp.getProgress()-50)*2) * CheckValueYaw + MinValueYaw;
               }else{
                   sum = (manual_yaw_kp.getProgress() * CYawRate + MYawRate)/10000000;
               }
               
               // Writes Kp into index 0 only; Ki and Kd go along unchanged.
               Manual_YawRate[0] = sum;
               MRS.setManual_YawRate(Manual_YawRate);
           }
           
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
           }
           
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress,
                   boolean fromUser) {
               manual_yaw_kp_value.setText(String.valueOf(progress) + "%");
               manual_yaw_kp_value2.setText(String.valueOf(progress) + "%");
           }
       });
       
       // From 51 to 50 drops from 52 steps to 50, from 1.412 to 1.4.
       manual_yaw_kp_minus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_yaw_kp.setProgress(manual_yaw_kp.getProgress()-1);
               
               float CYawRate = CheckValueYaw * 10000000;
               float MYawRate = MinValueYaw * 10000000;
               float sum;
               if(manual_yaw_kp.getProgress() > 50){
                   sum = (50 + (manual_yaw_kp.getProgress()-50)*2) * CheckValueYaw + MinValueYaw;
               }else{
                   sum = (manual_yaw_kp.getProgress() * CYawRate + MYawRate)/10000000;
               }
               
               Manual_YawRate[0] = sum;
               MRS.setManual_YawRate(Manual_YawRate);
           }
       });
       
       // From 50 to 51 gives 52 × 0.006 + 1.1 = 1.412.
       manual_yaw_kp_plus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_yaw_kp.setProgress(manual_yaw_kp.getProgress()+1);
               
               float CYawRate = CheckValueYaw * 10000000;
               float MYawRate = MinValueYaw * 10000000;
               float sum;
               if(manual_yaw_kp.getProgress() > 50){
                   sum = (50 + (manual_yaw_kp.getProgress()-50)*2) * CheckValueYaw + MinValueYaw;
               }else{
                   sum = (manual_yaw_kp.getProgress() * CYawRate + MYawRate)/10000000;
               }
               
               Manual_YawRate[0] = sum;
               MRS.setManual_YawRate(Manual_YawRate);
           }
       });
       
       // Linear manual yaw Ki: 0 gives 0.4, 35 gives 0.75, 50 gives 0.9 and 100 gives 1.4.
       manual_yaw_ki.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
           
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
               float CYawRate = CheckValueManual_Yaw_Ki * 10000000;
               float MYawRate = MinValueManual_Yaw_Ki * 10000000;
               float sum = (manual_yaw_ki.getProgress() * CYawRate + MYawRate)/10000000;
               Manual_YawRate[1] = sum;
               MRS.setManual_YawRate(Manual_YawRate);
           }
           
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
               
           }
           
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress,
                   boolean fromUser) {
               manual_yaw_ki_value.setText(String.valueOf(progress) + "%");
               manual_yaw_ki_value2.setText(String.valueOf(progress) + "%");
           }
       });
       
       // From 35 to 34 gives 0.34 + 0.4 = 0.74.
       manual_yaw_ki_minus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_yaw_ki.setProgress(manual_yaw_ki.getProgress()-1);
               
               float CYawRate = CheckValueManual_Yaw_Ki * 10000000;
               float MYawRate = MinValueManual_Yaw_Ki * 10000000;
               float sum = (manual_yaw_ki.getProgress() * CYawRate + MYawRate)/10000000;
               Manual_YawRate[1] = sum;
               MRS.setManual_YawRate(Manual_YawRate);
           }
       });
       
       // From 50 to 51 gives 0.51 + 0.4 = 0.91.
       manual_yaw_ki_plus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_yaw_ki.setProgress(manual_yaw_ki.getProgress()+1);
               
               float CYawRate = CheckValueManual_Yaw_Ki * 10000000;
               float MYawRate = MinValueManual_Yaw_Ki * 10000000;
               float sum = (manual_yaw_ki.getProgress() * CYawRate + MYawRate)/10000000;
               Manual_YawRate[1] = sum;
               MRS.setManual_YawRate(Manual_YawRate);
           }
       });
       
       // Linear with a zero offset: 1 gives 0.00008 and 100 gives 0.008.
       manual_yaw_kd.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
           
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
               float CYawRate = CheckValueManual_Yaw_Kd * 10000000;
               float MYawRate = MinValueManual_Yaw_Kd * 10000000;
               float sum = (manual_yaw_kd.getProgress() * CYawRate + MYawRate)/10000000;
               Manual_YawRate[2] = sum;
               MRS.setManual_YawRate(Manual_YawRate);
           }
           
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
               
           }
           
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress,
                   boolean fromUser) {
               manual_yaw_kd_value.setText(String.valueOf(progress) + "%");
               manual_yaw_kd_value2.setText(String.valueOf(progress) + "%");
           }
       });
       
       // At 0, the manual reset's default, the bar stays at 0 and Kd 0 is written.
       manual_yaw_kd_minus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_yaw_kd.setProgress(manual_yaw_kd.getProgress()-1);
               
               float CYawRate = CheckValueManual_Yaw_Kd * 10000000;
               float MYawRate = MinValueManual_Yaw_Kd * 10000000;
               float sum = (manual_yaw_kd.getProgress() * CYawRate + MYawRate)/10000000;
               Manual_YawRate[2] = sum;
               MRS.setManual_YawRate(Manual_YawRate);
           }
       });
       
       // From 0 to 1 gives 0.00008.
       manual_yaw_kd_plus.setOnClickListener(new OnClickListener() {
           
           @Override
           public void onClick(View v) {
               manual_yaw_kd.setProgress(manual_yaw_kd.getProgress()+1);
               
               float CYawRate = CheckValueManual_Yaw_Kd * 10000000;
               float MYawRate = MinValueManual_Yaw_Kd * 10000000;
               float sum = (manual_yaw_kd.getProgress() * CYawRate + MYawRate)/10000000;
               Manual_YawRate[2] = sum;
               MRS.setManual_YawRate(Manual_YawRate);
           }
       });
       
       
       // Manual roll rate with the doubled slope above 50: 50 gives 0.1169 and 100 gives 150 ×
       // 0.00054 + 0.0899 = 0.1709.
       manual_roll.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CRollRate = CheckValueRollRate * 100000;
                float MRollRate = MinValueRollRate * 100000;
                float sum;
                // > 50 keeps 50 on the linear branch; both give 50 steps there.
                if(manual_roll.getProgress() > 50){
                    sum = ((50 + (manual_roll.getProgress()-50)*2) * CRollRate + MRollRate)/100000;
                }else{
                    sum = (manual_roll.getProgress() * CRollRate + MRollRate)/100000;
                }
                
                // Writes the rate into index 0 only; Ki and Kd go along unchanged.
                Manual_RollRate[0] = sum;
                MRS.setManual_RollRate(Manual_RollRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                manual_roll_value.setText(String.valueOf(progress) + "%");  
                manual_roll_value2.setText(String.valueOf(progress) + "%");
            }
        });
       
        // From 50 to 49 gives 49 × 0.00054 + 0.0899 = 0.11636.
        manual_roll_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_roll.setProgress(manual_roll.getProgress()-1);
                float CRollRate = CheckValueRollRate * 100000;
                float MRollRate = MinValueRollRate * 100000;
                float sum;
                if(manual_roll.getProgress() > 50){
                    sum = ((50 + (manual_roll.getProgress()-50)*2) * CRollRate + MRollRate)/100000;
                }else{
                    sum = (manual_roll.getProgress() * CRollRate + MRollRate)/100000;
                }
                
                Manual_RollRate[0] = sum;
                MRS.setManual_RollRate(Manual_RollRate);
            }
        });
        
        // From 50 to 51 gives 52 × 0.00054 + 0.0899 = 0.11798.
        manual_roll_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_roll.setProgress(manual_roll.getProgress()+1);
                float CRollRate = CheckValueRollRate * 100000;
                float MRollRate = MinValueRollRate * 100000;
                float sum;
                if(manual_roll.getProgress() > 50){
                    sum = ((50 + (manual_roll.getProgress()-50)*2) * CRollRate + MRollRate)/100000;
                }else{
                    sum = (manual_roll.getProgress() * CRollRate + MRollRate)/100000;
                }
                
                Manual_RollRate[0] = sum;
                MRS.setManual_RollRate(Manual_RollRate);
            }
        });
        
        // Manual pitch rate with the doubled slope: 50 gives 0.2012 and 100 gives 0.2932.
        manual_pitch.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CPitchRate = CheckValuePitchRate * 100000;
                float MPitchRate = MinValuePitchRate * 100000;
                float sum;
                if(manual_pitch.getProgress() > 50){
                    sum = ((50 + (manual_pitch.getProgress()-50)*2) * CPitchRate + MPitchRate)/100000;
                }else{
                    sum = (manual_pitch.getProgress() * CPitchRate + MPitchRate)/100000;
                }
                
                Manual_PitchRate[0] = sum;
                MRS.setManual_PitchRate(Manual_PitchRate);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                manual_pitch_value.setText(String.valueOf(progress) + "%");  
                manual_pitch_value2.setText(String.valueOf(progress) + "%");
            }
        });
       
        // From 50 to 49 gives 49 × 0.00092 + 0.1552 = 0.20028.
        manual_pitch_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_pitch.setProgress(manual_pitch.getProgress()-1);
                float CPitchRate = CheckValuePitchRate * 100000;
                float MPitchRate = MinValuePitchRate * 100000;
                float sum;
                if(manual_pitch.getProgress() > 50){
                    sum = ((50 + (manual_pitch.getProgress()-50)*2) * CPitchRate + MPitchRate)/100000;
                }else{
                    sum = (manual_pitch.getProgress() * CPitchRate + MPitchRate)/100000;
                }
                
                Manual_PitchRate[0] = sum;
                MRS.setManual_PitchRate(Manual_PitchRate);
            }
        });
        
        // From 50 to 51 gives 52 × 0.00092 + 0.1552 = 0.20304.
        manual_pitch_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                manual_pitch.setProgress(manual_pitch.getProgress()+1);
                float CPitchRate = CheckValuePitchRate * 100000;
                float MPitchRate = MinValuePitchRate * 100000;
                float sum;
                if(manual_pitch.getProgress() > 50){
                    sum = ((50 + (manual_pitch.getProgress()-50)*2) * CPitchRate + MPitchRate)/100000;
                }else{
                    sum = (manual_pitch.getProgress() * CPitchRate + MPitchRate)/100000;
                }
                
                Manual_PitchRate[0] = sum;
                MRS.setManual_PitchRate(Manual_PitchRate);
            }
        });
        
        // Sends all six groups, not only the attitude ones; the enable flags it sets first are the
        // attitude roll and pitch ones. Unlike the resets, each group goes out only if MODE_WAIT
        // is seen within MRS.WAIT_LIMIT; on timeout that group is skipped and the next loop starts
        // waiting.
        Button sendStablizeParameter = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_stablize_btn);
        sendStablizeParameter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // isConfirm is true only while this handler runs and is false again at its end, so
                // onStop still restores; the backups refreshed at the end make that restore write
                // back the values just sent.
                isConfirm = true;
                // Set before the connection test, so it is set even when nothing is sent.
                MRS.setStopRadioFlag(true);

                // Without a device nothing is sent, but keepStablizeGains below still runs, so the
                // attitude edits survive onStop while the manual edits are rolled back.
                if(MRS.getDeviceConnectFlag() == true){
                	// Set before serializing, so the enable byte read by the getters below is 1 in
                	// the attitude roll and pitch payloads; the yaw and manual groups use the
                	// flags MRS already holds.
                	MRS.setStablize_RollRate_enable((byte)1);
                	MRS.setStablize_PitchRate_enable((byte)1);
                	
                	//每组PID参数均等待模式0x10后再发送
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		// Each group waits until getMode() returns 0x10, polling every 100 ms,
                		// then sets command and payload and sets mode 0x0F. The next loop waits
                		// for 0x10 again, so the groups go out one at a time, in order 0x72 to
                		// 0x77. A loop exits once getMode() returns 0x10, or without sending once
                		// MRS.WAIT_LIMIT has passed; an interrupt is printed and polling goes on.
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x72);
                            // 0x72 picks MRS.getStablize_YawRate() inside floatArrayToByteArray,
                            // so the setCommand call just above must come first.
                            byte[] data3 = floatArrayToByteArray(Stablize_YawRate,MRS.getStablize_YawRate_enable());
                            MRS.setPIDParameter(data3);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	// Each loop counts from 0 again, so the worst case is six times MRS.WAIT_LIMIT
                	// before the handler returns.
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x73);
                            byte[] data4 = floatArrayToByteArray(Stablize_RollRate,MRS.getStablize_RollRate_enable());
                            MRS.setPIDParameter(data4);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	// 0x74, the attitude pitch group, whose enable byte was set to 1 above.
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x74);
                            byte[] data5 = floatArrayToByteArray(Stablize_PitchRate,MRS.getStablize_PitchRate_enable());
                            MRS.setPIDParameter(data5);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	// 0x75 sends the manual roll group with the manual flag as MRS holds it; this
                	// button does not change that flag.
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x75);
                            byte[] data6 = floatArrayToByteArray(Manual_RollRate,MRS.getManual_RollRate_enable());
                            MRS.setPIDParameter(data6);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	// 0x76, the manual pitch group.
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x76);
                            byte[] data7 = floatArrayToByteArray(Manual_PitchRate,MRS.getManual_PitchRate_enable());
                            MRS.setPIDParameter(data7);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	// 0x77, the manual yaw group and the last of the six; no wait follows it.
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x77);
                            byte[] data8 = floatArrayToByteArray(Manual_YawRate,MRS.getManual_YawRate_enable());
                            MRS.setPIDParameter(data8);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	// The manual groups went out too, so their values are kept on stop as well.
                	keepManualGains();
                }
                // Cleared before returning, so a later stop still restores from the backups; the
                // next line makes those backups equal the current attitude gains.
                isConfirm = false;
                // Runs whether or not a device was connected.
                keepStablizeGains();
            }
        });
        
        // Mirror of the attitude send: it sets the manual roll and pitch enable flags, sends the
        // same six groups in the same order, refreshes the attitude backups only when connected
        // and always refreshes the manual backups.
        Button sendManualParameter = (Button) AdvancedGainDialogView.findViewById(R.id.advanced_manual_btn);
        sendManualParameter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                isConfirm = true;
                MRS.setStopRadioFlag(true);

                // Without a device, only the manual backups are refreshed below, so the attitude
                // edits are rolled back on stop.
                if(MRS.getDeviceConnectFlag() == true){
                	// These flags go into the 0x75 and 0x76 payloads; the attitude groups keep
                	// whatever flags MRS holds.
                	MRS.setManual_RollRate_enable((byte)1);
                	MRS.setManual_PitchRate_enable((byte)1);               	
                	
                	//每组PID参数均等待模式0x10后再发送
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		// Sends the attitude yaw group first, exactly as the attitude send does,
                		// once the mode reads MODE_WAIT.
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x72);
                            byte[] data3 = floatArrayToByteArray(Stablize_YawRate,MRS.getStablize_YawRate_enable());
                            MRS.setPIDParameter(data3);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	// 0x73, the attitude roll group, resent with its current values.
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x73);
                            byte[] data4 = floatArrayToByteArray(Stablize_RollRate,MRS.getStablize_RollRate_enable());
                            MRS.setPIDParameter(data4);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x74);
                            byte[] data5 = floatArrayToByteArray(Stablize_PitchRate,MRS.getStablize_PitchRate_enable());
                            MRS.setPIDParameter(data5);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	// 0x75, the manual roll group, now with its enable byte set to 1.
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x75);
                            byte[] data6 = floatArrayToByteArray(Manual_RollRate,MRS.getManual_RollRate_enable());
                            MRS.setPIDParameter(data6);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x76);
                            byte[] data7 = floatArrayToByteArray(Manual_PitchRate,MRS.getManual_PitchRate_enable());
                            MRS.setPIDParameter(data7);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	// 0x77, the manual yaw group, last of the six.
                	for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){
                		if(MRS.getMode() == MRS.MODE_WAIT){
                			MRS.setCommand(0x77);
                            byte[] data8 = floatArrayToByteArray(Manual_YawRate,MRS.getManual_YawRate_enable());
                            MRS.setPIDParameter(data8);
                            MRS.setMode(MRS.MODE_PIDPARAMETER);
                			break;
                		}else{
                			try {
                				Thread.sleep(100);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		}
                	}
                	
                	// The attitude groups went out too, so their values are kept on stop as well.
                	keepStablizeGains();
                }
                // Back to false before returning, as in the attitude send; the refreshed backups
                // carry the sent values through onStop.
                isConfirm = false;
                // Runs whether or not a device was connected.
                keepManualGains();
                
            }
        });
        
        
        
        // The dialog gets no buttons from the builder; every action comes from the views in the
        // inflated layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.dialog); 

        
        builder.setView(AdvancedGainDialogView);
       
        // The returned dialog is the one onCreateView's getDialog() call reaches.
        return builder.create();
        
    }

	/**
	 * Builds a 40-byte PID payload: the floats of the MRS array that matches the current command,
	 * converted and reordered by Parser, then a 4-byte block whose first byte is enable and whose
	 * other bytes are 0. The floats come from the MRS getter chosen by MRS.getCommand() for 0x70
	 * to 0x77, so the command must be set before the call; for any other command nine zero floats
	 * are converted.
	 */
	private byte[] floatArrayToByteArray(float[] floatdata, byte enable) {
        // Gives the payload its 36-byte float part; the reference is replaced by Parser's output
        // further down.
        byte[] fdata = new byte[9*4];
        // Four bytes for the enable block; only byte 0 is set and the other three stay 0.
        byte[] cdata = new byte[1*4];
        cdata[0] = enable;
        // Sized from the 36-byte fdata before it is replaced, so the whole payload is 40 bytes and
        // the converted floats must fit in the first 36.
        byte[] data = new byte[fdata.length+cdata.length];
        // Nine zeros, used as they are when the command matches none of the branches below.
        float[] floatData = new float[9];
        // The branches read MRS.getCommand() each time; all of them compare with the same command
        // set by the caller just before.
        if(MRS.getCommand()==0x70){
            floatData = MRS.getStablize_RollAngle();
        }else if(MRS.getCommand()==0x71){
            floatData = MRS.getStablize_PitchAngle();
        }else if(MRS.getCommand()==0x72){
            floatData = MRS.getStablize_YawRate();
        }else if(MRS.getCommand()==0x73){
            floatData = MRS.getStablize_RollRate();
        }else if(MRS.getCommand()==0x74){
            floatData = MRS.getStablize_PitchRate();
        }else if(MRS.getCommand()==0x75){
            floatData = MRS.getManual_RollRate();
        }else if(MRS.getCommand()==0x76){
            floatData = MRS.getManual_PitchRate();
        }else if(MRS.getCommand()==0x77){
            floatData = MRS.getManual_YawRate();
        }
        // Parser converts the floats to bytes and reorders them with ORDER_TYPE_FLOAT; the
        // resulting byte order is Parser's.
        fdata = Parser.SwapByteArrayOrderType(Parser.FloatArrayToByteArray(floatData), Parser.ORDER_TYPE_FLOAT);
        // The floats fill the payload from offset 0.
        System.arraycopy(fdata, 0, data, 0, fdata.length);
        // Offset fdata.length places the enable block right after the converted floats; any bytes
        // after it stay 0.
        System.arraycopy(cdata, 0, data, fdata.length, cdata.length);
        return data;
    }
	
	/**
	 * Runs after onCreateDialog, so the views exist. Each start reloads the bars from the arrays
	 * and takes fresh backups, so onStop restores to the state found at the latest start.
	 */
	@Override
	public void onStart(){
		Log.d(TAG, "++ onStart ++");
		super.onStart();
		// Also runs when the activity comes back to the foreground, after onStop has put the
		// backups into the arrays.
		updateUI();
	}
	
	/**
	 * Bars are set before the backups are taken. Setting a bar only fires onProgressChanged, which
	 * changes labels and not arrays, so the backups hold exactly the values found at start.
	 */
	private void updateUI(){
		updateStablizeGain();
		updateManualGain();

		// Both pages are backed up, even when MRS.getCheckAttitude() hides the attitude page.
		keepStablizeGains();
		keepManualGains();
	}

	/** Keeps the attitude gains in temp1..temp9 (roll, pitch, yaw, indexes 0..2), which onStop restores. */
	private void keepStablizeGains(){
		// Copied element by element, so later writes into the arrays do not change the backups.
		temp1=Stablize_RollRate[0];
		temp2=Stablize_RollRate[1];
		temp3=Stablize_RollRate[2];
		temp4=Stablize_PitchRate[0];
		temp5=Stablize_PitchRate[1];
		temp6=Stablize_PitchRate[2];
		temp7=Stablize_YawRate[0];
		temp8=Stablize_YawRate[1];
		temp9=Stablize_YawRate[2];
	}

	/** Keeps the manual gains in temp10..temp18 (roll, pitch, yaw, indexes 0..2), which onStop restores. */
	private void keepManualGains(){
		// Called from updateUI, from both sends and from both resets, each time after the arrays
		// hold the values to keep.
		temp10=Manual_RollRate[0];
		temp11=Manual_RollRate[1];
		temp12=Manual_RollRate[2];
		temp13=Manual_PitchRate[0];
		temp14=Manual_PitchRate[1];
		temp15=Manual_PitchRate[2];
		temp16=Manual_YawRate[0];
		temp17=Manual_YawRate[1];
		temp18=Manual_YawRate[2];
	}

	/**
	 * Turns each stored attitude gain back into a percent by inverting its bar curve, rounds it,
	 * and puts it on the bar and both labels. The Ki inverse undoes the 5.625 steps per percent
	 * below 50, and the rate inverse halves the part above 50, so a value written by a bar handler
	 * comes back to the same percent.
	 */
	private void updateStablizeGain(){
		// Scaled like the Ki handlers; the factor cancels in the quotient, giving (gain − 0.4) /
		// 0.002 steps.
		float CRoll_Ki = CheckValueStablize_Roll_Ki*10000000;
		float MinRoll_Ki = MinValueStablize_Roll_Ki*10000000;
		float MRoll_Ki = Stablize_RollRate[1]*10000000;  			     
		MRoll_Ki = (MRoll_Ki - MinRoll_Ki) / CRoll_Ki;  				 
		// Example: Ki 0.45 gives (0.45 − 0.4) / 0.002 = 25 steps, under 50, so 50 − 25 / 112.5 ×
		// 20 = 45.56, shown as 46. Moving that bar would then store the 46% gain, 0.455.
		if(MRoll_Ki < 50)  
			MRoll_Ki = (float) (50 - (50 - MRoll_Ki) / 112.5 * 20);
		
		float CRoll_Kd = CheckValueStablize_Roll_Kd*10000000; 
		float MinRoll_Kd = MinValueStablize_Roll_Kd*10000000;  
		float MRoll_Kd = Stablize_RollRate[2]*10000000; 		
		// Linear inverse: the reset value 0.0035 gives 0.0035 / 0.00007 = 50.
		MRoll_Kd = (MRoll_Kd - MinRoll_Kd) / CRoll_Kd;
		// Math.round on a float gives an int, and setProgress keeps it inside the bar's range.
		stablize_roll_ki.setProgress(Math.round(MRoll_Ki));   
	    stablize_roll_ki_value.setText(Integer.toString(Math.round(MRoll_Ki))+"%");
	    stablize_roll_ki_value2.setText(Integer.toString(Math.round(MRoll_Ki))+"%");
    	stablize_roll_kd.setProgress(Math.round(MRoll_Kd)); 
	    stablize_roll_kd_value.setText(Integer.toString(Math.round(MRoll_Kd))+"%");
	    stablize_roll_kd_value2.setText(Integer.toString(Math.round(MRoll_Kd))+"%");

	    float CPitch_Ki = CheckValueStablize_Pitch_Ki*10000000;
		float MinPitch_Ki = MinValueStablize_Pitch_Ki*10000000;  
		float MPitch_Ki = Stablize_PitchRate[1]*10000000;    	 
		// Pitch Ki 0.65 gives (0.65 − 0.52) / 0.0026 = 50, on the linear side, so no bend is
		// applied.
		MPitch_Ki = (MPitch_Ki - MinPitch_Ki) / CPitch_Ki;
	    if(MPitch_Ki < 50) 
	    	MPitch_Ki = (float) (50 - (50 - MPitch_Ki) / 112.5 * 20);
	    
	   	// Scaled by 1000000 rather than 10000000; the factor cancels in the quotient, so 0.006
	   	// still gives 50.
	   	float CPitch_Kd = CheckValueStablize_Pitch_Kd*1000000; 
		float MinPitch_Kd = MinValueStablize_Pitch_Kd*1000000;  
		float MPitch_Kd = Stablize_PitchRate[2]*1000000; 
		MPitch_Kd = (MPitch_Kd - MinPitch_Kd) / CPitch_Kd;
	    // Bars are set before the labels are written; the texts written here match the labels
	    // onProgressChanged has already set.
	    stablize_pitch_ki.setProgress(Math.round(MPitch_Ki));   
	    stablize_pitch_ki_value.setText(Integer.toString(Math.round(MPitch_Ki))+"%");
	    stablize_pitch_ki_value2.setText(Integer.toString(Math.round(MPitch_Ki))+"%");
	    stablize_pitch_kd.setProgress(Math.round(MPitch_Kd)); 
	    stablize_pitch_kd_value.setText(Integer.toString(Math.round(MPitch_Kd))+"%");
	    stablize_pitch_kd_value2.setText(Integer.toString(Math.round(MPitch_Kd))+"%");

	    float CYaw_Kp = CheckValueYaw*10000000;  
		float MinYaw_Kp = MinValueYaw*10000000;  
	    float MYaw_Kp = Stablize_YawRate[0]*10000000;    
      	// No bend for attitude yaw Kp, matching its linear handler: 1.31 gives (1.31 − 1.1) /
      	// 0.006 = 35.
      	MYaw_Kp = (MYaw_Kp - MinYaw_Kp) / CYaw_Kp;
		
	    float CYaw_Ki = CheckValueStablize_Yaw_Ki*10000000;  
		float MinYaw_Ki = MinValueStablize_Yaw_Ki*10000000;  
		float MYaw_Ki = Stablize_YawRate[1]*10000000; 
		// Yaw Ki 0.752 gives (0.752 − 0.64) / 0.0032 = 35.
		MYaw_Ki = (MYaw_Ki - MinYaw_Ki) / CYaw_Ki;
		
		float CYaw_Kd = CheckValueStablize_Yaw_Kd*10000000; 
		float MinYaw_Kd = MinValueStablize_Yaw_Kd*10000000;  
		float MYaw_Kd = Stablize_YawRate[2]*10000000; 	 
		// With a zero offset the percent is Kd / 0.00016, so 0 gives 0.
		MYaw_Kd = (MYaw_Kd - MinYaw_Kd) / CYaw_Kd;
		stablize_yaw_kp.setProgress(Math.round(MYaw_Kp));   
		stablize_yaw_kp_value.setText(Integer.toString(Math.round(MYaw_Kp))+"%");
		stablize_yaw_kp_value2.setText(Integer.toString(Math.round(MYaw_Kp))+"%");
		stablize_yaw_ki.setProgress(Math.round(MYaw_Ki)); 
		stablize_yaw_ki_value.setText(Integer.toString(Math.round(MYaw_Ki))+"%");
		stablize_yaw_ki_value2.setText(Integer.toString(Math.round(MYaw_Ki))+"%");
		stablize_yaw_kd.setProgress(Math.round(MYaw_Kd)); 
		stablize_yaw_kd_value.setText(Integer.toString(Math.round(MYaw_Kd))+"%");
		stablize_yaw_kd_value2.setText(Integer.toString(Math.round(MYaw_Kd))+"%");

    	// Roll rate inverse with CheckValueRoll and MinValueRoll, the same pair the stablize_roll
    	// handlers use.
    	float CRollRate = CheckValueRoll*100000;  
		float MRollRate = MinValueRoll*100000;  
    	float SRoll = Stablize_RollRate[0]*100000; 
		SRoll = (SRoll - MRollRate) / CRollRate;
		// Undoes the doubled slope: a rate of 0.1691 gives 100 steps, then (100 − 50) / 2 + 50 =
		// 75.
		if(SRoll>50.0f) SRoll = ((SRoll - 50.0f)/2)+50.0f;
		stablize_roll.setProgress(Math.round(SRoll)); 
		stablize_roll_value.setText(Integer.toString(Math.round(SRoll))+"%");
		stablize_roll_value2.setText(Integer.toString(Math.round(SRoll))+"%");

		// Pitch rate inverse with the StablizeRate pair, matching the stablize_pitch handlers.
		float CPitchRate = CheckValueStablizeRate*100000; 
		float MPitchRate = MinValueStablizeRate*100000;  
		float SPitch = Stablize_PitchRate[0]*100000;
		SPitch = (SPitch - MPitchRate) / CPitchRate;
		// A pitch rate of 0.2044 gives 150 steps, then (150 − 50) / 2 + 50 = 100.
		if(SPitch>50.0f) SPitch= ((SPitch - 50.0f)/2)+50.0f;
		stablize_pitch.setProgress(Math.round(SPitch)); 
		stablize_pitch_value.setText(Integer.toString(Math.round(SPitch))+"%");
		stablize_pitch_value2.setText(Integer.toString(Math.round(SPitch))+"%");
	}
	
	/**
	 * Manual counterpart of updateStablizeGain. Ki and Kd are plain linear inverses because the
	 * manual Ki bars have no bend, while yaw Kp and the roll and pitch rates halve the part above
	 * 50, matching their handlers.
	 */
	private void updateManualGain(){
		float CRoll_Ki = CheckValueManual_Roll_Ki*10000000;
		float MinRoll_Ki = MinValueManual_Roll_Ki*10000000;
		float MRoll_Ki = Manual_RollRate[1]*10000000;  			     
		// Manual roll Ki 0.7 gives (0.7 − 0) / 0.014 = 50.
		MRoll_Ki = (MRoll_Ki - MinRoll_Ki) / CRoll_Ki;  				 
		
		float CRoll_Kd = CheckValueManual_Roll_Kd*10000000; 
		float MinRoll_Kd = MinValueManual_Roll_Kd*10000000;  
		float MRoll_Kd = Manual_RollRate[2]*10000000; 		
		MRoll_Kd = (MRoll_Kd - MinRoll_Kd) / CRoll_Kd;
		manual_roll_ki.setProgress(Math.round(MRoll_Ki));   
	    manual_roll_ki_value.setText(Integer.toString(Math.round(MRoll_Ki))+"%");
	    manual_roll_ki_value2.setText(Integer.toString(Math.round(MRoll_Ki))+"%");
    	manual_roll_kd.setProgress(Math.round(MRoll_Kd)); 
	    manual_roll_kd_value.setText(Integer.toString(Math.round(MRoll_Kd))+"%");
	    manual_roll_kd_value2.setText(Integer.toString(Math.round(MRoll_Kd))+"%");

	    float CPitch_Ki = CheckValueManual_Pitch_Ki*10000000;
		float MinPitch_Ki = MinValueManual_Pitch_Ki*10000000;  
		float MPitch_Ki = Manual_PitchRate[1]*10000000;    	 
		// Manual pitch Ki 0.98 gives 0.98 / 0.0196 = 50.
		MPitch_Ki = (MPitch_Ki - MinPitch_Ki) / CPitch_Ki;
	    
	   	// Scaled by 1000000; the factor cancels, so 0.0048 gives 0.0048 / 0.000096 = 50.
	   	float CPitch_Kd = CheckValueManual_Pitch_Kd*1000000; 
		float MinPitch_Kd = MinValueManual_Pitch_Kd*1000000;  
		float MPitch_Kd = Manual_PitchRate[2]*1000000; 
		MPitch_Kd = (MPitch_Kd - MinPitch_Kd) / CPitch_Kd;
	    manual_pitch_ki.setProgress(Math.round(MPitch_Ki));   
	    manual_pitch_ki_value.setText(Integer.toString(Math.round(MPitch_Ki))+"%");
	    manual_pitch_ki_value2.setText(Integer.toString(Math.round(MPitch_Ki))+"%");
	    manual_pitch_kd.setProgress(Math.round(MPitch_Kd)); 
	    manual_pitch_kd_value.setText(Integer.toString(Math.round(MPitch_Kd))+"%");
	    manual_pitch_kd_value2.setText(Integer.toString(Math.round(MPitch_Kd))+"%");

	    float CYaw_Kp = CheckValueYaw*10000000;  
		float MinYaw_Kp = MinValueYaw*10000000;  
	    float MYaw_Kp = Manual_YawRate[0]*10000000;    
	    // Yaw Kp 1.4 gives (1.4 − 1.1) / 0.006 = 50, which takes no bend.
	    MYaw_Kp = (MYaw_Kp - MinYaw_Kp) / CYaw_Kp;
      	// Yaw Kp 2.0 gives 150 steps, then (150 − 50) / 2 + 50 = 100.
      	if(MYaw_Kp>50.0f) MYaw_Kp= ((MYaw_Kp - 50.0f)/2)+50.0f;
      	
	    float CYaw_Ki = CheckValueManual_Yaw_Ki*10000000;  
		float MinYaw_Ki = MinValueManual_Yaw_Ki*10000000;  
		float MYaw_Ki = Manual_YawRate[1]*10000000; 
		MYaw_Ki = (MYaw_Ki - MinYaw_Ki) / CYaw_Ki;
		
		// Scaled by 1000000 like pitch Kd; the factor cancels.
		float CYaw_Kd = CheckValueManual_Yaw_Kd*1000000; 
		float MinYaw_Kd = MinValueManual_Yaw_Kd*1000000;  
		float MYaw_Kd = Manual_YawRate[2]*1000000; 	 
		MYaw_Kd = (MYaw_Kd - MinYaw_Kd) / CYaw_Kd;
		manual_yaw_kp.setProgress(Math.round(MYaw_Kp));   
		manual_yaw_kp_value.setText(Integer.toString(Math.round(MYaw_Kp))+"%");
		manual_yaw_kp_value2.setText(Integer.toString(Math.round(MYaw_Kp))+"%");
		manual_yaw_ki.setProgress(Math.round(MYaw_Ki)); 
		manual_yaw_ki_value.setText(Integer.toString(Math.round(MYaw_Ki))+"%");
		manual_yaw_ki_value2.setText(Integer.toString(Math.round(MYaw_Ki))+"%");
		manual_yaw_kd.setProgress(Math.round(MYaw_Kd)); 
		manual_yaw_kd_value.setText(Integer.toString(Math.round(MYaw_Kd))+"%");
		manual_yaw_kd_value2.setText(Integer.toString(Math.round(MYaw_Kd))+"%");

    	float CRollRate = CheckValueRollRate*100000;  
		float MRollRate = MinValueRollRate*100000;  
    	float MRoll = Manual_RollRate[0]*100000; 
		// Manual roll rate 0.1169 gives (0.1169 − 0.0899) / 0.00054 = 50, so no bend is applied.
		MRoll = (MRoll - MRollRate) / CRollRate;
		// A rate of 0.1709 gives 150 steps, then 100.
		if(MRoll>50.0f) MRoll= ((MRoll - 50.0f)/2)+50.0f;
		
		float CPitchRate = CheckValuePitchRate*100000; 
		float MPitchRate = MinValuePitchRate*100000;  
		float MPitch = Manual_PitchRate[0]*100000;
		MPitch = (MPitch - MPitchRate) / CPitchRate;
		// Manual pitch rate 0.2932 gives (0.2932 − 0.1552) / 0.00092 = 150 steps, then (150 − 50)
		// / 2 + 50 = 100.
		if(MPitch>50.0f) MPitch = ((MPitch - 50.0f)/2)+50.0f;
		
		// The rate bars are set after both percents are computed; the result is the same as
		// setting each bar right after its own computation.
		manual_roll.setProgress(Math.round(MRoll)); 
		manual_roll_value.setText(Integer.toString(Math.round(MRoll))+"%");
		manual_roll_value2.setText(Integer.toString(Math.round(MRoll))+"%");
		manual_pitch.setProgress(Math.round(MPitch)); 
		manual_pitch_value.setText(Integer.toString(Math.round(MPitch))+"%");
		manual_pitch_value2.setText(Integer.toString(Math.round(MPitch))+"%");

	}

	/**
	 * Unless isConfirm is true, writes the eighteen backups into the arrays and pushes all six
	 * arrays to MRS. Nothing is sent to the device here, and the bars are not touched; the next
	 * onStart reloads them from the restored arrays.
	 */
	@Override
	public void onStop(){
		Log.d(TAG, "++ onStop ++");
		super.onStop();
	    	// isConfirm is false again by the time any send handler returns, so this branch runs
	    	// on every stop that follows a send as well; the backups those handlers refreshed keep
	    	// the sent values.
	    	if (isConfirm == false) {
	    		Stablize_RollRate[0]=temp1;
				Stablize_RollRate[1]=temp2;
				Stablize_RollRate[2]=temp3;
				Stablize_PitchRate[0]=temp4;
				Stablize_PitchRate[1]=temp5;
				Stablize_PitchRate[2]=temp6;
				Stablize_YawRate[0]=temp7;
				Stablize_YawRate[1]=temp8;
				Stablize_YawRate[2]=temp9;
				Manual_RollRate[0]=temp10;
				Manual_RollRate[1]=temp11;
				Manual_RollRate[2]=temp12;
				Manual_PitchRate[0]=temp13;
				Manual_PitchRate[1]=temp14;
				Manual_PitchRate[2]=temp15;
				Manual_YawRate[0]=temp16;
				Manual_YawRate[1]=temp17;
				Manual_YawRate[2]=temp18;
				// All six arrays go back to MRS, including those whose values did not change.
				MRS.setStablize_RollRate(Stablize_RollRate);
				MRS.setStablize_PitchRate(Stablize_PitchRate);
				MRS.setStablize_YawRate(Stablize_YawRate);
				MRS.setManual_RollRate(Manual_RollRate);
				MRS.setManual_PitchRate(Manual_PitchRate);
				MRS.setManual_YawRate(Manual_YawRate);
			}
		}

}
