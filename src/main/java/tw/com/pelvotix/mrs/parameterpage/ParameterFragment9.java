/*
 * Lets the user pick which of eleven OSD items are shown and hands each choice to MRS. The
 * fragment takes one byte array from MRS.getOSD() when it is built. Each checkbox listener writes
 * 1 or 0 into its own slot and pushes the whole array back with MRS.setOSD. onStart then sets
 * every checkbox from that array, and because the listeners are attached earlier in onCreateView,
 * a box that changes state there writes its value back too. The send button acts only while a
 * device is connected: it raises the radio stop flag, waits for MRS's mode to read MODE_WAIT,
 * switches to MODE_OSD and lowers the flag.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;

/*
 *  設定 OSD 顯示項目的 fragment.
 */
public class ParameterFragment9 extends Fragment
{
    private static final String TAG = "MRSParameterFragment9";
    /**
     * D is the constant true, so every lifecycle method below logs under TAG on each call.
     */
    private static final boolean D = true;

    /**
     * Fetched once, at field initialisation when the fragment object is created; later reads use
     * this field rather than calling MRS.getOSD() again. It must be non-null with at least 11
     * bytes, since indices 0 to 10 are written by the listeners and read in onStart.
     */
    private byte[] OSD  = MRS.getOSD();	

    /**
     * Assigned in onCreateView and null before it runs, so onStart relies on onCreateView having
     * run first.
     */
    private CheckBox flight_attitude, flight_mode, current, battery, flight_time, altitude, vertical_speed;
	private CheckBox video_mode, shutter, gimbal_mode, gimbal_angle;
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	if(D) Log.d(TAG, "++ onCreate ++");
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if(D) Log.d(TAG, "++ onCreateView ++");
    	// attachToRoot is false because the fragment manager adds the returned view to container
    	// itself.
    	View v = inflater.inflate(R.layout.parameter_fragment9, container, false);

        flight_attitude = (CheckBox) v.findViewById(R.id.ppf9_flight_attitude);
        flight_mode = (CheckBox) v.findViewById(R.id.ppf9_flight_mode);
        current = (CheckBox) v.findViewById(R.id.ppf9_current);
        battery = (CheckBox) v.findViewById(R.id.ppf9_battery);
        flight_time = (CheckBox) v.findViewById(R.id.ppf9_flight_time);
        altitude = (CheckBox) v.findViewById(R.id.ppf9_altitude);        
        vertical_speed = (CheckBox) v.findViewById(R.id.ppf9_vertical_speed);        
        video_mode = (CheckBox) v.findViewById(R.id.ppf9_video_mode);
        shutter = (CheckBox) v.findViewById(R.id.ppf9_shutter);
        gimbal_mode = (CheckBox) v.findViewById(R.id.ppf9_gimbal_mode);
        gimbal_angle = (CheckBox) v.findViewById(R.id.ppf9_gimbal_angle);

        Button sendParameter = (Button) v.findViewById(R.id.ppf9_btn_send);

		// 選擇是否顯示 flight_attitude 資訊
        flight_attitude.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Slot mapping used by all eleven listeners and by onStart: flight_attitude 0,
            	// flight_mode 1, current 2, battery 3, flight_time 4, altitude 5, vertical_speed
            	// 6, video_mode 7, shutter 8, gimbal_mode 9, gimbal_angle 10. A checked box stores
            	// 1 and an unchecked one stores 0.
            	if (isChecked)
            	{
            		OSD[0] = 1;
            	}
            	else
            	{
            		OSD[0] = 0;
            	}
            	// The whole array is passed, so every toggle hands MRS all eleven slots, not only
            	// the one that changed.
            	MRS.setOSD(OSD);
            }
        });
		
		// 選擇是否顯示 flight_mode 資訊
        flight_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked)
            	{
            		OSD[1] = 1;
            	}
            	else
            	{
            		OSD[1] = 0;
            	}
            	MRS.setOSD(OSD);
            }
        });
		
		// 選擇是否顯示 current 資訊
        current.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked)
            	{
            		OSD[2] = 1;
            	}
            	else
            	{
            		OSD[2] = 0;
            	}
            	MRS.setOSD(OSD);
            }
        });
		
		// 選擇是否顯示 battery 資訊
        battery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked)
            	{
            		OSD[3] = 1;
            	}
            	else
            	{
            		OSD[3] = 0;
            	}
            	MRS.setOSD(OSD);
            }
        });
		
		// 選擇是否顯示 flight_time 資訊
        flight_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked)
            	{
            		OSD[4] = 1;
            	}
            	else
            	{
            		OSD[4] = 0;
            	}
            	MRS.setOSD(OSD);
            }
        });

		// 選擇是否顯示 altitude 資訊
        altitude.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked)
            	{
            		OSD[5] = 1;
            	}
            	else
            	{
            		OSD[5] = 0;
            	}
            	MRS.setOSD(OSD);
            }
        });
		
		// 選擇是否顯示 vertical_speed 資訊
        vertical_speed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked)
            	{
            		OSD[6] = 1;
            	}
            	else
            	{
            		OSD[6] = 0;
            	}
            	MRS.setOSD(OSD);
            }
        });
		
		// 選擇是否顯示 video_mode 資訊
        video_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked)
            	{
            		OSD[7] = 1;
            	}
            	else
            	{
            		OSD[7] = 0;
            	}
            	MRS.setOSD(OSD);
            }
        });
		
		// 選擇是否顯示 shutter 資訊
        shutter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked)
            	{
            		OSD[8] = 1;
            	}
            	else
            	{
            		OSD[8] = 0;
            	}
            	MRS.setOSD(OSD);
            }
        });
		
		// 選擇是否顯示 gimbal_mode 資訊
        gimbal_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked)
            	{
            		OSD[9] = 1;
            	}
            	else
            	{
            		OSD[9] = 0;
            	}
            	MRS.setOSD(OSD);
            }
        });
		
		// 選擇是否顯示 gimbal_angle 資訊
        gimbal_angle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked)
            	{
            		OSD[10] = 1;
            	}
            	else
            	{
            		OSD[10] = 0;
            	}
            	MRS.setOSD(OSD);
            }
        });

        // 設定完成 - 傳送設定值
        sendParameter.setOnClickListener(new View.OnClickListener() {
            // The click does not send the OSD bytes itself; they already reached MRS through each
            // listener's setOSD, and the click only changes the mode. When getDeviceConnectFlag()
            // is false the click has no effect.
            @Override
            public void onClick(View v) {
            	// The stop flag is raised before the wait and cleared only after setMode(MRS.MODE_OSD), so
            	// it stays set for the whole mode switch.
            	if (MRS.getDeviceConnectFlag())	// 裝置已連線
            	{
            		MRS.setStopRadioFlag(true);
            		// 等待模式回到 16 後再切換為 23
            		for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100)
                	{
                		// This loop runs inside onClick on the main thread and polls getMode()
                		// every 100 ms for at most MRS.WAIT_LIMIT. The screen does not respond
                		// until the mode reads 16 or that time has passed.
                		if (MRS.getMode() == MRS.MODE_WAIT)
    					{
                			break;
    					}
                		else
    					{
                			try {
    							// waited grows by 100 on each pass however long the sleep really
    							// took, so it counts nominal milliseconds. For a limit of 500 the
    							// loop sleeps at waited 0, 100, 200, 300 and 400, which is at most
    							// five sleeps.
    							Thread.sleep(100);
    						} catch (InterruptedException e) {
    							// An interrupt ends that sleep early and only prints the stack
    							// trace; waited still advances by 100 and the loop carries on.
    							e.printStackTrace();
    						}
    					}
                	}
                	// Reached both when the mode read MODE_WAIT and when the limit ran out, so the
                	// switch to MODE_OSD happens either way.
                	MRS.setMode(MRS.MODE_OSD);
                	MRS.setStopRadioFlag(false);
                }
            }
        });
    	return v;
    }
	
    @Override
    public void onStart() {
    	if(D) Log.d(TAG, "++ onStart ++");
    	// setChecked calls the listener only when the box's state actually changes, so a box that
    	// already matches its slot causes no setOSD call here.
    	super.onStart();
    	// 設定端顯示目前資訊
		if (OSD[0] == 1)
        	flight_attitude.setChecked(true);
        else
        	flight_attitude.setChecked(false);
		if (OSD[1] == 1)
            flight_mode.setChecked(true);
          else
        	  flight_mode.setChecked(false);
		if (OSD[2] == 1)
            current.setChecked(true);
          else
        	  current.setChecked(false);
		if (OSD[3] == 1)
            battery.setChecked(true);
          else
        	  battery.setChecked(false);
		if (OSD[4] == 1)
            flight_time.setChecked(true);
          else
        	  flight_time.setChecked(false);
        // Only the value 1 checks a box; any other byte, such as 2, leaves it unchecked. If that
        // unchecks a box that was checked, its listener then stores 0 in that slot.
        if (OSD[5] == 1)
              altitude.setChecked(true);
            else
          	  altitude.setChecked(false);
            if (OSD[6] == 1)
                vertical_speed.setChecked(true);
              else
            	  vertical_speed.setChecked(false);
            if (OSD[7] == 1)
                video_mode.setChecked(true);
              else
            	  video_mode.setChecked(false);
            if (OSD[8] == 1)
                shutter.setChecked(true);
              else
            	  shutter.setChecked(false);
            if (OSD[9] == 1)
                gimbal_mode.setChecked(true);
              else
            	  gimbal_mode.setChecked(false);
            if (OSD[10] == 1)
                gimbal_angle.setChecked(true);
              else
            	  gimbal_angle.setChecked(false);
    }

    @Override
    public void onDestroy() {
    	if(D) Log.d(TAG, "++ onDestroy ++");
    	super.onDestroy();
    }
    
    @Override
    public void onStop() {
    	// Only logs; nothing is written back here, since each change already reached MRS through
    	// its listener.
    	if(D) Log.d(TAG, "++ onStop ++");
    	super.onStop();
    }

}
