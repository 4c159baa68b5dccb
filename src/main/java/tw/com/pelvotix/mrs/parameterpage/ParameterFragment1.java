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
import android.widget.ImageButton;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.ui.WarningDialog;

                                     // Receiver

public class ParameterFragment1 extends Fragment {
	private final static String TAG = "MRSParameterFragment1";
    private static final boolean D = true;
    
	/**
	 * Indexed by button position, not by receiver type: types 5, 6 and 7 sit at positions 4, 5 and
	 * 6.
	 */
	private ImageButton[] buttons;
	private Button Spektrum_Binding;
	
	// Currently selected receiver type
	private int select = 0;

    /**
     * This listener puts the device into Spektrum binding (mode 24) once the mode reads 16. It
     * then arms the dialog flag so the next update_ui broadcast reports the result.
     */
    DialogInterface.OnClickListener onClickSpektrumBinding = new DialogInterface.OnClickListener() {
   	 @Override
    public void onClick(DialogInterface dialog, int which) {			    	      
   		// Stop auto update
   		MRS.setStopRadioFlag(true);
   		
    	if(MRS.getDeviceConnectFlag()){
       		// Polling device mode until ready, at most MRS.WAIT_LIMIT
    		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
    		{
    			if(MRS.getMode() != MRS.MODE_WAIT)
    			{
    				try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    		}
    		
    		// Start Spektrum binding
    		MRS.setSpektrum(1);
    		MRS.setMode(MRS.MODE_SPEKTRUM);
    		
    		// Set Spektrum dialog flag to true
    		MRS.setSpektrumDialogFlag(true);
    	}
   	 }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if(D) Log.d(TAG,"++ onCreate ++");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(D) Log.d(TAG,"++ onCreateView ++");
		
		View v = inflater.inflate(R.layout.parameter_fragment1, container, false);
		
		buttons = new ImageButton[7];
		
		buttons[0] = (ImageButton) v.findViewById(R.id.receiver_type1);
		buttons[1] = (ImageButton) v.findViewById(R.id.receiver_type2);
		buttons[2] = (ImageButton) v.findViewById(R.id.receiver_type3);
		buttons[3] = (ImageButton) v.findViewById(R.id.receiver_type4);
		buttons[4] = (ImageButton) v.findViewById(R.id.receiver_type6);
		buttons[5] = (ImageButton) v.findViewById(R.id.receiver_type7);
		buttons[6] = (ImageButton) v.findViewById(R.id.receiver_type8);
		
		Button sendParameter = (Button) v.findViewById(R.id.pf1_btn_send);
		
		Spektrum_Binding = (Button) v.findViewById(R.id.pf1_btn_spektrum);
		
		// Configuring button's click event
		
		// Receiver Type
		buttons[0].setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				select = 0;
				setReceiverTypeMode();
			}
		});
		buttons[1].setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				select = 1;
				setReceiverTypeMode();
			}
		});
		buttons[2].setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				select = 2;
				setReceiverTypeMode();
			}
		});
		buttons[3].setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				select = 3;
				setReceiverTypeMode();
			}
		});
		
		buttons[4].setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Type 4 is skipped, so the fifth button selects type 5.
				select = 5;
				setReceiverTypeMode();
			}
		});
		buttons[5].setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				select = 6;
				setReceiverTypeMode();
			}
		});
		buttons[6].setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				select = 7;
				setReceiverTypeMode();
			}
		});
		
		// Send Parameter
		sendParameter.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Parse selected receiver type to parameter table
				ParamDatas para = MRS.getParameter();
				int name = Param.CMDSource.Idx;
				
				// Converts the UI receiver type into the value stored in the parameter table. The
				// table is written only when that value differs.
				float data = para.ParserUItoMCU(name, select);
				
				// Just update parameter table data if parameters have something changed.
				if(data != para.get(name)){
					para.set(name, data);
				}
				
				// Stop auto update
				MRS.setStopRadioFlag(true);
				if(MRS.getDeviceConnectFlag()){
					
					// Polling device mode until ready, at most MRS.WAIT_LIMIT
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					{
						// Stop auto update
						MRS.setStopRadioFlag(true);
						if(MRS.getMode() != MRS.MODE_WAIT)
						{
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
					// Using change receiver function
					MRS.setReceiver(select);
					MRS.setReverseFlag(false);
					MRS.setMode(MRS.MODE_RECEIVER_TYPE);
				}
				
				// Parse parameter to hardware receiver type setting
				int receiverMode = (int)para.ParserMCUtoUI(name, para.get(name));
				
				// Make sure the current item is Spektrum
				if(receiverMode == 0x02 || receiverMode == 0x03){
					// Enable the button if is true
					Spektrum_Binding.setEnabled(true);
					
				} else {
					Spektrum_Binding.setEnabled(false);
				}
				
				
			}
			
		});
		
		Spektrum_Binding.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Get parameter
				ParamDatas para = MRS.getParameter();
				// Look for parameter specific group and table
				int name = Param.CMDSource.Idx;
				
				// Parse parameter to hardware receiver type setting
				float data = para.get(name);
				// Binding uses the type stored in the table, which can differ from an unsent
				// selection.
				int receiverMode = (int)para.ParserMCUtoUI(name, data);
				
				// Stop auto update
				MRS.setStopRadioFlag(true);
				
				// Set receiver type first, then start Spektrum binding
				if(MRS.getDeviceConnectFlag()){
					
					// Polling device mode until ready, at most MRS.WAIT_LIMIT
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
					{
						if(MRS.getMode() != MRS.MODE_WAIT)
						{
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
					// Using change receiver function
					MRS.setReceiver(receiverMode);
					MRS.setReverseFlag(false);
					MRS.setMode(MRS.MODE_RECEIVER_TYPE);
			        // Stop auto update
			        MRS.setStopRadioFlag(true);
			  
			        // Polling device mode until ready, at most MRS.WAIT_LIMIT
			        for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
			        {
			        	// Stop auto update
			        	MRS.setStopRadioFlag(true);
			        	if(MRS.getMode() != MRS.MODE_WAIT)
			        	{
			        		try {
			        			Thread.sleep(100);
			        		} catch (InterruptedException e) {
			        			e.printStackTrace();
			        		}
			        	}
			        }
			        
			        // Start Spektrum binding
					MRS.setSpektrum(1);
					// Arming this flag makes mbroadcast show exactly one result dialog, because it
					// clears the flag on the first update_ui.
					MRS.setMode(MRS.MODE_SPEKTRUM);
					
					// Set Spektrum dialog flag to true
					MRS.setSpektrumDialogFlag(true);

				}
				
			}
			
		});
		
		return v;
	}
	
	
	// Settings
	private void setReceiverTypeMode(){
		int position;
		
		// Receiver type 4 has no button, so later types shift down by one
		if(select < 4){
			position = select;
		} else {
			// For example, select 7 gives position 6, the last of the seven buttons.
			position = select - 1;
		}
		
		// Update and highlight image
		for(int i = 0; i < buttons.length ; i++){
			if (i == position){
				buttons[i].setBackgroundColor(Color.BLUE);
			} else {
				buttons[i].setBackgroundColor(Color.DKGRAY);
			}
		}
	}
	
	@Override
	public void onStart() {
		
		if(D) Log.d(TAG,"++ onStart ++");
		
		super.onStart();
		
		// Refresh the highlight from the parameter table before listening for updates.
		updateReceiverTypeBindingMode();
		
		// Register message and broadcast
		getActivity().registerReceiver(mBroadcast,
			new IntentFilter(MRS.BROADCAST_MESSAGE_UPDATE_UI));
	}
	
	// Update Receiver type to bind mode when device is connected and updated
	private void updateReceiverTypeBindingMode(){
		// Get parameter
		ParamDatas para = MRS.getParameter();
		// Look for parameter specific group and table
		int name = Param.CMDSource.Idx;
		
		// Parse parameter to hardware receiver type setting
		float data = para.get(name);
		int position = (int)para.ParserMCUtoUI(name, data);
		
		// Map receiver type to button index
		switch(position){
		case 0:
			position = 0;
			break;
		case 1:
			position = 1;
			break;
		case 2:
			position = 2;
			break;
		case 3:
			position = 3;
			break;
		case 5:
			position = 4;
			break;
		case 6:
			position = 5;
			break;
		case 7:
			position = 6;
			break;
		}
		
		// Update and highlight image
		for(int i = 0; i < buttons.length ; i++){
			if (i == position){
				buttons[i].setBackgroundColor(Color.BLUE);

			} else {
				buttons[i].setBackgroundColor(Color.DKGRAY);
			}
		}
		
		// Reverses the shift so select holds the receiver type again. For example, position 4
		// gives select 5.
		if (position == 4)
		{
			select = 5;
		} else if ( position == 5){
			select = 6;
		} else if ( position == 6){
			select = 7;
		} else {
			select = position;
		}
		
		// Make sure the current item is Spektrum
		if(position == 0x02 || position == 0x03){
			// Enable the button if is true
			Spektrum_Binding.setEnabled(true);
			
		} else {
			Spektrum_Binding.setEnabled(false);
		}
		
		// Set default feedback is false
		MRS.setSpektrumFlag(false);
	}
	
	
	@Override
	public void onDestroy() {
		
		if(D) Log.d(TAG,"++ onDestroy ++");
		
		super.onDestroy();
		
		// Restore reverse flag
		MRS.setReverseFlag(true);
	}

	@Override
	public void onStop() {
		
		if(D) Log.d(TAG,"++ onStop ++");
		
		super.onStop();
		
		//Unregister message and broadcast
		getActivity().unregisterReceiver(mBroadcast);
		
		// Let spektrum dialog flag to false
		MRS.setSpektrumDialogFlag(false);
	}
	
	/**
	 * Acts only while connected and while a bind is awaiting its result. SpektrumFlag chooses
	 * between the success dialog and the fail dialog.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			
			// Get device status
	        if (MRS.BROADCAST_MESSAGE_UPDATE_UI.equals(mIntent.getAction()) 
	        		&& MRS.getDeviceConnectFlag() && MRS.getSpektrumDialogFlag()) 
	        { 
	        	// Set Spektrum dialog flag to false
				MRS.setSpektrumDialogFlag(false);
				
				// Check if feedback is true
				if(MRS.getSpektrumFlag()) {
					// Set default feedback is false
					MRS.setSpektrumFlag(false);

					// Pop dialog for Spektrum binding success
				    DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), 
				    		getString(R.string.ppf1_binding_dialog_message), 
				    		getString(R.string.temp_warning_ok), 
				    		null, 
				    		null, 
				    		null);
				    df.show(getActivity().getFragmentManager(), "Warning_Dialog");
				} else {
					// Pop dialog for Spektrum binding fail
				    DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), 
				    		getString(R.string.fail), 
				    		getString(R.string.temp_warning_ok), 
				    		null, 
				    		null, 
				    		null);
				    df.show(getActivity().getFragmentManager(), "Warning_Dialog");
				}
			}
	    }
	};
}
