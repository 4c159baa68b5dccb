/*
 * Edits the aileron and elevator gain-curve values for two modes, stablize and manual, in a
 * dialog, and pushes them to the shared MRS state and, on request, to a connected device. Each
 * mode has a power-gain bar whose progress is stored divided by 100 in slot 6 of the matching roll
 * or pitch rate array, and a threshold bar whose progress is stored as-is in slot 7. Every bar
 * change also records its progress in Gain_curve. onCreateDialog builds the view and wires the
 * listeners. onStart then loads the widgets from the arrays and snapshots slots 6 and 7 into
 * temp1-temp8, and onStop writes those snapshots back unless isConfirm is set. The send and reset
 * actions push all six rate arrays through a polled mode handshake, and floatArrayToByteArray
 * packs each array according to the command currently set in MRS.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Parser;
import tw.com.pelvotix.mrs.ui.VerticalSeekBar;
import tw.com.pelvotix.mrs.ui.WarningDialog;

/**
 * DialogFragment created through newInstance. Every widget field stays null until onCreateDialog
 * has inflated and looked up the view, so the listeners, updateUI and the reset handlers all rely
 * on that call having run first.
 */
public class Advanced_StablizeGain_Curve  extends DialogFragment {

	private static final String TAG = "MRSAdvance_StablizeGainDialog";
	/**
	 * Gates the Log.d calls in onStart and onStop. Because it is a compile-time constant, setting
	 * it to false removes those calls entirely.
	 */
	private static final boolean D = true;
	
	/**
	 * Labels showing each bar's progress followed by a percent sign. They are written by each
	 * bar's onProgressChanged and also directly by the reset handlers and the update methods.
	 */
	private TextView stablize_ail_power_gain_value;
	private TextView stablize_ail_threshold_value;
	private TextView stablize_ele_power_gain_value;
	private TextView stablize_ele_threshold_value;
	private TextView manual_ail_power_gain_value;
	private TextView manual_ail_threshold_value;
	private TextView manual_ele_power_gain_value;
	private TextView manual_ele_threshold_value;
	
	/**
	 * Power-gain bars are VerticalSeekBar and threshold bars are plain SeekBar. A power bar's
	 * progress p maps to p/100 in slot 6 of its rate array, and a threshold bar's progress maps
	 * unchanged to slot 7.
	 */
	private VerticalSeekBar stablize_ail_power_gain;
	private SeekBar stablize_ail_threshold;
	private VerticalSeekBar stablize_ele_power_gain;
	private SeekBar stablize_ele_threshold;
	private VerticalSeekBar manual_ail_power_gain;
	private SeekBar manual_ail_threshold;
	private VerticalSeekBar manual_ele_power_gain;
	private SeekBar manual_ele_threshold;
	
	/**
	 * Each minus button steps its bar down by one. SeekBar clamps setProgress to its range, so
	 * pressing minus at progress 0 leaves the value at 0.
	 */
	private Button stablize_ail_power_gain_minus;
	private Button stablize_ail_threshold_minus;
	private Button stablize_ele_power_gain_minus;
	private Button stablize_ele_threshold_minus;
	private Button manual_ail_power_gain_minus;
	private Button manual_ail_threshold_minus;
	private Button manual_ele_power_gain_minus;
	private Button manual_ele_threshold_minus;
	
	/**
	 * Each plus button steps its bar up by one and is clamped at the bar's maximum in the same
	 * way.
	 */
	private Button stablize_ail_power_gain_plus;
	private Button stablize_ail_threshold_plus;
	private Button stablize_ele_power_gain_plus;
	private Button stablize_ele_threshold_plus;
	private Button manual_ail_power_gain_plus;
	private Button manual_ail_threshold_plus;
	private Button manual_ele_power_gain_plus;
	private Button manual_ele_threshold_plus;
	
	/**
	 * Each switch turns both the roll and pitch enable flags of its mode on or off in MRS
	 * together. It also disables the twelve controls of that mode (four bars and eight buttons)
	 * and fades them to alpha 0.3.
	 */
	private Switch attitude_switch;
	private Switch manual_switch;
	
	/**
	 * temp1 and temp3 hold slot 6 of the stablize roll and pitch arrays, and temp2 and temp4 hold
	 * slot 7; temp5-temp8 hold the same slots of the manual arrays. These are the values onStop
	 * restores, so refreshing a snapshot is what lets an edit survive closing the dialog.
	 */
	private float temp1;
	private float temp2;
	private float temp3;
	private float temp4;
	private float temp5;
	private float temp6;
	private float temp7;
	private float temp8;
	
	/**
	 * Fetched from MRS when the fragment instance is created, not when it is shown. Only slots 6
	 * and 7 of the roll and pitch arrays are edited here, while the yaw arrays are only sent.
	 * Edits are handed back through the matching MRS setter after each change.
	 */
	private float[] Stablize_RollRate = MRS.getStablize_RollRate();
	private float[] Stablize_PitchRate = MRS.getStablize_PitchRate();
	private float[] Stablize_YawRate = MRS.getStablize_YawRate();
	private float[] Manual_RollRate = MRS.getManual_RollRate();
	private float[] Manual_PitchRate = MRS.getManual_PitchRate();
	private float[] Manual_YawRate = MRS.getManual_YawRate();

	/**
	 * Read by onStop to decide whether to skip the restore. The send handlers set it to true on
	 * entry and back to false before they return.
	 */
	private boolean isConfirm = false;
	
	/**
	 * Takes no arguments because all initial values come from MRS in onStart.
	 */
	public static Advanced_StablizeGain_Curve newInstance() {
		return new Advanced_StablizeGain_Curve();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * In the DialogFragment lifecycle this runs after onCreateDialog, so getDialog() already
	 * returns the built AlertDialog here. It only installs the key handler and returns what the
	 * base Fragment returns, which is null, so the AlertDialog keeps its own inflated view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Back dismisses the fragment and consumes the key by returning true. Every other key
		// returns false, so the dialog handles it as usual.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = true;
				
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						dismiss();
						break;
						
					default:
						result = false;
						break;
				}
				return result;
			}
		});
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * The two layouts hold the stablize and manual panels. Only one is visible at a time, and the
	 * two mode buttons switch between them.
	 */
	private LinearLayout attitude_layout, manual_layout;
	private Button attitude_mode, manual_mode;
	
	/**
	 * Records which panel was last chosen and gates the mode warning so it appears only when the
	 * panel actually changes. Because it starts true, the first tap on the attitude button shows
	 * no warning.
	 */
	private boolean isAttitudeSelected = true;

	
	/**
	 * Indices 0-3 hold stablize aileron threshold, aileron power, elevator threshold and elevator
	 * power as raw bar progress, so a power of 0.3 is stored as 30; indices 4-7 hold the same for
	 * manual. Each bar's onProgressChanged writes its own entry and pushes the whole array with
	 * MRS.setGainCurve.
	 */
	private int[] Gain_curve = MRS.getGainCurve();
	
	/**
	 * Inflates the layout, looks up every widget and wires all listeners before returning the
	 * AlertDialog. Widget values are not set here; onStart fills them through updateUI after this
	 * method has run.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with no parent because the builder's setView places it inside the dialog below.
		View advancedGainDialogView = getActivity().getLayoutInflater().inflate(R.layout.parameter_fragment4_stablize_gain_curve, null);
		
		stablize_ail_power_gain_value = (TextView) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ail_power_gain_value);
		stablize_ail_threshold_value = (TextView) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ail_threshold_value);
		stablize_ele_power_gain_value = (TextView) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ele_power_gain_value);
		stablize_ele_threshold_value = (TextView) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ele_threshold_value);
		
		manual_ail_power_gain_value = (TextView) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ail_power_gain_value);
		manual_ail_threshold_value = (TextView) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ail_threshold_value);
		manual_ele_power_gain_value = (TextView) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ele_power_gain_value);
		manual_ele_threshold_value = (TextView) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ele_threshold_value);
		
		stablize_ail_power_gain = (VerticalSeekBar) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ail_power_gain_seekbar);
		stablize_ail_threshold = (SeekBar) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ail_threshold_seekbar);
		stablize_ele_power_gain = (VerticalSeekBar) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ele_power_gain_seekbar);
		stablize_ele_threshold = (SeekBar) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ele_threshold_seekbar);
		
		manual_ail_power_gain = (VerticalSeekBar) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ail_power_gain_seekbar);
		manual_ail_threshold = (SeekBar) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ail_threshold_seekbar);
		manual_ele_power_gain = (VerticalSeekBar) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ele_power_gain_seekbar);
		manual_ele_threshold = (SeekBar) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ele_threshold_seekbar);
		
		attitude_switch = (Switch) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_attitude_switch);
		manual_switch = (Switch) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_switch);
		
		stablize_ail_power_gain_minus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ail_power_gain_minus);
		stablize_ail_power_gain_plus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ail_power_gain_plus);
		stablize_ail_threshold_minus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ail_threshold_minus);
		stablize_ail_threshold_plus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ail_threshold_plus);
		
		manual_ail_power_gain_minus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ail_power_gain_minus);
		manual_ail_power_gain_plus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ail_power_gain_plus);
		manual_ail_threshold_minus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ail_threshold_minus);
		manual_ail_threshold_plus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ail_threshold_plus);
		
		stablize_ele_power_gain_minus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ele_power_gain_minus);
		stablize_ele_power_gain_plus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ele_power_gain_plus);
		stablize_ele_threshold_minus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ele_threshold_minus);
		stablize_ele_threshold_plus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_stablize_ele_threshold_plus);
		
		manual_ele_power_gain_minus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ele_power_gain_minus);
		manual_ele_power_gain_plus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ele_power_gain_plus);
		manual_ele_threshold_minus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ele_threshold_minus);
		manual_ele_threshold_plus = (Button) advancedGainDialogView.findViewById(R.id.ppf4_gain_curve_manual_ele_threshold_plus);
		
		// Fires on user toggles and also when updateStablizeGain calls setChecked with a different
		// state. In both cases the MRS enable flags follow the switch.
		attitude_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					MRS.setStablize_RollRate_enable((byte)1);
					MRS.setStablize_PitchRate_enable((byte)1);
					
					stablize_ail_power_gain.setEnabled(true);
					stablize_ail_power_gain.setAlpha(1);
					stablize_ail_power_gain_minus.setEnabled(true);
					stablize_ail_power_gain_minus.setAlpha(1);
					stablize_ail_power_gain_plus.setEnabled(true);
					stablize_ail_power_gain_plus.setAlpha(1);
					stablize_ail_threshold.setEnabled(true);
					stablize_ail_threshold.setAlpha(1);
					stablize_ail_threshold_minus.setEnabled(true);
					stablize_ail_threshold_minus.setAlpha(1);
					stablize_ail_threshold_plus.setEnabled(true);
					stablize_ail_threshold_plus.setAlpha(1);
					stablize_ele_power_gain.setEnabled(true);
					stablize_ele_power_gain.setAlpha(1);
					stablize_ele_power_gain_minus.setEnabled(true);
					stablize_ele_power_gain_minus.setAlpha(1);
					stablize_ele_power_gain_plus.setEnabled(true);
					stablize_ele_power_gain_plus.setAlpha(1);
					stablize_ele_threshold.setEnabled(true);
					stablize_ele_threshold.setAlpha(1);
					stablize_ele_threshold_minus.setEnabled(true);
					stablize_ele_threshold_minus.setAlpha(1);
					stablize_ele_threshold_plus.setEnabled(true);
					stablize_ele_threshold_plus.setAlpha(1);
				}else{
					// Mirrors the enabled branch with the flags set to 0, the controls disabled
					// and the alpha reduced to 0.3.
					MRS.setStablize_RollRate_enable((byte)0);
					MRS.setStablize_PitchRate_enable((byte)0);
					
					stablize_ail_power_gain.setEnabled(false);
					stablize_ail_power_gain.setAlpha(0.3f);
					stablize_ail_power_gain_minus.setEnabled(false);
					stablize_ail_power_gain_minus.setAlpha(0.3f);
					stablize_ail_power_gain_plus.setEnabled(false);
					stablize_ail_power_gain_plus.setAlpha(0.3f);
					stablize_ail_threshold.setEnabled(false);
					stablize_ail_threshold.setAlpha(0.3f);
					stablize_ail_threshold_minus.setEnabled(false);
					stablize_ail_threshold_minus.setAlpha(0.3f);
					stablize_ail_threshold_plus.setEnabled(false);
					stablize_ail_threshold_plus.setAlpha(0.3f);
					stablize_ele_power_gain.setEnabled(false);
					stablize_ele_power_gain.setAlpha(0.3f);
					stablize_ele_power_gain_minus.setEnabled(false);
					stablize_ele_power_gain_minus.setAlpha(0.3f);
					stablize_ele_power_gain_plus.setEnabled(false);
					stablize_ele_power_gain_plus.setAlpha(0.3f);
					stablize_ele_threshold.setEnabled(false);
					stablize_ele_threshold.setAlpha(0.3f);
					stablize_ele_threshold_minus.setEnabled(false);
					stablize_ele_threshold_minus.setAlpha(0.3f);
					stablize_ele_threshold_plus.setEnabled(false);
					stablize_ele_threshold_plus.setAlpha(0.3f);
				}
			}
		});
		
		stablize_ail_power_gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// Rewrites slot 6 when the drag ends. onProgressChanged has already stored the same
			// value, so this write repeats the last one.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Stablize_RollRate[6] = stablize_ail_power_gain.getProgress()/(float)100;
				MRS.setStablize_RollRate(Stablize_RollRate);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress , boolean fromUser){
				// progress is the bar's integer value, so progress 30 shows as "30%".
				stablize_ail_power_gain_value.setText( progress + "%");
				stablize_ail_power_gain.btnChange();


			    // Index 1 is the stablize aileron power entry. It is pushed on every change,
			    // including changes made by setProgress from code, not only on user drags.
			    Gain_curve[1] = progress;
				MRS.setGainCurve(Gain_curve); 
				
				// Progress 30 becomes 30/100 = 0.3f in slot 6. The float cast avoids integer
				// division, which would give 0.
				Stablize_RollRate[6] = stablize_ail_power_gain.getProgress()/(float)100;
				MRS.setStablize_RollRate(Stablize_RollRate);
			}
		});
		
		stablize_ail_power_gain_minus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setProgress fires onProgressChanged when the value changes, which already
				// updates the label, Gain_curve and slot 6. The two lines below store and push
				// slot 6 once more. At progress 0 the bar clamps, nothing changes, and the
				// existing value is pushed again.
				stablize_ail_power_gain.setProgress(stablize_ail_power_gain.getProgress()-1);
				
				Stablize_RollRate[6] = stablize_ail_power_gain.getProgress()/(float)100;
				MRS.setStablize_RollRate(Stablize_RollRate);
			}
		});
		
		stablize_ail_power_gain_plus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same flow as the minus button, one step up. At the bar's maximum setProgress
				// clamps and the current value is pushed again.
				stablize_ail_power_gain.setProgress(stablize_ail_power_gain.getProgress()+1);
				
				Stablize_RollRate[6] = stablize_ail_power_gain.getProgress()/(float)100;
				MRS.setStablize_RollRate(Stablize_RollRate);
			}
		});
		
		// Unlike the power bars, this bar's onProgressChanged does not touch slot 7. Slot 7 is
		// written only when a drag ends and by the plus and minus buttons.
		stablize_ail_threshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Threshold progress is stored unchanged, so progress 50 becomes 50.0f in slot 7.
				Stablize_RollRate[7] = stablize_ail_threshold.getProgress();
				MRS.setStablize_RollRate(Stablize_RollRate);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress , boolean fromUser){
				
				stablize_ail_threshold_value.setText( progress + "%");
				
				// Index 0 is the stablize aileron threshold entry. It updates live during a drag,
				// while slot 7 waits for the release.
				Gain_curve[0] = progress;	
				MRS.setGainCurve(Gain_curve); 
			}
		});
		
		stablize_ail_threshold_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button has to write slot 7 itself because this bar's onProgressChanged
				// leaves it alone. Without these lines a button step would change only the label
				// and Gain_curve.
				stablize_ail_threshold.setProgress(stablize_ail_threshold.getProgress()-1);
				Stablize_RollRate[7] = stablize_ail_threshold.getProgress();
				MRS.setStablize_RollRate(Stablize_RollRate);
			}
		});
		
		stablize_ail_threshold_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stablize_ail_threshold.setProgress(stablize_ail_threshold.getProgress()+1);
				Stablize_RollRate[7] = stablize_ail_threshold.getProgress();
				MRS.setStablize_RollRate(Stablize_RollRate);
			}
		});
		
		// Same handling as the stablize aileron power bar, but it writes Stablize_PitchRate slot 6
		// and Gain_curve index 3.
		stablize_ele_power_gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Stablize_PitchRate[6] = stablize_ele_power_gain.getProgress()/(float)100;
				MRS.setStablize_PitchRate(Stablize_PitchRate);
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress , boolean fromUser){
				stablize_ele_power_gain_value.setText( progress + "%");
				stablize_ele_power_gain.btnChange();

                Gain_curve[3] = progress;
				MRS.setGainCurve(Gain_curve); 
				
				Stablize_PitchRate[6] = stablize_ele_power_gain.getProgress()/(float)100;
				MRS.setStablize_PitchRate(Stablize_PitchRate);
			}
		});
		
		stablize_ele_power_gain_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stablize_ele_power_gain.setProgress(stablize_ele_power_gain.getProgress()-1);
				
				Stablize_PitchRate[6] = stablize_ele_power_gain.getProgress()/(float)100;
				MRS.setStablize_PitchRate(Stablize_PitchRate);
			}
		});
		
		stablize_ele_power_gain_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stablize_ele_power_gain.setProgress(stablize_ele_power_gain.getProgress()+1);
				
				Stablize_PitchRate[6] = stablize_ele_power_gain.getProgress()/(float)100;
				MRS.setStablize_PitchRate(Stablize_PitchRate);
			}
		});
		
		// Same handling as the stablize aileron threshold bar, but it writes Stablize_PitchRate
		// slot 7 and Gain_curve index 2.
		stablize_ele_threshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Stablize_PitchRate[7] = stablize_ele_threshold.getProgress();
				MRS.setStablize_PitchRate(Stablize_PitchRate);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress , boolean fromUser){
				stablize_ele_threshold_value.setText( progress + "%");

                Gain_curve[2] = progress;
				MRS.setGainCurve(Gain_curve); 
			}
		});
				
		stablize_ele_threshold_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes slot 7 directly for the same reason as the aileron threshold buttons.
				stablize_ele_threshold.setProgress(stablize_ele_threshold.getProgress()-1);
				Stablize_PitchRate[7] = stablize_ele_threshold.getProgress();
				MRS.setStablize_PitchRate(Stablize_PitchRate);
			}
		});
		
		stablize_ele_threshold_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stablize_ele_threshold.setProgress(stablize_ele_threshold.getProgress()+1);
				Stablize_PitchRate[7] = stablize_ele_threshold.getProgress();
				MRS.setStablize_PitchRate(Stablize_PitchRate);
			}
		});
		
		// Manual counterpart of attitude_switch. It drives the manual roll and pitch enable flags
		// and the twelve manual controls.
		manual_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					MRS.setManual_RollRate_enable((byte)1);
					MRS.setManual_PitchRate_enable((byte)1);
					
					manual_ail_power_gain.setEnabled(true);
					manual_ail_power_gain.setAlpha(1);
					manual_ail_power_gain_minus.setEnabled(true);
					manual_ail_power_gain_minus.setAlpha(1);
					manual_ail_power_gain_plus.setEnabled(true);
					manual_ail_power_gain_plus.setAlpha(1);
					manual_ail_threshold.setEnabled(true);
					manual_ail_threshold.setAlpha(1);
					manual_ail_threshold_minus.setEnabled(true);
					manual_ail_threshold_minus.setAlpha(1);
					manual_ail_threshold_plus.setEnabled(true);
					manual_ail_threshold_plus.setAlpha(1);
					manual_ele_power_gain.setEnabled(true);
					manual_ele_power_gain.setAlpha(1);
					manual_ele_power_gain_minus.setEnabled(true);
					manual_ele_power_gain_minus.setAlpha(1);
					manual_ele_power_gain_plus.setEnabled(true);
					manual_ele_power_gain_plus.setAlpha(1);
					manual_ele_threshold.setEnabled(true);
					manual_ele_threshold.setAlpha(1);
					manual_ele_threshold_minus.setEnabled(true);
					manual_ele_threshold_minus.setAlpha(1);
					manual_ele_threshold_plus.setEnabled(true);
					manual_ele_threshold_plus.setAlpha(1);
				}else{
					MRS.setManual_RollRate_enable((byte)0);
					MRS.setManual_PitchRate_enable((byte)0);
					
					manual_ail_power_gain.setEnabled(false);
					manual_ail_power_gain.setAlpha(0.3f);
					manual_ail_power_gain_minus.setEnabled(false);
					manual_ail_power_gain_minus.setAlpha(0.3f);
					manual_ail_power_gain_plus.setEnabled(false);
					manual_ail_power_gain_plus.setAlpha(0.3f);
					manual_ail_threshold.setEnabled(false);
					manual_ail_threshold.setAlpha(0.3f);
					manual_ail_threshold_minus.setEnabled(false);
					manual_ail_threshold_minus.setAlpha(0.3f);
					manual_ail_threshold_plus.setEnabled(false);
					manual_ail_threshold_plus.setAlpha(0.3f);
					manual_ele_power_gain.setEnabled(false);
					manual_ele_power_gain.setAlpha(0.3f);
					manual_ele_power_gain_minus.setEnabled(false);
					manual_ele_power_gain_minus.setAlpha(0.3f);
					manual_ele_power_gain_plus.setEnabled(false);
					manual_ele_power_gain_plus.setAlpha(0.3f);
					manual_ele_threshold.setEnabled(false);
					manual_ele_threshold.setAlpha(0.3f);
					manual_ele_threshold_minus.setEnabled(false);
					manual_ele_threshold_minus.setAlpha(0.3f);
					manual_ele_threshold_plus.setEnabled(false);
					manual_ele_threshold_plus.setAlpha(0.3f);
				}
			}
		});
		
		// Manual aileron power bar: progress/100 goes to Manual_RollRate slot 6 and the raw
		// progress to Gain_curve index 5.
		manual_ail_power_gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Manual_RollRate[6] = manual_ail_power_gain.getProgress()/(float)100;
				MRS.setManual_RollRate(Manual_RollRate);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress , boolean fromUser){
				manual_ail_power_gain_value.setText( progress + "%");
				manual_ail_power_gain.btnChange();

                Gain_curve[5] = progress;
				MRS.setGainCurve(Gain_curve); 
				
				Manual_RollRate[6] = manual_ail_power_gain.getProgress()/(float)100;
				MRS.setManual_RollRate(Manual_RollRate);
			}
		});
		
		manual_ail_power_gain_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ail_power_gain.setProgress(manual_ail_power_gain.getProgress()-1);
				
				Manual_RollRate[6] = manual_ail_power_gain.getProgress()/(float)100;
				MRS.setManual_RollRate(Manual_RollRate);
			}
		});
		
		manual_ail_power_gain_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ail_power_gain.setProgress(manual_ail_power_gain.getProgress()+1);
				
				Manual_RollRate[6] = manual_ail_power_gain.getProgress()/(float)100;
				MRS.setManual_RollRate(Manual_RollRate);
			}
		});
		
		// Manual aileron threshold bar: progress goes to Manual_RollRate slot 7 only when a drag
		// ends or a button steps it, and to Gain_curve index 4 on every change.
		manual_ail_threshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Manual_RollRate[7] = manual_ail_threshold.getProgress();
				MRS.setManual_RollRate(Manual_RollRate);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress , boolean fromUser){
				
				manual_ail_threshold_value.setText( progress + "%");

                Gain_curve[4] = progress;
				MRS.setGainCurve(Gain_curve); 
			};
		});
		
		manual_ail_threshold_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes slot 7 directly because onProgressChanged above does not.
				manual_ail_threshold.setProgress(manual_ail_threshold.getProgress()-1);
				Manual_RollRate[7] = manual_ail_threshold.getProgress();
				MRS.setManual_RollRate(Manual_RollRate);
			}
		});
		
		manual_ail_threshold_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ail_threshold.setProgress(manual_ail_threshold.getProgress()+1);
				Manual_RollRate[7] = manual_ail_threshold.getProgress();
				MRS.setManual_RollRate(Manual_RollRate);
			}
		});
		
		// Manual elevator power bar: progress/100 goes to Manual_PitchRate slot 6 and the raw
		// progress to Gain_curve index 7.
		manual_ele_power_gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Manual_PitchRate[6] = manual_ele_power_gain.getProgress()/(float)100;
				MRS.setManual_PitchRate(Manual_PitchRate);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress , boolean fromUser){
				manual_ele_power_gain_value.setText( progress + "%");
				manual_ele_power_gain.btnChange();

                Gain_curve[7] = progress;
				MRS.setGainCurve(Gain_curve); 
				
				Manual_PitchRate[6] = manual_ele_power_gain.getProgress()/(float)100;
				MRS.setManual_PitchRate(Manual_PitchRate);
			}
		});
		
		manual_ele_power_gain_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ele_power_gain.setProgress(manual_ele_power_gain.getProgress()-1);
				
				Manual_PitchRate[6] = manual_ele_power_gain.getProgress()/(float)100;
				MRS.setManual_PitchRate(Manual_PitchRate);
			}
		});
		
		manual_ele_power_gain_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ele_power_gain.setProgress(manual_ele_power_gain.getProgress()+1);
				
				Manual_PitchRate[6] = manual_ele_power_gain.getProgress()/(float)100;
				MRS.setManual_PitchRate(Manual_PitchRate);
			}
		});
		
		// Manual elevator threshold bar: progress goes to Manual_PitchRate slot 7 on release or a
		// button step, and to Gain_curve index 6 on every change.
		manual_ele_threshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Manual_PitchRate[7] = manual_ele_threshold.getProgress();
				MRS.setManual_PitchRate(Manual_PitchRate);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress , boolean fromUser){
				manual_ele_threshold_value.setText( progress + "%");

                Gain_curve[6] = progress;
				MRS.setGainCurve(Gain_curve); 
			}
		});

		manual_ele_threshold_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes slot 7 directly, as with the other threshold buttons.
				manual_ele_threshold.setProgress(manual_ele_threshold.getProgress()-1);
				Manual_PitchRate[7] = manual_ele_threshold.getProgress();
				MRS.setManual_PitchRate(Manual_PitchRate);
			}
		});
		
		manual_ele_threshold_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manual_ele_threshold.setProgress(manual_ele_threshold.getProgress()+1);
				Manual_PitchRate[7] = manual_ele_threshold.getProgress();
				MRS.setManual_PitchRate(Manual_PitchRate);
			}
		});
		
		// These are looked up after the bar listeners have been wired. The order does not matter
		// because they are used only inside click handlers that run later.
		attitude_layout = (LinearLayout) advancedGainDialogView.findViewById(R.id.ppf4_stablize_gain_curve);
		manual_layout = (LinearLayout) advancedGainDialogView.findViewById(R.id.ppf4_manual_gain_curve);
		attitude_mode = (Button) advancedGainDialogView.findViewById(R.id.ppf4_attitude_gain_curve_mode);
		manual_mode = (Button) advancedGainDialogView.findViewById(R.id.ppf4_manual_gain_curve_mode);
		
		// Both panels share one cancel listener, which only dismisses. onStop then rolls back any
		// edit that was not sent or reset.
		Button SReset = (Button) advancedGainDialogView.findViewById(R.id.advanced_stablize_gain_curve_reset);
		SReset.setOnClickListener(onClickStablizeGainReset);
		Button SCancel = (Button)advancedGainDialogView.findViewById(R.id.advanced_stablize_gain_curve_btn_cancel);
		SCancel.setOnClickListener(onClickCalibrationCancel);
		Button MReset = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_gain_curve_reset);
		MReset.setOnClickListener(onClickManualGainReset);
		Button MCancel = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_gain_curve_btn_cancel);
		MCancel.setOnClickListener(onClickCalibrationCancel);
		
		// Shows the stablize panel, hides the manual one and moves the filled background to this
		// button. isAttitudeSelected is flipped before the warning is shown, so repeated taps on
		// the same button show it only once.
		attitude_mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_layout.setVisibility(View.VISIBLE);
				manual_layout.setVisibility(View.GONE);
				attitude_mode.setBackgroundResource(R.drawable.state_box_fill);
				manual_mode.setBackgroundResource(R.drawable.state_box);
				
				if (!isAttitudeSelected){
					isAttitudeSelected = true;
					DialogFragment df = WarningDialog.newInstance(
							getString(R.string.temp_warning_title_1),
							getString(R.string.ppf4_attitude_gain_title),
							getString(R.string.temp_warning_ok), null, null, null);
					df.show(getActivity().getFragmentManager(), "Warning_Dialog");
				}
			}
		});
		
		// Mirror of the attitude button for the manual panel. The warning appears only when
		// switching away from the attitude panel.
		manual_mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attitude_layout.setVisibility(View.GONE);
				manual_layout.setVisibility(View.VISIBLE);
				attitude_mode.setBackgroundResource(R.drawable.state_box);
				manual_mode.setBackgroundResource(R.drawable.state_box_fill);
				
				if (isAttitudeSelected){
					isAttitudeSelected = false;
					DialogFragment df = WarningDialog.newInstance(
							getString(R.string.temp_warning_title_1),
							getString(R.string.ppf4_basic_gain_title),
							getString(R.string.temp_warning_ok), null, null, null);
					df.show(getActivity().getFragmentManager(), "Warning_Dialog");
				}
			}
		});
		
		// Sends all six rate arrays to the device, not only the stablize ones. It then snapshots
		// the slots it sent so onStop keeps them.
		Button sendStablizeParameter = (Button) advancedGainDialogView.findViewById(R.id.advanced_stablize_gain_curve_btn);
		sendStablizeParameter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isConfirm = true;
				byte[] data;
				// Raised before the connection check, so it is set even when no device is
				// connected and nothing is sent.
				MRS.setStopRadioFlag(true);
				// When no device is connected, no command goes out and only the stablize snapshots
				// below are refreshed. Stablize edits therefore persist past onStop, while manual
				// edits still roll back.
				if(MRS.getDeviceConnectFlag()){
					// Every step below follows the same handshake. Wait until MRS reports mode 16,
					// set the command, hand over the payload, then set mode 0x0F. The wait loop
					// exits when the mode reads 16 or after MRS.WAIT_LIMIT. It checks every 100 ms on the thread that
					// delivered the click.
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
						if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								// Each pass sleeps 100 ms and adds 100 to waited. With a
								// WAIT_LIMIT of 1000 the loop allows at most 10 sleeps, about one
								// second, before it stops waiting.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								// An interrupt only prints the stack trace. The loop keeps
								// counting, so an interrupted sleep still uses up 100 of the
								// limit.
								e.printStackTrace();
							}
					// Reached either when the mode returns to MODE_WAIT or when the limit runs
					// out; in the second case the command is set regardless. The command must be
					// set before floatArrayToByteArray runs, because that method picks which array
					// to pack from MRS.getCommand().
					MRS.setCommand((char)0x72);
					// With 0x72 set, the payload is built from MRS.getStablize_YawRate() followed
					// by the stablize yaw enable byte.
					data = floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					
				    for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
				    	if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					MRS.setCommand((char)0x73);
					// 0x73 packs the stablize roll array, whose slots 6 and 7 this dialog edits.
					data = floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
				    
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
						 if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					MRS.setCommand((char)0x74);
					// 0x74 packs the stablize pitch array, the other array edited by the stablize
					// panel.
					data = floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
						if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					MRS.setCommand((char)0x75);
					// 0x75 starts the manual arrays, beginning with manual roll.
					data = floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
						if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					MRS.setCommand((char)0x76);
					// 0x76 packs manual pitch.
					data = floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
						if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					MRS.setCommand((char)0x77);
					// 0x77 packs manual yaw, the last of the six.
					data = floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					// The manual arrays went out too, so their snapshots are refreshed as well.
					temp5 = Manual_RollRate[6];
					temp6 = Manual_RollRate[7];
					temp7 = Manual_PitchRate[6];
					temp8 = Manual_PitchRate[7];
				
				}
				// Cleared before the handler returns, so isConfirm is false again by the time any
				// later onStop reads it.
				isConfirm = false;
				// The stablize snapshots are refreshed even when nothing was sent; temp5-8 only
				// above, with the send.
				temp1 = Stablize_RollRate[6];
				temp2 = Stablize_RollRate[7];
				temp3 = Stablize_PitchRate[6];
				temp4 = Stablize_PitchRate[7];
			}
		});
		
		// Sends the same six commands in the same order as the stablize send. The only difference
		// is which snapshots are refreshed when no device is connected.
		Button sendManualParameter = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_gain_curve_btn);
		sendManualParameter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isConfirm = true;
				byte[] data;
				MRS.setStopRadioFlag(true);
				// When no device is connected, only the manual snapshots below are refreshed.
				// Manual edits therefore persist past onStop, while stablize edits still roll
				// back.
				if(MRS.getDeviceConnectFlag()){
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
						if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					// Same handshake as the stablize send: wait for MODE_WAIT, set the command,
					// pack the data, hand it over and set the mode.
					MRS.setCommand((char)0x72);
					data = floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					
				    for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
				    	if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					MRS.setCommand((char)0x73);
					data = floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
				    
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
						 if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					MRS.setCommand((char)0x74);
					data = floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
						if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					MRS.setCommand((char)0x75);
					data = floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
						if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					MRS.setCommand((char)0x76);
					data = floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
						if(MRS.getMode() != MRS.MODE_WAIT)
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								 
								e.printStackTrace();
							}
					MRS.setCommand((char)0x77);
					data = floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable());
					MRS.setPIDParameter(data);
					MRS.setMode(MRS.MODE_PIDPARAMETER);
					// The stablize arrays went out too, so their snapshots are refreshed as well.
					temp1 = Stablize_RollRate[6];
					temp2 = Stablize_RollRate[7];
					temp3 = Stablize_PitchRate[6];
					temp4 = Stablize_PitchRate[7];
				
				}
				isConfirm = false;
				// The manual snapshots are refreshed even when nothing was sent; temp1-4 only above,
				// with the send.
				temp5 = Manual_RollRate[6];
				temp6 = Manual_RollRate[7];
				temp7 = Manual_PitchRate[6];
				temp8 = Manual_PitchRate[7];
			}
		});
		
		// R.style.dialog sets the AlertDialog's theme. The builder adds no buttons of its own
		// because all of them come from the inflated layout.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.dialog);
		builder.setView(advancedGainDialogView);
		return builder.create();
	}
	
	/**
	 * Asks for confirmation first. The reset runs only from onClickAdvancedManualGainReset, which
	 * is passed as the OK action; the cancel button gets a null listener.
	 */
	private View.OnClickListener onClickManualGainReset = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DialogFragment df = WarningDialog.newInstance(
					getString(R.string.temp_warning_title_1),
					getString(R.string.warning_reset_content),
					getString(R.string.temp_warning_ok),
					onClickAdvancedManualGainReset ,
					getString(R.string.temp_warning_cancel), null);
			df.show(getActivity().getFragmentManager(), "Warning_Dialog");
		}
	};
	
	/**
	 * Confirmation step for the stablize reset. It works the same way as the manual one but passes
	 * onClickAdvancedStablizeGainReset as the OK action.
	 */
	private View.OnClickListener onClickStablizeGainReset = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogFragment df = WarningDialog.newInstance(
					getString(R.string.temp_warning_title_1),
					getString(R.string.warning_reset_content),
					getString(R.string.temp_warning_ok),
					onClickAdvancedStablizeGainReset ,
					getString(R.string.temp_warning_cancel), null);
			df.show(getActivity().getFragmentManager(), "Warning_Dialog");
		}
	};

	/**
	 * Restores the stablize defaults of 30% power and threshold 50 and pushes them to MRS. It then
	 * refreshes temp1-temp4 so onStop keeps them, and sends all six arrays if a device is
	 * connected.
	 */
	DialogInterface.OnClickListener onClickAdvancedStablizeGainReset = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// setProgress(30) also fires onProgressChanged when the value changes, which writes
			// Gain_curve[1] and sets slot 6 to 0.3. The label is set here as well because an
			// unchanged value fires no callback.
			stablize_ail_power_gain.setProgress(30);
			stablize_ail_power_gain_value.setText("30" + "%");
			
			// The threshold bar's onProgressChanged leaves slot 7 alone, so slot 7 is set to 50
			// explicitly below.
			stablize_ail_threshold.setProgress(50);
			stablize_ail_threshold_value.setText("50" + "%");
			
			stablize_ele_power_gain.setProgress(30);
			stablize_ele_power_gain_value.setText("30" + "%");
			
			stablize_ele_threshold.setProgress(50);
			stablize_ele_threshold_value.setText("50" + "%");
				
				// 0.3f matches power progress 30 divided by 100, and 50 matches threshold progress
				// 50.
				Stablize_RollRate[6] = 0.3f;
				Stablize_RollRate[7] = 50;
				Stablize_PitchRate[6] = 0.3f;
				Stablize_PitchRate[7] = 50;
				MRS.setStablize_RollRate(Stablize_RollRate);
				MRS.setStablize_PitchRate(Stablize_PitchRate);
				
				
				// The snapshots are refreshed before the send, so the defaults survive onStop even
				// when no device is connected.
				temp1 = Stablize_RollRate[6];
				temp2 = Stablize_RollRate[7];
				temp3 = Stablize_PitchRate[6];
				temp4 = Stablize_PitchRate[7];
			
			
            
			// Raised whether or not a device is connected.
			MRS.setStopRadioFlag(true);
			byte[] data;
			// Sends all six arrays with the same handshake and command order as the send buttons,
			// so the freshly reset slots go out inside 0x73 and 0x74.
			if(MRS.getDeviceConnectFlag()){
				
				for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x72);
				data = floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				
			    for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
			    	 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x73);
				data = floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
			    
				for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x74);
				data = floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				
				for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x75);
				data = floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				
				for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x76);
				data = floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				
				for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x77);
				data = floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				// The manual arrays went out too, so their snapshots are refreshed as well.
				temp5 = Manual_RollRate[6];
				temp6 = Manual_RollRate[7];
				temp7 = Manual_PitchRate[6];
				temp8 = Manual_PitchRate[7];
			}
			
		}
	};
	
	/**
	 * Restores the manual defaults of 30% power and threshold 60, pushes them to MRS and refreshes
	 * temp5-temp8. It then sends all six arrays if a device is connected.
	 */
	DialogInterface.OnClickListener onClickAdvancedManualGainReset = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// As in the stablize reset, the label is set here because setProgress fires no
			// callback when the bar is already at 30.
			manual_ail_power_gain.setProgress(30);
			manual_ail_power_gain_value.setText("30%");
			
			// Manual defaults differ from the stablize ones only in the threshold: 60 here instead
			// of 50.
			manual_ail_threshold.setProgress(60);
			manual_ail_threshold_value.setText("60%");
			
			manual_ele_power_gain.setProgress(30);
			manual_ele_power_gain_value.setText("30%");
			
			manual_ele_threshold.setProgress(60);
			manual_ele_threshold_value.setText("60%");
				
				// 0.3f corresponds to power progress 30, and 60 to threshold progress 60.
				Manual_RollRate[6] = 0.3f;
				Manual_RollRate[7] = 60;
				Manual_PitchRate[6] = 0.3f;
				Manual_PitchRate[7] = 60;
				MRS.setManual_RollRate(Manual_RollRate);
				MRS.setManual_PitchRate(Manual_PitchRate);
				
				// Refreshed before the send, so the manual defaults survive onStop even without a
				// device.
				temp5 = Manual_RollRate[6];
				temp6 = Manual_RollRate[7];
				temp7 = Manual_PitchRate[6];
				temp8 = Manual_PitchRate[7];
			
			// Raised whether or not a device is connected; the manual arrays go out with 0x75 and
			// 0x76 below.
			MRS.setStopRadioFlag(true);
			byte[] data;
			if(MRS.getDeviceConnectFlag()){
				
				for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x72);
				data = floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				
			    for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
			    	 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x73);
				data = floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
			    
				for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x74);
				data = floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				
				for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x75);
				data = floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				
				for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x76);
				data = floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				
				for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					 if(MRS.getMode() != MRS.MODE_WAIT)
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							 
							e.printStackTrace();
						}
				MRS.setCommand((char)0x77);
				data = floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable());
				MRS.setPIDParameter(data);
				MRS.setMode(MRS.MODE_PIDPARAMETER);
				// The stablize arrays went out too, so their snapshots are refreshed as well.
				temp1 = Stablize_RollRate[6];
				temp2 = Stablize_RollRate[7];
				temp3 = Stablize_PitchRate[6];
				temp4 = Stablize_PitchRate[7];
			}
		}
	};
	

	/**
	 * Only dismisses. Because isConfirm is false at this point, onStop then writes temp1-temp8
	 * back, undoing any edit that was not sent or reset.
	 */
	private View.OnClickListener onClickCalibrationCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	/**
	 * Builds the payload for the current command. data is sized for nine 4-byte floats plus a
	 * 4-byte enable block, 40 bytes in all. The floats come from the MRS array selected by
	 * MRS.getCommand(), so callers must set the command first; for 0x73 it reads
	 * MRS.getStablize_RollRate().
	 */
	private byte[] floatArrayToByteArray(float[] floatdata, byte enable){
		// fdata's initial 9*4 = 36 bytes only serve to size data. fdata is replaced by the Parser
		// result below.
		byte[] data, fdata = new byte[9*4], cdata = new byte[4];
		// Only the first byte of the enable block carries the flag; cdata[1] to cdata[3] stay 0
		// from array creation.
		cdata[0] = enable;
		// If the command is outside 0x70-0x77, this fresh array of nine zeros is what gets packed.
		float[] floatData = new float[9];
		
		data = new byte[fdata.length + cdata.length];
		// 0x70 and 0x71 select the angle arrays. This dialog only sets 0x72-0x77.
		if (MRS.getCommand() == 0x70){
			floatData = MRS.getStablize_RollAngle();
		}else if (MRS.getCommand() == 0x71){
			floatData = MRS.getStablize_PitchAngle();
		}else if (MRS.getCommand() == 0x72){
			floatData = MRS.getStablize_YawRate();
		}else if (MRS.getCommand() == 0x73){
			floatData = MRS.getStablize_RollRate();
		}else if (MRS.getCommand() == 0x74){
			floatData = MRS.getStablize_PitchRate();
		}else if (MRS.getCommand() == 0x75){
			floatData = MRS.getManual_RollRate();
		}else if (MRS.getCommand() == 0x76){
			floatData = MRS.getManual_PitchRate();
		}else if (MRS.getCommand() == 0x77){
			floatData = MRS.getManual_YawRate();
		}
		
		// The floats are turned into bytes by Parser and then reordered using its float order
		// type. The result goes at the front of data, and the enable block follows at offset
		// fdata.length.
		fdata = Parser.SwapByteArrayOrderType(Parser.FloatArrayToByteArray(floatData), Parser.ORDER_TYPE_FLOAT);
		System.arraycopy(fdata, 0, data, 0, fdata.length);
		System.arraycopy(cdata, 0, data, fdata.length, cdata.length);
		
		// With a 36-byte float block, the enable flag sits at data[36].
		return data;
	}
	
	/**
	 * Runs after onCreateDialog has built the widgets, so updateUI can fill them. It runs again
	 * each time the fragment restarts and reloads from the arrays each time.
	 */
	@Override
	public void onStart() {
		if (D) Log.d(TAG, "++ onStart ++");
		super.onStart();
		// Called after super.onStart, so the dialog is already started when its widgets are
		// filled.
		updateUI();
	}
	
	/**
	 * Loads both panels from the arrays first and snapshots slots 6 and 7 afterwards. setProgress
	 * fires onProgressChanged when the bar value changes, and that writes progress/100 back into
	 * slot 6. For example, a stored 0.305 becomes 0.30 before it is snapshotted.
	 */
	private void updateUI() {
		updateStablizeGain();
		updateManualGain();
		
		// These snapshots define what onStop restores for the whole visit, until a send or reset
		// refreshes them.
		temp1 = Stablize_RollRate[6];
		temp2 = Stablize_RollRate[7];
		temp3 = Stablize_PitchRate[6];
		temp4 = Stablize_PitchRate[7];
		
		temp5 = Manual_RollRate[6];
		temp6 = Manual_RollRate[7];
		temp7 = Manual_PitchRate[6];
		temp8 = Manual_PitchRate[7];
		
	}
	
	/**
	 * Fills the stablize panel, Gain_curve indices 0-3 and the switch from the current arrays and
	 * enable flag.
	 */
	private void updateStablizeGain(){
		// The cast truncates: 0.305 times 100 is about 30.5, which gives progress 30 and the label
		// "30%".
		stablize_ail_power_gain.setProgress((int)(Stablize_RollRate[6]*100));
		stablize_ail_power_gain_value.setText((int)(Stablize_RollRate[6]*100) + "%");
		
		// Threshold slots are cast directly, so 50.7 would become progress 50.
		stablize_ail_threshold.setProgress((int)Stablize_RollRate[7]);
		stablize_ail_threshold_value.setText((int)Stablize_RollRate[7] + "%");
		
		stablize_ele_power_gain.setProgress((int)(Stablize_PitchRate[6]*100));
		stablize_ele_power_gain_value.setText((int)(Stablize_PitchRate[6]*100) + "%");
		
		stablize_ele_threshold.setProgress((int)Stablize_PitchRate[7]);
		stablize_ele_threshold_value.setText((int)Stablize_PitchRate[7] + "%");


        // Gain_curve is filled here but not pushed. MRS.setGainCurve runs only when a bar's
        // onProgressChanged fires.
        Gain_curve[0] = (int)Stablize_RollRate[7];
        Gain_curve[1] = (int)(Stablize_RollRate[6]*100);
        Gain_curve[2] = (int)Stablize_PitchRate[7];
        Gain_curve[3] = (int)(Stablize_PitchRate[6]*100);
		
		// Only the roll enable flag is read. The pitch flag is then set to match it, which keeps
		// both flags in step with the single switch.
		if (MRS.getStablize_RollRate_enable() == (byte)1){
			// setChecked fires the switch listener only when the state changes, so the flags and
			// control states below also cover a switch already in the matching state.
			attitude_switch.setChecked(true);
			
			MRS.setStablize_RollRate_enable((byte)1);
			MRS.setStablize_PitchRate_enable((byte)1);
			
			stablize_ail_power_gain.setEnabled(true);
			stablize_ail_power_gain.setAlpha(1);
			stablize_ail_power_gain_minus.setEnabled(true);
			stablize_ail_power_gain_minus.setAlpha(1);
			stablize_ail_power_gain_plus.setEnabled(true);
			stablize_ail_power_gain_plus.setAlpha(1);
			stablize_ail_threshold.setEnabled(true);
			stablize_ail_threshold.setAlpha(1);
			stablize_ail_threshold_minus.setEnabled(true);
			stablize_ail_threshold_minus.setAlpha(1);
			stablize_ail_threshold_plus.setEnabled(true);
			stablize_ail_threshold_plus.setAlpha(1);
			stablize_ele_power_gain.setEnabled(true);
			stablize_ele_power_gain.setAlpha(1);
			stablize_ele_power_gain_minus.setEnabled(true);
			stablize_ele_power_gain_minus.setAlpha(1);
			stablize_ele_power_gain_plus.setEnabled(true);
			stablize_ele_power_gain_plus.setAlpha(1);
			stablize_ele_threshold.setEnabled(true);
			stablize_ele_threshold.setAlpha(1);
			stablize_ele_threshold_minus.setEnabled(true);
			stablize_ele_threshold_minus.setAlpha(1);
			stablize_ele_threshold_plus.setEnabled(true);
			stablize_ele_threshold_plus.setAlpha(1);
		}else{
			// Same as the enabled branch, but sets the flags to 0 and disables and fades the
			// controls.
			attitude_switch.setChecked(false);
			
			MRS.setStablize_RollRate_enable((byte)0);
			MRS.setStablize_PitchRate_enable((byte)0);
			
			stablize_ail_power_gain.setEnabled(false);
			stablize_ail_power_gain.setAlpha(0.3f);
			stablize_ail_power_gain_minus.setEnabled(false);
			stablize_ail_power_gain_minus.setAlpha(0.3f);
			stablize_ail_power_gain_plus.setEnabled(false);
			stablize_ail_power_gain_plus.setAlpha(0.3f);
			stablize_ail_threshold.setEnabled(false);
			stablize_ail_threshold.setAlpha(0.3f);
			stablize_ail_threshold_minus.setEnabled(false);
			stablize_ail_threshold_minus.setAlpha(0.3f);
			stablize_ail_threshold_plus.setEnabled(false);
			stablize_ail_threshold_plus.setAlpha(0.3f);
			stablize_ele_power_gain.setEnabled(false);
			stablize_ele_power_gain.setAlpha(0.3f);
			stablize_ele_power_gain_minus.setEnabled(false);
			stablize_ele_power_gain_minus.setAlpha(0.3f);
			stablize_ele_power_gain_plus.setEnabled(false);
			stablize_ele_power_gain_plus.setAlpha(0.3f);
			stablize_ele_threshold.setEnabled(false);
			stablize_ele_threshold.setAlpha(0.3f);
			stablize_ele_threshold_minus.setEnabled(false);
			stablize_ele_threshold_minus.setAlpha(0.3f);
			stablize_ele_threshold_plus.setEnabled(false);
			stablize_ele_threshold_plus.setAlpha(0.3f);
		}
	}
	
	/**
	 * Manual counterpart of updateStablizeGain. It reads Manual_RollRate and Manual_PitchRate,
	 * fills Gain_curve indices 4-7 and drives manual_switch.
	 */
	private void updateManualGain(){
		manual_ail_power_gain.setProgress((int)(Manual_RollRate[6]*100));
		manual_ail_power_gain_value.setText((int)(Manual_RollRate[6]*100) + "%");
		
		manual_ail_threshold.setProgress((int)Manual_RollRate[7]);
		manual_ail_threshold_value.setText((int)Manual_RollRate[7] + "%");
		
		manual_ele_power_gain.setProgress((int)(Manual_PitchRate[6]*100));
		manual_ele_power_gain_value.setText((int)(Manual_PitchRate[6]*100) + "%");
		
		manual_ele_threshold.setProgress((int)Manual_PitchRate[7]);
		manual_ele_threshold_value.setText((int)Manual_PitchRate[7] + "%");


        // Not pushed here; the bars' onProgressChanged pushes Gain_curve when a value changes.
        Gain_curve[4] = (int)Manual_RollRate[7];
        Gain_curve[5] = (int)(Manual_RollRate[6]*100);
        Gain_curve[6] = (int)Manual_PitchRate[7];
        Gain_curve[7] = (int)(Manual_PitchRate[6]*100);
		
		// Reads only the manual roll flag and makes the manual pitch flag match it.
		if (MRS.getManual_RollRate_enable() == (byte)1){
			manual_switch.setChecked(true);
			
			MRS.setManual_RollRate_enable((byte)1);
			MRS.setManual_PitchRate_enable((byte)1);
			
			manual_ail_power_gain.setEnabled(true);
			manual_ail_power_gain.setAlpha(1);
			manual_ail_power_gain_minus.setEnabled(true);
			manual_ail_power_gain_minus.setAlpha(1);
			manual_ail_power_gain_plus.setEnabled(true);
			manual_ail_power_gain_plus.setAlpha(1);
			manual_ail_threshold.setEnabled(true);
			manual_ail_threshold.setAlpha(1);
			manual_ail_threshold_minus.setEnabled(true);
			manual_ail_threshold_minus.setAlpha(1);
			manual_ail_threshold_plus.setEnabled(true);
			manual_ail_threshold_plus.setAlpha(1);
			manual_ele_power_gain.setEnabled(true);
			manual_ele_power_gain.setAlpha(1);
			manual_ele_power_gain_minus.setEnabled(true);
			manual_ele_power_gain_minus.setAlpha(1);
			manual_ele_power_gain_plus.setEnabled(true);
			manual_ele_power_gain_plus.setAlpha(1);
			manual_ele_threshold.setEnabled(true);
			manual_ele_threshold.setAlpha(1);
			manual_ele_threshold_minus.setEnabled(true);
			manual_ele_threshold_minus.setAlpha(1);
			manual_ele_threshold_plus.setEnabled(true);
			manual_ele_threshold_plus.setAlpha(1);
		}else{
			manual_switch.setChecked(false);
			
			MRS.setManual_RollRate_enable((byte)0);
			MRS.setManual_PitchRate_enable((byte)0);
			
			manual_ail_power_gain.setEnabled(false);
			manual_ail_power_gain.setAlpha(0.3f);
			manual_ail_power_gain_minus.setEnabled(false);
			manual_ail_power_gain_minus.setAlpha(0.3f);
			manual_ail_power_gain_plus.setEnabled(false);
			manual_ail_power_gain_plus.setAlpha(0.3f);
			manual_ail_threshold.setEnabled(false);
			manual_ail_threshold.setAlpha(0.3f);
			manual_ail_threshold_minus.setEnabled(false);
			manual_ail_threshold_minus.setAlpha(0.3f);
			manual_ail_threshold_plus.setEnabled(false);
			manual_ail_threshold_plus.setAlpha(0.3f);
			manual_ele_power_gain.setEnabled(false);
			manual_ele_power_gain.setAlpha(0.3f);
			manual_ele_power_gain_minus.setEnabled(false);
			manual_ele_power_gain_minus.setAlpha(0.3f);
			manual_ele_power_gain_plus.setEnabled(false);
			manual_ele_power_gain_plus.setAlpha(0.3f);
			manual_ele_threshold.setEnabled(false);
			manual_ele_threshold.setAlpha(0.3f);
			manual_ele_threshold_minus.setEnabled(false);
			manual_ele_threshold_minus.setAlpha(0.3f);
			manual_ele_threshold_plus.setEnabled(false);
			manual_ele_threshold_plus.setAlpha(0.3f);
		}
	}

	/**
	 * Rolls back edits that were not sent or reset, for both modes at once. Because send and reset
	 * refresh the snapshots, the values they handled survive. For example, moving a power bar to
	 * 45 after a reset and then cancelling returns slot 6 to 0.3.
	 */
	@Override
	public void onStop() {
		if (D) Log.d(TAG, "++ onStop ++");
		super.onStop();
		
		// Gain_curve is not part of this restore, so MRS keeps the last bar positions there.
		if(!isConfirm){
			Stablize_RollRate[6] = temp1;
			Stablize_RollRate[7] = temp2;
			Stablize_PitchRate[6] = temp3;
			Stablize_PitchRate[7] = temp4;
			
			Manual_RollRate[6] = temp5;
			Manual_RollRate[7] = temp6;
			Manual_PitchRate[6] = temp7;
			Manual_PitchRate[7] = temp8;
			
			MRS.setStablize_RollRate(Stablize_RollRate);
			MRS.setStablize_PitchRate(Stablize_PitchRate);
			MRS.setManual_RollRate(Manual_RollRate);
			MRS.setManual_PitchRate(Manual_PitchRate);
		}
		// Raised on every stop, whether or not the restore ran.
		MRS.setStopTimerFlag(true);
	}
}
