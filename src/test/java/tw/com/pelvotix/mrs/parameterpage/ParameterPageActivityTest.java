/*
 * Checks which parameter pages ParameterPageActivity builds for each device revision, and that its
 * Next, Back and Menu buttons and page 0's shortcuts move through them. Instead of launching
 * MainActivity, connect starts the bluetooth Service itself, with a handler that sets the MRS
 * flags when the version arrives, then builds the activity. Any exception on another thread is
 * collected rather than ending the run, and walk fails if one was recorded.
 */
package tw.com.pelvotix.mrs.parameterpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import flightcontroller.FlightController;
import flightcontroller.ShadowFlightControllerDevice;
import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.MainActivity;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.bluetooth.Service;
import tw.com.pelvotix.view.ViewPager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlightControllerDevice.class)
public class ParameterPageActivityTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private Service service;
	private boolean connected;
	private ParameterPageActivity activity;
	private ViewPager pager;
	/**
	 * Filled by the default uncaught-exception handler that connect installs.
	 */
	private final List<Throwable> crashes = new ArrayList<>();

	/** Connects to the stand-in and, on the version, sets MRS as MainActivity's EnableFunction(true) does. */
	private void connect(int revision) throws InterruptedException {
		ShadowFlightControllerDevice.pair(ADDRESS, new FlightController(revision));
		// On a device an exception on any thread ends the app.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		service = new Service(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != MainActivity.MESSAGE_GET_VERSION) return;
				MRS.setDeviceConnectFlag(true);
				// Revision 1300990 gives 990 after % 100000, so the attitude check (990 / 1000 =
				// 0) is false and the MR25X check (99 % 100 = 99) is true; 1388000 gives 88000,
				// which makes 88 and 0, the other way round.
				MRS.setCheckAttitude((MRS.getRevVersion() % 100000) / 1000 == 88);
				MRS.setCheckMR25X(((MRS.getRevVersion() % 100000) / 10) % 100 == 99);
				connected = true;
			}
		});
		service.start();
		// Set before connecting, so the mode is already the version request when the link comes
		// up.
		MRS.setMode(MRS.MODE_ASK_VERSION);
		service.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
		// Polls for up to 20 s, idling the main looper so the handler's message is delivered on
		// it.
		for (long end = System.currentTimeMillis() + 20000; !connected; Thread.sleep(20)) {
			assertTrue("no version from the stand-in", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The firmware page asks the network for its list; with none it asks nothing.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Built only after the flags are set, since the pages it builds differ with them.
		activity = Robolectric.buildActivity(ParameterPageActivity.class).setup().get();
		pager = (ViewPager) activity.findViewById(R.id.parameter_pager);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		// Lets any step still on the link's thread finish before the service stops.
		Pages.awaitPolling();
		service.stop();
		MRS.setDeviceConnectFlag(false);
	}

	private Fragment page(int position) {
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.parameter_pager + ":" + position);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Next opens each page in turn and finishes past the last; Back walks down again; Menu goes
	 * to page 0, whose buttons land on the given positions, each on the page that they name.
	 */
	private void walk(String header, Class<?>[] pages, int[] buttonTargets) {
		assertEquals(header, ((TextView) activity.findViewById(R.id.parameter_text)).getText().toString());
		assertEquals(pages.length, pager.getAdapter().getCount());
		for (int i = 0; i < pages.length; i++) {
			assertEquals(i, pager.getCurrentItem());
			assertEquals(pages[i], page(i).getClass());
			assertNotNull(pages[i].getSimpleName(), page(i).getView());
			if (i < pages.length - 1) click(R.id.parameter_pager_btn_next);
		}
		// Stops at index 2, so the last Back lands on page 1 rather than page 0.
		for (int i = pages.length - 1; i > 1; i--) {
			click(R.id.parameter_pager_btn_back);
			assertEquals(i - 1, pager.getCurrentItem());
		}
		click(R.id.parameter_pager_btn_menu);
		assertEquals(0, pager.getCurrentItem());

		List<Button> buttons = new ArrayList<>();
		for (View v : page(0).getView().getTouchables()) buttons.add((Button) v);
		// Page 0 has one touchable more than there are targets; the extra one is not clicked.
		assertEquals(buttonTargets.length + 1, buttons.size());
		for (int i = 0; i < buttonTargets.length; i++) {
			// The pager is reset to page 0 before each button, since each click moves it.
			pager.setCurrentItem(0);
			buttons.get(i).performClick();
			assertEquals(buttons.get(i).getText().toString(), buttonTargets[i], pager.getCurrentItem());
			assertEquals(pager.getAdapter().getPageTitle(buttonTargets[i]), buttons.get(i).getText().toString());
		}

		// Next on the last page finishes the activity instead of moving.
		pager.setCurrentItem(pages.length - 1);
		click(R.id.parameter_pager_btn_next);
		assertTrue(activity.isFinishing());
		assertEquals(List.of(), crashes);
	}

	@Test
	public void theMr25xOpensAllFourteenPages() throws Exception {
		connect(1300990);
		// Positions 3 and 4 hold ParameterFragment7 and then ParameterFragment4, so the pages do
		// not follow class-number order.
		walk("MR25X", new Class<?>[]{ParameterFragment0.class, ParameterFragment1.class, ParameterFragment2.class,
				ParameterFragment7.class, ParameterFragment4.class, ParameterFragment5.class, ParameterFragment6.class,
				ParameterFragment8.class, ParameterFragment9.class, ParameterFragment10.class, ParameterFragment11.class,
				ParameterFragment15.class, ParameterFragment13.class, ParameterFragment16.class},
				new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.parameter_page_tab_13).getVisibility());
	}

	@Test
	public void anAcroProOpensItsElevenPages() throws Exception {
		connect(1388000);
		walk("MR25 Acro Pro", new Class<?>[]{ParameterFragment0.class, ParameterFragment1.class, ParameterFragment2.class,
				ParameterFragment7.class, ParameterFragment4.class, ParameterFragment8.class, ParameterFragment10.class,
				ParameterFragment11.class, ParameterFragment15.class, ParameterFragment13.class, ParameterFragment16.class},
				new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
		// The revision that sets the attitude flag hides tab 13, which the other revision shows.
		assertEquals(View.GONE, activity.findViewById(R.id.parameter_page_tab_13).getVisibility());
	}
}
