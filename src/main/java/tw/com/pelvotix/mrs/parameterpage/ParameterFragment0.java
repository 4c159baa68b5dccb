/*
 * Converts values that MRS holds into integer UI values in the array from MRS.getPIDDefault each
 * time the page starts. The source arrays are fetched from MRS when the fragment is constructed.
 * updateUI runs three converters, each filling fixed slots of defaultvalue. onCreateView picks one
 * of two layouts by MRS.getCheckAttitude. onStart also shows a reminder toast after connection,
 * which onDestroy re-arms.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;

public class ParameterFragment0 extends  Fragment {
	private static final String TAG = "MRSParameterFragment0";
	private static final boolean D = true;
	
	/**
	 * Fetched at construction; the converters read element 0 of the gain arrays, element 5 of the
	 * roll and pitch angle arrays, and elements 0, 1, 3, 4, 6, 7 and 10 of Anglelimit.
	 */
	private float Anglelimit[] = MRS.getAngleLimite();
	private float Stablize_RollAngle[] = MRS.getStablize_RollAngle();
	private float Stablize_PitchAngle[] = MRS.getStablize_PitchAngle();
	private float Stablize_YawRate[] = MRS.getStablize_YawRate();
	private float Stablize_RollRate[] = MRS.getStablize_RollRate();
	private float Stablize_PitchRate[] = MRS.getStablize_PitchRate();
	
	private float Manual_YawRate[] = MRS.getManual_YawRate();
	private float Manual_RollRate[] = MRS.getManual_RollRate();
	private float Manual_PitchRate[] = MRS.getManual_PitchRate();
	private int []defaultvalue = MRS.getPIDDefault();
	
	//公式運用的變數
	private float CheckValueRoll = 0.00086F;
	/**
	 * In the formulas below, each CheckValue field is the raw step per UI unit and each MinValue
	 * field the raw value at 0, so raw = min + value * step.
	 */
	private float CheckValuePitch = 0.05714286F;
	private float CheckValueYaw = 0.006F;
	private float CheckValueStablizeRate = 0.00064F;
	private float CheckValueRollRate = 0.00054F;
	private float CheckValuePitchRate = 0.00092F;
	
	//公式運用的變數
	private float MinValueRoll = 0.0831F;
	private float MinValuePitch = 4.0F;
	private float MinValueYaw = 1.1F;
	private float MinValueStablizeRate = 0.1084F;
	private float MinValueRollRate = 0.0899F;
	private float MinValuePitchRate = 0.1552F;
	
	String list[];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(D) Log.d(TAG, "++ onCreate ++");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(D) Log.d(TAG, "++ onCreateView ++");
		
		View v;
		if(MRS.getCheckAttitude())
			v = inflater.inflate(R.layout.parameter_fragment0_mr25x, container, false);
		else
			v = inflater.inflate(R.layout.parameter_fragment0, container, false);
		
		return v;
	}
	
	@Override
	public void onStart(){
		if(D) Log.d(TAG, "++ onStart ++");
		super.onStart();
		updateUI();
		
		// Shown once per fragment instance: the flag is cleared right after, and onDestroy sets it
		// again for a later instance.
		if(MRS.getDeviceConnectFlag() && MRS.getConfirmFlag()){  //連上後，提醒使用者，是否以相同參數繼續使用
			new Toast(this.getActivity());
			Toast toast = Toast.makeText(this.getActivity(),getString(R.string.ppf0_warning_message), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			MRS.setConfirmFlag(false);
			
		}	
	}
	
	private void updateUI(){
		//修改基礎參數的值
		updateBasicGain();
		updateAttitudeGain();
		updateAnglelimit();
	}
	
	/**
	 * Each gain becomes (raw - min) / step, with all three scaled by 100000 (1000 for yaw) first;
	 * above 50 the excess is halved. Example: Manual_RollRate[0] = 0.1439 gives (14390 - 8990) /
	 * 54 = 100, then 50 + 50 / 2 = 75. The int cast truncates, so float error can cost one unit.
	 */
	private void updateBasicGain(){
		//-------------------------------------------------------------------Gain-
		//Basic Gain-----------------------------------------(Manual P Gain)--
		float CRollRate = CheckValueRollRate * 100000;
		float MRollRate = MinValueRollRate * 100000;
		float MRoll = Manual_RollRate[0] * 100000;
		MRoll = (MRoll - MRollRate) / CRollRate;
		if(MRoll>50)
			MRoll = ((MRoll-50)/2) + 50;
		
		//Basic Gain-----------------------------------------(Manual I Gain)--
		float CPitchRate = CheckValuePitchRate * 100000;
		float MPitchRate = MinValuePitchRate * 100000;
		float MPitch = Manual_PitchRate[0] * 100000;
		MPitch = (MPitch - MPitchRate) / CPitchRate;
		if(MPitch>50)
			MPitch = ((MPitch-50)/2) + 50;
		
		//Basic Gain-----------------------------------------(Manual D Gain)--
		float yaw = Manual_YawRate[0] * 1000;
		float value = MinValueYaw * 1000;
		float check = CheckValueYaw * 1000;
		// Yaw uses the same min and step in manual and stabilize modes. Example: 1.4 gives (1400 -
		// 1100) / 6 = 50, not above 50, so it stays 50.
		yaw = (yaw - value) / check;
		if(yaw>50)
			yaw = ((yaw-50)/2) + 50;
		
		defaultvalue[8] = (int)MRoll;  //RollRateP
		defaultvalue[9] = (int)MPitch;  //PitchRateP
		defaultvalue[10] = (int)yaw;  //YawRateP
	}
	
	/**
	 * Same formula as updateBasicGain over the stabilize arrays; roll uses the Roll constants,
	 * pitch the StablizeRate ones.
	 */
	private void updateAttitudeGain(){
		//-------------------------------------------------------------------Gain-
		//Attitude Gain------------------------------------(Stabilize P Gain)--
		float CRollRate = CheckValueRoll * 100000;
		float MRollRate = MinValueRoll * 100000;
		float SRoll = Stablize_RollRate[0] * 100000;
		SRoll = (SRoll - MRollRate) / CRollRate;
		if(SRoll>50)
			SRoll = ((SRoll-50)/2) + 50;
		
		//Attitude Gain------------------------------------(Stabilize I Gain)--
		float CPitchRate = CheckValueStablizeRate * 100000;
		float MPitchRate = MinValueStablizeRate * 100000;
		float SPitch = Stablize_PitchRate[0] * 100000;
		SPitch = (SPitch - MPitchRate) / CPitchRate;
		if(SPitch>50)
			SPitch = ((SPitch-50)/2) + 50;
		
		//Attitude Gain------------------------------------(Stabilize D Gain)--
		float yaw = Stablize_YawRate[0] * 1000;
		float value = MinValueYaw * 1000;
		float check = CheckValueYaw * 1000;
		yaw = (yaw - value) / check;
		if(yaw>50)
			yaw = ((yaw-50)/2) + 50;
	
		//-------------------------------------------------------------------Angle-
		//Attitude Angle-------------------------------(Roll Angle Trim)--
		
		defaultvalue[0] = (int)SRoll;  //RollP
		defaultvalue[1] = (int)SPitch;  //PitchP
		defaultvalue[2] = (int)yaw;  //YawP
		// The cast applies to the angle minus 100, then integer division by 7 truncates toward
		// zero: 135 gives 5, 99 gives 0.
		defaultvalue[5] = (int)(Stablize_RollAngle[5]-100)/7;  //RollTrim
		defaultvalue[6] = (int)(Stablize_PitchAngle[5]-100)/7;  //PitchTrim
	}
	
	/**
	 * Each cast applies before the integer division. Examples: Anglelimit[0] = 450 gives 45 - 20 =
	 * 25; Anglelimit[10] is only divided by 10. Roll and pitch rates use two scales split at 7000:
	 * 3000 gives (300 - 200) / 10 = 10, 8000 gives (800 - 400) / 6 = 66.
	 */
	private void updateAnglelimit(){
		//-------------------------------------------------------------------Limit-
		//Attitude Angle--------------------------------(Roll Angle Limit)--
		defaultvalue[3] = (int)Anglelimit[0]/10-20;
		//Attitude Angle--------------------------------(Pitch Angle Limit)--
		defaultvalue[4] = (int)Anglelimit[1]/10-20;
		//Attitude Angle-----------------------------------(Yaw Angle Limit)--
		defaultvalue[7] = ((int)Anglelimit[10]/10);
		// Slots 11 and 12 come from Anglelimit elements 3 and 4: 800 gives (80 - 50) / 3 = 10.
		defaultvalue[11] = ((int)Anglelimit[3]/10-50)/3;
		defaultvalue[12] = ((int)Anglelimit[4]/10-50)/3;
		//Attitude Angle-----------------------------------(Roll Angle Rate)--
		if(Anglelimit[6] < 7000)
			defaultvalue[13] = ((int)Anglelimit[6]/10-200)/10;			
		else
			defaultvalue[13] = ((int)Anglelimit[6]/10-400)/6;
		//Attitude Angle-----------------------------------(Pitch Angle Rate)--
		if(Anglelimit[7] < 7000)
			defaultvalue[14] = ((int)Anglelimit[7]/10-200)/10;			
		else
			defaultvalue[14] = ((int)Anglelimit[7]/10-400)/6;
	}
	
	/**
	 * Re-arms the reminder toast that onStart shows after connection.
	 */
	@Override
	public void onDestroy() {
		if(D) Log.d(TAG, "++ onDestroy ++");
		super.onDestroy();
		MRS.setConfirmFlag(true);
	}
	
	@Override
	public void onStop() {
		if(D) Log.d(TAG, "++ onStop ++");
		super.onStop();
		
	}
	
}
