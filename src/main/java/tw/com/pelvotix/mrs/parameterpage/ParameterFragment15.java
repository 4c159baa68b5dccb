/*
 * Lets the user adjust two offsets, left and back, and start a gyroscope calibration on the
 * connected device, with all shared state kept in MRS. Each seekbar step is 40 units in MRS's
 * accelerometer array: every seekbar or plus/minus change writes the array back at once, and
 * updateUI maps it back to seekbar positions when the fragment starts. The calibration button
 * opens a warning dialog whose OK handler waits for MRS's wait mode, sets the gyroscope flags and
 * mode, shows a spinner and disables the controls. mBroadcast then reads the result from the next
 * UI-update broadcast, reports success or failure, and enables the controls again. onStart
 * registers the receivers and sets command 203; onStop unregisters them and sets command 202.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.DialogFragment;
import android.app.ProgressDialog;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.ui.WarningDialog;

public class ParameterFragment15 extends Fragment 
{
	private static final String TAG = "MRSParameterFragment15";
    /**
     * Turns the lifecycle debug logs tagged with TAG on or off.
     */
    private static final boolean D = true;
    private LinearLayout gyro_view;
    private TextView left_value;
    private TextView back_value;
    private SeekBar left_seekbar;
    private SeekBar back_seekbar;
    private Button Calibration;
    private Button left_minus;
    private Button left_plus;
    private Button back_minus;
    private Button back_plus;
    private boolean CalibrationFlag = true;
    /**
     * Working array read from MRS: index 0 holds the left offset and index 1 the back offset, each
     * 40 times the seekbar step. updateUI reloads it, and every edit passes it back through
     * MRS.setAccelerometer.
     */
    private float[] accelerometer = MRS.getAccelerometer();
    private ProgressDialog progressDialog;
    
    DialogInterface.OnClickListener onClickGyroCalibrationReset = new DialogInterface.OnClickListener()
    {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			// The stop-radio flag is set before the connection check, so it is set even when
			// nothing is sent.
			MRS.setStopRadioFlag(true);
			
			if ( MRS.getDeviceConnectFlag() == true )
			{
				// Nothing is sent until MRS reports mode 16 or MRS.WAIT_LIMIT has passed. It polls
				// every 100 ms, and an interrupt is only logged, so the wait goes on.
				for ( int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100 )
    			{
    				if ( MRS.getMode() != MRS.MODE_WAIT )
        			{
    					try 
        				{
        				    Thread.sleep(100);
        				} 
        				catch ( InterruptedException e ) 
        				{
        				    e.printStackTrace();
        				}
        			}
    			}
				
				// The dialog flag must be set before the mode switch, so that mBroadcast treats
				// the next UI-update broadcast as this calibration's result.
				MRS.setGyroscopeDialogFlag(true);
				MRS.setGyroscope(1);
				MRS.setMode(MRS.MODE_GYROSCOPE);
				progressDialog.show();
				
				// Every offset control stays disabled until mBroadcast enables it again, so the
				// offsets cannot change while calibration runs.
				Calibration.setEnabled(false);
				
				left_minus.setEnabled(false);
				left_plus.setEnabled(false);
				left_seekbar.setEnabled(false);
				
				back_minus.setEnabled(false);
				back_plus.setEnabled(false);
				back_seekbar.setEnabled(false);
			}
		}    	
    };
    
    /**
     * Works like onClickGyroCalibrationReset but passes 0 to setGyroscope and disables only the
     * calibration button. mBroadcast still enables all the controls afterwards.
     */
    DialogInterface.OnClickListener onClickGyroReset = new DialogInterface.OnClickListener()
    {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			MRS.setStopRadioFlag(true);
			
			if ( MRS.getDeviceConnectFlag() == true )
			{
				for ( int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100 )
    			{
    				if ( MRS.getMode() != MRS.MODE_WAIT )
        			{
    					try 
        				{
        				    Thread.sleep(100);
        				} 
        				catch ( InterruptedException e ) 
        				{
        				    e.printStackTrace();
        				}
        			}
    			}
				
				MRS.setGyroscopeDialogFlag(true);
				MRS.setGyroscope(0);
				MRS.setMode(MRS.MODE_GYROSCOPE);
				progressDialog.show();
				
				Calibration.setEnabled(false);
			}
		}    	
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(D) Log.d(TAG, "++ onCreate ++");
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        if(D) Log.d(TAG, "++ onCreateView ++");
        
        View v = inflater.inflate(R.layout.parameter_fragment15,container,false);
        
        gyro_view = (LinearLayout)v.findViewById(R.id.ppf15_gyro_view);
        Calibration = (Button)v.findViewById(R.id.ppf15_calibration);
        left_seekbar = (SeekBar)v.findViewById(R.id.ppf15_calibration_left_seekbar);
        back_seekbar = (SeekBar)v.findViewById(R.id.ppf15_calibration_back_seekbar);
        left_value = (TextView)v.findViewById(R.id.ppf15_calibration_left_value);
        back_value = (TextView)v.findViewById(R.id.ppf15_calibration_back_value);
        left_minus = (Button)v.findViewById(R.id.ppf15_calibration_left_minus);
        left_plus = (Button)v.findViewById(R.id.ppf15_calibration_left_plus);
        back_minus = (Button)v.findViewById(R.id.ppf15_calibration_back_minus);
        back_plus = (Button)v.findViewById(R.id.ppf15_calibration_back_plus);
        Button sendParameter = (Button)v.findViewById(R.id.ppf15_btn_send);
        // mBroadcast is the only code that dismisses this spinner, so it stays up until a result
        // broadcast arrives while the dialog flag is set.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage( getString( R.string.setting ) );
        
        // When the attitude check is set, the gyro_view group and the send button are hidden.
        if ( MRS.getCheckAttitude() == true )
        {
        	gyro_view.setVisibility(View.GONE);
        	sendParameter.setVisibility(View.GONE);
        }
        else
        {
        	gyro_view.setVisibility(View.VISIBLE);
        	sendParameter.setVisibility(View.VISIBLE);
        }

        Calibration.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// OK runs onClickGyroCalibrationReset. Cancel passes a null listener, so nothing
				// is sent.
				DialogFragment df = WarningDialog.newInstance(
	    				getString(R.string.temp_warning_title_1) ,
	    				getString(R.string.ppf15_calibration_warning_message),
	    				getString(R.string.temp_warning_ok) ,
	    				onClickGyroCalibrationReset,
	    				getString(R.string.temp_warning_cancel),
	    				null);
	        	df.show(getActivity().getFragmentManager(), "Warning_Dialog");
			}
		});
        
        left_seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
        {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				// The value is written only when the drag ends. Progress 13 gives (13 - 10) * 40 =
				// 120, and progress 0 gives -400.
				accelerometer[0] = (left_seekbar.getProgress() - 10) * 40;
	        	MRS.setAccelerometer(accelerometer);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// The label shows the step offset, so progress 13 shows "3". This also runs for
				// programmatic setProgress calls, which keeps the label in step with the buttons
				// and updateUI.
				left_value.setText( progress - 10 + "" );
			}
		});
        
        left_minus.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// SeekBar clamps progress to its range, so at zero a further minus click writes
				// the same value again.
				left_seekbar.setProgress(left_seekbar.getProgress() - 1);
				accelerometer[0] = (left_seekbar.getProgress() - 10) * 40;
	        	MRS.setAccelerometer(accelerometer);
			}
		});
        
        left_plus.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Progress is re-read after setProgress, so the stored value matches the clamped
				// position, not the requested one.
				left_seekbar.setProgress(left_seekbar.getProgress() + 1);
				accelerometer[0] = (left_seekbar.getProgress() - 10) * 40;
	        	MRS.setAccelerometer(accelerometer);
			}
		});
        
        back_seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
        {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				// Same mapping as the left bar, stored in index 1.
				accelerometer[1] = (back_seekbar.getProgress() - 10) * 40;
	        	MRS.setAccelerometer(accelerometer);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				back_value.setText( progress - 10 + "" );
			}
		});
        
        back_minus.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				back_seekbar.setProgress(back_seekbar.getProgress() - 1);
				accelerometer[1] = (back_seekbar.getProgress() - 10) * 40;
	        	MRS.setAccelerometer(accelerometer);
			}
		});
        
        back_plus.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				back_seekbar.setProgress(back_seekbar.getProgress() + 1);
				accelerometer[1] = (back_seekbar.getProgress() - 10) * 40;
	        	MRS.setAccelerometer(accelerometer);
			}
		});
        
        // Each change has already been pushed to MRS, so this handler only waits for wait mode and
        // then switches to accelerometer mode. It sets no dialog flag and shows no spinner.
        sendParameter.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				MRS.setStopRadioFlag(true);
				
				if ( MRS.getDeviceConnectFlag() == true )
				{
					for ( int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100 )
	    			{
	    				if ( MRS.getMode() != MRS.MODE_WAIT )
	        			{
	    					try 
	        				{
	        				    Thread.sleep(100);
	        				} 
	        				catch ( InterruptedException e ) 
	        				{
	        				    e.printStackTrace();
	        				}
	        			}
	    			}
					
					MRS.setMode(MRS.MODE_ACCELEROMETER);
				}
			}
		});

        return v;
    }
    
    @Override
    public void onStart() 
    {
        if(D) Log.d(TAG, "++ onStart ++");
        super.onStart(); 
        
        // These registrations must stay paired with the unregister calls in onStop. Unregistering
        // a receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(mBroadcast, new IntentFilter(MRS.BROADCAST_MESSAGE_UPDATE_UI));
    	//註冊BroadcastReceiver
    	getActivity().registerReceiver(mBroadcast2, new IntentFilter(MRS.BROADCAST_MESSAGE_RADIO));
    	
    	// The command is set to 203 while the fragment is visible; onStop sets it to 202.
    	MRS.setCommand(203);
    	
    	// The controls reload from MRS on every start, so values changed elsewhere appear here.
    	updateUI();
    }
    
    private void updateUI() 
    {
    	// Update to ui
    	accelerometer = MRS.getAccelerometer();
    	
    	// Inverse of the seekbar mapping: 120 gives 3 + 10 = 13. The int cast truncates toward
    	// zero, so 130 also gives 13, and -50 gives -1 + 10 = 9.
    	left_seekbar.setProgress( (int)(accelerometer[0]/40) + 10 );
    	left_value.setText( (left_seekbar.getProgress() - 10) + "" );
    	back_seekbar.setProgress( (int)(accelerometer[1]/40) + 10 );
    	back_value.setText( (back_seekbar.getProgress() - 10) + "" );
	}
    
    /**
     * Handles only UI-update broadcasts that arrive while the device is connected and a
     * calibration is pending. Any other broadcast is ignored.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context mContext, Intent mIntent)
		{
			if ( MRS.BROADCAST_MESSAGE_UPDATE_UI.equals(mIntent.getAction()) )
			{
				if ( MRS.getDeviceConnectFlag() == true )
				{
					if ( MRS.getGyroscopeDialogFlag() == true )
					{
						// The flag is cleared first so each calibration result is handled only
						// once. Later UI updates are ignored until a reset handler sets the flag
						// again.
						MRS.setGyroscopeDialogFlag(false);
						
						if ( MRS.getGyroscopeFlag() == true )
						{
							// The success flag is cleared so the next calibration starts from
							// false.
							MRS.setGyroscopeFlag(false);
							
							progressDialog.dismiss();
							
				    		DialogFragment df = WarningDialog.newInstance(
				    				getString(R.string.temp_warning_title_1),
				    				getString(R.string.ppf15_calibration) + getString(R.string.success),
				    				getString(R.string.temp_warning_ok),
				    				null,
				    				null,
				    				null);
				        	df.show(getActivity().getFragmentManager(), "Warning_Dialog");
							
							Calibration.setEnabled(true);
							
							left_minus.setEnabled(true);
							left_plus.setEnabled(true);
							left_seekbar.setEnabled(true);
							
							back_minus.setEnabled(true);
							back_plus.setEnabled(true);
							back_seekbar.setEnabled(true);
						}
						else
						{
							// The failure path dismisses the spinner and enables the controls just
							// like success does, so the user can try again.
							progressDialog.dismiss();
							
				    		DialogFragment df = WarningDialog.newInstance(
				    				getString(R.string.temp_warning_title_1),
				    				getString(R.string.ppf15_calibration) + getString(R.string.fail),
				    				getString(R.string.temp_warning_ok),
				    				null,
				    				null,
				    				null);
				        	df.show(getActivity().getFragmentManager(), "Warning_Dialog");
				        	
				        	Calibration.setEnabled(true);
				        	
				        	left_minus.setEnabled(true);
							left_plus.setEnabled(true);
							left_seekbar.setEnabled(true);
							
							back_minus.setEnabled(true);
							back_plus.setEnabled(true);
							back_seekbar.setEnabled(true);
						}
					}
				}
			}
		}
	};
	
	private BroadcastReceiver mBroadcast2 = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context mContext, Intent mIntent)
		{
			if ( MRS.BROADCAST_MESSAGE_RADIO.equals(mIntent.getAction()) )
			{

			}
		}
	};
	
    @Override
    public void onDestroy() {
        if(D) Log.d(TAG, "++ onDestroy ++");
        super.onDestroy();
    
    }
    @Override
    public void onStop() {
        if(D) Log.d(TAG, "++ onStop ++");
        super.onStop();
        // Removing both receivers here matches their registration in onStart.
        getActivity().unregisterReceiver(mBroadcast);
		getActivity().unregisterReceiver(mBroadcast2);
		// Sets command 202 when the fragment stops, the counterpart of 203 in onStart.
		MRS.setCommand(202);
    }
}
