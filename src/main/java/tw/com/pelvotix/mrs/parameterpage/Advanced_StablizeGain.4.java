package tw.com.pelvotix.mrs.parameterpage;

import android.app.DialogFragment;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.struct.Parser;

/**
 * Dialog for the stabilize and manual rate gains. Each slider shows a gain as a percent, and the
 * gains are put back as they were on stop unless confirmed.
 */
public class Advanced_StablizeGain extends DialogFragment{
	
	private SeekBar stablize_roll, stablize_roll_ki, stablize_roll_kd;
	private SeekBar stablize_pitch, stablize_pitch_ki, stablize_pitch_kd;
	private SeekBar stablize_yaw_kp, stablize_yaw_ki, stablize_yaw_kd;
	private TextView stablize_roll_value, stablize_roll_value2;
	private TextView stablize_roll_ki_value, stablize_roll_ki_value2;
	private TextView stablize_roll_kd_value, stablize_roll_kd_value2;
	private TextView stablize_pitch_value, stablize_pitch_value2;
	private TextView stablize_pitch_ki_value, stablize_pitch_ki_value2;
	private TextView stablize_pitch_kd_value, stablize_pitch_kd_value2;
	private TextView stablize_yaw_kp_value, stablize_yaw_kp_value2;
	private TextView stablize_yaw_ki_value, stablize_yaw_ki_value2;
	private TextView stablize_yaw_kd_value, stablize_yaw_kd_value2;
	
	private SeekBar manual_roll, manual_roll_ki, manual_roll_kd;
	private SeekBar manual_pitch, manual_pitch_ki, manual_pitch_kd;
	private SeekBar manual_yaw_kp, manual_yaw_ki, manual_yaw_kd;
	private TextView manual_roll_value, manual_roll_value2;
	private TextView manual_roll_ki_value, manual_roll_ki_value2;
	private TextView manual_roll_kd_value, manual_roll_kd_value2;
	private TextView manual_pitch_value, manual_pitch_value2;
	private TextView manual_pitch_ki_value, manual_pitch_ki_value2;
	private TextView manual_pitch_kd_value, manual_pitch_kd_value2;
	private TextView manual_yaw_kp_value, manual_yaw_kp_value2;
	private TextView manual_yaw_ki_value, manual_yaw_ki_value2;
	private TextView manual_yaw_kd_value, manual_yaw_kd_value2;
	
	/**
	 * These arrays are fetched once, when the fragment is built. Every later read, backup and
	 * restore works on these same references.
	 */
	private float[] Stablize_RollRate = MRS.getStablize_RollRate();
	private float[] Stablize_PitchRate = MRS.getStablize_PitchRate();
	private float[] Stablize_YawRate = MRS.getStablize_YawRate();
	private float[] Manual_RollRate = MRS.getManual_RollRate();
	private float[] Manual_PitchRate = MRS.getManual_PitchRate();
	private float[] Manual_YawRate = MRS.getManual_YawRate();
	// backup of the gains, restored in onStop when not confirmed
	private float temp1, temp2, temp3;
	private float temp4, temp5, temp6;
	private float temp7, temp8, temp9;
	private float temp10, temp11, temp12;
	private float temp13, temp14, temp15;
	private float temp16, temp17, temp18;
	
	private boolean isConfirm = false;
	/**
	 * Check values are the gain change for one percent of slider; Min values below are the gain
	 * shown as 0%. So percent = (gain - Min) / Check.
	 */
	private float CheckValueStablize_Roll_Ki = 2/1000f;
	private float CheckValueStablize_Roll_Kd = 70/1000000f;
	private float CheckValueStablize_Pitch_Ki = 26/10000f;
	private float CheckValueStablize_Pitch_Kd = 12/100000f;
	private float CheckValueStablize_Yaw_Ki = 32/10000f;
	private float CheckValueStablize_Yaw_Kd = 160/1000000f;
	private float CheckValueRoll = 86/100000f;
	private float CheckValueManual_Roll_Ki = 14/1000f;
	private float CheckValueManual_Roll_Kd = 5/100000f;
	private float CheckValueManual_Pitch_Ki = 196/10000f;
	private float CheckValueManual_Pitch_Kd = 96/1000000f;
	private float CheckValueManual_Yaw_Ki = 1/100f;
	private float CheckValueManual_Yaw_Kd = 8/100000f;
	private float CheckValueYaw = 60/10000f;
	private float CheckValueRollRate = 54/100000f;
	private float CheckValuePitchRate = 92/100000f;
	private float CheckValueStablizeRate = 64/100000f;
	
	/**
	 * A Min of 0 puts gain 0 at 0%, so those percents are just gain / Check.
	 */
	private float MinValueStablize_Roll_Ki = 40f/100f;
	private float MinValueStablize_Roll_Kd = 0;
	private float MinValueStablize_Pitch_Ki = 52f/100f;
	private float MinValueStablize_Pitch_Kd = 0;
	private float MinValueStablize_Yaw_Ki = 64f/100f;
	private float MinValueStablize_Yaw_Kd = 0;
	private float MinValueStablizeRate = 1084f/10000f;
	private float MinValueRoll = 831f/10000f;
	private float MinValueManual_Roll_Ki = 0;
	private float MinValueYaw = 110f/100f;
	
	/**
	 * Packs nine gains and an enable flag into 40 bytes: 36 bytes of floats, then a 4-byte block
	 * whose first byte is the flag and the rest zero.
	 */
	private byte[] floatArrayToByteArray(float[] floatdata, byte enable) {
        byte[] fdata = new byte[9*4];
        byte[] cdata = new byte[1*4];
        cdata[0] = enable;
        byte[] data = new byte[fdata.length+cdata.length];
        // Any command outside 0x70..0x77 keeps this array, so nine zeros are packed.
        float[] floatData = new float[9];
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
        // Each 4-byte float has its byte order swapped before being copied in.
        fdata = Parser.SwapByteArrayOrderType(Parser.FloatArrayToByteArray(floatData),4);
        System.arraycopy(fdata, 0, data, 0, fdata.length);
        // The flag block goes straight after the float bytes, so it lands at offset 36 when nine
        // floats are packed.
        System.arraycopy(cdata, 0, data, fdata.length, cdata.length);
        return data;
    }
	
	@Override
	public void onStart(){
		Log.d("MRSAdvance_StablizeGainDialog", "++ onStart ++");
		super.onStart();
		// Sliders and the backup are refreshed on every start, so each start takes a new baseline
		// for the restore in onStop.
		updateUI();
	}
	
	/**
	 * Sliders are filled first, then the current gains are saved into temp1..temp18 in the order
	 * roll, pitch, yaw (stabilize then manual), indexes 0..2. onStop restores them in the same
	 * order.
	 */
	private void updateUI(){
		updateStablizeGain();
		updateManualGain();

		temp1=Stablize_RollRate[0];
		temp2=Stablize_RollRate[1];
		temp3=Stablize_RollRate[2];
		temp4=Stablize_PitchRate[0];
		temp5=Stablize_PitchRate[1];
		temp6=Stablize_PitchRate[2];
		temp7=Stablize_YawRate[0];
		temp8=Stablize_YawRate[1];
		temp9=Stablize_YawRate[2];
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
	 * Maps the stabilize gains to slider percents. Each scale factor (1e7, 1e6, 1e5) appears in
	 * both numerator and denominator, so it cancels and leaves (gain - Min) / Check.
	 */
	private void updateStablizeGain(){
		float CRoll_Ki = CheckValueStablize_Roll_Ki*10000000;
		float MinRoll_Ki = MinValueStablize_Roll_Ki*10000000;
		float MRoll_Ki = Stablize_RollRate[1]*10000000;  			     
		// Example: gain 0.5 gives (0.5 - 0.4) / 0.002 = 50%.
		MRoll_Ki = (MRoll_Ki - MinRoll_Ki) / CRoll_Ki;  				 
		// Below 50 the raw percent is squeezed: 112.5 raw points become 20 slider points. Gain 0.4
		// (raw 0) shows as 50 - 50/112.5*20 = 41%.
		if(MRoll_Ki < 50)  
			MRoll_Ki = (float) (50 - (50 - MRoll_Ki) / 112.5 * 20);
		
		float CRoll_Kd = CheckValueStablize_Roll_Kd*10000000; 
		float MinRoll_Kd = MinValueStablize_Roll_Kd*10000000;  
		float MRoll_Kd = Stablize_RollRate[2]*10000000; 		
		MRoll_Kd = (MRoll_Kd - MinRoll_Kd) / CRoll_Kd;
		// SeekBar clamps progress to its range, but the labels show the rounded value unclamped,
		// so they can read below 0% or above 100%.
		stablize_roll_ki.setProgress(Math.round(MRoll_Ki));   
	    stablize_roll_ki_value.setText(Integer.toString(Math.round(MRoll_Ki))+"%");
	    stablize_roll_ki_value2.setText(Integer.toString(Math.round(MRoll_Ki))+"%");
    	stablize_roll_kd.setProgress(Math.round(MRoll_Kd)); 
	    stablize_roll_kd_value.setText(Integer.toString(Math.round(MRoll_Kd))+"%");
	    stablize_roll_kd_value2.setText(Integer.toString(Math.round(MRoll_Kd))+"%");

	    float CPitch_Ki = CheckValueStablize_Pitch_Ki*10000000;
		float MinPitch_Ki = MinValueStablize_Pitch_Ki*10000000;  
		float MPitch_Ki = Stablize_PitchRate[1]*10000000;    	 
		MPitch_Ki = (MPitch_Ki - MinPitch_Ki) / CPitch_Ki;
	    if(MPitch_Ki < 50) 
	    	MPitch_Ki = (float) (50 - (50 - MPitch_Ki) / 112.5 * 20);
	    
	   	// Scaled by 1e6 rather than 1e7, which gives the same ratio. Example: gain 0.65 gives
	   	// (0.65 - 0.52) / 0.0026 = 50%.
	   	float CPitch_Kd = CheckValueStablize_Pitch_Kd*1000000; 
		float MinPitch_Kd = MinValueStablize_Pitch_Kd*1000000;  
		float MPitch_Kd = Stablize_PitchRate[2]*1000000; 
		MPitch_Kd = (MPitch_Kd - MinPitch_Kd) / CPitch_Kd;
	    stablize_pitch_ki.setProgress(Math.round(MPitch_Ki));   
	    stablize_pitch_ki_value.setText(Integer.toString(Math.round(MPitch_Ki))+"%");
	    stablize_pitch_ki_value2.setText(Integer.toString(Math.round(MPitch_Ki))+"%");
	    stablize_pitch_kd.setProgress(Math.round(MPitch_Kd)); 
	    stablize_pitch_kd_value.setText(Integer.toString(Math.round(MPitch_Kd))+"%");
	    stablize_pitch_kd_value2.setText(Integer.toString(Math.round(MPitch_Kd))+"%");

	    float CYaw_Kp = CheckValueYaw*10000000;  
		float MinYaw_Kp = MinValueYaw*10000000;  
	    float MYaw_Kp = Stablize_YawRate[0]*10000000;    
      	MYaw_Kp = (MYaw_Kp - MinYaw_Kp) / CYaw_Kp;
		
	    float CYaw_Ki = CheckValueStablize_Yaw_Ki*10000000;  
		float MinYaw_Ki = MinValueStablize_Yaw_Ki*10000000;  
		float MYaw_Ki = Stablize_YawRate[1]*10000000; 
		MYaw_Ki = (MYaw_Ki - MinYaw_Ki) / CYaw_Ki;
		
		float CYaw_Kd = CheckValueStablize_Yaw_Kd*10000000; 
		float MinYaw_Kd = MinValueStablize_Yaw_Kd*10000000;  
		float MYaw_Kd = Stablize_YawRate[2]*10000000; 	 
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

    	// Example: gain 0.1 gives (10000 - 8310) / 86 = 19.65, which shows as 20%.
    	float CRollRate = CheckValueRoll*100000;  
		float MRollRate = MinValueRoll*100000;  
    	float SRoll = Stablize_RollRate[0]*100000; 
		SRoll = (SRoll - MRollRate) / CRollRate;
		// Above 50 the raw percent is halved, so raw 150 shows as 100%.
		if(SRoll>50.0f) SRoll = ((SRoll - 50.0f)/2)+50.0f;
		stablize_roll.setProgress(Math.round(SRoll)); 
		stablize_roll_value.setText(Integer.toString(Math.round(SRoll))+"%");
		stablize_roll_value2.setText(Integer.toString(Math.round(SRoll))+"%");

		float CPitchRate = CheckValueStablizeRate*100000; 
		float MPitchRate = MinValueStablizeRate*100000;  
		float SPitch = Stablize_PitchRate[0]*100000;
		SPitch = (SPitch - MPitchRate) / CPitchRate;
		if(SPitch>50.0f) SPitch= ((SPitch - 50.0f)/2)+50.0f;
		stablize_pitch.setProgress(Math.round(SPitch)); 
		stablize_pitch_value.setText(Integer.toString(Math.round(SPitch))+"%");
		stablize_pitch_value2.setText(Integer.toString(Math.round(SPitch))+"%");
	}
	
	/**
	 * Manual counterpart of updateStablizeGain. Here only yaw Kp and the roll and pitch rates get
	 * the above-50 halving; no value gets the below-50 squeeze.
	 */
	private void updateManualGain(){
		float CRoll_Ki = CheckValueManual_Roll_Ki*10000000;
		float MinRoll_Ki = MinValueManual_Roll_Ki*10000000;
		float MRoll_Ki = Manual_RollRate[1]*10000000;  			     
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
		MPitch_Ki = (MPitch_Ki - MinPitch_Ki) / CPitch_Ki;
	    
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
	    MYaw_Kp = (MYaw_Kp - MinYaw_Kp) / CYaw_Kp;
      	// Same halving above 50. Example: gain 1.7 gives (1.7 - 1.1) / 0.006 = raw 100, which
      	// shows as 75%.
      	if(MYaw_Kp>50.0f) MYaw_Kp= ((MYaw_Kp - 50.0f)/2)+50.0f;
      	
	    float CYaw_Ki = CheckValueManual_Yaw_Ki*10000000;  
		float MinYaw_Ki = MinValueManual_Yaw_Ki*10000000;  
		float MYaw_Ki = Manual_YawRate[1]*10000000; 
		MYaw_Ki = (MYaw_Ki - MinYaw_Ki) / CYaw_Ki;
		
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
		MRoll = (MRoll - MRollRate) / CRollRate;
		if(MRoll>50.0f) MRoll= ((MRoll - 50.0f)/2)+50.0f;
		
		float CPitchRate = CheckValuePitchRate*100000; 
		float MPitchRate = MinValuePitchRate*100000;  
		float MPitch = Manual_PitchRate[0]*100000;
		MPitch = (MPitch - MPitchRate) / CPitchRate;
		if(MPitch>50.0f) MPitch = ((MPitch - 50.0f)/2)+50.0f;
		
		// Roll and pitch sliders are set only after both values are computed, unlike the other
		// gains, which are set right after their own calculation.
		manual_roll.setProgress(Math.round(MRoll)); 
		manual_roll_value.setText(Integer.toString(Math.round(MRoll))+"%");
		manual_roll_value2.setText(Integer.toString(Math.round(MRoll))+"%");
		manual_pitch.setProgress(Math.round(MPitch)); 
		manual_pitch_value.setText(Integer.toString(Math.round(MPitch))+"%");
		manual_pitch_value2.setText(Integer.toString(Math.round(MPitch))+"%");

	}

	@Override
	public void onStop(){
		Log.d("MRSAdvance_StablizeGainDialog", "++ onStop ++");
		super.onStop();
	    	// Whenever isConfirm is false, every gain is put back from the backup taken in
	    	// updateUI, edited or not.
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
				// The restored arrays are handed back to MRS so that later reads such as
				// MRS.getStablize_RollRate() return the backed-up gains.
				MRS.setStablize_RollRate(Stablize_RollRate);
				MRS.setStablize_PitchRate(Stablize_PitchRate);
				MRS.setStablize_YawRate(Stablize_YawRate);
				MRS.setManual_RollRate(Manual_RollRate);
				MRS.setManual_PitchRate(Manual_PitchRate);
				MRS.setManual_YawRate(Manual_YawRate);
			}
		}

}
