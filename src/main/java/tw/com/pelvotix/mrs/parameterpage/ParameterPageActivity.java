/*
 * Shows the parameter screens in a pager fed by ParameterFragmentPagerAdapter, under a title
 * picked from two MRS flags, with a row of page tabs and Back, Menu and Next buttons. Every page
 * change goes through onPageSelected, which highlights the matching tab, sets the buttons for the
 * first, last or a middle page and stores the 1-based page in MRS. While MRS reports a Ymodem
 * transfer, the pager is held on the channel page and the buttons do nothing. A connection-lost
 * broadcast, or stopping while the app is in the background or the screen is off, finishes the
 * activity.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStripV22;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.view.ViewPager;

public class ParameterPageActivity extends FragmentActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "MRSParameterPage";
	@SuppressWarnings("unused")
	private static final boolean D = true;
	
	private TextView pg_text;
	private ViewPager pager = null;
	private PagerTabStripV22 pgTab;
	
	private Button btnNext;
	private Button btnBack;
	private Button btnMenu;
	/**
	 * Clickable areas around the buttons: index 0 is Back, 1 is Menu and 2 is Next. Alpha 0.3 dims
	 * the area of a disabled button, and alpha 1 shows it fully.
	 */
	private RelativeLayout[] btnArea = new RelativeLayout[3];
	
	private boolean channelErrorOnceFlag = false;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameter_page);
        
        pg_text = (TextView) findViewById(R.id.parameter_text);
        pgTab = (PagerTabStripV22) findViewById(R.id.parameter_pager_tab_strip);
        btnNext = (Button) findViewById(R.id.parameter_pager_btn_next);
        btnBack = (Button) findViewById(R.id.parameter_pager_btn_back);
        btnMenu = (Button) findViewById(R.id.parameter_pager_btn_menu);
        // The pager opens on its first page, where Back and Menu have nowhere to go;
        // onPageSelected sets these states again on later pages.
        btnBack.setEnabled(false);
        btnMenu.setEnabled(false);
        
        btnArea[0] = (RelativeLayout) findViewById(R.id.parameter_pager_back_area);
        btnArea[1] = (RelativeLayout) findViewById(R.id.parameter_pager_menu_area);
        btnArea[2] = (RelativeLayout) findViewById(R.id.parameter_pager_next_area);
        
        btnArea[1].setAlpha((float) 0.3);
        
        // Four title variants: MR25X or MR25, each with an Acro Pro suffix when
        // MRS.getCheckAttitude() is true.
        if (MRS.getCheckMR25X()) {
        	if (MRS.getCheckAttitude()) pg_text.setText("MR25X Acro Pro");
        	else pg_text.setText("MR25X");
        } else {
        	if (MRS.getCheckAttitude()) pg_text.setText("MR25 Acro Pro");
        	else pg_text.setText("MR25");
        }
        
        pager=(ViewPager) findViewById(R.id.parameter_pager);
        FragmentManager fm = getSupportFragmentManager();
        ParameterFragmentPagerAdapter pagerAdapter = new ParameterFragmentPagerAdapter(fm, getBaseContext());
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(1);
        // This jump runs before the listener below is attached, so onPageSelected does not update
        // the tabs or buttons for it.
        if (MRS.getYmodemFlag()) pager.setCurrentItem(13);
        pager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener(){
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
			public void onPageSelected(int position) {
				if (D) Log.d(TAG, "current page:" + (position + 1));
				// The tabs are looked up on each selection. Array index i is the tab for pager
				// position i, so the fourteen entries are in page order.
				ImageButton pageTab[] = {
						(ImageButton) findViewById(R.id.parameter_page_tab_1),
						(ImageButton) findViewById(R.id.parameter_page_tab_1_1),
						(ImageButton) findViewById(R.id.parameter_page_tab_2),
						(ImageButton) findViewById(R.id.parameter_page_tab_3),
						(ImageButton) findViewById(R.id.parameter_page_tab_4),
						(ImageButton) findViewById(R.id.parameter_page_tab_5),
						(ImageButton) findViewById(R.id.parameter_page_tab_6),
						(ImageButton) findViewById(R.id.parameter_page_tab_7),
						(ImageButton) findViewById(R.id.parameter_page_tab_8),
						(ImageButton) findViewById(R.id.parameter_page_tab_9),
						(ImageButton) findViewById(R.id.parameter_page_tab_10),
						(ImageButton) findViewById(R.id.parameter_page_tab_11),
						(ImageButton) findViewById(R.id.parameter_page_tab_12),
						(ImageButton) findViewById(R.id.parameter_page_tab_13)
				};
				
				// In attitude mode the last three tabs are hidden; the click handlers below then
				// target indices no higher than 10.
				if (MRS.getCheckAttitude()) {
					pageTab[11].setVisibility(View.GONE);
					pageTab[12].setVisibility(View.GONE);
					pageTab[13].setVisibility(View.GONE);
				} else {
					pageTab[11].setVisibility(View.VISIBLE);
					pageTab[12].setVisibility(View.VISIBLE);
					pageTab[13].setVisibility(View.VISIBLE);
				}
				
				// Marks the tab at the selected position as enabled and gives the other tabs the
				// disabled image.
				for(int i=0; i<pageTab.length; i++) {
					if (i == position) pageTab[i].setImageDrawable(getResources().getDrawable(R.drawable.tab_enable));
					else if (!pageTab[i].getDrawable().equals(getResources().getDrawable(R.drawable.tab_disable))) {
						pageTab[i].setImageDrawable(getResources().getDrawable(R.drawable.tab_disable));
					}
				}
				
				// position is 0-based; page, the value stored in MRS, is 1-based.
				int page = position + 1;
				// On page 1 only Next works, and on the last page (PAGE_COUNT) Next is off; in
				// between, all three buttons are on. For example, position 0 gives page 1, so Back
				// and Menu are dimmed.
				if (page == 1) {
					btnMenu.setEnabled(false);
					btnArea[1].setAlpha((float) 0.3);
					btnNext.setEnabled(true);
					btnArea[2].setAlpha((float) 1);
					btnBack.setEnabled(false);
					btnArea[0].setAlpha((float) 0.3);
				} else if (page == ParameterFragmentPagerAdapter.PAGE_COUNT) {
					btnMenu.setEnabled(true);
					btnArea[1].setAlpha((float) 1);
					btnNext.setEnabled(false);
					btnArea[2].setAlpha((float) 0.3);
					btnBack.setEnabled(true);
					btnArea[0].setAlpha((float) 1);
				} else {
					btnMenu.setEnabled(true);
					btnArea[1].setAlpha((float) 1);
					btnNext.setEnabled(true);
					btnArea[2].setAlpha((float) 1);
					btnBack.setEnabled(true);
					btnArea[0].setAlpha((float) 1);
				}
				MRS.setCurrentPage(page);
				// During a Ymodem transfer, any selection is sent back to the channel page, which
				// is index 10 in attitude mode and 13 otherwise. All three buttons are then
				// disabled.
				if (MRS.getYmodemFlag()) {
					if (MRS.getCheckAttitude()) pager.setCurrentItem(10);
					else pager.setCurrentItem(13);
					
					btnMenu.setEnabled(false);
					btnArea[1].setAlpha((float) 0.3);
					btnNext.setEnabled(false);
					btnArea[2].setAlpha((float) 0.3);
					btnBack.setEnabled(false);
					btnArea[0].setAlpha((float) 0.3);
				}
			}
        });
        
        btnNext.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		if (!MRS.getYmodemFlag()) {
        			// Next moves one page forward with animation. When the next index would be
        			// PAGE_COUNT or more, it closes the activity instead.
        			int newPage = pager.getCurrentItem() + 1;
        			if(newPage < ParameterFragmentPagerAdapter.PAGE_COUNT) pager.setCurrentItem(newPage, true);
        			else finish();
        		}
        	}
        });
        
        btnBack.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		if (!MRS.getYmodemFlag()) {
        			// Back moves one page back. From position 0 the new index is -1, so the
        			// activity finishes.
        			int newPage = pager.getCurrentItem() - 1;
        			if(newPage >= 0) pager.setCurrentItem(newPage, true);
        			else finish();
        		}
        	}
        });
        
        btnMenu.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		if (!MRS.getYmodemFlag()) pager.setCurrentItem(0);
        	}
        });
    }
    
    /**
     * Jumps with animation to a 0-based pager position; ParameterPageMenuDialog passes its tapped
     * list position here.
     */
    public void setCurrentPage(int page) {
		pager.setCurrentItem(page, true);
	}
    
    /**
     * Finishes the activity when MRS broadcasts that the connection was lost; other actions are
     * ignored.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			String action = mIntent.getAction();
            if (MRS.BROADCAST_MESSAGE_CONNECT_LOST.equals(action)) {
                Log.d(TAG, "Connection lost");
                finish();
            }
		}
	};
	
	protected void onResume() {
		super.onResume();
		// Registered on each resume and unregistered in onStop, so the receiver listens only
		// between those two calls.
		registerReceiver(mBroadcast, new IntentFilter(MRS.BROADCAST_MESSAGE_CONNECT_LOST));
	}
	
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "ON STOP");
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// If the app is still in the foreground with the screen on, only the receiver is dropped
		// and the activity stays. Otherwise MRS is put in MODE_STOP and the activity finishes.
		if (isAppOnForeground() && pm.isScreenOn()) {
			unregisterReceiver(mBroadcast);
		} else {
			MRS.setMode(MRS.MODE_STOP);
			unregisterReceiver(mBroadcast);
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Scans the running processes for one named like this package whose importance is
	 * IMPORTANCE_FOREGROUND; a null process list or no match returns false.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the device
		ActivityManager activityManager = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        	// The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
	
	public void setEnableChangePage(boolean enable) {
		// Turns swiping, the tab strip and all three buttons on or off together.
		pager.setScroll(enable);
		pgTab.setEnabled(enable);
		btnBack.setEnabled(enable);
		btnMenu.setEnabled(enable);
		btnNext.setEnabled(enable);
		if (enable) {
			btnArea[1].setAlpha((float) 1);
			btnArea[2].setAlpha((float) 1);
		} else {
			btnArea[1].setAlpha((float) 0.3);
			btnArea[2].setAlpha((float) 0.3);
		}
		
		if (enable) {
			channelErrorOnceFlag = false;
		} else {
			if (!channelErrorOnceFlag) {
				channelErrorOnceFlag = true;
			}
		}
	}
	
	/** 0 .接收器設定 */
	public void receive(View v) {
		// Each of these handlers takes the clicked View and jumps the pager to a fixed index for
		// its page.
		pager.setCurrentItem(1);
	}
	
	/** 1 遙控器設定 */
	public void transmitter(View v) {
		pager.setCurrentItem(2);
	}
	
	/** 2 飛行機選擇 */
	public void setting(View v) {
		pager.setCurrentItem(3);
	}
	
	/** 3 感度設定 */
	public void gain(View v) {
		pager.setCurrentItem(4);
	}
	
	/** 4 相機設定 */
	public void camera(View v) {
		pager.setCurrentItem(5);
	}
	
	/** 4-1 雲台設定 */
	public void gimbal(View v) {
		pager.setCurrentItem(6);
	}
	
	/** 5 燈號設定 */
	public void lights(View v) {
		// In attitude mode the later pages sit at lower indices, so these handlers pick between
		// two targets; lights, for example, goes to 5 instead of 7.
		if (MRS.getCheckAttitude()) pager.setCurrentItem(5);
		else pager.setCurrentItem(7);
	}
	
	/** 6 影像定位系統 */
	public void mrs(View v) {
		pager.setCurrentItem(8);
	}
	
	/** 6-1 設定資訊 */
	public void set_info(View v) {
		if (MRS.getCheckAttitude()) pager.setCurrentItem(6);
		else pager.setCurrentItem(9);
	}
	
	/** 7 安全保護設定 */
	public void detect(View v) {
		if (MRS.getCheckAttitude()) pager.setCurrentItem(7);
		else pager.setCurrentItem(10);
	}
	
	/** 8 姿態校正 */
	public void Gyroscope(View v) {
		if (MRS.getCheckAttitude()) pager.setCurrentItem(8);
		else pager.setCurrentItem(11);
	}
	
	/** 9 尋機功能 */
	public void findmrs(View v) {
		if (MRS.getCheckAttitude()) pager.setCurrentItem(9);
		else pager.setCurrentItem(12);
	}
	
	/** 10 頻道設定 */
	public void channel(View v) {
		if (MRS.getCheckAttitude()) pager.setCurrentItem(10);
		else pager.setCurrentItem(13);
	}
	
	/** 返回Main */
	public void goHome(View v) {
		if (!MRS.getYmodemFlag()) finish();
	}
}
