/*
 * Shows four sliders for red, green, blue and an overall light level, with plus and minus buttons
 * for each, and keeps them in step with the LED colour held in MRS. Any red, green or blue change
 * sends an 8-byte colour array through MRS.setLEDcolor and moves the light slider to the largest
 * channel scaled down by 2.55. A light change rescales all three channels in proportion, using the
 * float values in Rcheck, Gcheck and Bcheck and the last committed level in IntensityValue. The
 * send button waits for MRS to reach its wait mode before sending the colour and switching mode.
 * While the fragment is started, a broadcast receiver reloads the sliders from MRS.getLEDcolor
 * whenever MRS flags a UI update.
 */
package tw.com.pelvotix.mrs.parameterpage;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;

/**
 * Listeners rely on the SeekBar fromUser flag: only a user drag feeds one slider into another, so
 * programmatic setProgress calls never loop back.
 */
public class ParameterFragment8 extends Fragment {
	private static final String TAG = "MRSParameterFragment8";
	private static final boolean D = true;

	private SeekBar topR;
	private SeekBar topG;
	private SeekBar topB;
	private SeekBar topL;
	private View topView;
	private TextView topRvalue;
	private TextView topGvalue;
	private TextView topBvalue;
	/**
	 * Channel values kept as floats so repeated light steps scale from unrounded values and only
	 * the sliders see truncation; IntensityValue is the last committed light level and the divisor
	 * for that scaling, with 0 meaning there is no ratio to scale by.
	 */
	private float Rcheck, Gcheck, Bcheck, IntensityValue;
	private TextView topLightvalue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (D) Log.d(TAG, "++ onCreate ++");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Binds every view and attaches all listeners; the sliders hold defaults here until onStart
	 * calls updateUI with the stored colour.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (D) Log.d(TAG, "++ onCreateView ++");
		View v = inflater.inflate(R.layout.parameter_fragment8, container, false);
		topRvalue = (TextView) v.findViewById(R.id.ppf8_topR_value);
		topGvalue = (TextView) v.findViewById(R.id.ppf8_topG_value);
		topBvalue = (TextView) v.findViewById(R.id.ppf8_topB_value);
		topLightvalue = (TextView) v.findViewById(R.id.ppf8_topLight_value);
		topView = v.findViewById(R.id.ppf8_top_colorview);
		topR = (SeekBar) v.findViewById(R.id.ppf8_topR_seekbar);
		topG = (SeekBar) v.findViewById(R.id.ppf8_topG_seekbar);
		topB = (SeekBar) v.findViewById(R.id.ppf8_topB_seekbar);
		topL = (SeekBar) v.findViewById(R.id.ppf8_topLight_seekbar);
		Button sendParameter = (Button) v.findViewById(R.id.ppf8_btn_send);
		Button colorPage = (Button) v.findViewById(R.id.ppf8_btn_color);
		Button rminus = (Button) v.findViewById(R.id.ppf8_rbtn_minus);
		Button rplus = (Button) v.findViewById(R.id.ppf8_rbtn_plus);
		Button gminus = (Button) v.findViewById(R.id.ppf8_gbtn_minus);
		Button gplus = (Button) v.findViewById(R.id.ppf8_gbtn_plus);
		Button bminus = (Button) v.findViewById(R.id.ppf8_bbtn_minus);
		Button bplus = (Button) v.findViewById(R.id.ppf8_bbtn_plus);
		Button lminus = (Button) v.findViewById(R.id.ppf8_lbtn_minus);
		Button lplus = (Button) v.findViewById(R.id.ppf8_lbtn_plus);

		// Paints the swatch from the layout's default progress so it is not blank before updateUI
		// runs.
		topView.setBackgroundColor(Color.rgb(topR.getProgress(), topG.getProgress(), topB.getProgress()));

		// Red slider: preview and light level follow the drag, but the colour is sent only once,
		// when the finger lifts.
		topR.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Bytes 0 to 2 are R, G, B; casting 200 to byte gives -56, which updateUI turns
				// back into 200.
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
        		MRS.setLEDcolor(data);	
				
        		// Light level is the largest channel divided by 2.55 and truncated, e.g. R=200,
        		// G=50, B=0 gives 200/2.55 = 78.4, so 78; ties fall to the first branch that
        		// matches.
        		if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topR.getProgress()/2.55f));
				}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topG.getProgress()/2.55f));
				}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
					topL.setProgress((int)(topB.getProgress()/2.55f));
				}
				// Commits the new light level and red value as the base for later light-slider
				// scaling.
				IntensityValue = topL.getProgress();
				Rcheck = topR.getProgress();
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				topRvalue.setText(String.valueOf(progress));

				topView.setBackgroundColor(Color.rgb(topR.getProgress(), topG.getProgress(), topB.getProgress()));


				// Guarded so that red moved programmatically by the light slider does not reset
				// the light slider in return.
				if(fromUser){
					if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
						topL.setProgress((int)(topR.getProgress()/2.55f));
					}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
						topL.setProgress((int)(topG.getProgress()/2.55f));
					}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
						topL.setProgress((int)(topB.getProgress()/2.55f));
					}


				}
			}
		});
		// Programmatic setProgress does not report fromUser, so this handler sends the colour and
		// recomputes the light level itself.
		rminus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// SeekBar clamps progress to its range, so minus at 0 keeps red at 0.
				topR.setProgress(topR.getProgress()-1);
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
				MRS.setLEDcolor(data);			
				if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topR.getProgress()/2.55f));
				}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topG.getProgress()/2.55f));
				}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
					topL.setProgress((int)(topB.getProgress()/2.55f));
				}
				Rcheck = topR.getProgress();
				IntensityValue = topL.getProgress();
			}
		});

		rplus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				topR.setProgress(topR.getProgress()+1);
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
				MRS.setLEDcolor(data);			
				if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topR.getProgress()/2.55f));
				}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topG.getProgress()/2.55f));
				}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
					topL.setProgress((int)(topB.getProgress()/2.55f));
				}
				Rcheck = topR.getProgress();
				IntensityValue = topL.getProgress();
			}
		});

		// Green slider, same flow as red: live preview and light update while dragging, send and
		// commit Gcheck on release.
		topG.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
        		MRS.setLEDcolor(data);
        		
        		if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topR.getProgress()/2.55f));
				}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topG.getProgress()/2.55f));
				}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
					topL.setProgress((int)(topB.getProgress()/2.55f));
				}
				IntensityValue = topL.getProgress();
				Gcheck = topG.getProgress();

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				topGvalue.setText(String.valueOf(progress));
				topView.setBackgroundColor(Color.rgb(topR.getProgress(), topG.getProgress(), topB.getProgress()));

				if(fromUser){
					if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
						topL.setProgress((int)(topR.getProgress()/2.55f));
					}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
						topL.setProgress((int)(topG.getProgress()/2.55f));
					}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
						topL.setProgress((int)(topB.getProgress()/2.55f));
					}	

				}
			}
		});
		// Green minus and plus repeat the red button steps for the green channel.
		gminus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				topG.setProgress(topG.getProgress()-1);
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
				MRS.setLEDcolor(data);			
				if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topR.getProgress()/2.55f));
				}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topG.getProgress()/2.55f));
				}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
					topL.setProgress((int)(topB.getProgress()/2.55f));
				}
				Gcheck = topG.getProgress();
				IntensityValue = topL.getProgress();
			}
		});
		gplus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				topG.setProgress(topG.getProgress()+1);
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
				MRS.setLEDcolor(data);			
				if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topR.getProgress()/2.55f));
				}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topG.getProgress()/2.55f));
				}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
					topL.setProgress((int)(topB.getProgress()/2.55f));
				}
				Gcheck = topG.getProgress();
				IntensityValue = topL.getProgress();
			}
		});

		// Blue slider, same flow as red, committing Bcheck on release.
		topB.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
        		MRS.setLEDcolor(data);
        		
        		if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topR.getProgress()/2.55f));
				}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topG.getProgress()/2.55f));
				}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
					topL.setProgress((int)(topB.getProgress()/2.55f));
				}
				IntensityValue = topL.getProgress();
				Bcheck = topB.getProgress();

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				topBvalue.setText(String.valueOf(progress));
				topView.setBackgroundColor(Color.rgb(topR.getProgress(), topG.getProgress(), topB.getProgress()));

				if(fromUser){
					if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
						topL.setProgress((int)(topR.getProgress()/2.55f));
					}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
						topL.setProgress((int)(topG.getProgress()/2.55f));
					}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
						topL.setProgress((int)(topB.getProgress()/2.55f));
					}
				}

			}
		});

		// Blue minus and plus repeat the red button steps for the blue channel.
		bminus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				topB.setProgress(topB.getProgress()-1);
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
				MRS.setLEDcolor(data);			
				if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topR.getProgress()/2.55f));
				}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topG.getProgress()/2.55f));
				}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
					topL.setProgress((int)(topB.getProgress()/2.55f));
				}
				Bcheck = topB.getProgress();
				IntensityValue = topL.getProgress();
				
				
			}
		});
		bplus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				topB.setProgress(topB.getProgress()+1);
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
				MRS.setLEDcolor(data);			
				if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topR.getProgress()/2.55f));
				}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
					topL.setProgress((int)(topG.getProgress()/2.55f));
				}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
					topL.setProgress((int)(topB.getProgress()/2.55f));
				}
				Bcheck = topB.getProgress();
				IntensityValue = topL.getProgress();
			}
		});
		// Set before the light listener is attached, so this initial value cannot rescale the
		// channels.
		if((topR.getProgress()>=topG.getProgress())&&(topR.getProgress()>=topB.getProgress())){
			topL.setProgress((int)(topR.getProgress()/2.55f));
		}else if((topG.getProgress()>=topR.getProgress())&&(topG.getProgress()>=topB.getProgress())){
			topL.setProgress((int)(topG.getProgress()/2.55f));
		}else if((topB.getProgress()>=topR.getProgress())&&(topB.getProgress()>=topG.getProgress())){
			topL.setProgress((int)(topB.getProgress()/2.55f));
		}
		// Light slider: during a drag the channels scale from the Rcheck/IntensityValue snapshot
		// taken before the drag, so the ratio does not compound; release commits the result and
		// sends it.
		topL.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// From level 0 there is no colour ratio, so all channels become equal grey, e.g.
				// level 40 gives round(102.0) = 102 each.
				if(IntensityValue==0){
					
					topR.setProgress(Math.round(topL.getProgress()*2.55f));
					topG.setProgress(Math.round(topL.getProgress()*2.55f));
					topB.setProgress(Math.round(topL.getProgress()*2.55f));
					IntensityValue = topL.getProgress();
					Rcheck = topL.getProgress()*2.55f;
					Gcheck = topL.getProgress()*2.55f;
					Bcheck = topL.getProgress()*2.55f;
					 
				}else{
					// Example: Rcheck 200 at level 78 dragged to 39 gives 200*39/78 = 100; the
					// float stays in Rcheck and the slider gets its truncated value.
					Rcheck = (Rcheck*topL.getProgress())/IntensityValue;
					Gcheck = (Gcheck*topL.getProgress())/IntensityValue;
					Bcheck = (Bcheck*topL.getProgress())/IntensityValue;

					topR.setProgress((int)Rcheck);
					topG.setProgress((int)Gcheck);
					topB.setProgress((int)Bcheck);
					IntensityValue = topL.getProgress();
				}
				
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
        		MRS.setLEDcolor(data);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				topLightvalue.setText(String.valueOf(progress));
				topView.setBackgroundColor(Color.rgb(topR.getProgress(), topG.getProgress(), topB.getProgress()));
				// Setting the channel sliders here fires their listeners with fromUser false,
				// which only refreshes their labels and the swatch.
				if(IntensityValue==0){
					if(fromUser){
						topR.setProgress(Math.round(progress*2.55f));
						topG.setProgress(Math.round(progress*2.55f));
						topB.setProgress(Math.round(progress*2.55f));
						}
				}else{
					if(fromUser){
						topR.setProgress((int) ((Rcheck* topL.getProgress())/IntensityValue));
						topG.setProgress((int) ((Gcheck* topL.getProgress())/IntensityValue));
						topB.setProgress((int) ((Bcheck* topL.getProgress())/IntensityValue));
						}
				}

			}
		});

		// Light minus scales the stored channel floats by the new level over the old one, then
		// commits the level and sends the colour.
		lminus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				topL.setProgress(topL.getProgress()-1);
				// At intensity 0 there is no ratio to scale by (0/0), so the colour stays.
				if(IntensityValue!=0){
					Rcheck = (Rcheck*topL.getProgress())/IntensityValue;
					Gcheck = (Gcheck*topL.getProgress())/IntensityValue;
					Bcheck = (Bcheck*topL.getProgress())/IntensityValue;
				}

				// Truncating only the slider values lets repeated minus presses keep scaling the
				// unrounded floats.
				topR.setProgress((int)Rcheck);
				topG.setProgress((int)Gcheck);
				topB.setProgress((int)Bcheck);

				IntensityValue = topL.getProgress();
				
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
				MRS.setLEDcolor(data);		
			}
		});
		// Light plus mirrors the slider release: from 0 it builds grey, otherwise it scales the
		// current colour up.
		lplus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				topL.setProgress(topL.getProgress()+1);
				
				// Example from level 0: one press gives level 1, sliders round(2.55) = 3, while
				// Rcheck keeps 2.55 for later scaling.
				if(IntensityValue==0){	
					topR.setProgress(Math.round(topL.getProgress()*2.55f));
					topG.setProgress(Math.round(topL.getProgress()*2.55f));
					topB.setProgress(Math.round(topL.getProgress()*2.55f));
					Rcheck = topL.getProgress()*2.55f;
					Gcheck = topL.getProgress()*2.55f;
					Bcheck = topL.getProgress()*2.55f;

				}else{
					Rcheck = (Rcheck*topL.getProgress())/IntensityValue;
					Gcheck = (Gcheck*topL.getProgress())/IntensityValue;
					Bcheck = (Bcheck*topL.getProgress())/IntensityValue;

					topR.setProgress((int)Rcheck);
					topG.setProgress((int)Gcheck);
					topB.setProgress((int)Bcheck);
				}
				
				IntensityValue = topL.getProgress();
				
				byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
				MRS.setLEDcolor(data);	

			}
		});

		// If the device is not connected, only the stop flag is set and nothing is sent.
		sendParameter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The click handler polls every 100 ms until getMode() reports 16, at most
				// MRS.WAIT_LIMIT. Only then are the colour and mode 14 sent.
				MRS.setStopRadioFlag(true);	
				if(MRS.getDeviceConnectFlag()){
					// Wait up to MRS.WAIT_LIMIT for mode 16, then send the colour and switch to mode 14
					for(int waited = 0; waited < MRS.WAIT_LIMIT; waited += 100){

						// Sending and the mode change happen only in the wait mode; otherwise the
						// loop sleeps and checks again.
						if(MRS.getMode()==MRS.MODE_WAIT){

							byte[] data = {(byte) topR.getProgress(), (byte) topG.getProgress(), (byte) topB.getProgress(), 0x01, 0x01, 0x01, 0x01, 0x01};
							MRS.setLEDcolor(data);	
							MRS.setMode(MRS.MODE_SET_LED);
							break;
						}else if(MRS. getMode()!=MRS.MODE_WAIT){

							try {
								// Each sleep adds 100 ms to waited, so there are about
								// MRS.WAIT_LIMIT/100 checks; if the mode never comes, nothing is
								// sent.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});	

		// Opens the Color_Page activity; this fragment itself does not change.
		colorPage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();	
				intent.setClass(getActivity(), Color_Page.class);
				startActivity(intent);
			}
		});

		return v;
	}

	/**
	 * Reloads the sliders before listening, so the page shows the stored colour even if no update
	 * broadcast arrives.
	 */
	public void onStart() {
		if (D) Log.d(TAG, "++ onStart ++");
		super.onStart();
		updateUI();
		// Registered here and unregistered in onStop, so updates arrive only while the fragment is
		// started.
		getActivity().registerReceiver(mBroadcast, new IntentFilter(MRS.BROADCAST_MESSAGE_UPDATE_UI));

	}

	/**
	 * Reacts only to MRS's UI-update action, and only when MRS's update flag is set.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver(){

		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			if (MRS.BROADCAST_MESSAGE_UPDATE_UI.equals(mIntent.getAction())){
				// Clearing the flag after the reload means each flagged update is applied once,
				// even if more broadcasts follow.
				if(MRS.getUpdateUIFlag()){
					updateUI();	
					MRS.setUpdateUIFlag(false);
				}

			}
		}

	};

	/**
	 * Loads the stored colour into the sliders and swatch, resets the scaling state and sets the
	 * light level from the largest channel, rounded rather than truncated.
	 */
	private void updateUI(){
		
		byte[] data = MRS.getLEDcolor();
		int[] color = new int[3];
		// Convert signed bytes to 0..255
		for(int i=0; i<color.length; i++){
    		// Example: stored byte -56 becomes -56+256 = 200; bytes 0 to 127 are kept as they are.
    		if(data[i]<0){
    			color[i] = ((int)data[i]+256);
    		}
    		else color[i] = (int)data[i];
    	}
		topR.setProgress(color[0]);
		topG.setProgress(color[1]);
		topB.setProgress(color[2]);

		topView.setBackgroundColor(Color.rgb(topR.getProgress(), topG.getProgress(), topB.getProgress()));

		// Resets the scaling base to the loaded whole-number channels, dropping any float
		// remainder.
		Rcheck = topR.getProgress();
		Gcheck = topG.getProgress();
		Bcheck = topB.getProgress();
		// Strict comparisons send ties to the later branches, and each case still picks the
		// maximum: R=G=100, B=50 reaches the R==G branch and gives round(39.2) = 39; R=50, G=B=100
		// reaches the last branch and uses blue.
		if((topR.getProgress() > topG.getProgress()) && (topR.getProgress() > topB.getProgress())){
			topL.setProgress(Math.round(topR.getProgress()/2.55f));
		}else if((topG.getProgress() > topR.getProgress()) && (topG.getProgress() > topB.getProgress())){
			topL.setProgress(Math.round(topG.getProgress()/2.55f));
		}else if((topB.getProgress() > topR.getProgress()) && (topB.getProgress() > topG.getProgress())){
			topL.setProgress(Math.round(topB.getProgress()/2.55f));
		}else if((topB.getProgress() == topR.getProgress()) && (topB.getProgress() == topG.getProgress())){
			topL.setProgress(Math.round(topB.getProgress()/2.55f));
		}else if((topR.getProgress() == topB.getProgress()) || (topR.getProgress() == topG.getProgress())){
			topL.setProgress(Math.round(topR.getProgress()/2.55f));
		}
		else if((topR.getProgress() == topB.getProgress()) || (topB.getProgress() == topG.getProgress())){
			topL.setProgress(Math.round(topB.getProgress()/2.55f));
		}
		// Makes the loaded level the divisor for the next light change and sets its label
		// directly.
		IntensityValue = topL.getProgress();
		topLightvalue.setText(String.valueOf(topL.getProgress()));
		
	}

	public void onDestroy() {
		if (D) Log.d(TAG, "++ onDestroy ++");
		super.onDestroy();
	}

	/**
	 * Unregisters the receiver registered in onStart, so no updateUI runs while the fragment is
	 * stopped.
	 */
	public void onStop() {
		if (D) Log.d(TAG, "++ onStop ++");
		super.onStop();
		getActivity().unregisterReceiver(mBroadcast);

	}
}
