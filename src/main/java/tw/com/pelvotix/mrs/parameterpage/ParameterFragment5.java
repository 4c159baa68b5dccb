/*
 * Lets the user pick camera settings for one of two device models and send them through MRS. Each
 * control's handler writes a code into one slot of the eight-byte Camera array and pushes the
 * whole array with MRS.setCamera. DvFlag, the model flag, decides which code a button shared by
 * both models writes. updateCamera, run from onStart, loads the array from MRS and resets the
 * selections to that model's defaults. The send button waits for MRS to reach MODE_WAIT, switches
 * it to MODE_CAMERA and locks the controls; the UPDATE_UI receiver, registered from onStart to
 * onStop, then either unlocks them or, for most M4 resolutions, sends a second time first.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;

/**
 * The view fields are set in onCreateView, and the handlers and updateCamera use them without null
 * checks; the lifecycle allows this because onStart always follows onCreateView.
 */
public class ParameterFragment5 extends Fragment{
	private static final String TAG = "MRSParameterFragment5";
	/**
	 * Debug switch for the Log.d calls in the lifecycle methods.
	 */
	private static final boolean D = true;
	private ImageButton DV_1830;
	private ImageButton DV_M4;
	private Button switch1;
	private Button switch2;
	private Button switch3;
	private Button new_dv1;
	private Button new_dv2;
	private Button new_dv3;
	private Button new_dv4;
	private Button sizeL;
	private Button sizeM;
	private Button size8M;
	private Button size12M;
	private Button size14M;
	private Button evminus;
	private Button evplus;
	private TextView evValue;
	private SeekBar ev_seekbar;
	private Button sendParameter;
	private ProgressBar cameraProgressBar;
	/**
	 * Settings packet shared with MRS. Slot 0 holds the switch code, which is also the resolution
	 * code on the 1830. Slot 2 holds the size, slot 3 the EV, slot 4 the M4 resolution code and
	 * slot 5 the model: 0 for the 1830, 1 for the M4. This starting array is replaced by
	 * MRS.getCamera() in onStart.
	 */
	private byte[] Camera = new byte[8];
	/**
	 * True while the M4 layout is active and false for the 1830. Handlers shared by both models
	 * branch on it to pick the code they write.
	 */
	private boolean DvFlag = false;
	/**
	 * Index of the new_dv button last pressed (0 to 3), read in M4 mode. Choosing the M4 model, by
	 * its button or in updateCamera, shows the first selected and sets it back to 0.
	 */
	private int resolution;
	/**
	 * Spinner shown from a send on a connected device until the broadcast that unlocks the
	 * controls.
	 */
	private ProgressDialog progressDialog;
	/**
	 * True from an M4 send that needs a second pass until the broadcast that performs it; while it
	 * is true, the receiver keeps the controls locked.
	 */
	private boolean reSendFlag = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(D)
			Log.d(TAG, "++ onCreate ++");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(D)
			Log.d(TAG, "++ onCreateView ++");
		// Inflated without attaching; the fragment manager adds the returned view to container.
		View v = inflater.inflate(R.layout.parameter_fragment5, container, false);
		DV_1830 = (ImageButton)v.findViewById(R.id.ppf5_sw_1830);
		DV_M4 = (ImageButton)v.findViewById(R.id.ppf5_sw_1830_m4);
		switch1 = (Button)v.findViewById(R.id.ppf5_sw_switch_0);
		switch2 = (Button)v.findViewById(R.id.ppf5_sw_switch_1);
		switch3 = (Button)v.findViewById(R.id.ppf5_sw_switch_2);
		new_dv1 = (Button)v.findViewById(R.id.ppf5_new_dv_0);
		new_dv2 = (Button)v.findViewById(R.id.ppf5_new_dv_1);
		new_dv3 = (Button)v.findViewById(R.id.ppf5_new_dv_2);
		new_dv4 = (Button)v.findViewById(R.id.ppf5_new_dv_3);
		sizeL = (Button)v.findViewById(R.id.ppf5_size_l);
		sizeM = (Button)v.findViewById(R.id.ppf5_size_m);
		size8M = (Button)v.findViewById(R.id.ppf5_size_8m);
		size12M = (Button)v.findViewById(R.id.ppf5_size_12m);
		size14M = (Button)v.findViewById(R.id.ppf5_size_14m);
		evminus = (Button)v.findViewById(R.id.ppf5_ev_minus);
		evplus = (Button)v.findViewById(R.id.ppf5_ev_plus);
		ev_seekbar = (SeekBar)v.findViewById(R.id.ppf5_ev_seekbar);
		evValue = (TextView)v.findViewById(R.id.ppf5_ev_value);
		cameraProgressBar = (ProgressBar)v.findViewById(R.id.camera_progressbar);
		
		// Built once per view, with its message taken from the setting string resource.
		progressDialog=new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.setting));
		
		DV_1830.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DvFlag = false;
				// The 1830 layout hides the extra sizes and the first and fourth resolutions, and
				// relabels new_dv2. The defaults written below match updateCamera when
				// Camera[5] is 0.
				size8M.setVisibility(View.GONE);
				size12M.setVisibility(View.GONE);
				size14M.setVisibility(View.GONE);
				new_dv1.setVisibility(View.GONE);
				new_dv4.setVisibility(View.GONE);
				new_dv2.setText("1080P");
				DV_1830.setAlpha(1f);
				DV_1830.setBackgroundColor(Color.parseColor("#F044A1ED"));
				DV_M4.setAlpha((float) 0.4);
				DV_M4.setBackgroundColor(Color.parseColor("#00000000"));
				switch1.setBackgroundResource(R.drawable.state_box_fill);
				switch2.setBackgroundResource(R.drawable.state_box);
				switch3.setBackgroundResource(R.drawable.state_box);
				new_dv1.setBackgroundResource(R.drawable.state_box);
				new_dv2.setBackgroundResource(R.drawable.state_box_fill);
				new_dv3.setBackgroundResource(R.drawable.state_box);
				new_dv4.setBackgroundResource(R.drawable.state_box);
				sizeL.setBackgroundResource(R.drawable.state_box_fill);
				sizeM.setBackgroundResource(R.drawable.state_box);
				size8M.setBackgroundResource(R.drawable.state_box);
				size12M.setBackgroundResource(R.drawable.state_box);
				size14M.setBackgroundResource(R.drawable.state_box);
				// Together with setCamera, these writes put MRS in the 1830 defaults: switch code
				// 0, size 1, resolution code 0, model 0. Slot 3 keeps its EV.
				Camera[0] = 0;
				Camera[2] = 1;
				Camera[4] = 0;
				Camera[5] = 0;
				MRS.setCamera(Camera);
			}
		});
		
		DV_M4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DvFlag = true;
				// The M4 layout shows all sizes and resolutions. The defaults below match
				// updateCamera when Camera[5] is nonzero.
				size8M.setVisibility(View.VISIBLE);
				size12M.setVisibility(View.VISIBLE);
				size14M.setVisibility(View.VISIBLE);
				new_dv1.setVisibility(View.VISIBLE);
				new_dv4.setVisibility(View.VISIBLE);
				new_dv2.setText("1080P 30FPS");
				DV_M4.setAlpha(1f);
				DV_M4.setBackgroundColor(Color.parseColor("#F044A1ED"));
				DV_1830.setAlpha((float) 0.4);
				DV_1830.setBackgroundColor(Color.parseColor("#00000000"));
				switch1.setBackgroundResource(R.drawable.state_box_fill);
				switch2.setBackgroundResource(R.drawable.state_box);
				switch3.setBackgroundResource(R.drawable.state_box);
				resolution = 0;
				new_dv1.setBackgroundResource(R.drawable.state_box_fill);
				new_dv2.setBackgroundResource(R.drawable.state_box);
				new_dv3.setBackgroundResource(R.drawable.state_box);
				new_dv4.setBackgroundResource(R.drawable.state_box);
				sizeL.setBackgroundResource(R.drawable.state_box);
				sizeM.setBackgroundResource(R.drawable.state_box);
				size8M.setBackgroundResource(R.drawable.state_box);
				size12M.setBackgroundResource(R.drawable.state_box);
				size14M.setBackgroundResource(R.drawable.state_box_fill);
				// Same codes as the 1830 defaults except slot 5, which marks the M4.
				Camera[0] = 0;
				Camera[2] = 1;
				Camera[4] = 0;
				Camera[5] = 1;
				MRS.setCamera(Camera);
			}
		});
		
		switch1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch1.setBackgroundResource(R.drawable.state_box_fill);
				switch2.setBackgroundResource(R.drawable.state_box);
				switch3.setBackgroundResource(R.drawable.state_box);
				// In 1830 mode the first switch writes 1 and the third writes 2; in M4 mode they
				// write 0 and 1. The second switch writes 1 in both models.
				if(!DvFlag){
					Camera[0] = 1;
				}
				else{
					Camera[0] = 0;
				}
				MRS.setCamera(Camera);
			}
		});
		
		switch2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch1.setBackgroundResource(R.drawable.state_box);
				switch2.setBackgroundResource(R.drawable.state_box_fill);
				switch3.setBackgroundResource(R.drawable.state_box);
				// Writes 1 in either model, so on the M4 it shares its code with the third switch.
				Camera[0] = 1;
				MRS.setCamera(Camera);
			}
		});
		
		switch3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch1.setBackgroundResource(R.drawable.state_box);
				switch2.setBackgroundResource(R.drawable.state_box);
				switch3.setBackgroundResource(R.drawable.state_box_fill);
				if(!DvFlag){
					Camera[0] = 2;
				}
				else{
					Camera[0] = 1;
				}
				MRS.setCamera(Camera);
			}
		});
		
		new_dv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes resolution code 3 in both models. On an M4 send the receiver replaces it
				// with code 0 in the second pass.
				resolution = 0;
				new_dv1.setBackgroundResource(R.drawable.state_box_fill);
				new_dv2.setBackgroundResource(R.drawable.state_box);
				new_dv3.setBackgroundResource(R.drawable.state_box);
				new_dv4.setBackgroundResource(R.drawable.state_box);
				Camera[4] = 3;
				MRS.setCamera(Camera);
			}
		});
		
		new_dv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resolution = 1;
				new_dv1.setBackgroundResource(R.drawable.state_box);
				new_dv2.setBackgroundResource(R.drawable.state_box_fill);
				new_dv3.setBackgroundResource(R.drawable.state_box);
				new_dv4.setBackgroundResource(R.drawable.state_box);
				// On the 1830, slot 0 carries the resolution, and this button writes 0 unless the
				// third switch left a 2 there, which is kept. On the M4 it writes resolution code
				// 3 into slot 4, which the second pass replaces with 1.
				if(!DvFlag){
					if(Camera[0] != 2){
						Camera[0] = 0;
					}
				}
				else{
					Camera[4] = 3;
				}
				MRS.setCamera(Camera);
			}
		});
		
		new_dv3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resolution = 2;
				new_dv1.setBackgroundResource(R.drawable.state_box);
				new_dv2.setBackgroundResource(R.drawable.state_box);
				new_dv3.setBackgroundResource(R.drawable.state_box_fill);
				new_dv4.setBackgroundResource(R.drawable.state_box);
				// Same rule as new_dv2. The 1830 writes 1 to slot 0 unless it holds 2; the M4
				// writes resolution code 1, which the second pass replaces with 2.
				if(!DvFlag){
					if(Camera[0] != 2){
						Camera[0] = 1;
					}
				}
				else{
					Camera[4] = 1;
				}
				MRS.setCamera(Camera);
			}
		});
		
		new_dv4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The only resolution the send button marks for a single pass, so code 3 is what
				// MRS sends for it.
				resolution = 3;
				new_dv1.setBackgroundResource(R.drawable.state_box);
				new_dv2.setBackgroundResource(R.drawable.state_box);
				new_dv3.setBackgroundResource(R.drawable.state_box);
				new_dv4.setBackgroundResource(R.drawable.state_box_fill);
				Camera[4] = 3;
				MRS.setCamera(Camera);
			}
		});
		
		sizeL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sizeL.setBackgroundResource(R.drawable.state_box_fill);
				sizeM.setBackgroundResource(R.drawable.state_box);
				size8M.setBackgroundResource(R.drawable.state_box);
				size12M.setBackgroundResource(R.drawable.state_box);
				size14M.setBackgroundResource(R.drawable.state_box);
				// 1830 codes: L is 1 and M is 2. M4 codes: L is 4, M is 5, 8M is 3, 12M is 2 and
				// 14M is 1. The same byte therefore means a different size for each model.
				if(!DvFlag){
					Camera[2] = 1;
				}
				else{
					Camera[2] = 4;
				}
				MRS.setCamera(Camera);
			}
		});
		
		sizeM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sizeL.setBackgroundResource(R.drawable.state_box);
				sizeM.setBackgroundResource(R.drawable.state_box_fill);
				size8M.setBackgroundResource(R.drawable.state_box);
				size12M.setBackgroundResource(R.drawable.state_box);
				size14M.setBackgroundResource(R.drawable.state_box);
				if(!DvFlag){
					Camera[2] = 2;
				}
				else{
					Camera[2] = 5;
				}
				MRS.setCamera(Camera);
			}
		});
		
		size8M.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sizeL.setBackgroundResource(R.drawable.state_box);
				sizeM.setBackgroundResource(R.drawable.state_box);
				size8M.setBackgroundResource(R.drawable.state_box_fill);
				size12M.setBackgroundResource(R.drawable.state_box);
				size14M.setBackgroundResource(R.drawable.state_box);
				// Visible only in the M4 layout, so no DvFlag branch is needed; the same holds for
				// size12M and size14M.
				Camera[2] = 3;
				MRS.setCamera(Camera);
			}
		});
		
		size12M.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sizeL.setBackgroundResource(R.drawable.state_box);
				sizeM.setBackgroundResource(R.drawable.state_box);
				size8M.setBackgroundResource(R.drawable.state_box);
				size12M.setBackgroundResource(R.drawable.state_box_fill);
				size14M.setBackgroundResource(R.drawable.state_box);
				Camera[2] = 2;
				MRS.setCamera(Camera);
			}
		});
		
		size14M.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sizeL.setBackgroundResource(R.drawable.state_box);
				sizeM.setBackgroundResource(R.drawable.state_box);
				size8M.setBackgroundResource(R.drawable.state_box);
				size12M.setBackgroundResource(R.drawable.state_box);
				size14M.setBackgroundResource(R.drawable.state_box_fill);
				Camera[2] = 1;
				MRS.setCamera(Camera);
			}
		});
		
		ev_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// Written only when the touch is released, so a drag sends a single update.
            	// Progress p maps to 13 - 3p: p=0 gives 13, p=2 gives 7 and p=4 gives 1.
            	Camera[3] = (byte) (13-(ev_seekbar.getProgress()*3));
            	MRS.setCamera(Camera);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows progress minus 2, so p=2 reads 0. It also runs for changes made in code,
                // which keeps the text in step with the plus and minus buttons.
                evValue.setText((ev_seekbar.getProgress()-2)+"");
            }
        });
		
		evminus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setProgress clamps to the bar's range, so a press at either end rewrites the
				// same EV code.
				ev_seekbar.setProgress(ev_seekbar.getProgress()-1);
				Camera[3] = (byte) (13-(ev_seekbar.getProgress()*3));
				MRS.setCamera(Camera);
			}
		});
		
		evplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ev_seekbar.setProgress(ev_seekbar.getProgress()+1);
				Camera[3] = (byte) (13-(ev_seekbar.getProgress()*3));
				MRS.setCamera(Camera);
			}
		});
		
		sendParameter = (Button)v.findViewById(R.id.ppf5_btn_send);
		
		sendParameter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Raised before the mode change, as setCamera does.
				MRS.setStopRadioFlag(true);
				// In M4 mode every resolution except the fourth is sent twice. The first pass goes
				// out with the current Camera[4], and the receiver then sends the
				// resolution-specific code. Each send sets the flag afresh.
				reSendFlag = DvFlag && (resolution != 3);
				MRS.setReSendCamera(reSendFlag);
				// With no device connected nothing is sent and the controls stay enabled, although
				// the stop-radio and resend flags are already set.
				if(MRS.getDeviceConnectFlag()){
					// Wait for mode 16 before switching to mode 11
					for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
						if(MRS.getMode() != MRS.MODE_WAIT){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					MRS.setMode(MRS.MODE_CAMERA);
					// Every control is locked at 0.3 alpha so no setting changes while MRS is in
					// camera mode; the receiver undoes this.
					DV_1830.setEnabled(false);
					DV_1830.setAlpha((float) 0.3);
					DV_M4.setEnabled(false);
					DV_M4.setAlpha((float) 0.3);
					switch1.setEnabled(false);
					switch1.setAlpha((float) 0.3);
					switch2.setEnabled(false);
					switch2.setAlpha((float) 0.3);
					switch3.setEnabled(false);
					switch3.setAlpha((float) 0.3);
					new_dv1.setEnabled(false);
					new_dv1.setAlpha((float) 0.3);
					new_dv2.setEnabled(false);
					new_dv2.setAlpha((float) 0.3);
					new_dv3.setEnabled(false);
					new_dv3.setAlpha((float) 0.3);
					new_dv4.setEnabled(false);
					new_dv4.setAlpha((float) 0.3);
					sizeL.setEnabled(false);
					sizeL.setAlpha((float) 0.3);
					sizeM.setEnabled(false);
					sizeM.setAlpha((float) 0.3);
					size8M.setEnabled(false);
					size8M.setAlpha((float) 0.3);
					size12M.setEnabled(false);
					size12M.setAlpha((float) 0.3);
					size14M.setEnabled(false);
					size14M.setAlpha((float) 0.3);
					evminus.setEnabled(false);
					evminus.setAlpha((float) 0.3);
					evplus.setEnabled(false);
					evplus.setAlpha((float) 0.3);
					ev_seekbar.setEnabled(false);
					ev_seekbar.setAlpha((float) 0.3);
					sendParameter.setEnabled(false);
					sendParameter.setAlpha((float) 0.3);
					cameraProgressBar.setVisibility(View.VISIBLE);
					progressDialog.show();
				}
			}
		});
		return v;
	}
	
	/**
	 * Repeats the send button's wait-and-switch without locking the controls or touching the
	 * resend flag. The receiver uses it for the second pass, while the controls are still locked.
	 */
	private void setCamera(){
		MRS.setStopRadioFlag(true);
		if(MRS.getDeviceConnectFlag()){
			for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
				if(MRS.getMode() != MRS.MODE_WAIT){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			MRS.setMode(MRS.MODE_CAMERA);
		}
	}
	
	/**
	 * Runs on each UPDATE_UI broadcast while registered. A single broadcast either unlocks the
	 * controls or does the second pass, never both, because the second branch clears reSendFlag
	 * only after the first branch has tested it.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            String action = mIntent.getAction();
            if(MRS.BROADCAST_MESSAGE_UPDATE_UI.equals(action)) {
            	if(!reSendFlag){
					// Restores the model alphas, 1 for the selected model and 0.4 for the other,
					// matching the model buttons' own handlers.
					if(DvFlag){
						DV_1830.setEnabled(true);
						DV_1830.setAlpha((float) 0.4);
						DV_M4.setEnabled(true);
						DV_M4.setAlpha(1f);
					}else{
						DV_1830.setEnabled(true);
						DV_1830.setAlpha(1f);
						DV_M4.setEnabled(true);
						DV_M4.setAlpha((float) 0.4);
					}
					switch1.setEnabled(true);
					switch1.setAlpha(1);
					switch2.setEnabled(true);
					switch2.setAlpha(1);
					switch3.setEnabled(true);
					switch3.setAlpha(1);
					new_dv1.setEnabled(true);
					new_dv1.setAlpha(1);
					new_dv2.setEnabled(true);
					new_dv2.setAlpha(1);
					new_dv3.setEnabled(true);
					new_dv3.setAlpha(1);
					new_dv4.setEnabled(true);
					new_dv4.setAlpha(1);
					sizeL.setEnabled(true);
					sizeL.setAlpha(1);
					sizeM.setEnabled(true);
					sizeM.setAlpha(1);
					size8M.setEnabled(true);
					size8M.setAlpha(1);
					size12M.setEnabled(true);
					size12M.setAlpha(1);
					size14M.setEnabled(true);
					size14M.setAlpha(1);
					evminus.setEnabled(true);
					evminus.setAlpha(1);
					evplus.setEnabled(true);
					evplus.setAlpha(1);
					ev_seekbar.setEnabled(true);
					ev_seekbar.setAlpha(1);
					sendParameter.setEnabled(true);
					sendParameter.setAlpha(1);
					cameraProgressBar.setVisibility(View.GONE);
					progressDialog.dismiss();
				}
            	// Trace for the M4 with resolution 2: the first broadcast sets slot 4 to 2, sends
            	// again and leaves the controls locked; the next broadcast finds reSendFlag false
            	// and unlocks them. Resolution 3 never reaches this branch, because the send
            	// button left the flag false.
            	if(DvFlag && reSendFlag){
            		reSendFlag = false;
    				MRS.setReSendCamera(false);
    				if(resolution == 0){
						Camera[4] = 0;
						MRS.setCamera(Camera);
						setCamera();
					}
					else if(resolution == 1){
						Camera[4] = 1;
						MRS.setCamera(Camera);
						setCamera();
					}
					else if(resolution == 2){
						Camera[4] = 2;
						MRS.setCamera(Camera);
						setCamera();
					}
				}
            }
        }
    };
	
	@Override
	public void onStart() {
		if(D)
			Log.d(TAG, "++ onStart ++");
		super.onStart();
		// Called here, after onCreateView, because it touches the views. Each return to the
		// foreground therefore resets the selections to the model's defaults.
		updateCamera();
		// Paired with the unregister in onStop, so broadcasts that arrive while the fragment is
		// stopped are not handled here.
		getActivity().registerReceiver(mBroadcast,new IntentFilter(MRS.BROADCAST_MESSAGE_UPDATE_UI));
	}
	
	private void updateCamera() {
		// Adopts MRS's array as this fragment's own, so the handlers' later slot writes go into it
		// before each setCamera.
		Camera = MRS.getCamera();
		// Any nonzero model byte selects the M4 and is set to 1 below. Both branches reset slots
		// 0, 2 and 4 so the highlighted buttons match the array; slot 3 keeps its EV, and the
		// seekbar is not moved.
		if(Camera[5] == 0){
			DvFlag = false;
			size8M.setVisibility(View.GONE);
			size12M.setVisibility(View.GONE);
			size14M.setVisibility(View.GONE);
			new_dv1.setVisibility(View.GONE);
			new_dv4.setVisibility(View.GONE);
			new_dv2.setText("1080P");
			DV_1830.setAlpha(1f);
			DV_1830.setBackgroundColor(Color.parseColor("#F044A1ED"));
			DV_M4.setAlpha((float) 0.4);
			DV_M4.setBackgroundColor(Color.parseColor("#00000000"));
			switch1.setBackgroundResource(R.drawable.state_box_fill);
			switch2.setBackgroundResource(R.drawable.state_box);
			switch3.setBackgroundResource(R.drawable.state_box);
			new_dv1.setBackgroundResource(R.drawable.state_box);
			new_dv2.setBackgroundResource(R.drawable.state_box_fill);
			new_dv3.setBackgroundResource(R.drawable.state_box);
			new_dv4.setBackgroundResource(R.drawable.state_box);
			sizeL.setBackgroundResource(R.drawable.state_box_fill);
			sizeM.setBackgroundResource(R.drawable.state_box);
			size8M.setBackgroundResource(R.drawable.state_box);
			size12M.setBackgroundResource(R.drawable.state_box);
			size14M.setBackgroundResource(R.drawable.state_box);
			Camera[0] = 0;
			Camera[2] = 1;
			Camera[4] = 0;
			Camera[5] = 0;
		}
		else{
			DvFlag = true;
			size8M.setVisibility(View.VISIBLE);
			size12M.setVisibility(View.VISIBLE);
			size14M.setVisibility(View.VISIBLE);
			new_dv1.setVisibility(View.VISIBLE);
			new_dv4.setVisibility(View.VISIBLE);
			new_dv2.setText("1080P 30FPS");
			DV_M4.setAlpha(1f);
			DV_M4.setBackgroundColor(Color.parseColor("#F044A1ED"));
			DV_1830.setAlpha((float) 0.4);
			DV_1830.setBackgroundColor(Color.parseColor("#00000000"));
			switch1.setBackgroundResource(R.drawable.state_box_fill);
			switch2.setBackgroundResource(R.drawable.state_box);
			switch3.setBackgroundResource(R.drawable.state_box);
			// Resets the M4 resolution index to match the new_dv1 highlight, so a send with no
			// later choice resends with code 0.
			resolution = 0;
			new_dv1.setBackgroundResource(R.drawable.state_box_fill);
			new_dv2.setBackgroundResource(R.drawable.state_box);
			new_dv3.setBackgroundResource(R.drawable.state_box);
			new_dv4.setBackgroundResource(R.drawable.state_box);
			sizeL.setBackgroundResource(R.drawable.state_box);
			sizeM.setBackgroundResource(R.drawable.state_box);
			size8M.setBackgroundResource(R.drawable.state_box);
			size12M.setBackgroundResource(R.drawable.state_box);
			size14M.setBackgroundResource(R.drawable.state_box_fill);
			Camera[0] = 0;
			Camera[2] = 1;
			Camera[4] = 0;
			Camera[5] = 1;
		}
		// Pushes the reset array back so MRS holds the defaults just shown.
		MRS.setCamera(Camera);
    }
	
	@Override
	public void onDestroy() {
		if(D)
			Log.d(TAG, "++ onDestroy ++");
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		if(D)
			Log.d(TAG, "++ onStop ++");
		super.onStop();
		// Must match the registration in onStart; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		getActivity().unregisterReceiver(mBroadcast);
	}
}
