/*
 * Shows a motor-test page where one button opens a warning dialog, and only confirming it puts the
 * device into motor mode. Confirming stops auto update, waits for the device to reach MODE_WAIT,
 * and then sets motor 0 and MODE_MOTOR. Each time the page starts, the device is put back into
 * MODE_UPDATE_UI.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.ui.WarningDialog;

                                      // Motor Test

public class ParameterFragment11 extends Fragment {
	private final static String TAG = "MRSParameterFragment11";
    private static final boolean D = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if(D) Log.d(TAG,"++ onCreate ++");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(D) Log.d(TAG,"++ onCreateView ++");
		
		View v = inflater.inflate(R.layout.parameter_fragment11, container, false);
		
		Button btnMotorTest = (Button) v.findViewById(R.id.ppf11_motor_test);
		
		// Motor test
		btnMotorTest.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Pop motor test dialog
				DialogInterface.OnClickListener onClickSure = new DialogInterface.OnClickListener() {
			   	 @Override
			    public void onClick(DialogInterface dialog, int which) {
			   		// Stop auto update
					MRS.setStopRadioFlag(true);
			   		
			    	// When no device is connected, confirming only sets the stop flag and never
			    	// changes the mode.
			    	if(MRS.getDeviceConnectFlag()){
			       		// Polling device mode until ready, for at most MRS.WAIT_LIMIT
			    		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
			    		{
			    			if(MRS.getMode() != MRS.MODE_WAIT)
			    			{
			    				try {
									// Each pass sleeps 100 ms and adds 100 to waited. With a
									// WAIT_LIMIT of 1000, the loop gives up after about ten sleeps
									// and still goes on to set motor mode, even if MODE_WAIT was
									// never reached.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
			    			}
			    		}
			    		
			    		// Set device mode according to motor test
			    		MRS.setMotor(0);
			    		MRS.setMode(MRS.MODE_MOTOR);
			    		
			    	}
			   	 }
			    };
				
			    // The cancel button is given a null listener, so cancelling runs none of the
			    // device code in onClickSure.
			    DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.ppf11_motor_test_warning_message), getString(R.string.temp_warning_ok), onClickSure, getString(R.string.temp_warning_cancel), null);
			    // The activity's framework FragmentManager is used here because WarningDialog is
			    // an android.app.DialogFragment, while this page is a support Fragment.
			    df.show(getActivity().getFragmentManager(), "Warning_Dialog");
			}
			
		});
		
		return v;
	}
	
	@Override
	public void onStart() {
		
		if(D) Log.d(TAG,"++ onStart ++");
		
		super.onStart();
		
		// Set device mode according to motor test editor
		MRS.setMode(MRS.MODE_UPDATE_UI);
	}
	
	@Override
	public void onDestroy() {
		
		if(D) Log.d(TAG,"++ onDestroy ++");
		
		super.onDestroy();
	}

	@Override
	public void onStop() {
		
		if(D) Log.d(TAG,"++ onStop ++");
		
		super.onStop();
	}
}
