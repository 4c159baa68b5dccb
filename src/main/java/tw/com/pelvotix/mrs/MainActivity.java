/*
 * Runs the home screen that connects to a remote device over Bluetooth and moves parameter files
 * between storage and that device. Initial binds the views and creates a Service. The Service
 * reports back through mHandler, which shows toasts or dialogs, rebroadcasts intents for other
 * pages, or calls EnableFunction to switch the screen between its connected and disconnected
 * states. Data for a background worker is shared through static MRS fields: this class stores a
 * block and a mode, then polls until the mode reads MRS.MODE_WAIT again. doFileTask reads or
 * writes a chosen file, and on a connected device with sub-version 20 or more it pushes the loaded
 * values through UpdateLoadFile.
 */
package tw.com.pelvotix.mrs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.pelvotix.mrs.bluetooth.DeviceListActivity;
import tw.com.pelvotix.mrs.bluetooth.Service;
import tw.com.pelvotix.mrs.filesystem.CreateFileDialog;
import tw.com.pelvotix.mrs.filesystem.FileManager;
import tw.com.pelvotix.mrs.filesystem.OpenFileDialog;
import tw.com.pelvotix.mrs.parameterpage.ParameterPageActivity;
import tw.com.pelvotix.mrs.password.InputCodeDialog;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Parser;
import tw.com.pelvotix.mrs.ui.WarningDialog;

public class MainActivity extends Activity {

	private static final String TAG = "MRSMainActivity";
	/**
	 * Gates only the debug logs in Initial and onActivityResult; every other Log call runs
	 * regardless.
	 */
	private static final boolean D = true;

	// Message types sent from the Service Handler
	public static final int MESSAGE_TOAST = 1;
	/**
	 * These values are read as msg.what in mHandler, and a value with no case there is dropped.
	 * MESSAGE_CONNECT_LOST runs its own steps and then falls into MESSAGE_CONNECT_STOP's.
	 */
	public static final int MESSAGE_WARNING = 2;
	public static final int MESSAGE_DEVICE_NAME = 3;
	public static final int MESSAGE_UPDATE_RADIO = 4;
	public static final int MESSAGE_INPUT_PASSWORD = 5;
	public static final int MESSAGE_CREATE_FILE_PARA = 6;
	public static final int MESSAGE_CONNECT_FAILED = 7;
	public static final int MESSAGE_CONNECT_LOST = 8;
	public static final int MESSAGE_CONNECT_STOP = 9;
	public static final int MESSAGE_VOLTAGE_CALIBRATION_FAILED = 10;
	public static final int MESSAGE_UPDATE_UI = 11;
	public static final int MESSAGE_GET_VERSION = 12;
	public static final int MESSAGE_DATA_SENDERR = 13;
	public static final int MESSAGE_DATA_SUCCESS = 14;

	/**
	 * Bundle keys under which a message carries its toast text, warning text or device name; a
	 * message sent without its key gives getString a null.
	 */
	public static final String TOAST = "toast";
	public static final String WARNING = "warning";
	public static final String DEVICE_NAME = "device_name";
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Lets onActivityResult tell the device-list result apart from the Bluetooth-enable result.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Applies the saved language before anything else, then looks up the Bluetooth adapter. The
	 * views and the Service are created later in onStart, through Initial.
	 */
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		SharedPreferences preferences = this.getSharedPreferences("tw.com.pelvotix", MODE_PRIVATE);
		String str_language = preferences.getString("locale_language", null);
		String str_country = preferences.getString("locale_country", null);
		Locale locale = Locale.getDefault();

		Log.d(TAG, "SharedPreferences locale language: " + str_language + " " + str_country
				+ " Default locale language: " + locale.getLanguage() + " " + locale.getCountry());
		// Example: stored "zh"/"TW" while the default is en_US. The default locale is switched,
		// this instance finishes and a copy is started. Locale.setDefault is process-wide, so the
		// copy's onCreate finds a match and does not restart again.
		if (str_language != null) {
			if (!locale.getLanguage().equals(str_language)
					|| !locale.getCountry().equals(str_country)) {
				Locale new_locale = new Locale(str_language, str_country);
				Locale.setDefault(new_locale);
				Configuration config = new Configuration();
				config.locale = new_locale;
				this.getResources().updateConfiguration(config,
						this.getResources().getDisplayMetrics());
				this.finish();
				startActivity(getIntent());

				// These writes still run after finish(). Locale's constructor lower-cases the
				// language and upper-cases the country, so the stored pair is rewritten in that
				// form.
				preferences.edit().putString("locale_language", new_locale.getLanguage()).commit();
				preferences.edit().putString("locale_country", new_locale.getCountry()).commit();
			}
		} else {
			// On the first run the current default is stored, so later runs have a pair to compare
			// against.
			preferences.edit().putString("locale_language", locale.getLanguage()).commit();
			preferences.edit().putString("locale_country", locale.getCountry()).commit();
		}

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// Without an adapter only this toast appears; Initial later disables the scan button
			// so that no scan can be started.
			Toast.makeText(this, this.getString(R.string.bt_not_available), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Initial runs only while mService is null, so the views are bound and one Service is created
	 * per activity instance, not on every return to the foreground.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "ON START");

		if (mService == null) {
			Initial();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "ON RESUME");

		MRS.setCurrentPage(0);
		if (mService != null) {
			// A Service that reports state 0 is started again each time the screen comes back.
			if (mService.getState() == 0) {
				mService.start();
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * When another app takes the foreground, the worker mode is set to MRS.MODE_STOP. The activity
	 * is finished only if the screen is still on; when the stop came from the screen turning off,
	 * the activity stays.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "ON STOP");

		PowerManager manager = (PowerManager) this.getSystemService(POWER_SERVICE);
		if (!isAppOnForeground()) {
			MRS.setMode(MRS.MODE_STOP);
			// The app went to the background while the screen is still on
			if (manager.isScreenOn()) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "ON DESTROY");

		// Stops the link before the timer is cancelled. Cancelling the timer ends the 200 ms
		// update broadcasts that a parameter-page click started while disconnected.
		if (mService != null)
			mService.stop();

		if (timer != null) {
			timer.cancel();
		}
		MRS.setClickBattery(0);
	}

	@SuppressWarnings("deprecation")
	public boolean isAppOnForeground() {
		boolean isOnForeground = false;
		// Returns a list of application processes that are running on the
		// device
		ActivityManager activityManager = (ActivityManager) getApplication().getSystemService(
				ACTIVITY_SERVICE);
		String packageName = getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return isOnForeground;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isOnForeground = true;
				break;
			}
		}
		return isOnForeground;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Binds every view field and listener before EnableFunction(false) reads them. The Service is
	 * created last, so the screen already shows the disconnected state before any Service message
	 * can arrive.
	 */
	private void Initial() {
		if (D)
			Log.d(TAG, "Call Initial()");

		Button scanButton = (Button) findViewById(R.id.btn_scan);
		// scanDevice acts as connect or disconnect depending on mConnectFlag.
		scanButton.setOnClickListener(scanDevice);

		changeButton = (Button) findViewById(R.id.btn_change_name);
		changeButton.setOnClickListener(changeName);

		scanText = (TextView) findViewById(R.id.btn_scan_text);

		// If the adapter is null, disable Scan
		if (mBluetoothAdapter == null) {
			scanButton.setEnabled(false);
		}

		ImageButton paraPageButton = (ImageButton) findViewById(R.id.btn_parameter_page);
		paraPageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MRS.setFileFlag(false);

				// Both branches lead to the parameter page through onParaPage once the warning is
				// confirmed. Only the disconnected branch starts the 200 ms update_ui broadcasts;
				// each click cancels the timer an earlier click started before it replaces it.
				if(mConnectFlag){
					MRS.setCurrentPage(1);
					DialogFragment WarningDF = WarningDialog.newInstance(getResources().getString(R.string.temp_warning_title_2),
							getResources().getString(R.string.home_warning_content_2),
							getResources().getString(R.string.temp_warning_ok), onParaPage, null, null);
					WarningDF.show(getFragmentManager(), "Warning_Dialog");
	
				}else{
					// Broadcast a UI update every 200 ms
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							Intent intent = new Intent();
							intent.setAction(MRS.BROADCAST_MESSAGE_UPDATE_UI);
							sendBroadcast(intent);
						}
					}, 0, 200);
					
					DialogFragment WarningDF = WarningDialog.newInstance(getResources().getString(R.string.temp_warning_title_2),
							getResources().getString(R.string.home_warning_content_1),
							getResources().getString(R.string.temp_warning_ok), onParaPage, null, null);
					WarningDF.show(getFragmentManager(), "Warning_Dialog");
	
				}
			}
		});

		ImageButton loadParaButton = (ImageButton) findViewById(R.id.btn_parameter_load);
		loadParaButton.setOnClickListener(onLoadPara);

		ImageButton saveParaButton = (ImageButton) findViewById(R.id.btn_parameter_save);
		saveParaButton.setOnClickListener(onSavePara);

		ImageButton introductionButton = (ImageButton) findViewById(R.id.btn_introduction);
		introductionButton.setOnClickListener(introductionPage);

		languageButton = (ImageButton) findViewById(R.id.btn_language);
		languageButton.setOnClickListener(languageMenu);
		languageIcon = (ImageView) findViewById(R.id.btn_language_icon);

		connectionStatusText = (TextView) findViewById(R.id.connection_status_text);
		connectionIcon = (ImageView) findViewById(R.id.connection_icon);

		versionText = (TextView) findViewById(R.id.version_text);
		mr25xText = (TextView) findViewById(R.id.mr25x_text);
		aproText = (TextView) findViewById(R.id.apro_text);

		homeProgressBar = (ProgressBar) findViewById(R.id.home_progressbar);

		// EnableFunction touches all the view fields bound above, so it has to come after every
		// findViewById call.
		EnableFunction(false);

		// Initialize the Service to perform Bluetooth connections
		mService = new Service(this, mHandler);

	}

	/**
	 * Records the connection state in both mConnectFlag and MRS, so other pages see the same
	 * state. It then rebuilds the status area. The language button is usable only while
	 * disconnected. When connected, the screen text and MRS model flags are derived from the
	 * decimal digits of MRS.getRevVersion.
	 */
	private void EnableFunction(boolean enable) {

		// save connect status
		MRS.setDeviceConnectFlag(enable);

		languageButton.setEnabled(!enable);

		mConnectFlag = enable;

		if (mConnectFlag) {

			scanText.setText(R.string.btn_disconnect);
			connectionStatusText.setText(R.string.text_connect);
			connectionStatusText.setTextColor(Color.parseColor("#FFA5BC1C"));
			homeProgressBar.setVisibility(View.GONE);
			mr25xText.setVisibility(View.VISIBLE);
			connectionIcon.setVisibility(View.VISIBLE);
			connectionIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.connection_connect_icon));
			languageIcon.setAlpha((float) 0.3);

			int MajorVer, MinorVer, PatchVer;
			// Example: 1300005 is above 1000000, so the major version is 1300005 / 1000000 = 1,
			// the minor is 13 % 10 = 3 and the patch is 1300005 % 10 = 5, giving "V1.3.5". 25000
			// takes the other branch: 25000 / 10000 = 2 gives "V2.0". Exactly 1000000 also takes
			// the other branch and gives "V100.0".
			if (MRS.getRevVersion() > 1000000) {
				MajorVer = MRS.getRevVersion() / 1000000;
				MinorVer = (MRS.getRevVersion() / 100000) % 10;
				PatchVer = MRS.getRevVersion() % 10;
			} else {
				MajorVer = MRS.getRevVersion() / 10000;
				MinorVer = 0;
				PatchVer = 0;
			}

			String ver;
			// A zero patch is left out: 1300000 shows "V1.3", not "V1.3.0".
			if (PatchVer > 0)
				ver = getResources().getString(R.string.version_text) + "V" + MajorVer + "."
						+ MinorVer + "." + PatchVer;
			else
				ver = getResources().getString(R.string.version_text) + "V" + MajorVer + "."
						+ MinorVer;
			versionText.setText(ver);

			// Changing the user name needs firmware revision 13 or later
			if (MRS.getRevVersion() / 100000 >= 13) {
				// Integer division: 1300005 / 100000 = 13 enables the button, while 1299999 gives
				// 12 and leaves it disabled, as the disconnected branch set it.
				changeButton.setEnabled(true);
				changeButton.setAlpha((float) 1.0);
			}

			// Check if this is an APRO copter.
			if ((MRS.getRevVersion() % 100000) / 1000 == 88) {
				// Example: 1388000 % 100000 = 88000, and 88000 / 1000 = 88, which matches. This
				// branch also enables the change button whatever the revision check above decided.
				MRS.setCheckAttitude(true);
				aproText.setText("Acro Pro");
				aproText.setVisibility(View.VISIBLE);
				DialogFragment WarningDF = WarningDialog.newInstance(
						getString(R.string.temp_warning_title_2),
						getString(R.string.warning_acro_pro), getString(R.string.temp_warning_ok),
						null, null, null);
				WarningDF.show(getFragmentManager(), "Warning_Dialog");

				changeButton.setEnabled(true);
				changeButton.setAlpha((float) 1.0);
			} else {
				MRS.setCheckAttitude(false);
				aproText.setVisibility(View.GONE);
			}

			// Takes the tens and hundreds digits: 1300990 % 100000 = 990, then 990 / 10 = 99, then
			// 99 % 100 = 99, so the label reads MR25X.
			int checkVer = ((MRS.getRevVersion() % 100000) / 10) % 100;
			Log.i("brad", "" + checkVer);
			if (checkVer == 99) {
				MRS.setCheckMR25X(true);
				mr25xText.setText("MR25X");
			} else {
				MRS.setCheckMR25X(false);
				mr25xText.setText("MR25");
			}
			Log.i("brad", "version " + MRS.getRevVersion());
		} else {
			// The MRS model flags are cleared here as well, so other pages never see the previous
			// device's variant after a disconnect.
			scanText.setText(R.string.btn_scan);
			connectionStatusText.setText(R.string.text_disconnect);
			connectionStatusText.setTextColor(Color.parseColor("#FFFF0000"));
			homeProgressBar.setVisibility(View.GONE);
			connectionIcon.setVisibility(View.VISIBLE);
			mr25xText.setVisibility(View.GONE);
			aproText.setVisibility(View.GONE);
			connectionIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.connection_disconnect_icon));
			languageIcon.setAlpha((float) 1.0);
			versionText.setText(R.string.text_no_device);
			changeButton.setEnabled(false);
			changeButton.setAlpha((float) 0.3);
			MRS.setCheckMR25X(false);
			MRS.setCheckAttitude(false);
		}
	}

	/**
	 * Every click cancels the update timer. While connected, the click disconnects; otherwise it
	 * makes sure Bluetooth is on and then opens the device list.
	 */
	private View.OnClickListener scanDevice = new View.OnClickListener() {
		public void onClick(View v) {

			if(timer != null) {
	        	timer.cancel();
			}
	        // While connected this button acts as disconnect. It waits in 100 ms sleeps on the UI
	        // thread until the mode reads 16, at most MRS.WAIT_LIMIT, then sets mode 17.
	        if(mConnectFlag) {
	        	MRS.setStopRadioFlag(true);
	        	// waited grows by 100 per pass and roughly tracks the milliseconds slept. The loop
	        	// ends as soon as the mode is MRS.MODE_WAIT or the limit is reached, whichever
	        	// comes first.
	        	for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
	    			if(MRS.getMode() != MRS.MODE_WAIT){
	    				try {
	    					Thread.sleep(100);
	    				} catch (InterruptedException e) {
	    					e.printStackTrace();
	    				}
	    			}
	    		}
	        	// MODE_STOP is written even if the wait timed out. The screen's state changes only
	        	// when a stop or lost message later calls EnableFunction(false).
	        	MRS.setMode(MRS.MODE_STOP);
	        	
	        } else {
		        // Check that the Bluetooth adapter is available and enabled
			    if(!mBluetoothAdapter.isEnabled()) {
			        // The user's answer comes back as REQUEST_ENABLE_BT, and only a positive
			        // answer continues to the device list.
			        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				    return;
			    }
			    
			    // Launch the DeviceListActivity to see devices and do scan
				Intent serverIntent = new Intent(getBaseContext(), DeviceListActivity.class);
				// A chosen device comes back as REQUEST_CONNECT_DEVICE and is passed to
				// connectDevice.
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	        }
		}
	};

	/**
	 * Opens the same non-cancelable code dialog that MESSAGE_INPUT_PASSWORD shows, so only the
	 * dialog's own buttons can close it.
	 */
	private View.OnClickListener changeName = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogFragment inputCodeDialog = InputCodeDialog.newInstance();
			inputCodeDialog.setCancelable(false);
			inputCodeDialog.show(getFragmentManager(), "Input_Code_Dialog");
		}
	};

	/**
	 * Runs when the parameter-page warning is confirmed. It sets the current page back to 0, which
	 * the connected branch of the click had set to 1, before opening the page.
	 */
	private DialogInterface.OnClickListener onParaPage = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			MRS.setCurrentPage(0);
			Intent pageIntent = new Intent(getBaseContext(), ParameterPageActivity.class);
			startActivity(pageIntent);
		}
	};

	private View.OnClickListener onLoadPara = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openFile(FileManager.FILE_PARA, FileManager.FILE_READ);
		}
	};

	/**
	 * Both branches open the write dialog, so saving is offered whether or not a device is
	 * connected.
	 */
	private View.OnClickListener onSavePara = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mConnectFlag) {
				openFile(FileManager.FILE_PARA, FileManager.FILE_WRITE);
			} else {
				openFile(FileManager.FILE_PARA, FileManager.FILE_WRITE);
			}
		}
	};

	private View.OnClickListener introductionPage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent pageIntent = new Intent(getBaseContext(), HelpActivity.class);
			startActivity(pageIntent);
		}
	};

	private View.OnClickListener languageMenu = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogFragment languageMenuDF = LanguageMenuDialog.newInstance();
			languageMenuDF.show(getFragmentManager(), "Language_Menu_Dialog");
		}
	};

	// The Handler that gets information back from the Service
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		// Runs on the thread that created mHandler, which here is the activity's. A fresh Intent
		// is built for each message, but only the broadcast cases use it.
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			switch (msg.what) {
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
						Toast.LENGTH_LONG).show();
				break;
			case MESSAGE_WARNING:
				DialogFragment warningDialog = WarningDialog.newInstance(getResources().getString(
						R.string.temp_warning_title_1), msg.getData().getString(WARNING), getResources()
						.getString(R.string.temp_warning_yes), null, null, null);
				warningDialog.setCancelable(false);
				warningDialog.show(getFragmentManager(), "Warning_Dialog");
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				break;
			case MESSAGE_UPDATE_RADIO:
				MRS.getRadio();
				intent.setAction(MRS.BROADCAST_MESSAGE_RADIO);
				sendBroadcast(intent);
				break;
			case MESSAGE_INPUT_PASSWORD:
				DialogFragment inputCodeDialog = InputCodeDialog.newInstance();
				inputCodeDialog.setCancelable(false);
				inputCodeDialog.show(getFragmentManager(), "Input_Code_Dialog");
				break;
			case MESSAGE_CREATE_FILE_PARA:
				openFile(FileManager.FILE_PARA, FileManager.FILE_WRITE);
				break;
			case MESSAGE_CONNECT_FAILED:
				// Only the progress bar and icon are reset here. EnableFunction is not called, so
				// the connection flags keep their disconnected values.
				homeProgressBar.setVisibility(View.GONE);
				connectionIcon.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(),
						getString(R.string.text_connection_failed), Toast.LENGTH_LONG).show();
				break;
			case MESSAGE_CONNECT_LOST:
				intent.setAction(MRS.BROADCAST_MESSAGE_CONNECT_LOST);
				sendBroadcast(intent);
				Toast.makeText(getApplicationContext(), getString(R.string.text_connection_lost),
						Toast.LENGTH_LONG).show();
				// falls through
			case MESSAGE_CONNECT_STOP:
				EnableFunction(false);
				break;
			case MESSAGE_VOLTAGE_CALIBRATION_FAILED:
				intent.setAction(MRS.BROADCAST_MESSAGE_VOLTAGE_CALIBRATION_FAILED);
				sendBroadcast(intent);
				break;
			case MESSAGE_UPDATE_UI:
				intent.setAction(MRS.BROADCAST_MESSAGE_UPDATE_UI);
				sendBroadcast(intent);
				break;
			case MESSAGE_GET_VERSION:
				// EnableFunction(true) decodes MRS.getRevVersion, so the revision has to be in MRS
				// before this message is handled. Until then, the progress bar shown by
				// connectDevice stays on screen.
				EnableFunction(true);
				break;
			case MESSAGE_DATA_SENDERR:
				Toast.makeText(getApplicationContext(), getString(R.string.fail),
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_DATA_SUCCESS:
				Toast.makeText(getApplicationContext(), getString(R.string.success),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * A cancelled device list does nothing. A refused Bluetooth request only shows a toast, and
	 * the screen stays disconnected.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Launch the DeviceListActivity to see devices and do scan
				Intent serverIntent = new Intent(getBaseContext(), DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			} else {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The progress bar stays visible until a version, failure, loss or stop message resets it.
	 * Mode 1 is set before connecting, and a stop request that the last link never took (its
	 * Disconnect waited in vain) is dropped, or the new link would stop polling after its first read.
	 */
	private void connectDevice(Intent data) {
		homeProgressBar.setVisibility(View.VISIBLE);
		connectionIcon.setVisibility(View.GONE);
		// Get the device MAC address
		String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

		// Attempt to connect to the device
		MRS.setMode(MRS.MODE_ASK_VERSION);
		MRS.setStopRadioFlag(false);
		mService.connect(device);
	}

	/**
	 * The dialog opens when external storage is mounted, either read-write or read-only. Any other
	 * storage state gives a toast instead.
	 */
	public void openFile(int fileType, int doWork) {
		String fileStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(fileStatus)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(fileStatus)) {
			// Create DialogFragment to display file status
			DialogFragment openFileDF = OpenFileDialog.newInstance(fileType, doWork);
			openFileDF.show(getFragmentManager(), "Open_File_Dialog");
		} else {
			Toast.makeText(this, getString(R.string.dialog_toast_no_rights_access),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows a dialog that receives the previous path together with the file type and the read or
	 * write action.
	 */
	public void createFile(String oldPath, int fileType, int doWork) {
		DialogFragment createFileDF = CreateFileDialog.newInstance(oldPath, fileType, doWork);
		createFileDF.show(getFragmentManager(), "Create_File_Dialog");
	}

	/**
	 * Checks permission first, then reads or writes the file through FileManager and reports the
	 * outcome. A read only counts as a success when ReadFile returns FILE_SUCCESS. A version error
	 * and all other read errors get separate toasts.
	 */
	public void doFileTask(String path, String fileName, int fileType, int doWork) {
		Log.d(TAG, "File path: " + path + "\n" + "File name: " + fileName);
		int Err = 0;
		FileManager fileManager = new FileManager(this);
		if (fileManager.CheckPermission(doWork)) {
			if (doWork == FileManager.FILE_READ) {
				Err = fileManager.ReadFile(fileType, path);
				if (Err == FileManager.FILE_SUCCESS) {
					Log.d(TAG, "Open File Success");
					// The sub-version decides what happens next. On a connected device, 20 or more
					// pushes the loaded values, and anything below shows the version warning.
					// While disconnected, only a sub-version below 20 shows that warning; 20 or
					// more shows nothing further.
					if (MRS.getDeviceConnectFlag()) {
						if (MRS.getSubVersion() >= 20) {
							UpdateLoadFile();
						} else {
							DialogFragment WarningDF = WarningDialog.newInstance(getResources()
									.getString(R.string.temp_warning_title_1), getResources()
									.getString(R.string.version_error_device_version),
									getResources().getString(R.string.temp_warning_ok), null,
									null, null);
							WarningDF.show(getFragmentManager(), "Warning_Dialog");
						}
					} else {
						if (MRS.getSubVersion() < 20) {
							DialogFragment WarningDF = WarningDialog.newInstance(getResources()
									.getString(R.string.temp_warning_title_1), getResources()
									.getString(R.string.version_error_device_version),
									getResources().getString(R.string.temp_warning_ok), null,
									null, null);
							WarningDF.show(getFragmentManager(), "Warning_Dialog");
						}
					}
				} else {
					if (Err == FileManager.FILE_ERR_VERSION)
						Toast.makeText(this,
								getResources().getString(R.string.dialog_toast_err_version),
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(this,
								getResources().getString(R.string.dialog_toast_err_format),
								Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any result other than FILE_SUCCESS is reported as a failed save.
				Err = fileManager.WriteFile(fileType, path);
				if (Err == FileManager.FILE_SUCCESS) {
					Toast.makeText(this, getResources().getString(R.string.dialog_toast_save_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getResources().getString(R.string.dialog_toast_save_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.dialog_toast_no_rights_access),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Takes a View so it can serve as a click handler. It opens WebActivity with the site URL
	 * string under MRS.KEY_URL.
	 */
	public void gotoWebsite(View v) {
		Intent it = new Intent(this, WebActivity.class);
		it.putExtra(MRS.KEY_URL, getResources().getString(R.string.uri_website));
		startActivity(it);
	}

	/**
	 * Pushes every parameter block loaded from a file to the device, one step at a time. Each step
	 * stores its data in MRS, sets a mode for the worker, and then blocks this thread in 100 ms
	 * sleeps until the mode reads 16 again, at most MRS.WAIT_LIMIT. The next step's data is written
	 * only after that, so a worker that gets back to 16 in time never reads a half-updated block.
	 */
	private void UpdateLoadFile() {
		// Mark the parameters as loaded from a file
		MRS.setFileFlag(true);
		// The command-source parameter is converted with ParserMCUtoUI and truncated to int by the
		// cast before it is sent as the receiver type.
		ParamDatas para = MRS.getParameter();
		int UpdatePara = Param.CMDSource.Idx;
		int receiver = (int) para.ParserMCUtoUI(UpdatePara, para.get(UpdatePara));
		// Each step waits, at most MRS.WAIT_LIMIT, for the worker to be back in mode 16 before the
		// next command
		MRS.setStopRadioFlag(true);
		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// The receiver and the reverse flag are stored before the mode is set, so they are already
		// in place when the worker sees the mode change.
		MRS.setReceiver(receiver);
		MRS.setReverseFlag(false);
		MRS.setMode(MRS.MODE_RECEIVER_TYPE);
		
		MRS.setStopRadioFlag(true);
		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
			MRS.setStopRadioFlag(true);
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setMode(MRS.MODE_TRANSITTER_REVERSE);

		MRS.setStopRadioFlag(true);
		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Each block sets its command and data first and the mode last. In all, 18 waits separate
		// the steps, so the calling thread can block for up to 18 × MRS.WAIT_LIMIT.
		MRS.setCommand(110);
		MRS.setAnglePara(FloatArrayToShortBytes(MRS.getAngleLimite()));
		MRS.setMode(MRS.MODE_ANGLE_LIMIT);

		for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// setCommand has to come before floatArrayToByteArray, because that method picks the gain
		// array by MRS.getCommand(). Here 112 selects the roll-angle gains, while the enable byte
		// comes from the getter passed in.
		MRS.setCommand(112);
		MRS.setPIDParameter(floatArrayToByteArray(MRS.getStablize_RollAngle_enable()));
		MRS.setMode(MRS.MODE_PIDPARAMETER);

		for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setCommand(113);
		MRS.setPIDParameter(floatArrayToByteArray(MRS.getStablize_PitchAngle_enable()));
		MRS.setMode(MRS.MODE_PIDPARAMETER);

		for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setCommand(114);
		MRS.setPIDParameter(floatArrayToByteArray(MRS.getStablize_YawRate_enable()));
		MRS.setMode(MRS.MODE_PIDPARAMETER);

		for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setCommand(115);
		MRS.setPIDParameter(floatArrayToByteArray(MRS.getStablize_RollRate_enable()));
		MRS.setMode(MRS.MODE_PIDPARAMETER);

		for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setCommand(116);
		MRS.setPIDParameter(floatArrayToByteArray(MRS.getStablize_PitchRate_enable()));
		MRS.setMode(MRS.MODE_PIDPARAMETER);

		for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setCommand(117);
		MRS.setPIDParameter(floatArrayToByteArray(MRS.getManual_RollRate_enable()));
		MRS.setMode(MRS.MODE_PIDPARAMETER);

		for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setCommand(118);
		MRS.setPIDParameter(floatArrayToByteArray(MRS.getManual_PitchRate_enable()));
		MRS.setMode(MRS.MODE_PIDPARAMETER);

		for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setCommand(119);
		MRS.setPIDParameter(floatArrayToByteArray(MRS.getManual_YawRate_enable()));
		MRS.setMode(MRS.MODE_PIDPARAMETER);

		MRS.setStopRadioFlag(true);
		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
			MRS.setStopRadioFlag(true);
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Each gimbal value takes two bytes, followed by the enable bytes. Example: three values
		// take 6 bytes, leaving room for 2 enable bytes. A shorter total leaves zeros at the end,
		// and a total above 8 makes System.arraycopy throw.
		byte[] gimbalPara = FloatArrayToShortBytes(MRS.getGimbalPara());
		byte[] gimbal = new byte[8];
		System.arraycopy(gimbalPara, 0, gimbal, 0, gimbalPara.length);
		System.arraycopy(MRS.getGimbalEnable(), 0, gimbal, gimbalPara.length, MRS.getGimbalEnable().length);

		MRS.setGimbal(gimbal);
		MRS.setMode(MRS.MODE_GIMBAL);
		
		MRS.setStopRadioFlag(true);
		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setMode(MRS.MODE_VOLTAGE);
		
		MRS.setStopRadioFlag(true);
		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setMode(MRS.MODE_POWER_OFF);
		MRS.setStopRadioFlag(true);
		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setMode(MRS.MODE_SETESC);
		MRS.setStopRadioFlag(true);
		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
			MRS.setStopRadioFlag(true);
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setMode(MRS.MODE_SETBBCALL);
		MRS.setStopRadioFlag(true);
		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		MRS.setMode(MRS.MODE_SET_LED);
		MRS.setStopRadioFlag(true);
		for(int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100){
			if(MRS.getMode() != MRS.MODE_WAIT){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// OSD is the last mode set, with no wait after it. Clearing the stop flag here undoes the
		// stop requests made before each earlier step.
		MRS.setMode(MRS.MODE_OSD);
		MRS.setStopRadioFlag(false);
		
		// Shown after all steps, when the first loaded ESC byte equals 1.
		if(MRS.getEsc()[0] == 1){
			DialogFragment WarningDF = WarningDialog.newInstance(getString(R.string.temp_warning_title_1),
					getString(R.string.ppf7_esc_message), getString(R.string.temp_warning_ok), null, null, null);
			WarningDF.show(getFragmentManager(), "Warning_Dialog");
		}
		

	}

	/**
	 * Builds a 40-byte block. The first 36 bytes hold nine floats, byte-swapped as
	 * Parser.ORDER_TYPE_FLOAT defines. The last 4 bytes hold the enable byte followed by three
	 * zeros. The chosen array can hold at most nine floats, because data is sized for 36 bytes.
	 */
	private byte[] floatArrayToByteArray(byte enable) {
		byte[] gains = new byte[9 * 4];
		byte[] enableBlock = new byte[1 * 4];
		enableBlock[0] = enable;

		byte[] data = new byte[gains.length + enableBlock.length];

		float[] f_data = new float[9];

		// Commands 112 to 119 each choose one gain array. Any other command keeps the nine zero
		// floats created above.
		if (MRS.getCommand() == 112)
			f_data = MRS.getStablize_RollAngle();
		else if (MRS.getCommand() == 113)
			f_data = MRS.getStablize_PitchAngle();
		else if (MRS.getCommand() == 114)
			f_data = MRS.getStablize_YawRate();
		else if (MRS.getCommand() == 115)
			f_data = MRS.getStablize_RollRate();
		else if (MRS.getCommand() == 116)
			f_data = MRS.getStablize_PitchRate();
		else if (MRS.getCommand() == 117)
			f_data = MRS.getManual_RollRate();
		else if (MRS.getCommand() == 118)
			f_data = MRS.getManual_PitchRate();
		else if (MRS.getCommand() == 119)
			f_data = MRS.getManual_YawRate();

		gains = Parser.SwapByteArrayOrderType(Parser.FloatArrayToByteArray(f_data), Parser.ORDER_TYPE_FLOAT);

		System.arraycopy(gains, 0, data, 0, gains.length);
		System.arraycopy(enableBlock, 0, data, gains.length, enableBlock.length);
		return data;
	}

	/**
	 * Each float is narrowed through int to short, which drops the fraction and wraps anything
	 * outside the short range. For example, 12.7f gives 12, -3.9f gives -3, and 40000f gives
	 * -25536. The shorts are then byte-swapped as Parser.ORDER_TYPE_SHORT defines.
	 */
	private byte[] FloatArrayToShortBytes(float[] Data) {
		short[] shortData = new short[Data.length];

		for (int i = 0; i < shortData.length; i++)
			shortData[i] = (short) Data[i];

		return Parser.SwapByteArrayOrderType(Parser.ShortToByteArray(shortData), Parser.ORDER_TYPE_SHORT);
	}

	// Layout Views

	private TextView versionText;
	private TextView mr25xText;
	private TextView scanText;
	private TextView connectionStatusText;
	private TextView aproText;
	private ImageView connectionIcon;
	private ImageView languageIcon;
	private ImageButton languageButton;
	private Button changeButton;
	private ProgressBar homeProgressBar;

	/**
	 * Written only by EnableFunction, together with MRS's device connect flag. The two always
	 * change together.
	 */
	private boolean mConnectFlag = false;
	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the RC services
	private Service mService = null;
	
	/**
	 * Sends the 200 ms update broadcasts. It is replaced on each disconnected parameter-page click
	 * and cancelled by a scan click or by onDestroy.
	 */
	private Timer timer;
}
