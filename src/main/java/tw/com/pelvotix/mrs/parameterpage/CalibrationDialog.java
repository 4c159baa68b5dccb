/*
 * Shows four live radio bars while the user calibrates the transmitter, and drives the MRS
 * calibration sequence from buttons and keys. onCreateDialog builds the view and one
 * SeekbarManager per stick. onStart registers a receiver that refreshes all four bars on each MRS
 * radio broadcast, and onStop removes it. The first tap on the Start/Finish button sets the
 * stop-radio flag, waits for wait mode and sends calibration code 1. Afterwards that button runs
 * the ending sequence, as cancel, Back and Menu do.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Radio;
import tw.com.pelvotix.mrs.ui.SeekbarManager;

/**
 * Radio calibration dialog. Finish, cancel, Back and Menu all ask for mode 0x10, wait until MRS
 * reports it (at most MRS.WAIT_LIMIT), then send calibration code 2 and mode 0x06.
 */
public class CalibrationDialog extends DialogFragment {
    private static final String TAG = "MRSInputCodeDialog";
    private static final boolean D = true;
    
    /**
     * Values of State: START until the first tap on btnStartFinish, FINISH afterwards; nothing
     * sets it back, so each dialog instance starts calibration at most once.
     */
    private static final int CALIBRATION_BTN_START = 0x00;
    private static final int CALIBRATION_BTN_FINISH = 0x01;
    
    /**
     * Ordinals index seekbarManager, and Length is the count of 4 that sizes the array. Enum order
     * differs from channel order: Throttle, ordinal 2, is bound to CH3 and Rudder, ordinal 3, to
     * CH4.
     */
    private enum RADIO {
        Aileron,
        Elevator,
        Throttle,
        Rudder,
        Length
    }
    
    private int State = CALIBRATION_BTN_START;
    
    private Button btnStartFinish;
    
    /**
     * Filled in onCreateDialog; the receiver dereferences all four slots, so it relies on onStart
     * coming after onCreateDialog in the fragment lifecycle.
     */
    SeekbarManager[] seekbarManager = new SeekbarManager[RADIO.Length.ordinal()];
    
    public static CalibrationDialog newInstance() {
        return new CalibrationDialog();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back and Menu end calibration the same way cancel does. Back also closes the dialog,
        // while Menu leaves it open. Returning true consumes the key, so the default Back
        // dismissal does not run. The listener sees a key's press and its release; Menu acts on
        // the release only, so one press ends calibration once.
        DialogInterface.OnKeyListener keyListener=new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK ) {  //BUTTON BACK
                    MRS.setStopRadioFlag(false);  //開啟RadioBar
                    MRS.setMode(MRS.MODE_WAIT);  //更改工作模式

                    // Mode 0x10 is requested again for as long as 0x14 is read back. The next loop
                    // then polls every 100 ms. Both loops block the UI thread, the second until
                    // MRS reports 0x10 or MRS.WAIT_LIMIT has passed.
                    while(MRS.getMode()==MRS.MODE_BROADCAST_CALIBRATION){  //確認模式是否已更改
                        MRS.setMode(MRS.MODE_WAIT);
                    }
                    
                    for(int waited = 0; !(MRS.getMode()==MRS.MODE_WAIT) && waited < MRS.WAIT_LIMIT; waited += 100){  //避免工作模式尚未完成更改
                        if (MRS.getMode()!=MRS.MODE_WAIT) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //1-Align RUni Calibration start
                    //2-Align RUni Calibration cancel or finish
                    MRS.setCalibration(2);
                    MRS.setMode(MRS.MODE_CALIBRATION);  //更改工作模式
                    dismiss();
                    return true;
                } else if(keyCode == KeyEvent.KEYCODE_MENU){
                    if(event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    MRS.setStopRadioFlag(false);  //開啟RadioBar
                    MRS.setMode(MRS.MODE_WAIT);  //更改工作模式
                    
                    while(MRS.getMode()==MRS.MODE_BROADCAST_CALIBRATION){  //確認模式是否已更改
                        MRS.setMode(MRS.MODE_WAIT);
                    }
                    
                    for(int waited = 0; !(MRS.getMode()==MRS.MODE_WAIT) && waited < MRS.WAIT_LIMIT; waited += 100){  //避免工作模式尚未完成更改
                        if (MRS.getMode()!=MRS.MODE_WAIT) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //1-Align RUni Calibration start
                    //2-Align RUni Calibration cancel or finish
                    MRS.setCalibration(2);
                    MRS.setMode(MRS.MODE_CALIBRATION);  //更改工作模式
                    return true;
                }
                return false;
            }
        };
        
        // getDialog() is non-null here because DialogFragment builds the dialog through
        // onCreateDialog before asking for a view; the inherited onCreateView returns null, so the
        // dialog keeps the view set on the builder.
        this.getDialog().setOnKeyListener(keyListener);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog hosts the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.calibration_dialog, null);
        
        // One button serves as both Start and Finish; its label and State switch together on the
        // first tap.
        btnStartFinish = (Button) view.findViewById(R.id.cd_btn_1);
        btnStartFinish.setText(R.string.ppf2_calibration_dialog_btn_start);
        btnStartFinish.setOnClickListener(onClickCalibrationStartFinish);
        Button btnCancel = (Button) view.findViewById(R.id.cd_btn_2);
        btnCancel.setOnClickListener(onClickCalibrationCancel);
        
        // Each block binds a bar to one radio channel index and sets its title and end labels,
        // writing only its own slot.
        seekbarManager[RADIO.Aileron.ordinal()] = new SeekbarManager(getActivity(), view.findViewById(R.id.cd_aileron));
        SeekbarManager sbm = seekbarManager[RADIO.Aileron.ordinal()];
        sbm.initRadioBar(Radio.CH1.Idx);
        sbm.title.setText(R.string.ppf2_aileron_title);
        sbm.minText.setText(R.string.ppf2_aileron_min_text);
        sbm.maxText.setText(R.string.ppf2_aileron_max_text);
        
        seekbarManager[RADIO.Elevator.ordinal()] = new SeekbarManager(getActivity(), view.findViewById(R.id.cd_elevator));
        sbm = seekbarManager[RADIO.Elevator.ordinal()];
        sbm.initRadioBar(Radio.CH2.Idx);
        sbm.title.setText(R.string.ppf2_elevator_title);
        sbm.minText.setText(R.string.ppf2_elevator_min_text);
        sbm.maxText.setText(R.string.ppf2_elevator_max_text);
        
        seekbarManager[RADIO.Rudder.ordinal()] = new SeekbarManager(getActivity(), view.findViewById(R.id.cd_rudder));
        sbm = seekbarManager[RADIO.Rudder.ordinal()];
        sbm.initRadioBar(Radio.CH4.Idx);
        sbm.title.setText(R.string.ppf2_rudder_title);
        sbm.minText.setText(R.string.ppf2_rudder_min_text);
        sbm.maxText.setText(R.string.ppf2_rudder_max_text);
        
        seekbarManager[RADIO.Throttle.ordinal()] = new SeekbarManager(getActivity(), view.findViewById(R.id.cd_throttle));
        sbm = seekbarManager[RADIO.Throttle.ordinal()];
        sbm.initRadioBar(Radio.CH3.Idx);
        sbm.title.setText(R.string.ppf2_throttle_title);
        sbm.minText.setText(R.string.ppf2_throttle_min_text);
        sbm.maxText.setText(R.string.ppf2_throttle_max_text);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.dialog);
        builder.setView(view);
        
        return builder.create();
    }
    
    private View.OnClickListener onClickCalibrationStartFinish = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // First tap: switch the label and set the stop flag, then start calibration with code
            // 1 once MRS reports wait mode.
            if(State==CALIBRATION_BTN_START){
                State= CALIBRATION_BTN_FINISH;
                btnStartFinish.setText(R.string.ppf2_calibration_dialog_btn_finish);
                MRS.setStopRadioFlag(true);  //關閉RadioBar
                
                // Unlike the ending sequence, this does not request wait mode; it only waits for
                // it. Example: if WAIT_LIMIT were 1000, at most ten 100 ms sleeps run, and code 1
                // is sent even if wait mode never arrives.
                for(int waited = 0; !(MRS.getMode()==MRS.MODE_WAIT) && waited < MRS.WAIT_LIMIT; waited += 100){  //模式尚未更改完成前
                    if (MRS.getMode()!=MRS.MODE_WAIT) { 
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }  //模式更改完成後
                MRS.setCalibration(1);  //啟動校正功能
                MRS.setMode(MRS.MODE_CALIBRATION);  //更改工作模式
            } else {  //CALIBRATION_BTN_FINISH
                // Ending steps shared with cancel and the keys: clear the stop flag, request wait
                // mode, repeat the request while broadcast-calibration is still reported, wait,
                // then send code 2 and close.
                MRS.setStopRadioFlag(false);  //開啟RC
                MRS.setMode(MRS.MODE_WAIT);  //更改工作模式
                
                // This loop has no time limit; it runs until MRS stops reporting
                // MODE_BROADCAST_CALIBRATION.
                while(MRS.getMode()==MRS.MODE_BROADCAST_CALIBRATION){  //確認模式是否已經更改
                    MRS.setMode(MRS.MODE_WAIT);
                }
                
                for(int waited = 0; !(MRS.getMode()==MRS.MODE_WAIT) && waited < MRS.WAIT_LIMIT; waited += 100){  //更改確認
                    if (MRS.getMode()!=MRS.MODE_WAIT) { 
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                MRS.setCalibration(2);  //校正完成
                MRS.setMode(MRS.MODE_CALIBRATION);  //更改工作模式
                dismiss();
            }
        }
    };
    
    private View.OnClickListener onClickCalibrationCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel runs the ending sequence whether or not Start was tapped, so code 2 can be
            // sent with no code 1 before it.
            MRS.setStopRadioFlag(false);  //開啟RC
            MRS.setMode(MRS.MODE_WAIT);  //更改工作模式
            
            while(MRS.getMode()==MRS.MODE_BROADCAST_CALIBRATION){  //確認模式是否已經更改
                MRS.setMode(MRS.MODE_WAIT);
            }
            
            for(int waited = 0; !(MRS.getMode()==MRS.MODE_WAIT) && waited < MRS.WAIT_LIMIT; waited += 100){  //更改確認
                if (MRS.getMode()!=MRS.MODE_WAIT) { 
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            MRS.setCalibration(2);  //取消校正
            MRS.setMode(MRS.MODE_CALIBRATION);  //更改工作模式
            dismiss();
        }
    };
    
    @Override
    public void onStart() {
        if(D) Log.d(TAG, "++ onStart ++");

        super.onStart();
        
        // Registered here and removed in onStop, so the bars move only while the dialog is
        // started; the calls must stay paired, since unregisterReceiver throws for a receiver that
        // is not registered.
        getActivity().registerReceiver(mBroadcast, new IntentFilter(MRS.BROADCAST_MESSAGE_RADIO));
   }
   
   @Override
   public void onStop() {
        if(D) Log.d(TAG, "++ onStop ++");

        super.onStop();
        
        getActivity().unregisterReceiver(mBroadcast);
   }
   
    private BroadcastReceiver  mBroadcast = new BroadcastReceiver(){
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            
            // Every radio broadcast refreshes all four bars from MRS.
            if (MRS.BROADCAST_MESSAGE_RADIO.equals(mIntent.getAction())) {
                seekbarManager[RADIO.Aileron.ordinal()].updateRadioBarValue();
                seekbarManager[RADIO.Elevator.ordinal()].updateRadioBarValue();
                seekbarManager[RADIO.Rudder.ordinal()].updateRadioBarValue();
                seekbarManager[RADIO.Throttle.ordinal()].updateRadioBarValue();
            }
        }
    };
}
