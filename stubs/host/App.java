/*
 * The host's part of the start: Android itself is not here, so this stands in for a phone that
 * has the stand-in flight controller paired. It launches the app under Robolectric through the
 * manifest's launcher activity and prints what the home screen shows, before and after a connect
 * made with the home screen's own Scan button. Run it with the command in README.md. The static
 * helpers below drive the app the same way for the tests.
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import firmwareserver.FirmwareServer;
import flightcontroller.FlightController;
import flightcontroller.ShadowFlightControllerDevice;
import tw.com.pelvotix.mrs.MainActivity;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.parameterpage.ParameterPageActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlightControllerDevice.class)
public class App {

	public static final String ADDRESS = "00:11:22:33:44:55";

	private static final List<ActivityController<?>> started = new ArrayList<>();
	private static FirmwareServer firmwareServer;

	/**
	 * Pairs a stand-in that reports the given revision, turns Bluetooth on and mounts storage. The
	 * phone has no network until serveFirmware, so the firmware page asks no server for its list.
	 */
	public static FlightController pair(int revision) {
		FlightController controller = new FlightController(revision);
		ShadowFlightControllerDevice.pair(ADDRESS, controller);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		((ShadowBluetoothDevice) Shadow.extract(device)).setName("MRS");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		shadowOf(adapter).setEnabled(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		return controller;
	}

	/** Serves the folder from the stand-in firmware server, points the app's setting at it, network on. */
	public static void serveFirmware(Path folder) throws IOException {
		firmwareServer = new FirmwareServer(folder);
		RuntimeEnvironment.getApplication().getSharedPreferences("tw.com.pelvotix", Context.MODE_PRIVATE).edit()
				.putString("firmware_server", firmwareServer.address()).commit();
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The phone's connectivity manager, which the firmware page asks for the network. */
	public static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Starts the activity that the manifest names as the launcher. */
	public static MainActivity launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (MainActivity) setup(Robolectric.buildActivity(launcher, intent));
	}

	/** Starts the activity that the given one started last, as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertTrue("nothing started " + type.getSimpleName(), intent != null
				&& type.getName().equals(intent.getComponent().getClassName()));
		shadowOf(from).getNextStartedActivity();
		// Unlike Android, a started activity does not run until this builds it; an intent that is
		// never taken here stays queued and its activity is never created.
		return setup(Robolectric.buildActivity(type, intent));
	}

	private static <T extends Activity> T setup(ActivityController<T> controller) {
		started.add(controller);
		return controller.setup().get();
	}

	/** Closes every activity started here, newest first, which also ends the link, and stops the firmware server. */
	public static void closeAll() {
		for (int i = started.size() - 1; i >= 0; i--)
			if (!started.get(i).get().isDestroyed())
				started.get(i).pause().stop().destroy();
		started.clear();
		// The closed link's Timer thread may be inside a tick that ends by setting a mode; it has to
		// end before the next start, since the mode is shared.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-"))
				try {
					thread.join(3000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
		if (firmwareServer != null)
			firmwareServer.stop();
		firmwareServer = null;
	}

	/** Runs the main looper until the condition holds, while the link's threads go on. */
	public static void idleUntil(String what, BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Presses a button of the dialog shown last. */
	public static void press(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scan, pick the stand-in in the device list, and wait for the home screen to show it connected. */
	public static void connect(MainActivity home) {
		home.findViewById(R.id.btn_scan).performClick();
		ShadowActivity.IntentForResult request = shadowOf(home).peekNextStartedActivityForResult();
		Activity list = next(home, tw.com.pelvotix.mrs.bluetooth.DeviceListActivity.class);
		shadowOf((ListView) content(list)).performItemClick(0);
		// Nothing hands the list's result back by itself here, unlike Android, which delivers it
		// to the home screen once the device list finishes, so it is passed on by hand from the
		// list's shadow.
		shadowOf(home).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idleUntil("the connected home screen", () -> text(home, R.id.connection_status_text)
				.equals(home.getString(R.string.text_connect)));
	}

	/** The parameter-page button, its warning confirmed, and the parameter pages open. */
	public static ParameterPageActivity openPages(MainActivity home) {
		home.findViewById(R.id.btn_parameter_page).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		press(DialogInterface.BUTTON_POSITIVE);
		return next(home, ParameterPageActivity.class);
	}

	/** The view an activity set as its content. */
	public static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The home screen as a user reads it: status, version and model label. */
	public static String home(MainActivity activity) {
		String home = text(activity, R.id.connection_status_text) + " | " + text(activity, R.id.version_text) + " |";
		for (int label : new int[] { R.id.mr25x_text, R.id.apro_text })
			if (activity.findViewById(label).getVisibility() == View.VISIBLE)
				home += " " + text(activity, label);
		return home;
	}

	@Test
	public void start() throws Exception {
		pair(Integer.getInteger("revision", 1300990));
		String firmware = System.getProperty("firmware");
		serveFirmware(firmware != null ? Paths.get(firmware) : Files.createTempDirectory("firmware"));
		MainActivity home = launch();
		System.out.println("Home screen: " + home(home));
		connect(home);
		System.out.println("After Scan:  " + home(home));
		closeAll();
	}
}
