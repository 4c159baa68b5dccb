package tw.com.pelvotix.mrs.parameterpage;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import flightcontroller.FlightController;
import host.App;
import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.MainActivity;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.view.ViewPager;

/** The start the page tests share: the app connected to the stand-in, its pages open on page 0. */
class Pages {

	final FlightController device;
	final ParameterPageActivity activity;

	Pages(int revision) throws ClassNotFoundException {
		this(App.pair(revision));
	}

	/** For a stand-in paired with App.pair and given other blocks to start with. */
	Pages(FlightController device) throws ClassNotFoundException {
		this(device, App.launch(), true);
	}

	/** The pages opened from a home screen already started, connected first or not. */
	Pages(FlightController device, MainActivity home, boolean connect) {
		this.device = device;
		if (connect)
			App.connect(home);
		activity = App.openPages(home);
	}

	/** Presses page 0's button that carries the given title and returns the page it lands on. */
	Fragment open(int title) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.parameter_pager);
		ArrayList<View> found = new ArrayList<>();
		// Searches only page 0's view, by visible text, and clicks the first match.
		page(0).getView().findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		settle();
		return page(pager.getCurrentItem());
	}

	/**
	 * Draws the pager's scroll to its end, as a device's frames would (Robolectric draws none),
	 * which ends the pages out of reach and starts those in reach.
	 */
	void settle() {
		// Runs a second's worth of posted work before the scroll is forced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.parameter_pager);
		pager.computeScroll();
		pager.computeScroll();
		idle();
	}

	Fragment page(int position) {
		// The tag format FragmentPagerAdapter gives its fragments, so this finds the fragment at a
		// position whether or not it is current, and null if it was never created.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.parameter_pager + ":" + position);
	}

	static void click(View view) {
		view.performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses a send button and waits for the toast that the device's acknowledgement brings, then
	 * for the polling that the link goes back to, as a user would before pressing on.
	 */
	void send(View button) {
		click(button);
		String success = activity.getString(R.string.success);
		App.idleUntil(success, () -> success.equals(ShadowToast.getTextOfLatestToast()));
		// Clearing toasts keeps the next send from taking this success toast for its own.
		ShadowToast.reset();
		awaitPolling();
	}

	/** Waits for the result dialog with the given message. */
	void awaitDialog(int message) {
		// All three checks run on every idle, so a shown dialog that carries another message keeps
		// the wait going.
		App.idleUntil(activity.getString(message), () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& activity.getString(message).equals(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message))));
	}

	/**
	 * Some steps sleep on the link's thread before polling again (mode 8 200 ms, mode 30 300 ms),
	 * and such a step, left running at the end of a test, would overwrite the next test's mode.
	 */
	static void awaitPolling() {
		App.idleUntil("the link polling again", () -> MRS.getMode() == MRS.MODE_RADIO_DATA);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
