/*
 * Shows a read-only summary of setup values and gain settings, read from the static MRS state and
 * the shared ParamDatas store, and offers two reset buttons. Each reset is confirmed through a
 * WarningDialog. On confirm, the matching listener writes default values into the arrays and
 * parameters, redraws the labels and, when a device is connected, sends each group in turn. Each
 * send sets a payload and a mode, then polls MRS.getMode() until it reads MRS.MODE_WAIT or
 * MRS.WAIT_LIMIT has passed. Between onStart and onStop a broadcast receiver repaints the LED
 * colour swatch whenever the UI-update broadcast arrives.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Parser;
import tw.com.pelvotix.mrs.struct.Property;
import tw.com.pelvotix.mrs.ui.WarningDialog;

public class ParameterFragment10 extends Fragment
{
	private static final String TAG = "MRSParameterFragment10";
	private static final boolean D = true;
	
	/**
	 * onCreateView hides or shows these two panels together, based only on MRS.getCheckAttitude().
	 */
	private LinearLayout gimbal_view;
	private LinearLayout attitude_view;	
	private TextView labelReceiver;
	private TextView labelGimbalMode;
	private TextView labelGimbalAngle;
	/**
	 * A plain View rather than a TextView, because only its background colour is used to show the
	 * LED colour.
	 */
	private View labelColor;
	private TextView labelCamera_image;
	private TextView labelCamera_photo;
	private TextView labelCamera_ev;	
	private TextView labelPower;
	private TextView labelVoltage;
	private TextView labelVoltageCell;
	private TextView labelStablize_YawRate;
	private TextView labelStablize_RollRate;
	private TextView labelStablize_PitchRate;
	private TextView labelStablize_Maximum_Roll;
	private TextView labelStablize_Maximum_Pitch;
	private TextView labelStablize_Speed_RollAngle;
	private TextView labelStablize_Speed_PitchAngle;
	private TextView labelStablize_Return_RollAngle;	
	private TextView labelManual_YawRate;
	private TextView labelManual_RollRate;
	private TextView labelManual_PitchRate;
	private TextView labelManual_Maximum_Roll;
	private TextView labelManual_Maximum_Pitch;
	private TextView labelManual_Ele_Maximum_Sport;
	private TextView labelManual_Ail_Maximum_Sport;

	/**
	 * These arrays are taken from the MRS getters once, when the fragment object is built. The
	 * gain-reset listener changes their elements and then hands them back through the matching MRS
	 * setters.
	 */
	private float[] Anglelimit=MRS.getAngleLimite();
	private float[] Stablize_RollAngle = MRS.getStablize_RollAngle();
	private float[] Stablize_PitchAngle = MRS.getStablize_PitchAngle();
	private float[] Stablize_YawRate = MRS.getStablize_YawRate();
	private float[] Stablize_RollRate = MRS.getStablize_RollRate();
	private float[] Stablize_PitchRate = MRS.getStablize_PitchRate();
	private float[] Manual_YawRate = MRS.getManual_YawRate();
	private float[] Manual_RollRate = MRS.getManual_RollRate();
	private float[] Manual_PitchRate = MRS.getManual_PitchRate();
	/**
	 * The indices follow the label code below: 0 to 2 are the stabilize roll, pitch and yaw rates,
	 * and 3 and 4 are the maximum roll and pitch, shown with 20 added. Indices 5 to 7 are the
	 * speed and return values, and 8 to 14 are the manual settings.
	 */
	private int[] defaultvalue=MRS.getPIDDefault();
	private byte[] Camera=MRS.getCamera();
	private float[] Gimbal_Para=MRS.getGimbalPara();
	/**
	 * Only indices 0 and 2 pick label text here. Any zero shows the app title and any other value
	 * shows the transmitter title. The setup reset writes 1 into every index.
	 */
	private byte[] Gimbal_enable=MRS.getGimbalEnable();
	
	private float CheckValueRoll = (float) 0.00086;
	/**
	 * Evaluated in double and then narrowed: 2000.0 / 35000 is about 0.05714.
	 */
	private float CheckValuePitch = (float) (2000.0 / 35000);
	private float CheckValueYaw = (float) 0.006;
	private float CheckValueStablizeRate = (float) 0.00064;
	private float CheckValueRollRate = (float) 0.00054;
	private float CheckValuePitchRate = (float) 0.00092;

	private float MinValueRoll = (float) 0.0831;
	private float MinValuePitch = (float) 4.0;
	private float MinValueYaw = (float) 1.1;
	private float MinValueStablizeRate = (float) 0.1084;
	private float MinValueRollRate = (float) 0.0899;
	private float MinValuePitchRate = (float) 0.1552;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		if(D) Log.d(TAG, "++ onCreate ++");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		if(D) Log.d(TAG, "++ onCreateView ++");
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.parameter_fragment10, container, false);
		
		gimbal_view = (LinearLayout) v.findViewById(R.id.ppf10_gimbal_view);
		attitude_view = (LinearLayout) v.findViewById(R.id.ppf10_attitude_view);
		
		labelReceiver = (TextView)v.findViewById(R.id.ppf10_receiver_info);
		labelGimbalMode = (TextView)v.findViewById(R.id.ppf10_gimbal_mode_info);
		labelGimbalAngle = (TextView)v.findViewById(R.id.ppf10_gimbal_angle_info);
		labelColor = v.findViewById(R.id.ppf10_led_info);
		labelPower = (TextView)v.findViewById(R.id.ppf10_power_info);
		labelVoltage = (TextView)v.findViewById(R.id.ppf10_voltage_info);
		labelVoltageCell = (TextView)v.findViewById(R.id.ppf10_voltage_cell);
		labelStablize_YawRate = (TextView)v.findViewById(R.id.ppf10_stablize_yawrate_info);
		labelStablize_RollRate = (TextView)v.findViewById(R.id.ppf10_stablize_rollrate_info);
		labelStablize_PitchRate = (TextView)v.findViewById(R.id.ppf10_stablize_pitchrate_info);
		labelStablize_Maximum_Roll = (TextView)v.findViewById(R.id.ppf10_stablize_maximum_roll_info);
		labelStablize_Maximum_Pitch = (TextView)v.findViewById(R.id.ppf10_stablize_maximum_pitch_info);
		labelStablize_Speed_RollAngle = (TextView)v.findViewById(R.id.ppf10_stablize_speed_rollangle_info);
		labelStablize_Speed_PitchAngle = (TextView)v.findViewById(R.id.ppf10_stablize_speed_pitchangle_info);
		labelStablize_Return_RollAngle = (TextView)v.findViewById(R.id.ppf10_stablize_return_rollangle_info);
		labelManual_RollRate= (TextView)v.findViewById(R.id.ppf10_manual_rollrate_info);
		labelManual_PitchRate= (TextView)v.findViewById(R.id.ppf10_manual_pitchrate_info);
		labelManual_YawRate= (TextView)v.findViewById(R.id.ppf10_manual_yawrate_info);
		labelManual_Maximum_Roll= (TextView)v.findViewById(R.id.ppf10_manual_maximum_roll_info);
		labelManual_Maximum_Pitch= (TextView)v.findViewById(R.id.ppf10_manual_maximum_pitch_info);
		labelManual_Ail_Maximum_Sport= (TextView)v.findViewById(R.id.ppf10_manual_maximum_big_roll_info);
		labelManual_Ele_Maximum_Sport= (TextView)v.findViewById(R.id.ppf10_manual_maximum_big_pitch_info);
		
		
		// Both panels are hidden when the attitude check is set.
		if (MRS.getCheckAttitude()==true)
     { 
   	  gimbal_view.setVisibility(View.GONE);
	  attitude_view.setVisibility(View.GONE);
     }
     else
     {
   	  gimbal_view.setVisibility(View.VISIBLE);
	  attitude_view.setVisibility(View.VISIBLE);
     }
		
		ParamDatas para = MRS.getParameter();
		/*****************
		 * initial receiver selection
		 */
		int name = Param.CMDSource.Idx;
		// Reads the stored value for the command-source parameter. ParserMCUtoUI converts it into
		// a list position, and the cast truncates that position to an int.
		float data = para.get(name);
		int position = (int) para.ParserMCUtoUI(name,data);

		// Positions 4 and 5 show the same string. Any position outside 0 to 7 leaves the label
		// with the text it has in the layout.
		switch(position) {
	        case 0: labelReceiver.setText(this.getString(R.string.spf1_receiver_type_0)); break;
	        case 1: labelReceiver.setText(this.getString(R.string.spf1_receiver_type_1));; break;
	        case 2: labelReceiver.setText(this.getString(R.string.spf1_receiver_type_2));; break;
	        case 3: labelReceiver.setText(this.getString(R.string.spf1_receiver_type_3));; break;
	        case 4: labelReceiver.setText(this.getString(R.string.spf1_receiver_type_8));; break;
	        case 5: labelReceiver.setText(this.getString(R.string.spf1_receiver_type_8));; break;
	        case 6: labelReceiver.setText(this.getString(R.string.spf1_receiver_type_6));; break;
	        case 7: labelReceiver.setText(this.getString(R.string.spf1_receiver_type_7));; break;
	        default: break;
        }
		
		// Index 0 drives the mode label and index 2 drives the angle label. Index 1 is not shown
		// on this page.
		if(Gimbal_enable[0]==0)
			labelGimbalMode.setText(R.string.ppf10_gimbal_app_title);
		else
			labelGimbalMode.setText(R.string.ppf10_gimbal_transmitter_title);
		
		if(Gimbal_enable[2]==0)
			labelGimbalAngle.setText(R.string.ppf10_gimbal_app_title);
		else
			labelGimbalAngle.setText(R.string.ppf10_gimbal_transmitter_title);
		
		// initial power off selection  
		int power = (int)para.get(Param.PowerOffTime.Idx)/60;
		// The power value above casts the stored off time to int first and then divides by 60 with
		// integer division, so 90 gives 1 and 59 gives 0.
		int powerEnable = (int)para.get(Param.PowerOffEnable.Idx);
		float voltage = 0;
		// A cell count of 3 or 0 shows the level-1 voltage, and any other count shows the level-2
		// voltage.
		if( (MRS.getCellCount() == 3) || (MRS.getCellCount() == 0) ){
			voltage = para.get(Param.LPLevel1_Voltage.Idx);
		}else{
			voltage = para.get(Param.LPLevel2_Voltage.Idx);
		}

		if(powerEnable == 0)
			labelPower.setText("OFF");
		else
			labelPower.setText(power+" "+getString(R.string.ppf7_power_off_time_units));	
		
		labelVoltage.setText(voltage+" V");
		// A cell count of 0 is displayed as 3S. Any other count is shown as it is.
		if(MRS.getCellCount() == 0)
			labelVoltageCell.setText("3S");
		else
			labelVoltageCell.setText(MRS.getCellCount()+"S");

		// initial color selection
		byte[] LEDColor  = MRS.getLEDcolor();
		// Java bytes are signed, so each colour byte is moved into the range 0 to 255 before
		// Color.rgb: -1 becomes 255 and -128 becomes 128.
		int[] color = new int[3];
		for (int i = 0; i < color.length; i++) {
            if (LEDColor[i] < 0)
            	color[i] = (int)LEDColor[i] + 256;
            else
            	color[i] = (int)LEDColor[i];
        }
		// Only the first three bytes of the LED colour array are read, so the array must hold at
		// least three.
		labelColor.setBackgroundColor(Color.rgb(color[0], color[1], color[2]));
		
		/**************************
		 * initial reset setup
		 **************************/
		Button btnSetupReset = (Button)v.findViewById(R.id.ppf10_reset_setup);
		// The click only opens the confirmation dialog. The reset itself runs in onClickSetupReset
		// when OK is pressed, and Cancel has a null listener.
		btnSetupReset.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{                 
                DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.warning_reset_content), getString(R.string.temp_warning_ok), onClickSetupReset, getString(R.string.temp_warning_cancel), null);
			    // The dialog is a framework DialogFragment, so it is shown through the activity's
			    // framework fragment manager, not the support one this fragment belongs to.
			    df.show(getActivity().getFragmentManager(), "Warning_Dialog");
			}
		});
		
		/**************************
		 * initial reset gain
		 **************************/
	
		labelStablize_YawRate.setText(defaultvalue[2]+"%");
		labelStablize_RollRate.setText(defaultvalue[0]+"%");
		labelStablize_PitchRate.setText(defaultvalue[1]+"%");
		// Maximum roll and pitch are shown as the stored value plus 20 degrees, so a stored 10 is
		// displayed as 30°.
		labelStablize_Maximum_Roll.setText((defaultvalue[3]+20)+"°");
		labelStablize_Maximum_Pitch.setText((defaultvalue[4]+20)+"°");
		labelStablize_Speed_RollAngle.setText(defaultvalue[5]+"%");
		labelStablize_Speed_PitchAngle.setText(defaultvalue[6]+"%");
		labelStablize_Return_RollAngle.setText(defaultvalue[7]+"%");
		labelManual_RollRate.setText(defaultvalue[8]+"%");
		labelManual_PitchRate.setText(defaultvalue[9]+"%");
		labelManual_YawRate.setText(defaultvalue[10]+"%");
		labelManual_Maximum_Roll.setText(defaultvalue[11]+"%");
		labelManual_Maximum_Pitch.setText(defaultvalue[12]+"%");
		labelManual_Ail_Maximum_Sport.setText(defaultvalue[13]+"%");
		labelManual_Ele_Maximum_Sport.setText(defaultvalue[14]+"%");
		
		// As with the setup button, this only asks for confirmation. onClickGainReset does the
		// work.
		Button btnGainReset = (Button)v.findViewById(R.id.ppf10_reset_gain);
		btnGainReset.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{   
                 DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.warning_reset_content), getString(R.string.temp_warning_ok), onClickGainReset, getString(R.string.temp_warning_cancel), null);
			     df.show(getActivity().getFragmentManager(), "Warning_Dialog");
			}
		});
		
		return v;
	}
	
	/**
	 * Runs on OK in the setup-reset dialog. It resets camera, gimbal, voltage, power-off, LED and
	 * receiver values, redraws their labels and, if a device is connected, sends them one step at
	 * a time.
	 */
	DialogInterface.OnClickListener onClickSetupReset = new DialogInterface.OnClickListener() 
	{
        public void onClick(DialogInterface dialog, int which)
        {
        	int i=0;
        	int name;
        	int position;
        	Property pro;
			// reset camera
			for(i=0;i<Camera.length;i++) 
			{
				// Every camera byte is cleared to zero before the whole array is handed to
				// MRS.setCamera.
				Camera[i]=0; 
			}
			MRS.setCamera(Camera);
	      
			// reset gimbal
			for(i=0;i<Gimbal_enable.length;i++) 
			{
				// With every entry set to 1, the gimbal labels below always show the transmitter
				// title after a reset.
				Gimbal_enable[i]=(byte) 1; // default enable 
			}
			MRS.setGimbalEnable(Gimbal_enable);
			
			// reset voltage alarm, power off time and power off enable
			ParamDatas para = MRS.getParameter();
			
			// Each parameter gets the default held by its Property. The labels below then read
			// these values back from the same ParamDatas.
			pro = para.getProperty(Param.LPLevel1_Voltage.Idx);
			para.set(Param.LPLevel1_Voltage.Idx,pro.getDefaultValue());
			pro = para.getProperty(Param.LPLevel2_Voltage.Idx);
			para.set(Param.LPLevel2_Voltage.Idx,pro.getDefaultValue());
			pro = para.getProperty(Param.PowerOffTime.Idx);
			para.set(Param.PowerOffTime.Idx,pro.getDefaultValue());
			para.set(Param.PowerOffTime.Idx,pro.getDefaultValue());
			pro = para.getProperty(Param.PowerOffEnable.Idx);
			para.set(Param.PowerOffEnable.Idx,pro.getDefaultValue());
			para.set(Param.PowerOffEnable.Idx,pro.getDefaultValue());
			
			// reset color
			byte[] fdata = new byte[8];
			
			// 0xFF & 0xFF is 255, and the byte cast stores it as -1. The refresh loop below turns
			// it back into 255. Bytes 0 and 2 stay 0, so the first three bytes read as 0, 255, 0.
			fdata[1] = (byte)(0xFF & 0xFF);
			fdata[3] = 1;
			fdata[4] = 1;
			fdata[5] = 1;
			fdata[6] = 1;
			fdata[7] = 1;
			
			MRS.setLEDcolor(fdata);
			
			// reset Receiver
	        name = Param.CMDSource.Idx;
	        pro = para.getProperty(name);
	        para.set(name,pro.getDefaultValue());	
	        // The position is computed from the default value, not read back from para. It is kept
	        // for MRS.setReceiver at the last device step.
	        position = (int)para.ParserMCUtoUI(name,pro.getDefaultValue());
	        switch(position) {
	        	case 0: labelReceiver.setText(ParameterFragment10.this.getString(R.string.spf1_receiver_type_0)); break;
	        	case 1: labelReceiver.setText(ParameterFragment10.this.getString(R.string.spf1_receiver_type_1));; break;
	        	case 2: labelReceiver.setText(ParameterFragment10.this.getString(R.string.spf1_receiver_type_2));; break;
	        	case 3: labelReceiver.setText(ParameterFragment10.this.getString(R.string.spf1_receiver_type_3));; break;
	        	case 4: labelReceiver.setText(ParameterFragment10.this.getString(R.string.spf1_receiver_type_8));; break;
	        	case 5: labelReceiver.setText(ParameterFragment10.this.getString(R.string.spf1_receiver_type_8));; break;
	        	case 6: labelReceiver.setText(ParameterFragment10.this.getString(R.string.spf1_receiver_type_6));; break;
	        	case 7: labelReceiver.setText(ParameterFragment10.this.getString(R.string.spf1_receiver_type_7));; break;
	        	default: break;
	         }
	        
			if(Gimbal_enable[0]==0)
				labelGimbalMode.setText(R.string.ppf10_gimbal_app_title);
			else
				labelGimbalMode.setText(R.string.ppf10_gimbal_transmitter_title);
			
			if(Gimbal_enable[2]==0)
				labelGimbalAngle.setText(R.string.ppf10_gimbal_app_title);
			else
				labelGimbalAngle.setText(R.string.ppf10_gimbal_transmitter_title);
			
		  // reset power off enable
		    int power = (int)para.get(Param.PowerOffTime.Idx)/60;
			int powerEnable = (int)para.get(Param.PowerOffEnable.Idx);
			// This always shows the level-1 voltage, whatever the cell count, unlike onCreateView.
			float voltage = para.get(Param.LPLevel1_Voltage.Idx);
			
			if(powerEnable == 0)
				labelPower.setText("OFF");
			else
				labelPower.setText(power+" "+getString(R.string.ppf7_power_off_time_units));	

			labelVoltage.setText(voltage+" V");
			
			// After this branch the cell count is either 0 or 3. Both are displayed as 3S.
			if(MRS.getCellCount() == 0)
			{
				labelVoltageCell.setText("3S");
				MRS.setCellCount(0);
			}
			else
			{
				// Only a non-zero cell count sets voltage 350 and forces the count to 3. A count
				// of 0 is written back unchanged.
				MRS.setVoltage(350);
				MRS.setCellCount(3);
				labelVoltageCell.setText(MRS.getCellCount()+"S");
			}

			// refresh color
			byte[] LEDColor  = MRS.getLEDcolor();
			int[] color = new int[3];
			for (i = 0; i < color.length; i++) {
	            if (LEDColor[i] < 0)
	            	color[i] = (int)LEDColor[i] + 256;
	            else
	            	color[i] = (int)LEDColor[i];
	        }
			labelColor.setBackgroundColor(Color.rgb(color[0], color[1], color[2]));

			// These flags are set whether or not a device is connected, so other MRS users see the
			// change even when nothing is sent.
			MRS.setUpdateUIFlag(true);
		  	MRS.setStopRadioFlag(true);

			// Without a connection only the local state and labels change. Nothing is sent and no
			// waiting happens.
			if( MRS.getDeviceConnectFlag()==true)
			{
				// The 8-byte payload holds the gimbal parameters as two-byte shorts, followed by
				// the enable bytes. Together they must fit in 8 bytes, or arraycopy throws
				// IndexOutOfBoundsException. Any bytes left over stay zero.
				byte[] cdata = FloatArrayToShortBytes(Gimbal_Para);
    			byte[] data = new byte[8];
				
    			System.arraycopy(cdata, 0, data, 0, cdata.length);
    			System.arraycopy(Gimbal_enable, 0, data, cdata.length, Gimbal_enable.length);
			
    			for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) // idle first, as before each step below
    				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
    			// The gimbal payload is stored before the mode changes, so it is already in place
    			// when MODE_GIMBAL is read.
    			MRS.setGimbal(data);
    			MRS.setMode(MRS.MODE_GIMBAL);
    			MRS.setStopRadioFlag(true);
			
    			// Mode 16 is treated as idle. This loop polls every 100 ms for at most
    			// MRS.WAIT_LIMIT, so the click handler goes on once something else sets the mode
    			// back to 16 or that time has passed. An interrupt is logged and polling continues.
    			for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
    	    	{
    	    	    if (MRS.getMode() != MRS.MODE_WAIT)
    	    	    {  		       
    	    	      try {
    	    		       Thread.sleep(100);
    	    	      } catch (InterruptedException e) {
    	    		       e.printStackTrace();
    		          }
    	    	    }
    	    	}
    			
				// Each following mode is set only after the previous one has read back 16 or
				// MRS.WAIT_LIMIT has passed. This keeps the steps in order: gimbal data (12), then
				// 21, 13 and 14, then the receiver with mode 8.
				MRS.setMode(MRS.MODE_VOLTAGE);
    			
				MRS.setStopRadioFlag(true);
    	    	
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
    	    	{
    	    	    if (MRS.getMode() != MRS.MODE_WAIT)
    	    	    {  		       
    	    	      try {
    	    		       Thread.sleep(100);
    	    	      } catch (InterruptedException e) {
    	    		       e.printStackTrace();
    		          }
    	    	    }
    	    	}
				 
				// The power-off step comes after the voltage step has returned to idle or timed
				// out. Its values come from the parameters reset above.
				MRS.setMode(MRS.MODE_POWER_OFF);
				MRS.setStopRadioFlag(true);
    	    	
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
    	    	{
    	    	    if (MRS.getMode() != MRS.MODE_WAIT)
    	    	    {  		       
    	    	      try {
    	    		       Thread.sleep(100);
    	    	      } catch (InterruptedException e) {
    	    		       e.printStackTrace();
    		          }
    	    	    }
    	    	}
				
				// Sent after the power-off step. The LED bytes were stored earlier through
				// MRS.setLEDcolor.
				MRS.setMode(MRS.MODE_SET_LED); 
				MRS.setStopRadioFlag(true);
    	    	
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
    	    	{
    	    	    if (MRS.getMode() != MRS.MODE_WAIT)
    	    	    {  		       
    	    	      try {
    	    		       Thread.sleep(100);
    	    	      } catch (InterruptedException e) {
    	    		       e.printStackTrace();
    		          }
    	    	    }
    	    	}
				
				// The receiver position is stored before the mode is set. No wait follows, so the
				// listener returns as soon as this mode is set.
				MRS.setReceiver(position);
    			MRS.setMode(MRS.MODE_RECEIVER_TYPE);
			}
        }
	};

	/**
	 * Runs on OK in the gain-reset dialog. It rewrites the label percentages, the PID triples, the
	 * angle limits and the angle ranges, redraws the labels and, if a device is connected, sends
	 * command 110 and then commands 112 to 119 in order.
	 */
	DialogInterface.OnClickListener onClickGainReset = new DialogInterface.OnClickListener() 
	{
        public void onClick(DialogInterface dialog, int which)
        {
			// Every label value starts at 50, and the lines below then override indices 2, 3, 4,
			// 10 and 7.
			for (int i=0;i<defaultvalue.length;i++) 
			{
				defaultvalue[i]=50;
			}
			defaultvalue[2]=35;
			defaultvalue[3]=defaultvalue[4]=30; // page 0's reading of the 500 sent below, shown as 50°
			
			if (MRS.getCheckAttitude()==false)
			{	
				// Index 10 becomes 35 only when the attitude check is off. Otherwise it stays at
				// 50.
				defaultvalue[10]=35;
			}
			
			// Each rate array gets three values, at indices 0, 1 and 2. Any later indices keep
			// their current contents.
			Stablize_RollRate[0]=(float) 0.1261;
			Stablize_RollRate[1]=(float) 0.5;
			Stablize_RollRate[2]=(float) 0.0035;
								
			Stablize_PitchRate[0]=(float) 0.1404;
			Stablize_PitchRate[1]=(float) 0.65;
			Stablize_PitchRate[2]=(float) 0.0060;
								 
			Stablize_YawRate[0]=(float) 1.3100;
			Stablize_YawRate[1]=(float) 0.752;
			Stablize_YawRate[2]=(float) 0;
								
			MRS.setStablize_RollRate(Stablize_RollRate);
			MRS.setStablize_PitchRate(Stablize_PitchRate);
			MRS.setStablize_YawRate(Stablize_YawRate);
			
			Manual_RollRate[0]=(float) 0.1169;
			Manual_RollRate[1]=(float) 0.7;
			// When the attitude check is on, index 2 of the manual roll and pitch arrays becomes 0
			// and manual yaw gets 1.4 and 0.9. When it is off, they get 0.0025, 0.0048 and 1.31
			// and 0.75.
			if (MRS.getCheckAttitude()==true)
		       Manual_RollRate[2]=(float) 0;
			else
			   Manual_RollRate[2]=(float) 0.0025;
			Manual_PitchRate[0]=(float) 0.2012;
			Manual_PitchRate[1]=(float) 0.98;
			
			if (MRS.getCheckAttitude()==true)
		      Manual_PitchRate[2]=(float) 0;
			else
		      Manual_PitchRate[2]=(float) 0.004800;
			
			if (MRS.getCheckAttitude()==true)
			{	
				Manual_YawRate[0]=(float) 1.4000;
				Manual_YawRate[1]=(float) 0.9000;
			}
		    else
			{
				Manual_YawRate[0]=(float) 1.3100;
				Manual_YawRate[1]=(float) 0.75;
			}
			
		   Manual_YawRate[2]=(float) 0;
								
		   MRS.setManual_RollRate(Manual_RollRate);
		   MRS.setManual_PitchRate(Manual_PitchRate);
		   MRS.setManual_YawRate(Manual_YawRate);

		   // Only indices 0, 1, 3, 4, 6, 7, 10 and 11 are reset. All other angle limits keep their
		   // current values. All of these values fit in a short for FloatArrayToShortBytes.
		   Anglelimit[0]=(float) 500.00;
		   Anglelimit[1]=(float) 500.00;
		   Anglelimit[3]=(float) 2000.00;
		   Anglelimit[4]=(float) 2000.00;
		   Anglelimit[6]=(float) 7000.00;
		   Anglelimit[7]=(float) 7000.00;
		   Anglelimit[10]=(float) 1000.00;
		   Anglelimit[11]=(float) 1000.00;
			
		   MRS.setAngleLimit(Anglelimit);

		   // Set after the first loop and before the labels are drawn, so the return roll-angle
		   // label shows 100% rather than 50%.
		   defaultvalue[7]=100;
		   // Indices 4 and 5 get a symmetric range of -450 to 450. These arrays are sent later as
		   // 4-byte floats, not as shorts.
		   Stablize_RollAngle[4]=(float) -450.00;
		   Stablize_RollAngle[5]=(float) 450.00;
		   MRS.setStablize_RollAngle(Stablize_RollAngle);
		   
		   {	
		     Stablize_PitchAngle[4]=(float) -450.00;
		     Stablize_PitchAngle[5]=(float) 450.00;
			 MRS.setStablize_PitchAngle(Stablize_PitchAngle);
		   }
		   
		   // The same formulas as in onCreateView. The result is yaw 35%, roll and pitch 50%, and
		   // maximum roll and pitch 50°.
		   labelStablize_YawRate.setText(defaultvalue[2]+"%");
		   labelStablize_RollRate.setText(defaultvalue[0]+"%");
		   labelStablize_PitchRate.setText(defaultvalue[1]+"%");
		   labelStablize_Maximum_Roll.setText((defaultvalue[3]+20)+"°");
		   labelStablize_Maximum_Pitch.setText((defaultvalue[4]+20)+"°");
		   labelStablize_Speed_RollAngle.setText(defaultvalue[5]+"%");
		   labelStablize_Speed_PitchAngle.setText(defaultvalue[6]+"%");
		   labelStablize_Return_RollAngle.setText(defaultvalue[7]+"%");
		   labelManual_RollRate.setText(defaultvalue[8]+"%");
		   labelManual_PitchRate.setText(defaultvalue[9]+"%");
		   labelManual_YawRate.setText(defaultvalue[10]+"%");
		   labelManual_Maximum_Roll.setText(defaultvalue[11]+"%");
		   labelManual_Maximum_Pitch.setText(defaultvalue[12]+"%");
		   labelManual_Ail_Maximum_Sport.setText(defaultvalue[13]+"%");
		   labelManual_Ele_Maximum_Sport.setText(defaultvalue[14]+"%");
		  
		   
		    // This is set even when no device is connected, and before any waiting starts.
		    MRS.setStopRadioFlag(true);
			
			if( MRS.getDeviceConnectFlag()==true)
			{
			    // Waits for idle before the first command, so an earlier operation still in
			    // progress is not overwritten.
			    for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
			    	{
			    	    if (MRS.getMode() != MRS.MODE_WAIT)
			    	    {                   
			    	      try {
			    		       Thread.sleep(100);
			    	      } catch (InterruptedException e) {
			    		       e.printStackTrace();
				          }
			    	    }
			    	}   
				
			    // The angle step needs three calls in this order: the command number, then the
			    // short-encoded limits, then the mode. The device handler reads them after the
			    // mode changes.
			    MRS.setCommand(110);
				MRS.setAnglePara(FloatArrayToShortBytes(Anglelimit));
			    MRS.setMode(MRS.MODE_ANGLE_LIMIT);
				
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
				{
				   if (MRS.getMode() != MRS.MODE_WAIT)
				   {                   
				      try {
				         Thread.sleep(100);
				      } catch (InterruptedException e) {
				         e.printStackTrace();
					  }
				   }
				}
				
				MRS.setCommand(112); // roll angle
				// floatArrayToByteArray picks the floats to encode from MRS.getCommand().
				// setCommand(112) must therefore come first, or a different array is sent.
				MRS.setPIDParameter(floatArrayToByteArray(Stablize_RollAngle,MRS.getStablize_RollAngle_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);	    
				
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
			    	{
				    if (MRS.getMode() != MRS.MODE_WAIT)
				        {                   
				    	   try {
				    		   Thread.sleep(100);
				           } catch (InterruptedException e) {
				    		   e.printStackTrace();
					       }
    				}
			    	}     
				
				{	
					MRS.setCommand(113); // pitch angle
		      		// Command 113 was set just above, so the encoder picks the pitch-angle array
		      		// and the pitch-angle enable byte.
		      		MRS.setPIDParameter(floatArrayToByteArray(Stablize_PitchAngle,MRS.getStablize_PitchAngle_enable()));
					MRS.setMode(MRS.MODE_PIDPARAMETER);	    
					for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
				    {
					     if (MRS.getMode() != MRS.MODE_WAIT)
					     {                   
					    	  try {
						         Thread.sleep(100);
					           } catch (InterruptedException e) {
						         e.printStackTrace();
						  }
					       }
				    }     
				}
				
				MRS.setCommand(114); // yaw rate
		        // Each remaining step repeats the same pattern: set the command, encode, set the
		        // mode, then wait for idle before the next command.
		        MRS.setPIDParameter(floatArrayToByteArray(Stablize_YawRate,MRS.getStablize_YawRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);	    
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
			    	{
				    if (MRS.getMode() != MRS.MODE_WAIT)
				        {                   
				    	   try {
				    		   Thread.sleep(100);
				           } catch (InterruptedException e) {
				    		   e.printStackTrace();
					       }
    				}
			    	}     
				
				MRS.setCommand(115); //roll rate
		        MRS.setPIDParameter(floatArrayToByteArray(Stablize_RollRate,MRS.getStablize_RollRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);	    
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
			    	{
				    if (MRS.getMode() != MRS.MODE_WAIT)
				        {                   
				    	   try {
				    		   Thread.sleep(100);
				           } catch (InterruptedException e) {
				    		   e.printStackTrace();
					       }
    				}
			    	}     
				
				MRS.setCommand(116); //pitch rate
		        MRS.setPIDParameter(floatArrayToByteArray(Stablize_PitchRate,MRS.getStablize_PitchRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);	    
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
			    	{
				    if (MRS.getMode() != MRS.MODE_WAIT)
				        {                   
				    	   try {
				    		   Thread.sleep(100);
				           } catch (InterruptedException e) {
				    		   e.printStackTrace();
					       }
    				}
			    	}     
				
				MRS.setCommand(117);
		        MRS.setPIDParameter(floatArrayToByteArray(Manual_RollRate,MRS.getManual_RollRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);	    
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
			    	{
				    if (MRS.getMode() != MRS.MODE_WAIT)
				        {                   
				    	   try {
				    		   Thread.sleep(100);
				           } catch (InterruptedException e) {
				    		   e.printStackTrace();
					       }
    				}
			    	}     
				
				MRS.setCommand(118);
		        MRS.setPIDParameter(floatArrayToByteArray(Manual_PitchRate,MRS.getManual_PitchRate_enable()));
				MRS.setMode(MRS.MODE_PIDPARAMETER);	    
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)//while mode is not idle wait
			    	{
				    if (MRS.getMode() != MRS.MODE_WAIT)
				        {                   
				    	   try {
				    		   Thread.sleep(100);
				           } catch (InterruptedException e) {
				    		   e.printStackTrace();
					       }
    				}
			    	}     
				
				MRS.setCommand(119);
		        MRS.setPIDParameter(floatArrayToByteArray(Manual_YawRate,MRS.getManual_YawRate_enable()));
				// The last step is set without a wait, so the listener returns while command 119
				// may still be in progress.
				MRS.setMode(MRS.MODE_PIDPARAMETER);	    
			}
        }
	};
	
	/**
	 * Casts each float to short, which truncates toward zero, so 500.7 becomes 500. It packs the
	 * shorts into bytes with Parser.ShortToByteArray and returns them after
	 * Parser.SwapByteArrayOrderType with the short order type. Values outside -32768 to 32767 do
	 * not keep their value after the cast.
	 */
	private byte[] FloatArrayToShortBytes(float[] Data)
	{
		short[] cdata= new short[Data.length];
		byte[] bs= new byte[Data.length*2];
		for(int i=0;i<cdata.length;i++) 
			  cdata[i]=(short)Data[i]; 
		// The array allocated above is replaced by the array Parser returns.
		bs = Parser.ShortToByteArray(cdata);	
		
		return Parser.SwapByteArrayOrderType(bs, Parser.ORDER_TYPE_SHORT);
	}
		
	/**
	 * Returns the float bytes of the array that MRS.getCommand() selects, after the float
	 * byte-order swap, followed by four bytes: the enable flag and then three zeros. With nine
	 * floats that is 36 bytes plus 4, so 40 in all.
	 */
	private byte[] floatArrayToByteArray(float[] floatdata, byte enable) 
	{
		// This 36-byte buffer is replaced by the encoded array below. The output size is still
		// fixed at 36 plus 4.
		byte[] fdata = new byte[36];
		byte[] cdata = new byte[4];;
		cdata[0]=enable;
		byte[] data = new byte[fdata.length+cdata.length];
	    float[] floatData= new float[9];
	       
		// Commands 112 to 119 each select one MRS getter. For any other command floatData stays a
		// new array of nine zeros, so 36 zero bytes are encoded.
		if(MRS.getCommand()==112)
			floatData=MRS.getStablize_RollAngle();
	    else if(MRS.getCommand()==113)
	    	floatData=MRS.getStablize_PitchAngle();
	    else if(MRS.getCommand()==114)
	    	floatData=MRS.getStablize_YawRate();
	    else if(MRS.getCommand()==115)
	    	floatData=MRS.getStablize_RollRate();
	    else if(MRS.getCommand()==116)
	    	floatData=MRS.getStablize_PitchRate();
	    else if(MRS.getCommand()==117)
	    	floatData=MRS.getManual_RollRate();
	    else if(MRS.getCommand()==118)
	    	floatData=MRS.getManual_PitchRate();
	    else if(MRS.getCommand()==119)
	    	floatData=MRS.getManual_YawRate();
	  
		fdata = Parser.FloatArrayToByteArray(floatData);
		fdata = Parser.SwapByteArrayOrderType(fdata, Parser.ORDER_TYPE_FLOAT);//swap data
					
		// The encoded floats must be no longer than 36 bytes, or the second copy throws. If they
		// are shorter, the enable bytes follow them directly and the tail stays zero.
		System.arraycopy(fdata, 0, data, 0, fdata.length);
	 	System.arraycopy(cdata, 0, data, fdata.length, cdata.length);
				
		return	data;				
	 }
	
	@Override
	public void onStart() 
	{
		if(D) Log.d(TAG, "++ onStart ++");
		super.onStart();
		// Registered in onStart and unregistered in onStop, so broadcasts update labelColor only
		// while the fragment is started. The two calls must stay paired, because unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		this.getActivity().registerReceiver(mBroadcast, new IntentFilter(MRS.BROADCAST_MESSAGE_UPDATE_UI));
	}

	@Override
	public void onDestroy() 
	{
		if(D) Log.d(TAG, "++ onDestroy ++");
		super.onDestroy();
	}

	@Override
	public void onStop() 
	{
		if(D) Log.d(TAG, "++ onStop ++");
		super.onStop();
		// Matches the registerReceiver call in onStart, so the receiver stops before the view can
		// be torn down.
		this.getActivity().unregisterReceiver(mBroadcast);
	}
	
	/**
	 * Handles only the UI-update action, and on it repaints only the LED swatch. The other labels
	 * are not refreshed from here.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context mContext, Intent mIntent)
	    {
		   // Checks the action again even though the filter only lets this action through. Any
		   // other intent is ignored.
		   if(MRS.BROADCAST_MESSAGE_UPDATE_UI.equals(mIntent.getAction()))
		   {
			    // update color
		   		byte[] LEDColor = MRS.getLEDcolor();
			    int[] color = new int[3];
			       for (int i = 0; i < color.length; i++) {
			            if (LEDColor[i] < 0)
			            	color[i] = (int)LEDColor[i] + 256;
			            else
			            	color[i] = (int)LEDColor[i];
			        }
			    // Uses the same signed-to-unsigned conversion as onCreateView, so the swatch shows
			    // the colour currently held in MRS.
			    labelColor.setBackgroundColor(Color.rgb(color[0], color[1], color[2]));
			    
			}
		 }
	};
}
