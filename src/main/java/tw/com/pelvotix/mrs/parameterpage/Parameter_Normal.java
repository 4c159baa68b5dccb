/*
 * Edits the stabilize (attitude) and manual flight gains, stick speeds and angle limits through
 * seekbars with plus and minus buttons. Each slider position is turned into float parameters held
 * in arrays taken from MRS, and the arrays are written back through MRS setters. onStart rebuilds
 * every slider from those arrays and snapshots them into temp. Each edit changes the arrays at
 * once, but onStop restores the snapshot, so only values captured by a send or a reset survive
 * closing. Sending and resetting push an angle-limit block and eight PID blocks to the device
 * through a repeated wait, command, payload and mode handshake.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Parser;
import tw.com.pelvotix.mrs.ui.WarningDialog;

/**
 * Built with newInstance and shown as a dialog. The whole view is built in onCreateDialog, so
 * onCreateView only attaches the back-key handler.
 */
public class Parameter_Normal extends DialogFragment {

	/**
	 * Tag for the onStart and onStop debug logs. The parameter dumps elsewhere use short tags such
	 * as "m1" or "s1".
	 */
	private static final String TAG = "MRSAdvance_StablizeGainDialog";
	/**
	 * Compile-time switch. While it is true, onStart and onStop log their entry under TAG.
	 */
	private static final boolean D = true;

	/**
	 * segment holds the two mode buttons. When MRS.getCheckAttitude() is true, segment and the
	 * attitude panel are hidden and only the manual panel is left.
	 */
	private LinearLayout attitude_layout;
	private LinearLayout manual_layout;
	private LinearLayout segment;

	private Button attitude_mode;
	private Button manual_mode;
	
	/**
	 * Collapsible detail rows: eight for the attitude panel and seven for the manual panel. Index
	 * i pairs a row with btn_attitude[i] or btn_manual[i] and with the matching click flag.
	 */
	private LinearLayout[] attitude = new LinearLayout[8];
	private LinearLayout[] manual = new LinearLayout[7];
	private Button[] btn_attitude = new Button[8];
	private Button[] btn_manual = new Button[7];
	/**
	 * Expanded state of each row. At most one flag in each array is true, because opening a row
	 * clears all the others and switching modes clears them all.
	 */
	private boolean[] attitude_click = new boolean[8];
	private boolean[] manual_click = new boolean[7];

	/**
	 * Each setting has two labels, name and name2. They are always written together with the same
	 * text, for example "50%" or "50°".
	 */
	private TextView stablize_roll_value;
	private TextView stablize_pitch_value;
	private TextView stablize_yaw_value;
	private TextView manual_roll_value;
	private TextView manual_pitch_value;
	private TextView manual_yaw_value;
	private TextView stablize_ail_maximum_value;
	private TextView stablize_ele_maximum_value;
	private TextView ail_speed_value;
	private TextView ele_speed_value;
	private TextView return_speed_roll_value;
	private TextView manual_ail_maximum_value;
	private TextView manual_ele_maximum_value;
	private TextView manual_ail_maximum_sport_value;
	private TextView manual_ele_maximum_sport_value;

	private TextView stablize_roll_value2;
	private TextView stablize_pitch_value2;
	private TextView stablize_yaw_value2;
	private TextView manual_roll_value2;
	private TextView manual_pitch_value2;
	private TextView manual_yaw_value2;
	private TextView stablize_ail_maximum_value2;
	private TextView stablize_ele_maximum_value2;
	private TextView ail_speed_value2;
	private TextView ele_speed_value2;
	private TextView return_speed_roll_value2;
	private TextView manual_ail_maximum_value2;
	private TextView manual_ele_maximum_value2;
	private TextView manual_ail_maximum_sport_value2;
	private TextView manual_ele_maximum_sport_value2;
	
	/**
	 * Slider positions are the form the user edits. Every parameter is derived from a position in
	 * the listener for its bar, and updateBasicGain, updateAttitudeGain and updateAnglelimit turn
	 * the parameters back into positions.
	 */
	private SeekBar stablize_roll;
	private SeekBar stablize_pitch;
	private SeekBar stablize_yaw;
	private SeekBar manual_roll;
	private SeekBar manual_pitch;
	private SeekBar manual_yaw;
	private SeekBar stablize_ail_maximum;
	private SeekBar stablize_ele_maximum;
	private SeekBar ail_speed;
	private SeekBar ele_speed;
	private SeekBar return_speed_roll;
	private SeekBar manual_ail_maximum;
	private SeekBar manual_ele_maximum;
	private SeekBar manual_ail_maximum_sport;
	private SeekBar manual_ele_maximum_sport;

	/**
	 * Anglelimit indices used here: 0 and 1 are the stabilize maximum angles, 3 and 4 the manual
	 * maximums, 6 and 7 the sport maximums, and 10 and 11 the return speed. Every listener here
	 * writes 10 and 11 with the same value. All of them are whole numbers times ten held as
	 * floats, and the whole array goes out as 16-bit values.
	 */
	private float[] Anglelimit = MRS.getAngleLimite();
	/**
	 * Of the two angle arrays, only elements 4 and 5 are edited here: a minus and plus pair. Of
	 * each rate array, only element 0 is edited. The other elements go to the device unchanged.
	 */
	private float[] Stablize_RollAngle = MRS.getStablize_RollAngle();
	private float[] Stablize_PitchAngle = MRS.getStablize_PitchAngle();
	private float[] Stablize_YawRate = MRS.getStablize_YawRate();
	private float[] Stablize_RollRate = MRS.getStablize_RollRate();
	private float[] Stablize_PitchRate = MRS.getStablize_PitchRate();

	private float[] Manual_YawRate = MRS.getManual_YawRate();
	private float[] Manual_RollRate = MRS.getManual_RollRate();
	private float[] Manual_PitchRate = MRS.getManual_PitchRate();

	/**
	 * Snapshot of the 18 edited values, in the layout tempParameter sets. onStop restores this
	 * state, so edits not followed by a send or a reset are rolled back when the dialog closes.
	 */
	private float[] temp = new float[18];
	private boolean isConfirm = false;
	/**
	 * Records which panel was last chosen with the mode buttons. It starts true, and a warning
	 * dialog appears only when a tap actually changes it.
	 */
	private boolean isAttitudeSelected = true;

	/**
	 * Slider positions by index: 0 to 2 stabilize roll, pitch and yaw; 3 and 4 stabilize maximum
	 * angles; 5 and 6 aileron and elevator speed; 7 return speed stored as position plus one; 8 to
	 * 10 manual roll, pitch and yaw; 11 and 12 manual maximums; 13 and 14 sport maximums. The
	 * array is saved through MRS.setPIDDefault in onStop.
	 */
	private int[] defaultvalue = MRS.getPIDDefault();
	
	/**
	 * Slope of a rate mapping for each slider step. The roll and pitch code scales slope and
	 * offset by 100000 and divides back: stabilize roll at 50 gives (50*86 + 8310)/100000 =
	 * 0.1261. The yaw code uses the raw values: 35*0.006 + 1.1 = 1.31.
	 */
	private float CheckValueRoll = 0.00086F;
	private float CheckValuePitch = 0.05714286F;
	private float CheckValueYaw = 0.006F;
	private float CheckValueStablizeRate = 0.00064F;
	private float CheckValueRollRate = 0.00054F;
	private float CheckValuePitchRate = 0.00092F;

	/**
	 * Offsets, the rate reached at position 0: for example 0.0831 for stabilize roll, 0.0899 for
	 * manual roll and 1.1 for either yaw.
	 */
	private float MinValueRoll = (float)0.0831;
	private float MinValuePitch = (float)4;
	private float MinValueYaw = (float)1.1;
	private float MinValueStablizeRate = (float)0.1084;
	private float MinValueRollRate = (float)0.0899;
	private float MinValuePitchRate = (float)0.1552;

	/**
	 * Factory with no arguments. All state comes from MRS through the field initializers, not from
	 * a Bundle.
	 */
	public static Parameter_Normal newInstance() {
		return new Parameter_Normal();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * getDialog() is already built here, because DialogFragment creates its dialog before it asks
	 * for a view. Fragment.onCreateView returns no view by default, so the AlertDialog content
	 * from onCreateDialog stays the only content.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				// Back dismisses the dialog and the event is consumed. Dismissing leads to onStop,
				// which restores the temp snapshot and so drops unsent slider edits.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					result = true;
				}
				return result;
			}
		});
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		// Inflated with no parent, because AlertDialog.Builder.setView attaches this view at the
		// end of onCreateDialog.
		View v = layoutInflater.inflate(R.layout.parameter_fragment4_normal, null);

		attitude_layout = (LinearLayout) v.findViewById(R.id.ppf4_attitude_layout);
		manual_layout = (LinearLayout) v.findViewById(R.id.ppf4_manual_layout);
		segment = (LinearLayout) v.findViewById(R.id.ppf4_segment);
		attitude_mode = (Button) v.findViewById(R.id.ppf4_attitude_mode);
		manual_mode = (Button) v.findViewById(R.id.ppf4_manual_mode);

		// The order of the rows here fixes the index each btn_attitude listener toggles below.
		// Keep the row list and the button list aligned.
		attitude[0] = (LinearLayout) v.findViewById(R.id.ppf4_attitude_ail_gain);
		attitude[1] = (LinearLayout) v.findViewById(R.id.ppf4_attitude_ele_gain);
		attitude[2] = (LinearLayout) v.findViewById(R.id.ppf4_attitude_rud_gain);
		attitude[3] = (LinearLayout) v.findViewById(R.id.ppf4_attitude_ail_angle);
		attitude[4] = (LinearLayout) v.findViewById(R.id.ppf4_attitude_ele_angle);
		attitude[5] = (LinearLayout) v.findViewById(R.id.ppf4_attitude_ail_limit);
		attitude[6] = (LinearLayout) v.findViewById(R.id.ppf4_attitude_ele_limit);
		attitude[7] = (LinearLayout) v.findViewById(R.id.ppf4_attitude_return_speed);

		manual[0] = (LinearLayout) v.findViewById(R.id.ppf4_manual_ail_gain);
		manual[1] = (LinearLayout) v.findViewById(R.id.ppf4_manual_ele_gain);
		manual[2] = (LinearLayout) v.findViewById(R.id.ppf4_manual_rud_gain);
		manual[3] = (LinearLayout) v.findViewById(R.id.ppf4_manual_ail_limit_normal);
		manual[4] = (LinearLayout) v.findViewById(R.id.ppf4_manual_ele_limit_normal);
		manual[5] = (LinearLayout) v.findViewById(R.id.ppf4_manual_ail_limit_sport);
		manual[6] = (LinearLayout) v.findViewById(R.id.ppf4_manual_ele_limit_sport);

		btn_attitude[0] = (Button) v.findViewById(R.id.ppf4_attitude_ail_gain_btn);
		btn_attitude[1] = (Button) v.findViewById(R.id.ppf4_attitude_ele_gain_btn);
		btn_attitude[2] = (Button) v.findViewById(R.id.ppf4_attitude_rud_gain_btn);
		btn_attitude[3] = (Button) v.findViewById(R.id.ppf4_attitude_ail_angle_btn);
		btn_attitude[4] = (Button) v.findViewById(R.id.ppf4_attitude_ele_angle_btn);
		btn_attitude[5] = (Button) v.findViewById(R.id.ppf4_attitude_ail_limit_btn);
		btn_attitude[6] = (Button) v.findViewById(R.id.ppf4_attitude_ele_limit_btn);
		btn_attitude[7] = (Button) v.findViewById(R.id.ppf4_attitude_return_speed_btn);

		btn_manual[0] = (Button) v.findViewById(R.id.ppf4_manual_ail_gain_btn);
		btn_manual[1] = (Button) v.findViewById(R.id.ppf4_manual_ele_gain_btn);
		btn_manual[2] = (Button) v.findViewById(R.id.ppf4_manual_rud_gain_btn);
		btn_manual[3] = (Button) v.findViewById(R.id.ppf4_manual_ail_limit_normal_btn);
		btn_manual[4] = (Button) v.findViewById(R.id.ppf4_manual_ele_limit_normal_btn);
		btn_manual[5] = (Button) v.findViewById(R.id.ppf4_manual_ail_limit_sport_btn);
		btn_manual[6] = (Button) v.findViewById(R.id.ppf4_manual_ele_limit_sport_btn);

		stablize_roll_value = (TextView) v.findViewById(R.id.ppf4_stablize_roll_rate_value);
		stablize_pitch_value = (TextView) v.findViewById(R.id.ppf4_stablize_pitch_rate_value);
		stablize_yaw_value = (TextView) v.findViewById(R.id.ppf4_stablize_yaw_rate_value);
		manual_roll_value = (TextView) v.findViewById(R.id.ppf4_manual_roll_rate_value);
		manual_pitch_value = (TextView) v.findViewById(R.id.ppf4_manual_pitch_rate_value);
		manual_yaw_value = (TextView) v.findViewById(R.id.ppf4_manual_yaw_rate_value);
		stablize_ail_maximum_value = (TextView) v.findViewById(R.id.ppf4_stablize_ail_maximum_value);
		stablize_ele_maximum_value = (TextView) v.findViewById(R.id.ppf4_stablize_ele_maximum_value);
		ail_speed_value = (TextView) v.findViewById(R.id.ppf4_ail_speed_value);
		ele_speed_value = (TextView) v.findViewById(R.id.ppf4_ele_speed_value);
		return_speed_roll_value = (TextView) v.findViewById(R.id.ppf4_return_speed_roll_value);
		manual_ail_maximum_value = (TextView) v.findViewById(R.id.ppf4_manual_ail_maximum_value);
		manual_ele_maximum_value = (TextView) v.findViewById(R.id.ppf4_manual_ele_maximum_value);
		manual_ail_maximum_sport_value = (TextView) v.findViewById(R.id.ppf4_manual_ail_maximum_sport_value);
		manual_ele_maximum_sport_value = (TextView) v.findViewById(R.id.ppf4_manual_ele_maximum_sport_value);

		stablize_roll_value2 = (TextView) v.findViewById(R.id.ppf4_stablize_roll_rate_value2);
		stablize_pitch_value2 = (TextView) v.findViewById(R.id.ppf4_stablize_pitch_rate_value2);
		stablize_yaw_value2 = (TextView) v.findViewById(R.id.ppf4_stablize_yaw_rate_value2);
		manual_roll_value2 = (TextView) v.findViewById(R.id.ppf4_manual_roll_rate_value2);
		manual_pitch_value2 = (TextView) v.findViewById(R.id.ppf4_manual_pitch_rate_value2);
		manual_yaw_value2 = (TextView) v.findViewById(R.id.ppf4_manual_yaw_rate_value2);
		stablize_ail_maximum_value2 = (TextView) v.findViewById(R.id.ppf4_stablize_ail_maximum_value2);
		stablize_ele_maximum_value2 = (TextView) v.findViewById(R.id.ppf4_stablize_ele_maximum_value2);
		ail_speed_value2 = (TextView) v.findViewById(R.id.ppf4_ail_speed_value2);
		ele_speed_value2 = (TextView) v.findViewById(R.id.ppf4_ele_speed_value2);
		return_speed_roll_value2 = (TextView) v.findViewById(R.id.ppf4_return_speed_roll_value2);
		manual_ail_maximum_value2 = (TextView) v.findViewById(R.id.ppf4_manual_ail_maximum_value2);
		manual_ele_maximum_value2 = (TextView) v.findViewById(R.id.ppf4_manual_ele_maximum_value2);
		manual_ail_maximum_sport_value2 = (TextView) v.findViewById(R.id.ppf4_manual_ail_maximum_sport_value2);
		manual_ele_maximum_sport_value2 = (TextView) v.findViewById(R.id.ppf4_manual_ele_maximum_sport_value2);

		stablize_roll = (SeekBar) v.findViewById(R.id.ppf4_stablize_roll_rate_seekbar);
		stablize_pitch = (SeekBar) v.findViewById(R.id.ppf4_stablize_pitch_rate_seekbar);
		stablize_yaw = (SeekBar) v.findViewById(R.id.ppf4_stablize_yaw_rate_seekbar);
		manual_roll = (SeekBar) v.findViewById(R.id.ppf4_manual_roll_rate_seekbar);
		manual_pitch = (SeekBar) v.findViewById(R.id.ppf4_manual_pitch_rate_seekbar);
		manual_yaw = (SeekBar) v.findViewById(R.id.ppf4_manual_yaw_rate_seekbar);
		stablize_ail_maximum = (SeekBar) v.findViewById(R.id.ppf4_stablize_ail_maximum_seekbar);
		stablize_ele_maximum = (SeekBar) v.findViewById(R.id.ppf4_stablize_ele_maximum_seekbar);
		ail_speed = (SeekBar) v.findViewById(R.id.ppf4_ail_speed_seekbar);
		ele_speed = (SeekBar) v.findViewById(R.id.ppf4_ele_speed_seekbar);
		return_speed_roll = (SeekBar) v.findViewById(R.id.ppf4_return_speed_roll_seekbar);
		manual_ail_maximum = (SeekBar) v.findViewById(R.id.ppf4_manual_ail_maximum_seekbar);
		manual_ele_maximum = (SeekBar) v.findViewById(R.id.ppf4_manual_ele_maximum_seekbar);
		manual_ail_maximum_sport = (SeekBar) v.findViewById(R.id.ppf4_manual_ail_maximum_sport_seekbar);
		manual_ele_maximum_sport = (SeekBar) v.findViewById(R.id.ppf4_manual_ele_maximum_sport_seekbar);

		// The plus and minus buttons are locals: they only need their listeners and are never read
		// again.
		Button stablize_roll_minus = (Button) v.findViewById(R.id.ppf4_stablize_roll_rate_minus);
		Button stablize_roll_plus = (Button) v.findViewById(R.id.ppf4_stablize_roll_rate_plus);
		Button stablize_pitch_minus = (Button) v.findViewById(R.id.ppf4_stablize_pitch_rate_minus);
		Button stablize_pitch_plus = (Button) v.findViewById(R.id.ppf4_stablize_pitch_rate_plus);
		Button stablize_yaw_minus = (Button) v.findViewById(R.id.ppf4_stablize_yaw_rate_minus);
		Button stablize_yaw_plus = (Button) v.findViewById(R.id.ppf4_stablize_yaw_rate_plus);
		Button manual_roll_minus = (Button) v.findViewById(R.id.ppf4_manual_roll_rate_minus);
		Button manual_roll_plus = (Button) v.findViewById(R.id.ppf4_manual_roll_rate_plus);
		Button manual_pitch_minus = (Button) v.findViewById(R.id.ppf4_manual_pitch_rate_minus);
		Button manual_pitch_plus = (Button) v.findViewById(R.id.ppf4_manual_pitch_rate_plus);
		Button manual_yaw_minus = (Button) v.findViewById(R.id.ppf4_manual_yaw_rate_minus);
		Button manual_yaw_plus = (Button) v.findViewById(R.id.ppf4_manual_yaw_rate_plus);
		Button stablize_ail_maximum_minus = (Button) v.findViewById(R.id.ppf4_stablize_ail_maximum_minus);
		Button stablize_ail_maximum_plus = (Button) v.findViewById(R.id.ppf4_stablize_ail_maximum_plus);
		Button stablize_ele_maximum_minus = (Button) v.findViewById(R.id.ppf4_stablize_ele_maximum_minus);
		Button stablize_ele_maximum_plus = (Button) v.findViewById(R.id.ppf4_stablize_ele_maximum_plus);
		Button ail_speed_minus = (Button) v.findViewById(R.id.ppf4_ail_speed_minus);
		Button ail_speed_plus = (Button) v.findViewById(R.id.ppf4_ail_speed_plus);
		Button ele_speed_minus = (Button) v.findViewById(R.id.ppf4_ele_speed_minus);
		Button ele_speed_plus = (Button) v.findViewById(R.id.ppf4_ele_speed_plus);
		Button return_speed_roll_minus = (Button) v.findViewById(R.id.ppf4_return_speed_roll_minus);
		Button return_speed_roll_plus = (Button) v.findViewById(R.id.ppf4_return_speed_roll_plus);
		Button manual_ail_maximum_minus = (Button) v.findViewById(R.id.ppf4_manual_ail_maximum_minus);
		Button manual_ail_maximum_plus = (Button) v.findViewById(R.id.ppf4_manual_ail_maximum_plus);
		Button manual_ele_maximum_minus = (Button) v.findViewById(R.id.ppf4_manual_ele_maximum_minus);
		Button manual_ele_maximum_plus = (Button) v.findViewById(R.id.ppf4_manual_ele_maximum_plus);
		Button manual_ail_maximum_sport_minus = (Button) v.findViewById(R.id.ppf4_manual_ail_maximum_sport_minus);
		Button manual_ail_maximum_sport_plus = (Button) v.findViewById(R.id.ppf4_manual_ail_maximum_sport_plus);
		Button manual_ele_maximum_sport_minus = (Button) v.findViewById(R.id.ppf4_manual_ele_maximum_sport_minus);
		Button manual_ele_maximum_sport_plus = (Button) v.findViewById(R.id.ppf4_manual_ele_maximum_sport_plus);

		// There is one send button per panel, and both run the same full transmission further
		// down.
		Button sendParameter_Manual = (Button) v.findViewById(R.id.pf4_btn_send_manual);
		Button sendParameter_Stablize = (Button) v.findViewById(R.id.pf4_btn_send_stablize);

		// When the attitude check is true, the mode selector and the attitude panel are hidden and
		// only the manual settings show. Otherwise the attitude panel shows first, which matches
		// isAttitudeSelected starting true.
		if(MRS.getCheckAttitude()){
			segment.setVisibility(View.GONE);
			attitude_layout.setVisibility(View.GONE);
			manual_layout.setVisibility(View.VISIBLE);
		} else {
			segment.setVisibility(View.VISIBLE);
			attitude_layout.setVisibility(View.VISIBLE);
			manual_layout.setVisibility(View.GONE);
		}
		// Shows the attitude panel, moves the filled background to this button and collapses every
		// attitude row, so the panel always opens closed. The warning appears only on a real
		// switch from manual, not when attitude is tapped again.
		attitude_mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_layout.setVisibility(View.VISIBLE);
				manual_layout.setVisibility(View.GONE);
				attitude_mode.setBackgroundResource(R.drawable.state_box_fill);
				manual_mode.setBackgroundResource(R.drawable.state_box);
				for(int i = 0; i < attitude.length; i++){
					attitude[i].setVisibility(View.GONE);
					attitude_click[i] = false;
				}
				if(!isAttitudeSelected){
					isAttitudeSelected = true;
					// No listener is passed for either button, so closing this warning triggers
					// nothing here.
					DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.ppf4_attitude_gain_title), getString(R.string.temp_warning_ok), null, null, null);
					df.show(getActivity().getFragmentManager(), "Warning_Dialog");
				}
			}
		});

		
		// Mirror of attitude_mode. Because isAttitudeSelected starts true, the first manual tap after
		// opening shows the warning.
		manual_mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_layout.setVisibility(View.GONE);
				manual_layout.setVisibility(View.VISIBLE);
				attitude_mode.setBackgroundResource(R.drawable.state_box);
				manual_mode.setBackgroundResource(R.drawable.state_box_fill);
				for(int i = 0; i < manual.length; i++){
					manual[i].setVisibility(View.GONE);
					manual_click[i] = false;
				}
				if(isAttitudeSelected){
					isAttitudeSelected = false;
					DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.ppf4_basic_gain_title), getString(R.string.temp_warning_ok), null, null, null);
					df.show(getActivity().getFragmentManager(), "Warning_Dialog");
				}
			}
		});

		// Every row starts collapsed, which matches the click flags starting false.
		for(int i = 0; i < attitude.length; i++){
			attitude[i].setVisibility(View.GONE);
		}
		for(int i = 0; i < manual.length; i++){
			manual[i].setVisibility(View.GONE);
		}
		// Accordion toggle. When flag 0 flips to true, row 0 is shown and every other row is
		// hidden with its flag cleared. When it flips to false, only row 0 is hidden. Each
		// listener below repeats this pattern with only the index changed.
		btn_attitude[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_click[0] = !attitude_click[0];
				if(attitude_click[0]){
					for(int i = 0; i < attitude.length; i++){
						if(i != 0){
							attitude_click[i] = false;
							attitude[i].setVisibility(View.GONE);
						} else {
							attitude[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					attitude[0].setVisibility(View.GONE);
				}
			}
		});
		btn_attitude[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_click[1] = !attitude_click[1];
				if(attitude_click[1]){
					for(int i = 0; i < attitude.length; i++){
						if(i != 1){
							attitude_click[i] = false;
							attitude[i].setVisibility(View.GONE);
						} else {
							attitude[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					attitude[1].setVisibility(View.GONE);
				}
			}
		});
		btn_attitude[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_click[2] = !attitude_click[2];
				if(attitude_click[2]){
					for(int i = 0; i < attitude.length; i++){
						if(i != 2){
							attitude_click[i] = false;
							attitude[i].setVisibility(View.GONE);
						} else {
							attitude[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					attitude[2].setVisibility(View.GONE);
				}
			}
		});
		btn_attitude[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_click[3] = !attitude_click[3];
				if(attitude_click[3]){
					for(int i = 0; i < attitude.length; i++){
						if(i != 3){
							attitude_click[i] = false;
							attitude[i].setVisibility(View.GONE);
						} else {
							attitude[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					attitude[3].setVisibility(View.GONE);
				}
			}
		});
		btn_attitude[4].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_click[4] = !attitude_click[4];
				if(attitude_click[4]){
					for(int i = 0; i < attitude.length; i++){
						if(i != 4){
							attitude_click[i] = false;
							attitude[i].setVisibility(View.GONE);
						} else {
							attitude[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					attitude[4].setVisibility(View.GONE);
				}
			}
		});
		btn_attitude[5].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_click[5] = !attitude_click[5];
				if(attitude_click[5]){
					for(int i = 0; i < attitude.length; i++){
						if(i != 5){
							attitude_click[i] = false;
							attitude[i].setVisibility(View.GONE);
						} else {
							attitude[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					attitude[5].setVisibility(View.GONE);
				}
			}
		});
		btn_attitude[6].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_click[6] = !attitude_click[6];
				if(attitude_click[6]){
					for(int i = 0; i < attitude.length; i++){
						if(i != 6){
							attitude_click[i] = false;
							attitude[i].setVisibility(View.GONE);
						} else {
							attitude[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					attitude[6].setVisibility(View.GONE);
				}
			}
		});
		btn_attitude[7].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_click[7] = !attitude_click[7];
				if(attitude_click[7]){
					for(int i = 0; i < attitude.length; i++){
						if(i != 7){
							attitude_click[i] = false;
							attitude[i].setVisibility(View.GONE);
						} else {
							attitude[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					attitude[7].setVisibility(View.GONE);
				}
			}
		});
		// The manual rows use the same accordion toggle over the seven-element manual arrays.
		// Manual index 6 is the last valid row.
		btn_manual[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_click[0] = !manual_click[0];
				if(manual_click[0]){
					for(int i = 0; i < manual.length; i++){
						if(i != 0){
							manual_click[i] = false;
							manual[i].setVisibility(View.GONE);
						} else {
							manual[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					manual[0].setVisibility(View.GONE);
				}
			}
		});
		btn_manual[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_click[1] = !manual_click[1];
				if(manual_click[1]){
					for(int i = 0; i < manual.length; i++){
						if(i != 1){
							manual_click[i] = false;
							manual[i].setVisibility(View.GONE);
						} else {
							manual[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					manual[1].setVisibility(View.GONE);
				}
			}
		});
		btn_manual[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_click[2] = !manual_click[2];
				if(manual_click[2]){
					for(int i = 0; i < manual.length; i++){
						if(i != 2){
							manual_click[i] = false;
							manual[i].setVisibility(View.GONE);
						} else {
							manual[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					manual[2].setVisibility(View.GONE);
				}
			}
		});
		btn_manual[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_click[3] = !manual_click[3];
				if(manual_click[3]){
					for(int i = 0; i < manual.length; i++){
						if(i != 3){
							manual_click[i] = false;
							manual[i].setVisibility(View.GONE);
						} else {
							manual[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					manual[3].setVisibility(View.GONE);
				}
			}
		});
		btn_manual[4].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_click[4] = !manual_click[4];
				if(manual_click[4]){
					for(int i = 0; i < manual.length; i++){
						if(i != 4){
							manual_click[i] = false;
							manual[i].setVisibility(View.GONE);
						} else {
							manual[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					manual[4].setVisibility(View.GONE);
				}
			}
		});
		btn_manual[5].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_click[5] = !manual_click[5];
				if(manual_click[5]){
					for(int i = 0; i < manual.length; i++){
						if(i != 5){
							manual_click[i] = false;
							manual[i].setVisibility(View.GONE);
						} else {
							manual[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					manual[5].setVisibility(View.GONE);
				}
			}
		});
		btn_manual[6].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_click[6] = !manual_click[6];
				if(manual_click[6]){
					for(int i = 0; i < manual.length; i++){
						if(i != 6){
							manual_click[i] = false;
							manual[i].setVisibility(View.GONE);
						} else {
							manual[i].setVisibility(View.VISIBLE);
						}
					}
				} else {
					manual[6].setVisibility(View.GONE);
				}
			}
		});

		// The label follows the bar on every change, but the rate is written only when the drag
		// ends in onStopTrackingTouch. A single drag therefore produces one update to MRS.
		stablize_roll.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				float x;
				float CRollRate = CheckValueRoll*100000;
				float MRollRate = MinValueRoll*100000;
				// Positions above 50 count double past 50, so the upper half covers twice the
				// range. Position 100 acts as 150 and gives (150*86 + 8310)/100000 = 0.2121, while
				// 50 gives 0.1261 and 0 gives 0.0831.
				if(stablize_roll.getProgress()>50)
					x = ((((stablize_roll.getProgress()-50)*2)+50)*CRollRate+MRollRate)/100000;
				else
					x = (stablize_roll.getProgress()*CRollRate+MRollRate)/100000;
				Stablize_RollRate[0] = x;
				// The position goes into defaultvalue[0] next to the rate, then the whole rate
				// array is handed to MRS.
				defaultvalue[0] = stablize_roll.getProgress();

				MRS.setStablize_RollRate(Stablize_RollRate);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This runs for drags and also for setProgress calls from the buttons, the resets
				// and the update methods whenever the value actually changes, so the labels follow
				// every path.
				stablize_roll_value.setText(progress+"%");
				stablize_roll_value2.setText(progress+"%");
			}
		});
		
		stablize_roll_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SeekBar.setProgress clamps to the bar's range, so minus at position 0 leaves 0,
				// and the same rate is computed and stored again. The rate is then derived from
				// the new position with the same formula as the drag listener.
				stablize_roll.setProgress(stablize_roll.getProgress()-1);
				float x;
				float CRollRate = CheckValueRoll*100000;
				float MRollRate = MinValueRoll*100000;
				if(stablize_roll.getProgress()>50)
					x = ((((stablize_roll.getProgress()-50)*2)+50)*CRollRate+MRollRate)/100000;
				else
					x = (stablize_roll.getProgress()*CRollRate+MRollRate)/100000;
				Stablize_RollRate[0] = x;
				defaultvalue[0] = stablize_roll.getProgress();

				MRS.setStablize_RollRate(Stablize_RollRate);
			}
		});
		
		stablize_roll_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plus mirrors minus. At the top of the range the click rewrites the current value
				// unchanged.
				stablize_roll.setProgress(stablize_roll.getProgress()+1);
				float x;
				float CRollRate = CheckValueRoll*100000;
				float MRollRate = MinValueRoll*100000;
				if(stablize_roll.getProgress()>50)
					x = ((((stablize_roll.getProgress()-50)*2)+50)*CRollRate+MRollRate)/100000;
				else
					x = (stablize_roll.getProgress()*CRollRate+MRollRate)/100000;
				Stablize_RollRate[0] = x;
				defaultvalue[0] = stablize_roll.getProgress();

				MRS.setStablize_RollRate(Stablize_RollRate);
			}
		});

		// Same split mapping as roll, with CheckValueStablizeRate and MinValueStablizeRate as
		// slope and offset. Position 50 gives (50*64 + 10840)/100000 = 0.1404, and 100 acts as 150
		// and gives (150*64 + 10840)/100000 = 0.2044.
		stablize_pitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				float CPitchRate = CheckValueStablizeRate*100000;
				float MPitchRate = MinValueStablizeRate*100000;
				float x;
				if(stablize_pitch.getProgress()>50)
					x = ((((stablize_pitch.getProgress()-50)*2)+50)*CPitchRate+MPitchRate)/100000;
				else
					x = (stablize_pitch.getProgress()*CPitchRate+MPitchRate)/100000;
				Stablize_PitchRate[0] = x;
				defaultvalue[1] = stablize_pitch.getProgress();

				MRS.setStablize_PitchRate(Stablize_PitchRate);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				stablize_pitch_value.setText(progress+"%");
				stablize_pitch_value2.setText(progress+"%");
			}
		});
		
		stablize_pitch_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The plus and minus pitch buttons recompute from the clamped position and write
				// defaultvalue[1] and the pitch rate array just as a finished drag does.
				stablize_pitch.setProgress(stablize_pitch.getProgress()-1);
				float CPitchRate = CheckValueStablizeRate*100000;
				float MPitchRate = MinValueStablizeRate*100000;
				float x;
				if(stablize_pitch.getProgress()>50)
					x = ((((stablize_pitch.getProgress()-50)*2)+50)*CPitchRate+MPitchRate)/100000;
				else
					x = (stablize_pitch.getProgress()*CPitchRate+MPitchRate)/100000;
				Stablize_PitchRate[0] = x;
				defaultvalue[1] = stablize_pitch.getProgress();

				MRS.setStablize_PitchRate(Stablize_PitchRate);
			}
		});
		
		stablize_pitch_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stablize_pitch.setProgress(stablize_pitch.getProgress()+1);
				float CPitchRate = CheckValueStablizeRate*100000;
				float MPitchRate = MinValueStablizeRate*100000;
				float x;
				if(stablize_pitch.getProgress()>50)
					x = ((((stablize_pitch.getProgress()-50)*2)+50)*CPitchRate+MPitchRate)/100000;
				else
					x = (stablize_pitch.getProgress()*CPitchRate+MPitchRate)/100000;
				Stablize_PitchRate[0] = x;
				defaultvalue[1] = stablize_pitch.getProgress();

				MRS.setStablize_PitchRate(Stablize_PitchRate);
			}
		});

		// Yaw uses the raw slope and offset with no 100000 scaling. Position 35 gives 35*0.006 +
		// 1.1 = 1.31, 50 gives 1.4, and 100 acts as 150 and gives 2.0.
		stablize_yaw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(stablize_yaw.getProgress()>50)
					Stablize_YawRate[0] = ((((stablize_yaw.getProgress()-50)*2)+50)*CheckValueYaw+MinValueYaw);
				else
					Stablize_YawRate[0] = (stablize_yaw.getProgress()*CheckValueYaw+MinValueYaw);
				defaultvalue[2] = stablize_yaw.getProgress();

				MRS.setStablize_YawRate(Stablize_YawRate);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				stablize_yaw_value.setText(progress+"%");
				stablize_yaw_value2.setText(progress+"%");
			}
		});
		
		stablize_yaw_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Minus at 51 drops to 50, which moves from the doubled branch to the linear one.
				// The result is 1.4 both ways, since 51 acts as 52 and gives 1.412.
				stablize_yaw.setProgress(stablize_yaw.getProgress()-1);
				if(stablize_yaw.getProgress()>50)
					Stablize_YawRate[0] = ((((stablize_yaw.getProgress()-50)*2)+50)*CheckValueYaw+MinValueYaw);
				else
					Stablize_YawRate[0] = (stablize_yaw.getProgress()*CheckValueYaw+MinValueYaw);
				defaultvalue[2] = stablize_yaw.getProgress();

				MRS.setStablize_YawRate(Stablize_YawRate);
			}
		});
		
		stablize_yaw_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stablize_yaw.setProgress(stablize_yaw.getProgress()+1);
				if(stablize_yaw.getProgress()>50)
					Stablize_YawRate[0] = ((((stablize_yaw.getProgress()-50)*2)+50)*CheckValueYaw+MinValueYaw);
				else
					Stablize_YawRate[0] = (stablize_yaw.getProgress()*CheckValueYaw+MinValueYaw);
				defaultvalue[2] = stablize_yaw.getProgress();

				MRS.setStablize_YawRate(Stablize_YawRate);
			}
		});

		// The maximum angle is stored in tenths of the degrees shown. The label shows position +
		// 20 and the stored value is (position + 20)*10, so position 30 shows 50° and stores 500.
		stablize_ail_maximum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Anglelimit[0] = (stablize_ail_maximum.getProgress()+20)*10;
				defaultvalue[3] = stablize_ail_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reads the bar rather than the progress argument; here the two hold the same
				// value.
				stablize_ail_maximum_value.setText((stablize_ail_maximum.getProgress()+20)+"°");
				stablize_ail_maximum_value2.setText((stablize_ail_maximum.getProgress()+20)+"°");
			}
		});
		
		stablize_ail_maximum_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The aileron maximum buttons store into Anglelimit[0] and defaultvalue[3], then
				// hand the whole angle-limit array to MRS.
				stablize_ail_maximum.setProgress(stablize_ail_maximum.getProgress()-1);
				Anglelimit[0] = (stablize_ail_maximum.getProgress()+20)*10;
				defaultvalue[3] = stablize_ail_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});
		
		stablize_ail_maximum_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stablize_ail_maximum.setProgress(stablize_ail_maximum.getProgress()+1);
				Anglelimit[0] = (stablize_ail_maximum.getProgress()+20)*10;
				defaultvalue[3] = stablize_ail_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});

		// Elevator maximum: the same mapping as the aileron one, written to Anglelimit[1] and
		// defaultvalue[4].
		stablize_ele_maximum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Anglelimit[1] = (stablize_ele_maximum.getProgress()+20)*10;
				defaultvalue[4] = stablize_ele_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				stablize_ele_maximum_value.setText((stablize_ele_maximum.getProgress()+20)+"°");
				stablize_ele_maximum_value2.setText((stablize_ele_maximum.getProgress()+20)+"°");
			}
		});
		
		stablize_ele_maximum_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stablize_ele_maximum.setProgress(stablize_ele_maximum.getProgress()-1);
				Anglelimit[1] = (stablize_ele_maximum.getProgress()+20)*10;
				defaultvalue[4] = stablize_ele_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});
		
		stablize_ele_maximum_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stablize_ele_maximum.setProgress(stablize_ele_maximum.getProgress()+1);
				Anglelimit[1] = (stablize_ele_maximum.getProgress()+20)*10;
				defaultvalue[4] = stablize_ele_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});

		// Speed sets a symmetric range. Position 50 gives 50*7 + 100 = 450, stored as -450 in
		// element 4 and 450 in element 5. Position 0 gives ±100.
		ail_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Stablize_RollAngle[4] = (ail_speed.getProgress()*7+100)*-1;
				Stablize_RollAngle[5] = (ail_speed.getProgress()*7+100);
				defaultvalue[5] = ail_speed.getProgress();

				MRS.setStablize_RollAngle(Stablize_RollAngle);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				ail_speed_value.setText(ail_speed.getProgress()+"%");
				ail_speed_value2.setText(ail_speed.getProgress()+"%");
			}
		});
		
		ail_speed_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two roll-angle elements are always written as a negative and positive pair,
				// which updateAttitudeGain relies on when it reads only element 5.
				ail_speed.setProgress(ail_speed.getProgress()-1);
				Stablize_RollAngle[4] = (ail_speed.getProgress()*7+100)*-1;
				Stablize_RollAngle[5] = (ail_speed.getProgress()*7+100);
				defaultvalue[5] = ail_speed.getProgress();

				MRS.setStablize_RollAngle(Stablize_RollAngle);
			}
		});
		
		ail_speed_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ail_speed.setProgress(ail_speed.getProgress()+1);
				Stablize_RollAngle[4] = (ail_speed.getProgress()*7+100)*-1;
				Stablize_RollAngle[5] = (ail_speed.getProgress()*7+100);
				defaultvalue[5] = ail_speed.getProgress();

				MRS.setStablize_RollAngle(Stablize_RollAngle);
			}
		});

		// Elevator speed writes the same ± pair into elements 4 and 5 of the pitch angle array,
		// with its position in defaultvalue[6].
		ele_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Stablize_PitchAngle[4] = (ele_speed.getProgress()*7+100)*-1;
				Stablize_PitchAngle[5] = (ele_speed.getProgress()*7+100);
				defaultvalue[6] = ele_speed.getProgress();

				MRS.setStablize_PitchAngle(Stablize_PitchAngle);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				ele_speed_value.setText(ele_speed.getProgress()+"%");
				ele_speed_value2.setText(ele_speed.getProgress()+"%");
			}
		});
		
		ele_speed_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ele_speed.setProgress(ele_speed.getProgress()-1);
				Stablize_PitchAngle[4] = (ele_speed.getProgress()*7+100)*-1;
				Stablize_PitchAngle[5] = (ele_speed.getProgress()*7+100);
				defaultvalue[6] = ele_speed.getProgress();

				MRS.setStablize_PitchAngle(Stablize_PitchAngle);
			}
		});
		
		ele_speed_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ele_speed.setProgress(ele_speed.getProgress()+1);
				Stablize_PitchAngle[4] = (ele_speed.getProgress()*7+100)*-1;
				Stablize_PitchAngle[5] = (ele_speed.getProgress()*7+100);
				defaultvalue[6] = ele_speed.getProgress();

				MRS.setStablize_PitchAngle(Stablize_PitchAngle);
			}
		});

		// Shown and stored as position plus one, so position 0 reads 1% and 99 reads 100%.
		// Anglelimit[10] and [11] both get that value times ten, which is 1000 at position 99.
		// defaultvalue[7] keeps the plus-one form, unlike every other slot.
		return_speed_roll.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Anglelimit[10] = (return_speed_roll.getProgress()+1)*10;
				Anglelimit[11] = (return_speed_roll.getProgress()+1)*10;
				defaultvalue[7] = return_speed_roll.getProgress()+1;

				MRS.setAngleLimit(Anglelimit);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				return_speed_roll_value.setText((return_speed_roll.getProgress()+1)+"%");
				return_speed_roll_value2.setText((return_speed_roll.getProgress()+1)+"%");
			}
		});
		
		return_speed_roll_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Minus at position 0 stays at 0 and stores 10 into both return-speed slots.
				return_speed_roll.setProgress(return_speed_roll.getProgress()-1);
				Anglelimit[10] = (return_speed_roll.getProgress()+1)*10;
				Anglelimit[11] = (return_speed_roll.getProgress()+1)*10;
				defaultvalue[7] = return_speed_roll.getProgress()+1;

				MRS.setAngleLimit(Anglelimit);
			}
		});
		
		return_speed_roll_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				return_speed_roll.setProgress(return_speed_roll.getProgress()+1);
				Anglelimit[10] = (return_speed_roll.getProgress()+1)*10;
				Anglelimit[11] = (return_speed_roll.getProgress()+1)*10;
				defaultvalue[7] = return_speed_roll.getProgress()+1;

				MRS.setAngleLimit(Anglelimit);
			}
		});

		// Manual roll uses the split mapping with slope 54 and offset 8990 after scaling. Position
		// 50 gives (2700 + 8990)/100000 = 0.1169, the manual reset value.
		manual_roll.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				float x;
				float CRollRate = CheckValueRollRate*100000;
				float MRollRate = MinValueRollRate*100000;
				if(manual_roll.getProgress()>50)
					x = ((((manual_roll.getProgress()-50)*2)+50)*CRollRate+MRollRate)/100000;
				else
					x = (manual_roll.getProgress()*CRollRate+MRollRate)/100000;
				Manual_RollRate[0] = x;
				defaultvalue[8] = manual_roll.getProgress();

				MRS.setManual_RollRate(Manual_RollRate);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				manual_roll_value.setText(progress+"%");
				manual_roll_value2.setText(progress+"%");
			}
		});
		
		manual_roll_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manual roll buttons store the rate in Manual_RollRate[0] and the position in
				// defaultvalue[8].
				manual_roll.setProgress(manual_roll.getProgress()-1);
				float x;
				float CRollRate = CheckValueRollRate*100000;
				float MRollRate = MinValueRollRate*100000;
				if(manual_roll.getProgress()>50)
					x = ((((manual_roll.getProgress()-50)*2)+50)*CRollRate+MRollRate)/100000;
				else
					x = (manual_roll.getProgress()*CRollRate+MRollRate)/100000;
				Manual_RollRate[0] = x;
				defaultvalue[8] = manual_roll.getProgress();

				MRS.setManual_RollRate(Manual_RollRate);
			}
		});
		
		manual_roll_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_roll.setProgress(manual_roll.getProgress()+1);
				float x;
				float CRollRate = CheckValueRollRate*100000;
				float MRollRate = MinValueRollRate*100000;
				if(manual_roll.getProgress()>50)
					x = ((((manual_roll.getProgress()-50)*2)+50)*CRollRate+MRollRate)/100000;
				else
					x = (manual_roll.getProgress()*CRollRate+MRollRate)/100000;
				Manual_RollRate[0] = x;
				defaultvalue[8] = manual_roll.getProgress();

				MRS.setManual_RollRate(Manual_RollRate);
			}
		});

		// Manual pitch uses slope 92 and offset 15520 after scaling. Position 50 gives 0.2012, and
		// 100 acts as 150 and gives (150*92 + 15520)/100000 = 0.2932.
		manual_pitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				float CPitchRate = CheckValuePitchRate*100000;
				float MPitchRate = MinValuePitchRate*100000;
				float x;
				if(manual_pitch.getProgress()>50)
					x = ((((manual_pitch.getProgress()-50)*2)+50)*CPitchRate+MPitchRate)/100000;
				else
					x = (manual_pitch.getProgress()*CPitchRate+MPitchRate)/100000;
				Manual_PitchRate[0] = x;
				defaultvalue[9] = manual_pitch.getProgress();

				MRS.setManual_PitchRate(Manual_PitchRate);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				manual_pitch_value.setText(progress+"%");
				manual_pitch_value2.setText(progress+"%");
			}
		});
		
		manual_pitch_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_pitch.setProgress(manual_pitch.getProgress()-1);
				float CPitchRate = CheckValuePitchRate*100000;
				float MPitchRate = MinValuePitchRate*100000;
				float x;
				if(manual_pitch.getProgress()>50)
					x = ((((manual_pitch.getProgress()-50)*2)+50)*CPitchRate+MPitchRate)/100000;
				else
					x = (manual_pitch.getProgress()*CPitchRate+MPitchRate)/100000;
				Manual_PitchRate[0] = x;
				defaultvalue[9] = manual_pitch.getProgress();

				MRS.setManual_PitchRate(Manual_PitchRate);
			}
		});
		
		manual_pitch_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_pitch.setProgress(manual_pitch.getProgress()+1);
				float CPitchRate = CheckValuePitchRate*100000;
				float MPitchRate = MinValuePitchRate*100000;
				float x;
				if(manual_pitch.getProgress()>50)
					x = ((((manual_pitch.getProgress()-50)*2)+50)*CPitchRate+MPitchRate)/100000;
				else
					x = (manual_pitch.getProgress()*CPitchRate+MPitchRate)/100000;
				Manual_PitchRate[0] = x;
				defaultvalue[9] = manual_pitch.getProgress();

				MRS.setManual_PitchRate(Manual_PitchRate);
			}
		});

		// Manual yaw shares the stabilize yaw slope and offset, so both yaw bars map in the same
		// way. Only the target array and defaultvalue[10] differ.
		manual_yaw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(manual_yaw.getProgress()>50)
					Manual_YawRate[0] = ((((manual_yaw.getProgress()-50)*2)+50)*CheckValueYaw+MinValueYaw);
				else
					Manual_YawRate[0] = (manual_yaw.getProgress()*CheckValueYaw+MinValueYaw);
				defaultvalue[10] = manual_yaw.getProgress();

				MRS.setManual_YawRate(Manual_YawRate);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				manual_yaw_value.setText(progress+"%");
				manual_yaw_value2.setText(progress+"%");
			}
		});
		
		manual_yaw_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_yaw.setProgress(manual_yaw.getProgress()-1);
				if(manual_yaw.getProgress()>50)
					Manual_YawRate[0] = ((((manual_yaw.getProgress()-50)*2)+50)*CheckValueYaw+MinValueYaw);
				else
					Manual_YawRate[0] = (manual_yaw.getProgress()*CheckValueYaw+MinValueYaw);
				defaultvalue[10] = manual_yaw.getProgress();

				MRS.setManual_YawRate(Manual_YawRate);
			}
		});
		
		manual_yaw_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_yaw.setProgress(manual_yaw.getProgress()+1);
				if(manual_yaw.getProgress()>50)
					Manual_YawRate[0] = ((((manual_yaw.getProgress()-50)*2)+50)*CheckValueYaw+MinValueYaw);
				else
					Manual_YawRate[0] = (manual_yaw.getProgress()*CheckValueYaw+MinValueYaw);
				defaultvalue[10] = manual_yaw.getProgress();

				MRS.setManual_YawRate(Manual_YawRate);
			}
		});

		// Manual maximum shows the raw position as a percent but stores (position*3 + 50)*10.
		// Position 50 gives 2000, and 0 gives 500.
		manual_ail_maximum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Anglelimit[3] = (manual_ail_maximum.getProgress()*3+50)*10;
				defaultvalue[11] = manual_ail_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				manual_ail_maximum_value.setText(manual_ail_maximum.getProgress()+"%");
				manual_ail_maximum_value2.setText(manual_ail_maximum.getProgress()+"%");
			}
		});
		
		manual_ail_maximum_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manual maximum buttons store into Anglelimit[3] and defaultvalue[11]; the
				// elevator pair below uses Anglelimit[4] and defaultvalue[12].
				manual_ail_maximum.setProgress(manual_ail_maximum.getProgress()-1);
				Anglelimit[3] = (manual_ail_maximum.getProgress()*3+50)*10;
				defaultvalue[11] = manual_ail_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});
		
		manual_ail_maximum_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ail_maximum.setProgress(manual_ail_maximum.getProgress()+1);
				Anglelimit[3] = (manual_ail_maximum.getProgress()*3+50)*10;
				defaultvalue[11] = manual_ail_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});

		manual_ele_maximum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Anglelimit[4] = (manual_ele_maximum.getProgress()*3+50)*10;
				defaultvalue[12] = manual_ele_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				manual_ele_maximum_value.setText(manual_ele_maximum.getProgress()+"%");
				manual_ele_maximum_value2.setText(manual_ele_maximum.getProgress()+"%");
			}
		});
		
		manual_ele_maximum_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ele_maximum.setProgress(manual_ele_maximum.getProgress()-1);
				Anglelimit[4] = (manual_ele_maximum.getProgress()*3+50)*10;
				defaultvalue[12] = manual_ele_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});
		
		manual_ele_maximum_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ele_maximum.setProgress(manual_ele_maximum.getProgress()+1);
				Anglelimit[4] = (manual_ele_maximum.getProgress()*3+50)*10;
				defaultvalue[12] = manual_ele_maximum.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});

		manual_ail_maximum_sport.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Sport maximum uses two slopes that meet at 50. Below 50 it stores (p*10 +
				// 200)*10, so 49 gives 6900. From 50 on it stores (p*6 + 400)*10, so 50 gives 7000
				// and 100 gives 10000. updateAnglelimit splits its inverse at the same 7000.
				if(manual_ail_maximum_sport.getProgress()<50){
					Anglelimit[6] = (manual_ail_maximum_sport.getProgress()*10+200)*10;
				}else{
					Anglelimit[6] = (manual_ail_maximum_sport.getProgress()*6+400)*10;
				}
				defaultvalue[13] = manual_ail_maximum_sport.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				manual_ail_maximum_sport_value.setText(manual_ail_maximum_sport.getProgress()+"%");
				manual_ail_maximum_sport_value2.setText(manual_ail_maximum_sport.getProgress()+"%");

			}
		});
		
		manual_ail_maximum_sport_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A minus click from 50 to 49 crosses into the steeper lower branch, dropping the
				// stored value from 7000 to 6900.
				manual_ail_maximum_sport.setProgress(manual_ail_maximum_sport.getProgress()-1);
				if(manual_ail_maximum_sport.getProgress()<50){
					Anglelimit[6] = (manual_ail_maximum_sport.getProgress()*10+200)*10;
				}else{
					Anglelimit[6] = (manual_ail_maximum_sport.getProgress()*6+400)*10;
				}
				defaultvalue[13] = manual_ail_maximum_sport.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});
		
		manual_ail_maximum_sport_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ail_maximum_sport.setProgress(manual_ail_maximum_sport.getProgress()+1);
				if(manual_ail_maximum_sport.getProgress()<50){
					Anglelimit[6] = (manual_ail_maximum_sport.getProgress()*10+200)*10;
				}else{
					Anglelimit[6] = (manual_ail_maximum_sport.getProgress()*6+400)*10;
				}
				defaultvalue[13] = manual_ail_maximum_sport.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});
		
		// Same two-slope mapping as the aileron sport bar, written into Anglelimit[7] and
		// defaultvalue[14].
		manual_ele_maximum_sport.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(manual_ele_maximum_sport.getProgress()<50){
					Anglelimit[7] = (manual_ele_maximum_sport.getProgress()*10+200)*10;
				}else{
					Anglelimit[7] = (manual_ele_maximum_sport.getProgress()*6+400)*10;
				}
				defaultvalue[14] = manual_ele_maximum_sport.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				manual_ele_maximum_sport_value.setText(manual_ele_maximum_sport.getProgress()+"%");
				manual_ele_maximum_sport_value2.setText(manual_ele_maximum_sport.getProgress()+"%");
			}
		});
		
		manual_ele_maximum_sport_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ele_maximum_sport.setProgress(manual_ele_maximum_sport.getProgress()-1);
				if(manual_ele_maximum_sport.getProgress()<50){
					Anglelimit[7] = (manual_ele_maximum_sport.getProgress()*10+200)*10;
				}else{
					Anglelimit[7] = (manual_ele_maximum_sport.getProgress()*6+400)*10;
				}
				defaultvalue[14] = manual_ele_maximum_sport.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});
		
		manual_ele_maximum_sport_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ele_maximum_sport.setProgress(manual_ele_maximum_sport.getProgress()+1);
				if(manual_ele_maximum_sport.getProgress()<50){
					Anglelimit[7] = (manual_ele_maximum_sport.getProgress()*10+200)*10;
				}else{
					Anglelimit[7] = (manual_ele_maximum_sport.getProgress()*6+400)*10;
				}
				defaultvalue[14] = manual_ele_maximum_sport.getProgress();

				MRS.setAngleLimit(Anglelimit);
			}
		});

		// Reset asks first. onClickStablizeGainReset is passed next to the OK label and the cancel
		// label gets no listener, so only confirming resets and sends.
		Button btnStablizeGainReset = (Button) v.findViewById(R.id.ppf4_stablize_gain_reset);
		btnStablizeGainReset.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.warning_reset_content), getString(R.string.temp_warning_ok), onClickStablizeGainReset, getString(R.string.temp_warning_cancel), null);
				df.show(getActivity().getFragmentManager(), "Warning_Dialog");
			}
		});

		// Same confirm step for the manual panel, running onClickManualGainReset on OK.
		Button btnManualGainReset = (Button) v.findViewById(R.id.ppf4_manual_gain_reset);
		btnManualGainReset.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.warning_reset_content), getString(R.string.temp_warning_ok), onClickManualGainReset, getString(R.string.temp_warning_cancel), null);
				df.show(getActivity().getFragmentManager(), "Warning_Dialog");
			}
		});

		// Cancel only dismisses. onStop then restores the temp snapshot, which undoes slider edits
		// not yet sent.
		Button btnStablizeCancel = (Button) v.findViewById(R.id.ppf4_stablize_gain_btn_cancel);
		btnStablizeCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		Button btnManualCancel = (Button) v.findViewById(R.id.ppf4_manual_gain_btn_cancel);
		btnManualCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Runs inside the click handler and sleeps between blocks, so the dialog does not respond
		// until all nine blocks are set or their waits have run out. With no device connected
		// nothing is sent, but tempParameter still runs, so the current edits survive onStop.
		sendParameter_Stablize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isConfirm = true;

				// The stop-radio flag is raised whether or not a device is connected.
				MRS.setStopRadioFlag(true);
				if (MRS.getDeviceConnectFlag()) {
					// ANGLELIMIT
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 110
					MRS.setCommand(0x6E);
					// Angle limits go as 16-bit values through FloatArrayToShortBytes and are
					// followed by mode 18. Every PID block after it uses mode 15.
					MRS.setAnglePara(FloatArrayToShortBytes(Anglelimit));
					MRS.setMode(MRS.MODE_ANGLE_LIMIT);
					
					// PID_Stabilize_RollAngle
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 112
					MRS.setCommand(0x70);
					// floatArrayToByteArray picks its payload by MRS.getCommand(), so the
					// setCommand(0x70) just above must come first. Each later PID block depends on
					// the same order: command, then payload, then setMode(MRS.MODE_PIDPARAMETER).
					MRS.setPIDParameter(floatArrayToByteArray(Stablize_RollAngle, MRS.getStablize_RollAngle_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					
					// PID_Stabilize_PitchAngle
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 113
					MRS.setCommand(0x71);

					MRS.setPIDParameter(floatArrayToByteArray(Stablize_PitchAngle, MRS.getStablize_PitchAngle_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Stabilize_YawRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 114
					MRS.setCommand(0x72);

					MRS.setPIDParameter(floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Stabilize_RollRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 115
					MRS.setCommand(0x73);

					MRS.setPIDParameter(floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Stabilize_PitchRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 116
					MRS.setCommand(0x74);

					MRS.setPIDParameter(floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Manual_RollRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 117
					MRS.setCommand(0x75);

					MRS.setPIDParameter(floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Manual_PitchRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 118
					MRS.setCommand(0x76);

					MRS.setPIDParameter(floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Manual_YawRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 119
					MRS.setCommand(0x77);

					MRS.setPIDParameter(floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

				}
				// Snapshot taken after sending, so the restore in onStop keeps the values just
				// sent.
				isConfirm = false;
				tempParameter();
			}
		});
		
		// Same sequence as the stabilize send. The angle limits and all eight PID blocks go out,
		// including the stabilize ones, whichever panel is open.
		sendParameter_Manual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isConfirm = true;

				MRS.setStopRadioFlag(true);
				if (MRS.getDeviceConnectFlag()) {
					// ANGLELIMIT
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 110
					MRS.setCommand(0x6E);
					
					MRS.setAnglePara(FloatArrayToShortBytes(Anglelimit));
					MRS.setMode(MRS.MODE_ANGLE_LIMIT);
					
					// PID_Stabilize_RollAngle
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 112
					MRS.setCommand(0x70);
					
					MRS.setPIDParameter(floatArrayToByteArray(Stablize_RollAngle, MRS.getStablize_RollAngle_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					
					// PID_Stabilize_PitchAngle
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 113
					MRS.setCommand(0x71);
					
					MRS.setPIDParameter(floatArrayToByteArray(Stablize_PitchAngle, MRS.getStablize_PitchAngle_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Stabilize_YawRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 114
					MRS.setCommand(0x72);
					
					MRS.setPIDParameter(floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Stabilize_RollRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 115
					MRS.setCommand(0x73);
					
					MRS.setPIDParameter(floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Stabilize_PitchRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 116
					MRS.setCommand(0x74);
					
					MRS.setPIDParameter(floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Manual_RollRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 117
					MRS.setCommand(0x75);
					
					MRS.setPIDParameter(floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Manual_PitchRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 118
					MRS.setCommand(0x76);
					
					MRS.setPIDParameter(floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

					// PID_Manual_YawRate
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
						if (MRS.getMode() != MRS.MODE_WAIT) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// 119
					MRS.setCommand(0x77);
					
					MRS.setPIDParameter(floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);

				}
				isConfirm = false;
				// As in the stabilize send, the snapshot runs after the transmission and also when
				// no device is connected.
				tempParameter();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
		builder.setView(v);
		return builder.create();
	}

	/**
	 * Restores the stabilize defaults, hard-coding the rates the slider formulas give at the
	 * default positions, then snapshots and sends everything.
	 */
	DialogInterface.OnClickListener onClickStablizeGainReset = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positions 0 to 7 default to 50, then yaw at index 2 is lowered to 35 and the maximum
			// angles at 3 and 4 to 30.
			for(int i=0;i<8;i++)
				defaultvalue[i] = 50;
			defaultvalue[2] = 35;
			defaultvalue[3] = defaultvalue[4] = 30;

			// setProgress fires onProgressChanged when the value changes, which also writes the
			// labels. The explicit setText calls cover the case where the bar is already at the
			// default.
			stablize_roll.setProgress(defaultvalue[0]);
			stablize_roll_value.setText(stablize_roll.getProgress()+"%");
			stablize_roll_value2.setText(stablize_roll.getProgress()+"%");
			stablize_pitch.setProgress(defaultvalue[1]);
			stablize_pitch_value.setText(stablize_pitch.getProgress()+"%");
			stablize_pitch_value2.setText(stablize_pitch.getProgress()+"%");
			stablize_yaw.setProgress(defaultvalue[2]);
			stablize_yaw_value.setText(stablize_yaw.getProgress()+"%");
			stablize_yaw_value2.setText(stablize_yaw.getProgress()+"%");

			// The maximum bars are set to the literal 30 and the speed bars to 50, the same values
			// written into defaultvalue[3] to [6] above.
			stablize_ail_maximum.setProgress(30);
			stablize_ail_maximum_value.setText((stablize_ail_maximum.getProgress()+20)+"°");
			stablize_ail_maximum_value2.setText((stablize_ail_maximum.getProgress()+20)+"°");
			stablize_ele_maximum.setProgress(30);
			stablize_ele_maximum_value.setText((stablize_ele_maximum.getProgress()+20)+"°");
			stablize_ele_maximum_value2.setText((stablize_ele_maximum.getProgress()+20)+"°");
			ail_speed.setProgress(50);
			ail_speed_value.setText(ail_speed.getProgress()+"%");
			ail_speed_value2.setText(ail_speed.getProgress()+"%");
			ele_speed.setProgress(50);
			ele_speed_value.setText(ele_speed.getProgress()+"%");
			ele_speed_value2.setText(ele_speed.getProgress()+"%");
			// Position 99 is the plus-one form of 100, so defaultvalue[7] is overwritten with 100
			// below to match what the return-speed listener stores.
			return_speed_roll.setProgress(99);
			return_speed_roll_value.setText((return_speed_roll.getProgress()+1)+"%");
			return_speed_roll_value2.setText((return_speed_roll.getProgress()+1)+"%");

			defaultvalue[7] = 100;

			// These constants equal the slider formulas at the reset positions: roll at 50 gives
			// 0.1261, pitch at 50 gives 0.1404, and yaw at 35 gives 1.31.
			Stablize_RollRate[0] = (float)0.1261;
			Stablize_PitchRate[0] = (float)0.1404;
			Stablize_YawRate[0] = (float)1.31;

			MRS.setStablize_RollRate(Stablize_RollRate);
			MRS.setStablize_PitchRate(Stablize_PitchRate);
			MRS.setStablize_YawRate(Stablize_YawRate);

			// 500 is (30 + 20)*10 for the maximums at position 30, and 1000 is (99 + 1)*10 for
			// return speed at 99.
			Anglelimit[0] = 500;
			Anglelimit[1] = 500;
			
			Anglelimit[10] = 1000;
			Anglelimit[11] = 1000;
			MRS.setAngleLimit(Anglelimit);
			
			// ±450 is 50*7 + 100, the speed value at position 50.
			Stablize_RollAngle[4] = (float)-450;
			Stablize_RollAngle[5] = (float)450;
			MRS.setStablize_RollAngle(Stablize_RollAngle);


			Stablize_PitchAngle[4] = (float)-450;
			Stablize_PitchAngle[5] = (float)450;
			MRS.setStablize_PitchAngle(Stablize_PitchAngle);

			// The snapshot is taken before sending, so the reset values survive onStop even when
			// no device is connected.
			tempParameter();
			
			MRS.setStopRadioFlag(true);
			
			// Same transmission as the send buttons, built from the just-reset arrays plus the
			// unchanged manual arrays.
			if (MRS.getDeviceConnectFlag()) {
				// ANGLELIMIT 
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 110 
				MRS.setCommand(0x6E);
				
				MRS.setAnglePara(FloatArrayToShortBytes(Anglelimit));
				MRS.setMode(MRS.MODE_ANGLE_LIMIT);
				
				// PID_Stabilize_RollAngle
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 112
				MRS.setCommand(0x70);
				
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_RollAngle, MRS.getStablize_RollAngle_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				
				// PID_Stabilize_PitchAngle
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 113
				MRS.setCommand(0x71);
				
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_PitchAngle, MRS.getStablize_PitchAngle_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Stabilize_YawRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 114
				MRS.setCommand(0x72);
				
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Stabilize_RollRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 115
				MRS.setCommand(0x73);
				
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Stabilize_PitchRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 116
				MRS.setCommand(0x74);
				
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Manual_RollRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 117
				MRS.setCommand(0x75);
				
				MRS.setPIDParameter(floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Manual_PitchRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 118
				MRS.setCommand(0x76);
				
				MRS.setPIDParameter(floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Manual_YawRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 119
				MRS.setCommand(0x77);
				
				MRS.setPIDParameter(floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);
			}
		}
	};

	/**
	 * Sets every defaultvalue slot from 8 to the end of the array to 50, then lowers manual yaw at
	 * index 10 to 35 when the attitude check is off.
	 */
	DialogInterface.OnClickListener onClickManualGainReset = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			int size = defaultvalue.length;
			for(int i=8;i<size;i++)
				defaultvalue[i] = 50;
			if(!MRS.getCheckAttitude()){
				defaultvalue[10] = 35;
			}

			manual_roll.setProgress(defaultvalue[8]);
			manual_roll_value.setText(manual_roll.getProgress()+"%");
			manual_roll_value2.setText(manual_roll.getProgress()+"%");
			manual_pitch.setProgress(defaultvalue[9]);
			manual_pitch_value.setText(manual_pitch.getProgress()+"%");
			manual_pitch_value2.setText(manual_pitch.getProgress()+"%");
			manual_yaw.setProgress(defaultvalue[10]);
			manual_yaw_value.setText(manual_yaw.getProgress()+"%");
			manual_yaw_value2.setText(manual_yaw.getProgress()+"%");

			// The four maximum bars are set to the literal 50, which matches defaultvalue[11] to
			// [14] set above.
			manual_ail_maximum.setProgress(50);
			manual_ail_maximum_value.setText(manual_ail_maximum.getProgress()+"%");
			manual_ail_maximum_value2.setText(manual_ail_maximum.getProgress()+"%");
			manual_ele_maximum.setProgress(50);
			manual_ele_maximum_value.setText(manual_ele_maximum.getProgress()+"%");
			manual_ele_maximum_value2.setText(manual_ele_maximum.getProgress()+"%");
			manual_ail_maximum_sport.setProgress(50);
			manual_ail_maximum_sport_value.setText(manual_ail_maximum_sport.getProgress()+"%");
			manual_ail_maximum_sport_value2.setText(manual_ail_maximum_sport.getProgress()+"%");
			manual_ele_maximum_sport.setProgress(50);
			manual_ele_maximum_sport_value.setText(manual_ele_maximum_sport.getProgress()+"%");
			manual_ele_maximum_sport_value2.setText(manual_ele_maximum_sport.getProgress()+"%");

			Manual_RollRate[0] = (float)0.1169;
			Manual_PitchRate[0] = (float)0.2012;
			// The yaw rate follows the yaw position chosen above: position 50 gives 1.40 when the
			// check is on, and 35 gives 1.31 when it is off.
			if(MRS.getCheckAttitude()){
				Manual_YawRate[0] = (float)1.40;
			}else{
				Manual_YawRate[0] = (float)1.31;
			}

			MRS.setManual_RollRate(Manual_RollRate);
			MRS.setManual_PitchRate(Manual_PitchRate);
			MRS.setManual_YawRate(Manual_YawRate);
			
			// 2000 is (50*3 + 50)*10 for the manual maximums, and 7000 is (50*6 + 400)*10 for
			// sport, both at position 50.
			Anglelimit[3] = 2000;
			Anglelimit[4] = 2000;
			Anglelimit[6] = 7000;
			Anglelimit[7] = 7000;
			MRS.setAngleLimit(Anglelimit);

			// Snapshot before sending, for the same reason as in the stabilize reset.
			tempParameter();
			
			MRS.setStopRadioFlag(true);
			
			if (MRS.getDeviceConnectFlag()) {
				// ANGLELIMIT 
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 110 
				MRS.setCommand(0x6E);
				
				MRS.setAnglePara(FloatArrayToShortBytes(Anglelimit));
				MRS.setMode(MRS.MODE_ANGLE_LIMIT);
				
				// PID_Stabilize_RollAngle
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 112
				MRS.setCommand(0x70);
				
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_RollAngle, MRS.getStablize_RollAngle_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				
				// PID_Stabilize_PitchAngle
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 113
				MRS.setCommand(0x71);
				
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_PitchAngle, MRS.getStablize_PitchAngle_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Stabilize_YawRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 114
				MRS.setCommand(0x72);
				
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Stabilize_RollRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 115
				MRS.setCommand(0x73);
				
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Stabilize_PitchRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 116
				MRS.setCommand(0x74);
				
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Manual_RollRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 117
				MRS.setCommand(0x75);
				
				MRS.setPIDParameter(floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Manual_PitchRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 118
				MRS.setCommand(0x76);
				
				MRS.setPIDParameter(floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);

				// PID_Manual_YawRate
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 119
				MRS.setCommand(0x77);
				
				MRS.setPIDParameter(floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);
			}
		}
	};
	
	/**
	 * Narrows each float to a short with Java's cast, which drops the fraction; values here such
	 * as 10000 and -450 fit in 16 bits. Parser then converts the shorts and reorders them with
	 * ORDER_TYPE_SHORT, giving two bytes per entry.
	 */
	private byte[] FloatArrayToShortBytes(float[] Data){
		byte[] bs = new byte[Data.length*2];
		
		short[] cdata = new short[Data.length];
		for(int i=0;i<cdata.length;i++)
			cdata[i] = (short)(Data[i]);

		bs = Parser.ShortToByteArray(cdata);
		return Parser.SwapByteArrayOrderType(bs, Parser.ORDER_TYPE_SHORT);
	}
	
	/**
	 * The result holds the converted floats first, then a four-byte tail of enable followed by
	 * three zero bytes placed right after them. With nine floats the enable byte lands at offset
	 * 36 of the 40 bytes. More than nine floats would not fit in data, and arraycopy would throw.
	 */
	private byte[] floatArrayToByteArray(float[] floatdata, byte enable) {
		byte[] fdata = new byte[36];
		byte[] cdata = new byte[4];
		
		cdata[0] = enable;
		byte[] data = new byte[fdata.length + cdata.length];
		// If the command is none of 0x70 to 0x77, floatData stays nine zeros.
		float[] floatData = new float[9];
		if(MRS.getCommand() == 0x70) 
			floatData = MRS.getStablize_RollAngle();
		else if(MRS.getCommand() == 0x71)
			floatData = MRS.getStablize_PitchAngle();
		else if(MRS.getCommand() == 0x72)
			floatData = MRS.getStablize_YawRate();
		else if(MRS.getCommand() == 0x73)
			floatData = MRS.getStablize_RollRate();
		else if(MRS.getCommand() == 0x74)
			floatData = MRS.getStablize_PitchRate();
		else if(MRS.getCommand() == 0x75)
			floatData = MRS.getManual_RollRate();
		else if(MRS.getCommand() == 0x76)
			floatData = MRS.getManual_PitchRate();
		else if(MRS.getCommand() == 0x77)
			floatData = MRS.getManual_YawRate();
			

		fdata =  Parser.SwapByteArrayOrderType( Parser.FloatArrayToByteArray( floatData ), Parser.ORDER_TYPE_FLOAT );
									
		System.arraycopy(fdata, 0, data, 0, fdata.length);
		System.arraycopy(cdata, 0, data, fdata.length, cdata.length);
		return data;
		
	}

	/**
	 * Rebuilds every slider from the arrays each time the dialog becomes visible, after
	 * super.onStart.
	 */
	@Override
	public void onStart() {
		if (D)
			Log.d(TAG, "++ onStart ++");
		super.onStart();
		updateUI();
	}
	
	
	/**
	 * The three update methods only read the arrays and write the sliders, labels and
	 * defaultvalue. tempParameter then records the values that onStop will restore.
	 */
	private void updateUI() {
		updateBasicGain();
		updateAttitudeGain();
		updateAnglelimit();
		tempParameter();
	}
	
	/**
	 * Copies only the edited elements. The index layout here must match setTempParameter exactly,
	 * or onStop would put values in the wrong slots.
	 */
	private void tempParameter(){
		temp[0] = Stablize_RollRate[0];
		temp[1] = Stablize_PitchRate[0];
		temp[2] = Stablize_YawRate[0];
		temp[3] = Anglelimit[0];
		temp[4] = Anglelimit[1];
		temp[5] = Stablize_RollAngle[4];
		temp[6] = Stablize_RollAngle[5];
		temp[7] = Stablize_PitchAngle[4];
		temp[8] = Stablize_PitchAngle[5];
		temp[9] = Anglelimit[10];
		temp[10] = Anglelimit[11];
		temp[11] = Manual_RollRate[0];
		temp[12] = Manual_PitchRate[0];
		temp[13] = Manual_YawRate[0];
		temp[14] = Anglelimit[3];
		temp[15] = Anglelimit[4];
		temp[16] = Anglelimit[6];
		temp[17] = Anglelimit[7];
	}
	
	/**
	 * Inverse of tempParameter: writes the 18 values back into the arrays, then pushes every array
	 * to MRS, whether or not its values changed.
	 */
	private void setTempParameter(){
		Stablize_RollRate[0] = temp[0];
		Stablize_PitchRate[0] = temp[1];
		Stablize_YawRate[0] = temp[2];
		Anglelimit[0] = temp[3];
		Anglelimit[1] = temp[4];
		Stablize_RollAngle[4] = temp[5];
		Stablize_RollAngle[5] = temp[6];
		Stablize_PitchAngle[4] = temp[7];
		Stablize_PitchAngle[5] = temp[8];
		Anglelimit[10] = temp[9];
		Anglelimit[11] = temp[10];
		Manual_RollRate[0] = temp[11];
		Manual_PitchRate[0] = temp[12];
		Manual_YawRate[0] = temp[13];
		Anglelimit[3] = temp[14];
		Anglelimit[4] = temp[15];
		Anglelimit[6] = temp[16];
		Anglelimit[7] = temp[17];
		MRS.setStablize_RollRate(Stablize_RollRate);
		MRS.setStablize_PitchRate(Stablize_PitchRate);
		MRS.setStablize_YawRate(Stablize_YawRate);
		MRS.setStablize_RollAngle(Stablize_RollAngle);
		MRS.setStablize_PitchAngle(Stablize_PitchAngle);
		MRS.setManual_RollRate(Manual_RollRate);
		MRS.setManual_PitchRate(Manual_PitchRate);
		MRS.setManual_YawRate(Manual_YawRate);
		MRS.setAngleLimit(Anglelimit);
	}
	
	/**
	 * Inverts the manual rate mappings: position = (rate*100000 - offset)/slope, and results above
	 * 50 are halved back toward 50. For example, a pitch of 0.2932 gives (29320 - 15520)/92 = 150,
	 * then (150 - 50)/2 + 50 = 100.
	 */
	private void updateBasicGain() {
		float CRollRate = CheckValueRollRate*100000;
		float MRollRate = MinValueRollRate*100000;
		float MRoll;
		MRoll = Manual_RollRate[0]*100000;
		MRoll = (MRoll-MRollRate)/CRollRate;
		if(MRoll>50){
			MRoll = ((MRoll-50)/2)+50;
		}
		
		float CPitchRate = CheckValuePitchRate*100000;
		float MPitchRate = MinValuePitchRate*100000;
		float MPitch;
		MPitch = Manual_PitchRate[0]*100000;
		MPitch = (MPitch-MPitchRate)/CPitchRate;
		if(MPitch>50){
			MPitch = ((MPitch-50)/2)+50;
		}

		// Math.round absorbs float residue, since 0.1169 scales back to about 50 rather than
		// exactly 50.
		manual_roll.setProgress(Math.round(MRoll));
		manual_roll_value.setText(Math.round(MRoll)+"%");
		manual_roll_value2.setText(Math.round(MRoll)+"%");

		manual_pitch.setProgress(Math.round(MPitch));
		manual_pitch_value.setText(Math.round(MPitch)+"%");
		manual_pitch_value2.setText(Math.round(MPitch)+"%");

		// Yaw inverts with a 1000 scale to match its unscaled forward formula: 1.31 gives (1310 -
		// 1100)/6 = 35.
		float x;
		x= Manual_YawRate[0]*1000;
		float MinY = MinValueYaw*1000;
		float CY = CheckValueYaw*1000;
		x = (x-MinY)/CY;
		if(x>50)
			x = ((x-50)/2)+50;
		manual_yaw.setProgress(Math.round(x));
		manual_yaw_value.setText(Math.round(x)+"%");
		manual_yaw_value2.setText(Math.round(x)+"%");

		// Positions are read back from the bars after setProgress, so any clamping by the bar is
		// what gets saved.
		defaultvalue[8] = manual_roll.getProgress();
		defaultvalue[9] = manual_pitch.getProgress();
		defaultvalue[10] = manual_yaw.getProgress();

		for(int i =0;i<Manual_RollRate.length;i++)
			Log.i("m1", "Manual_RollRate "+i+" : "+Manual_RollRate[i]);
		for(int i =0;i<Manual_PitchRate.length;i++)
			Log.i("m2", "Manual_PitchRate "+i+" : "+Manual_PitchRate[i]);
		for(int i =0;i<Manual_YawRate.length;i++)
			Log.i("m3", "Manual_YawRate "+i+" : "+Manual_YawRate[i]);

		Log.i("m1", "Manual_RollRate_enable "+MRS.getManual_RollRate_enable());
		Log.i("m2", "Manual_PitchRate_enable "+MRS.getManual_PitchRate_enable());
		Log.i("m3", "Manual_YawRate_enable "+MRS.getManual_YawRate_enable());

	}
	/**
	 * Same inversion for the stabilize rates: a roll of 0.1261 gives (12610 - 8310)/86 = 50. The
	 * speeds are inverted from element 5 alone: (450 - 100)/7 = 50.
	 */
	private void updateAttitudeGain() {
		
		float CRollRate = CheckValueRoll*100000;
		float MRollRate = MinValueRoll*100000;
		float SRoll;
		SRoll = Stablize_RollRate[0]*100000;
		SRoll = (SRoll-MRollRate)/CRollRate;
		if(SRoll>50){
			SRoll = ((SRoll-50)/2)+50;
		}
		
		stablize_roll.setProgress(Math.round(SRoll));
		stablize_roll_value.setText(Math.round(SRoll)+"%");
		stablize_roll_value2.setText(Math.round(SRoll)+"%");

		float CPitchRate = CheckValueStablizeRate*100000;
		float MPitchRate = MinValueStablizeRate*100000;
		float SPitch;
		SPitch = Stablize_PitchRate[0]*100000;
		SPitch = (SPitch-MPitchRate)/CPitchRate;
		if(SPitch>50){
			SPitch = ((SPitch-50)/2)+50;
		}

		stablize_pitch.setProgress(Math.round(SPitch));
		stablize_pitch_value.setText(Math.round(SPitch)+"%");
		stablize_pitch_value2.setText(Math.round(SPitch)+"%");
		
		float x;
		x= Stablize_YawRate[0]*1000;
		float MinY = MinValueYaw*1000;
		float CY = CheckValueYaw*1000;
		x = (x-MinY)/CY;
		if(x>50)
			x = ((x-50)/2)+50;
		stablize_yaw.setProgress(Math.round(x));
		stablize_yaw_value.setText(Math.round(x)+"%");
		stablize_yaw_value2.setText(Math.round(x)+"%");

		defaultvalue[0] = stablize_roll.getProgress();
		defaultvalue[1] = stablize_pitch.getProgress();
		defaultvalue[2] = stablize_yaw.getProgress();

		// Only the positive element 5 is read. The speed listeners always write element 4 as its
		// negative.
		ail_speed.setProgress(Math.round((Stablize_RollAngle[5]-100)/7));
		ail_speed_value.setText(Math.round((Stablize_RollAngle[5]-100)/7)+"%");
		ail_speed_value2.setText(Math.round((Stablize_RollAngle[5]-100)/7)+"%");
		ele_speed.setProgress(Math.round((Stablize_PitchAngle[5]-100)/7));
		ele_speed_value.setText(Math.round((Stablize_PitchAngle[5]-100)/7)+"%");
		ele_speed_value2.setText(Math.round((Stablize_PitchAngle[5]-100)/7)+"%");

		defaultvalue[5] = ail_speed.getProgress();
		defaultvalue[6] = ele_speed.getProgress();

		for(int i =0;i<Stablize_RollRate.length;i++)
			Log.i("s1", "Stablize_RollRate "+i+" : "+Stablize_RollRate[i]);
		for(int i =0;i<Stablize_PitchRate.length;i++)
			Log.i("s2", "Stablize_PitchRate "+i+" : "+Stablize_PitchRate[i]);
		for(int i =0;i<Stablize_YawRate.length;i++)
			Log.i("s3", "Stablize_YawRate "+i+" : "+Stablize_YawRate[i]);
		for(int i =0;i<Stablize_RollAngle.length;i++)
			Log.i("s4", "Stablize_RollAngle "+i+" : "+Stablize_RollAngle[i]);
		for(int i =0;i<Stablize_PitchAngle.length;i++)
			Log.i("s5", "Stablize_PitchAngle "+i+" : "+Stablize_PitchAngle[i]);

		Log.i("s1", "Stablize_RollRate_enable "+MRS.getStablize_RollRate_enable());
		Log.i("s2", "Stablize_PitchRate_enable "+MRS.getStablize_PitchRate_enable());
		Log.i("s3", "Stablize_YawRate_enable "+MRS.getStablize_YawRate_enable());
		Log.i("s4", "Stablize_RollAngle_enable "+MRS.getStablize_RollAngle_enable());
		Log.i("s5", "Stablize_PitchAngle_enable "+MRS.getStablize_PitchAngle_enable());

	}
	
	/**
	 * (int)Anglelimit[i]/10 casts first and then divides as integers, so 505 reads as 50 and the
	 * maximum bar gets position 30.
	 */
	private void updateAnglelimit() {
		for(int i =0;i<Anglelimit.length;i++)
			Log.i("a1", i+" : "+Anglelimit[i]);
		
		stablize_ail_maximum.setProgress(((int)Anglelimit[0]/10)-20);
		stablize_ail_maximum_value.setText(((int)Anglelimit[0]/10)+"°");
		stablize_ail_maximum_value2.setText(((int)Anglelimit[0]/10)+"°");
		stablize_ele_maximum.setProgress(((int)Anglelimit[1]/10)-20);
		stablize_ele_maximum_value.setText(((int)Anglelimit[1]/10)+"°");
		stablize_ele_maximum_value2.setText(((int)Anglelimit[1]/10)+"°");

		defaultvalue[3] = stablize_ail_maximum.getProgress();
		defaultvalue[4] = stablize_ele_maximum.getProgress();

		// Return speed divides as a float before the cast: 1000 gives progress 99, while the label
		// shows 100%.
		return_speed_roll.setProgress((int)(Anglelimit[10]/10-1));
		return_speed_roll_value.setText(((int)Anglelimit[10]/10)+"%");
		return_speed_roll_value2.setText(((int)Anglelimit[10]/10)+"%");
		
		defaultvalue[7] = return_speed_roll.getProgress()+1;

		// Manual maximum inverse: 2000 gives (200 - 50)/3 = 50. Integer division floors values
		// that fall between steps.
		manual_ail_maximum.setProgress(((int)Anglelimit[3]/10-50)/3);
		manual_ail_maximum_value.setText(((int)Anglelimit[3]/10-50)/3+"%");
		manual_ail_maximum_value2.setText(((int)Anglelimit[3]/10-50)/3+"%");
		manual_ele_maximum.setProgress(((int)Anglelimit[4]/10-50)/3);
		manual_ele_maximum_value.setText(((int)Anglelimit[4]/10-50)/3+"%");
		manual_ele_maximum_value2.setText(((int)Anglelimit[4]/10-50)/3+"%");
		// The split at 7000 mirrors the sport listener: 6900 gives (690 - 200)/10 = 49, 7000 gives
		// (700 - 400)/6 = 50, and 10000 gives 100.
		if(Anglelimit[6]<7000){
			manual_ail_maximum_sport.setProgress(((int)Anglelimit[6]/10-200)/10);
			manual_ail_maximum_sport_value.setText(((int)Anglelimit[6]/10-200)/10+"%");
			manual_ail_maximum_sport_value2.setText(((int)Anglelimit[6]/10-200)/10+"%");
		}else{
			manual_ail_maximum_sport.setProgress(((int)Anglelimit[6]/10-400)/6);
			manual_ail_maximum_sport_value.setText(((int)Anglelimit[6]/10-400)/6+"%");
			manual_ail_maximum_sport_value2.setText(((int)Anglelimit[6]/10-400)/6+"%");
		}
		if(Anglelimit[7]<7000){
			manual_ele_maximum_sport.setProgress(((int)Anglelimit[7]/10-200)/10);
			manual_ele_maximum_sport_value.setText(((int)Anglelimit[7]/10-200)/10+"%");
			manual_ele_maximum_sport_value2.setText(((int)Anglelimit[7]/10-200)/10+"%");
		}else{
			manual_ele_maximum_sport.setProgress(((int)Anglelimit[7]/10-400)/6);
			manual_ele_maximum_sport_value.setText(((int)Anglelimit[7]/10-400)/6+"%");
			manual_ele_maximum_sport_value2.setText(((int)Anglelimit[7]/10-400)/6+"%");
		}


		// The saved positions come from the bars after setProgress.
		defaultvalue[11] = manual_ail_maximum.getProgress();
		defaultvalue[12] = manual_ele_maximum.getProgress();
		defaultvalue[13] = manual_ail_maximum_sport.getProgress();
		defaultvalue[14] = manual_ele_maximum_sport.getProgress();
	}

	/**
	 * Runs after a dismiss from cancel or back. It writes the temp snapshot back through the MRS
	 * setters, undoing slider changes made since the last onStart, send or reset, and then saves
	 * the slider positions.
	 */
	@Override
	public void onStop() {
		if (D)
			Log.d(TAG, "++ onStop ++");
		super.onStop();
		setTempParameter();
		MRS.setPIDDefault(defaultvalue);
	}

}
