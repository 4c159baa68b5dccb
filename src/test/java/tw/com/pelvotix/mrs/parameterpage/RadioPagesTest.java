/*
 * Opens the receiver and transmitter pages through Pages on a device paired fresh for each test.
 * The tests change the pages with Pages.click, send with Pages.send, then check the bytes the
 * device holds, the colours and enabled states shown, and the stick values fed back. Nothing is
 * shared between tests, and tearDown closes the app after each.
 */
package tw.com.pelvotix.mrs.parameterpage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.pelvotix.mrs.parameterpage.Pages.click;
import static tw.com.pelvotix.mrs.parameterpage.Pages.text;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import flightcontroller.ShadowFlightControllerDevice;
import host.App;
import tw.com.pelvotix.mrs.R;

/** Receiver and transmitter pages: receiver type, Spektrum bind, live sticks, reverse, calibration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlightControllerDevice.class)
public class RadioPagesTest {

	@After
	public void tearDown() {
		App.closeAll();
	}

	private static int colour(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void aReceiverTypeSentReachesTheDevice() throws Exception {
		Pages pages = new Pages(1300990);
		View page = pages.open(R.string.ppf1_title).getView();
		click(page.findViewById(R.id.receiver_type6));
		pages.send(page.findViewById(R.id.pf1_btn_send));
		// receiver_type6 sends 5 here, and receiver_type4 sends 3 in the next test: a type's byte
		// is its number minus one.
		assertArrayEquals(new byte[]{5}, pages.device.held(0x65));
		assertEquals(Color.BLUE, colour(page.findViewById(R.id.receiver_type6)));
		assertEquals(Color.DKGRAY, colour(page.findViewById(R.id.receiver_type2)));
		// The bind button is disabled for type 6 and enabled for type 4 in the next test.
		assertFalse(page.findViewById(R.id.pf1_btn_spektrum).isEnabled());
	}

	@Test
	public void aSpektrumReceiverBindsAndSaysSo() throws Exception {
		Pages pages = new Pages(1300990);
		View page = pages.open(R.string.ppf1_title).getView();
		click(page.findViewById(R.id.receiver_type4));
		pages.send(page.findViewById(R.id.pf1_btn_send));
		assertTrue(page.findViewById(R.id.pf1_btn_spektrum).isEnabled());
		click(page.findViewById(R.id.pf1_btn_spektrum));
		pages.awaitDialog(R.string.ppf1_binding_dialog_message);
		// Binding writes {1} to 0x09, while 0x65 still holds the 3 from the send before it.
		assertArrayEquals(new byte[]{3}, pages.device.held(0x65));
		assertArrayEquals(new byte[]{1}, pages.device.held(0x09));
	}

	@Test
	public void theSticksMoveTheBarsAndAReverseReachesTheDevice() throws Exception {
		Pages pages = new Pages(1300990);
		View page = pages.open(R.string.ppf2_title).getView();
		View aileron = page.findViewById(R.id.ppf2_aileron), throttle = page.findViewById(R.id.ppf2_rudder);
		// Raw CH1..CH3, where 1000 is full scale, so 500 shows 50 % and -800 shows -80 %.
		pages.device.setSticks(500, 0, -800);
		// The bars follow the device's stick replies to the page's polling, so the first value is
		// awaited.
		App.idleUntil("the sticks on the bars", () -> text(aileron.findViewById(R.id.sbr_value)).equals("50%"));
		assertEquals("-80%", text(throttle.findViewById(R.id.sbr_value)));
		assertEquals(150, ((SeekBar) aileron.findViewById(R.id.sbr_seekbar)).getProgress());
		click(aileron.findViewById(R.id.sbr_title_check_box));
		click(page.findViewById(R.id.ppf2_ch5_check_box));
		pages.send(page.findViewById(R.id.ppf2_btn_send));
		// 0x66 starts as twelve ones; the reversed aileron and CH5 come out as -1 at bytes 0 and
		// 4.
		assertArrayEquals(new byte[]{-1, 1, 1, 1, -1, 1, 1, 1, 1, 1, 1, 1}, pages.device.held(0x66));
	}

	@Test
	public void aCalibrationStreamsTheSticksThenFinishesOrIsCancelled() throws Exception {
		Pages pages = new Pages(1300990);
		View page = pages.open(R.string.ppf2_title).getView();
		// Runs twice on one page. The first pass ends with cd_btn_1, the same button that started
		// the calibration, and the second with cd_btn_2; both must end it the same way.
		for (int end : new int[]{R.id.cd_btn_1, R.id.cd_btn_2}) {
			click(page.findViewById(R.id.ppf2_calibration));
			// The dialog's root is reached through one of its buttons so that its other views can
			// be found.
			View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.cd_btn_1).getRootView();
			click(dialog.findViewById(R.id.cd_btn_1));
			// Writing {1} to 0x06 starts the device's stick stream, one frame every 30 ms.
			App.idleUntil("the calibration started", () -> Arrays.equals(new byte[]{1}, pages.device.held(0x06)));
			// CH4 is set to +700 or -700 depending on the pass, so the rudder bar's 70 % or -70 %
			// can only come from this pass's stream.
			pages.device.setSticks(0, 0, 0, end == R.id.cd_btn_1 ? 700 : -700);
			View rudder = dialog.findViewById(R.id.cd_rudder);
			String shown = end == R.id.cd_btn_1 ? "70%" : "-70%";
			App.idleUntil("the streamed sticks", () -> text(rudder.findViewById(R.id.sbr_value)).equals(shown));
			pages.send(dialog.findViewById(end));
			// Either button writes {2} to 0x06, which stops the stream, and closes the dialog.
			assertArrayEquals(new byte[]{2}, pages.device.held(0x06));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}
}
