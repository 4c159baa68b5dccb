package tw.com.pelvotix.mrs.parameterpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.pelvotix.mrs.parameterpage.Pages.click;
import static tw.com.pelvotix.mrs.parameterpage.Pages.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import flightcontroller.ShadowFlightControllerDevice;
import host.App;
import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;

/** Page 0's gain percentages and the gain page's two dialogs: send and reset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlightControllerDevice.class)
public class GainPagesTest {

	@After
	public void tearDown() {
		App.closeAll();
	}

	/**
	 * Wraps the held bytes as little-endian, so getFloat(4 × n) reads slot n and getShort(2 × n)
	 * reads angle n.
	 */
	private static ByteBuffer block(Pages pages, int code) {
		return ByteBuffer.wrap(pages.device.held(code)).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The gain page's dialog that the given button opens. */
	private static View dialog(Pages pages, int button) {
		click(pages.open(R.string.ppf4_title).getView().findViewById(button));
		// The decor view covers the whole dialog, so a button anywhere in its layout can be found
		// by id.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** A reset button, its warning confirmed, and the blocks it sends acknowledged. */
	private static void reset(Pages pages, View button) {
		click(button);
		pages.send(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/**
	 * Arguments alternate view id and expected text, read two at a time.
	 */
	private static void assertLabels(View view, Object... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2)
			assertEquals(idsAndTexts[i + 1], text(view.findViewById((Integer) idsAndTexts[i])));
	}

	@Test
	public void pageZeroWorksOutThePercentagesTheSummaryShows() throws Exception {
		Pages pages = new Pages(1300990);
		assertEquals(pages.activity.getString(R.string.ppf0_warning_message), ShadowToast.getTextOfLatestToast());
		// From the stand-in's angle limits 500, 500, 2000, 2000, 7000, 7000 and 1000, its speed
		// limits of 100 and its manual yaw gain of 4.5.
		assertLabels(pages.open(R.string.ppf10_set_title).getView(),
				R.id.ppf10_stablize_maximum_roll_info, "50°", R.id.ppf10_stablize_maximum_pitch_info, "50°",
				R.id.ppf10_stablize_speed_rollangle_info, "0%", R.id.ppf10_stablize_return_rollangle_info, "100%",
				R.id.ppf10_manual_maximum_roll_info, "50%", R.id.ppf10_manual_maximum_big_pitch_info, "50%",
				R.id.ppf10_manual_yawrate_info, "308%");
	}

	@Test
	public void normalGainsAndAngleLimitsReachTheDeviceAsShown() throws Exception {
		Pages pages = new Pages(1300990);
		View normal = dialog(pages, R.id.ppf4_parameter_normal);
		// Each selector click picks what the following minus button changes: first the roll-rate
		// gain, then the roll maximum.
		click(normal.findViewById(R.id.ppf4_attitude_ail_gain_btn));
		click(normal.findViewById(R.id.ppf4_stablize_roll_rate_minus));
		click(normal.findViewById(R.id.ppf4_attitude_ail_angle_btn));
		click(normal.findViewById(R.id.ppf4_stablize_ail_maximum_minus));
		assertLabels(normal, R.id.ppf4_stablize_roll_rate_value, "99%", R.id.ppf4_stablize_ail_maximum_value, "49°");
		pages.send(normal.findViewById(R.id.pf4_btn_send_stablize));
		// The first short is the roll limit in tenths of a degree: 49° reaches the device as 490,
		// down from the 500 shown as 50°.
		assertEquals(490, block(pages, 0x6E).getShort(0));
		// 0.0831 + (50 + 2 × 49) × 0.00086
		assertEquals(0.21038f, block(pages, 0x73).getFloat(0), 1e-6);
	}

	@Test
	public void normalResetsSendTheDefaultsThatTheSummaryShows() throws Exception {
		Pages pages = new Pages(1300990);
		View normal = dialog(pages, R.id.ppf4_parameter_normal);
		reset(pages, normal.findViewById(R.id.ppf4_stablize_gain_reset));
		assertEquals(500, block(pages, 0x6E).getShort(0));
		// With the base and step from the send test, the reset default works out as 0.0831 + 50 ×
		// 0.00086 = 0.1261.
		assertEquals(0.1261f, block(pages, 0x73).getFloat(0), 1e-6);
		// The switch to manual mode asks for confirmation first, so the positive button is pressed
		// before the manual reset is used.
		click(normal.findViewById(R.id.ppf4_manual_mode));
		App.press(DialogInterface.BUTTON_POSITIVE);
		reset(pages, normal.findViewById(R.id.ppf4_manual_gain_reset));
		assertEquals(2000, block(pages, 0x6E).getShort(6));
		assertEquals(1.31f, block(pages, 0x77).getFloat(0), 1e-6);
		assertLabels(normal, R.id.ppf4_manual_yaw_rate_value, "35%", R.id.ppf4_manual_ail_maximum_value, "50%");
		click(normal.findViewById(R.id.ppf4_manual_gain_btn_cancel));
		// Five presses of Next from the gain page at position 4 land on page 9, whose summary must
		// now show the reset values.
		for (int i = 4; i < 9; i++)
			click(pages.activity.findViewById(R.id.parameter_pager_btn_next));
		assertLabels(pages.page(9).getView(), R.id.ppf10_stablize_maximum_roll_info, "50°",
				R.id.ppf10_manual_yawrate_info, "35%", R.id.ppf10_manual_maximum_roll_info, "50%");
	}

	@Test
	public void advancedGainsReachTheDeviceAsShownAndReset() throws Exception {
		Pages pages = new Pages(1300990);
		View advanced = dialog(pages, R.id.ppf4_parameter_advanced);
		click(advanced.findViewById(R.id.ppf4_advanced_attitude_ail_i_btn));
		click(advanced.findViewById(R.id.advanced_stablize_roll_rate_ki_plus));
		assertLabels(advanced, R.id.advanced_stablize_roll_rate_ki_value, "51%");
		pages.send(advanced.findViewById(R.id.advanced_stablize_btn));
		// 0.4 + 51 × 0.002
		assertEquals(0.502f, block(pages, 0x73).getFloat(4), 1e-6);
		reset(pages, advanced.findViewById(R.id.advanced_stablize_gain_reset));
		assertLabels(advanced, R.id.advanced_stablize_roll_rate_ki_value, "50%");
		ByteBuffer roll = block(pages, 0x73);
		assertEquals(0.1261f, roll.getFloat(0), 1e-6);
		// 0.5 is 0.4 + 50 × 0.002, the 50% the label shows after the reset.
		assertEquals(0.5f, roll.getFloat(4), 1e-6);
		assertEquals(0.0035f, roll.getFloat(8), 1e-6);
	}

	@Test
	public void manualGainsThatTheAttitudeSendSendsStayWhenTheDialogCloses() throws Exception {
		Pages pages = new Pages(1300990);
		View advanced = dialog(pages, R.id.ppf4_parameter_advanced);
		click(advanced.findViewById(R.id.ppf4_manual_advanced_gain_mode));
		App.press(DialogInterface.BUTTON_POSITIVE);
		click(advanced.findViewById(R.id.ppf4_advanced_manual_ail_i_btn));
		click(advanced.findViewById(R.id.advanced_manual_roll_rate_ki_plus));
		// Back in attitude mode, the send below also reaches manual block 0x75, which carries the
		// raised Ki.
		click(advanced.findViewById(R.id.ppf4_attitude_advanced_gain_mode));
		App.press(DialogInterface.BUTTON_POSITIVE);
		pages.send(advanced.findViewById(R.id.advanced_stablize_btn));
		// One step above the stand-in's 0.5 (36%): 37 × 0.014
		assertEquals(0.518f, block(pages, 0x75).getFloat(4), 1e-6);
		click(advanced.findViewById(R.id.advanced_stablize_btn_cancel));
		// Reopening the advanced dialog from page 4 shows labels that must keep the 37% that was
		// sent.
		click(pages.page(4).getView().findViewById(R.id.ppf4_parameter_advanced));
		assertLabels(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				R.id.advanced_manual_roll_rate_ki_value, "37%");
	}

	@Test
	public void aSilentDeviceHoldsTheAdvancedSendForSixWaitsAtMost() throws Exception {
		Pages pages = new Pages(1300990);
		View advanced = dialog(pages, R.id.ppf4_parameter_advanced);
		pages.device.setSilent(true);
		long start = System.currentTimeMillis();
		// performClick without idling, so the measured time is what the click itself holds the
		// test thread.
		advanced.findViewById(R.id.advanced_stablize_btn).performClick();
		// Unbounded, the first wait lasts until the link gives up (about 6 s) and each further one
		// through a failed send and a failed poll (about 12 s).
		long held = System.currentTimeMillis() - start;
		assertTrue("held " + held + " ms", held < 6 * MRS.WAIT_LIMIT + 6000);
	}
}
