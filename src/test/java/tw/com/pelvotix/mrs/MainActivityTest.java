/*
 * Drives the whole app under Robolectric against a shadowed flight controller. Each test pairs a
 * device and launches the home screen, then checks what it shows after a connect, a disconnect, a
 * lost link, a rename, a language pick and the help and website buttons. Work on background
 * threads is waited for with idleUntil or real sleeps, and the main looper is idled by hand so
 * that dialogs, results and messages get delivered.
 */
package tw.com.pelvotix.mrs;

import static host.App.closeAll;
import static host.App.connect;
import static host.App.content;
import static host.App.idleUntil;
import static host.App.launch;
import static host.App.next;
import static host.App.openPages;
import static host.App.pair;
import static host.App.press;
import static host.App.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import flightcontroller.FlightController;
import flightcontroller.ShadowFlightControllerDevice;
import tw.com.pelvotix.mrs.bluetooth.DeviceListActivity;
import tw.com.pelvotix.mrs.parameterpage.ParameterPageActivity;
import tw.com.pelvotix.mrs.struct.Radio;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlightControllerDevice.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		// closeAll runs first; then the default locale is reset, because a language pick can
		// change it for later tests.
		closeAll();
		Locale.setDefault(Locale.US);
	}

	/**
	 * The disconnected state: status, version and scan texts, the rename button off and the
	 * language button on. A connection reverses both buttons.
	 */
	private static void assertDisconnected(MainActivity home) {
		assertEquals(home.getString(R.string.text_disconnect), text(home, R.id.connection_status_text));
		assertEquals(home.getString(R.string.text_no_device), text(home, R.id.version_text));
		assertEquals(home.getString(R.string.btn_scan), text(home, R.id.btn_scan_text));
		assertFalse(home.findViewById(R.id.btn_change_name).isEnabled());
		assertTrue(home.findViewById(R.id.btn_language).isEnabled());
	}

	/** The change-name button, then the name typed into its dialog, which is returned. */
	private static AlertDialog typeName(MainActivity home, String name) {
		home.findViewById(R.id.btn_change_name).performClick();
		// The click only queues the dialog fragment's transaction; idling the looper shows the
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.custom).findFocus()).setText(name);
		return dialog;
	}

	@Test
	public void theStartShowsTheDisconnectedHomeScreen() throws Exception {
		pair(1300990);
		MainActivity home = launch();
		assertDisconnected(home);
		// The model text stays hidden until a connected device reports.
		assertEquals(View.GONE, home.findViewById(R.id.mr25x_text).getVisibility());
	}

	@Test
	public void scanWithBluetoothOffAsksToTurnItOnThenListsDevices() throws Exception {
		pair(1300990);
		// With Bluetooth off, the scan button first asks for ACTION_REQUEST_ENABLE; answering
		// RESULT_OK then opens the device list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity home = launch();
		home.findViewById(R.id.btn_scan).performClick();
		Intent ask = shadowOf(home).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
		DeviceListActivity list = next(home, DeviceListActivity.class);
		ListView devices = (ListView) content(list);
		// The entry uses DeviceListActivity's form: name, new line, address.
		assertEquals("MRS\n" + host.App.ADDRESS, devices.getAdapter().getItem(0));
	}

	@Test
	public void scanAndPickShowsTheDeviceConnectedWithItsVersion() throws Exception {
		pair(1300990);
		MainActivity home = launch();
		connect(home);
		// The version text and the model label come from what the paired device reports during
		// connect.
		assertEquals(home.getString(R.string.version_text) + "V1.3", text(home, R.id.version_text));
		assertEquals("MR25X", text(home, R.id.mr25x_text));
		assertEquals(home.getString(R.string.btn_disconnect), text(home, R.id.btn_scan_text));
		assertTrue(home.findViewById(R.id.btn_change_name).isEnabled());
		// Once connected, the buttons swap: rename is on and language is off.
		assertFalse(home.findViewById(R.id.btn_language).isEnabled());
	}

	@Test
	public void scanAgainDisconnects() throws Exception {
		pair(1300990);
		MainActivity home = launch();
		connect(home);
		home.findViewById(R.id.btn_scan).performClick();
		// The disconnect completes on other threads, so the test waits on the connect flag before
		// checking the screen.
		idleUntil("the disconnected home screen", () -> !MRS.getDeviceConnectFlag());
		assertDisconnected(home);
	}

	@Test
	public void aSilentDeviceResetsTheHomeScreenAndClosesThePages() throws Exception {
		FlightController device = pair(1300990);
		MainActivity home = launch();
		connect(home);
		ParameterPageActivity pages = openPages(home);
		// A silent device stops answering, which the link reports as lost; the home screen must
		// reset and the parameter pages must finish.
		device.setSilent(true);
		idleUntil("the lost link", () -> !MRS.getDeviceConnectFlag());
		assertDisconnected(home);
		assertTrue(pages.isFinishing());
	}

	@Test
	public void aNewNameReachesTheDeviceAndTheLinkCloses() throws Exception {
		FlightController device = pair(1300990);
		MainActivity home = launch();
		connect(home);
		typeName(home, "Quad7");
		press(DialogInterface.BUTTON_POSITIVE);
		idleUntil("the closed link", () -> !MRS.getDeviceConnectFlag());
		// The device must hold the 16 zero-padded name bytes under 0x0B, and the closed link must
		// leave the home screen disconnected.
		assertArrayEquals(Arrays.copyOf("Quad7".getBytes(), 16), device.held(0x0B));
		assertDisconnected(home);
	}

	@Test
	public void disconnectWhileTheRenamedLinkClosesReturnsAndTheNextLinkPolls() throws Exception {
		FlightController device = pair(1300990);
		MainActivity home = launch();
		connect(home);
		typeName(home, "Quad7").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the press runs on the main thread: the link takes the name and closes (mode 17)
		// before the home screen has heard of it.
		while (MRS.getMode() != MRS.MODE_CHANGE_BT_NAME && MRS.getMode() != MRS.MODE_STOP)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// Waits in real time, for up to 10 s, until the worker on its own thread reaches
		// MODE_STOP.
		for (long end = System.currentTimeMillis() + 10000; MRS.getMode() != MRS.MODE_STOP; Thread.sleep(20))
			assertTrue("the closed link", System.currentTimeMillis() < end);
		// If the disconnect tap blocks without bound, this thread releases it after 15 s, so the
		// test fails on the timing assertion instead of hanging.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(15000);
				MRS.setMode(MRS.MODE_WAIT); // ends a wait that has no bound
			} catch (InterruptedException e) {
				// the tap returned
			}
		});
		watchdog.start();
		long start = System.currentTimeMillis();
		// The tap runs on this thread and is timed, to show that the disconnect waits at most
		// WAIT_LIMIT, with 1500 ms of slack.
		home.findViewById(R.id.btn_scan).performClick();
		long took = System.currentTimeMillis() - start;
		watchdog.interrupt();
		watchdog.join();
		assertTrue("Disconnect took " + took + " ms", took < MRS.WAIT_LIMIT + 1500);
		idleUntil("the disconnected home screen", () -> !MRS.getDeviceConnectFlag());
		assertDisconnected(home);

		// The stop that the closed link never took does not stop the next one's polling.
		connect(home);
		// Two different values must both be read, so a single stale reading cannot pass.
		for (int stick : new int[] { 300, 600 }) {
			device.setSticks(stick);
			idleUntil("the stick read", () -> MRS.getRadio().get(Radio.CH1.Idx) == stick);
		}
	}

	@Test
	public void scanStopsTheUpdatesOfEveryDisconnectedVisitToThePages() throws Exception {
		pair(1300990);
		MainActivity home = launch();
		// The pages are opened twice while disconnected, then scan is pressed; no UPDATE_UI
		// broadcast may follow.
		openPages(home);
		openPages(home);
		int[] updates = {0};
		home.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates[0]++;
			}
		}, new IntentFilter(MRS.BROADCAST_MESSAGE_UPDATE_UI));
		home.findViewById(R.id.btn_scan).performClick();
		// The first sleep and idle let anything already in flight be delivered before the count is
		// reset; the next second must then stay silent.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		updates[0] = 0;
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, updates[0]);
	}

	@Test
	public void aLanguagePickBringsTheHomeScreenBackInThatLanguage() throws Exception {
		pair(1300990);
		MainActivity home = launch();
		home.findViewById(R.id.btn_language).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView languages = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		// Item 1 is the second LOCALES row, zh TW.
		shadowOf(languages).performItemClick(1);
		assertTrue(home.isFinishing());
		// The new home screen applies the stored locale, then starts itself once more.
		MainActivity again = next(next(home, MainActivity.class), MainActivity.class);
		// The status text must now be the zh-TW translation of the disconnected text.
		assertEquals("未連線", text(again, R.id.connection_status_text));
	}

	@Test
	public void theIntroductionAndWebsiteButtonsOpenTheirPages() throws Exception {
		pair(1300990);
		MainActivity home = launch();
		home.findViewById(R.id.btn_introduction).performClick();
		HelpActivity help = next(home, HelpActivity.class);
		// HelpActivity's content is a ScrollView whose only child is the help TextView.
		TextView page = (TextView) ((ScrollView) content(help)).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), page.getText().toString());

		ArrayList<View> website = new ArrayList<>();
		// The website button is found by its label text.
		home.getWindow().getDecorView().findViewsWithText(website, home.getString(R.string.btn_website), View.FIND_VIEWS_WITH_TEXT);
		website.get(0).performClick();
		WebActivity web = next(home, WebActivity.class);
		WebView view = (WebView) content(web);
		// WebActivity must have loaded the uri_website string passed through the intent.
		assertEquals(home.getString(R.string.uri_website), shadowOf(view).getLastLoadedUrl());
	}
}
