/*
 * Drives the MR25X parameter pages through the running app against a FlightController that the
 * tests pair and seed. It checks what the screens show and the exact bytes the device then holds
 * under each block code. open() starts every test but the offline one: it pairs the device,
 * changes its receiver and three gain blocks, builds Pages and opens one page by its page-0 title,
 * setting the device and pages fields that every helper reads. Steps go through click and select,
 * which both idle the main looper, and results are awaited as toasts counted by awaitSuccess.
 * tearDown closes the app after each test.
 */
package tw.com.pelvotix.mrs.parameterpage;

import static host.App.idleUntil;
import static host.App.next;
import static host.App.pair;
import static host.App.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import flightcontroller.FlightController;
import flightcontroller.ShadowFlightControllerDevice;
import host.App;
import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.MainActivity;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.CRC8;
import tw.com.pelvotix.view.ViewPager;

/** Pages 7 to 12 of the MR25X and the tune editor, each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlightControllerDevice.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the attitude view is read from what it draws
public class PreflightPagesTest {

	/**
	 * Set by open() or by the offline test. held(code) hands back a copy, so tests read a block
	 * from it again after each send instead of keeping an array.
	 */
	private FlightController device;
	/**
	 * Built by open(). current(), awaitSuccess and the string lookups all go through its activity,
	 * so they need open() to have run first.
	 */
	private Pages pages;

	@After
	public void tearDown() {
		App.closeAll();
	}

	/** From the app's start to the page that the page-0 button with this title opens. */
	private View open(int title) throws Exception {
		device = pair(1300990);
		device.hold(0x65, (byte) 3); // not the default receiver, which the setup reset sends
		// Stabilize yaw, roll and pitch gains that page 0 shows as 25 %, 20 % and 57 %.
		float[] gains = {1.2505f, 0.1004f, 0.1494f};
		for (int i = 0; i < 3; i++) {
			// Blocks 0x72..0x74 are 40 bytes each, and their first little-endian float is a gain;
			// the device starts them at 2.0, 2.5 and 3.0 (1 + i × 0.5 for 0x70 + i). held()
			// returns a copy, so the absolute putFloat at offset 0 changes only that copy, and
			// hold() must store it back for the device to report it; the other nine fields keep
			// their defaults.
			ByteBuffer block = ByteBuffer.wrap(device.held(0x72 + i)).order(ByteOrder.LITTLE_ENDIAN);
			device.hold(0x72 + i, block.putFloat(0, gains[i]).array());
		}
		pages = new Pages(device);
		View page = pages.open(title).getView();
		// Drops the toasts raised while the app connected and the page opened, so the first
		// awaitSuccess counts only its own step's toasts.
		ShadowToast.reset();
		return page;
	}

	private View current() {
		// After the next and back buttons, the page on screen may be another fragment than the one
		// open() returned, so it is looked up by the pager's current item.
		return pages.page(((ViewPager) pages.activity.findViewById(R.id.parameter_pager)).getCurrentItem()).getView();
	}

	private static void idle() {
		// Work posted to the main looper by a click or a selection runs only when the looper is
		// idled, so every helper below ends with this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View page, int id, int times) {
		// The clicks run back to back and the looper is idled once at the end, so all of them land
		// before any posted work runs.
		for (int i = 0; i < times; i++)
			page.findViewById(id).performClick();
		idle();
	}

	private static void select(View page, int id, int position) {
		((Spinner) page.findViewById(id)).setSelection(position, false); // lays out now, tells the page next
		idle();
	}

	private static String text(View page, int id) {
		return Pages.text(page.findViewById(id));
	}

	/** Waits for this many toasts since the last, the latest a success, as each step's result. */
	private void awaitSuccess(int toasts) {
		// Passes only when at least that many toasts have shown and the latest is the success
		// text; a step that toasts a failure before succeeding keeps the wait going and then fails
		// the exact count below.
		idleUntil("the success toasts", () -> ShadowToast.shownToastCount() >= toasts
				&& pages.activity.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
		// The count must match exactly, not at least: the setup reset must give five toasts, one
		// per block, so a sixth would fail here.
		assertEquals(toasts, ShadowToast.shownToastCount());
		// Counting starts from zero again for the next step.
		ShadowToast.reset();
	}

	@Test
	public void theLedColourIsSentAndTheColourPageOpensAndGoesBack() throws Exception {
		View page = open(R.string.ppf8_title);
		// Three presses take the shown value from the device's starting 0 (its 0x6D block begins
		// {0, 0, 200, ...}) to 3.
		click(page, R.id.ppf8_rbtn_plus, 3);
		assertEquals("3", text(page, R.id.ppf8_topR_value));
		click(page, R.id.ppf8_btn_send, 1);
		awaitSuccess(1);
		// Only the first byte differs from the device's starting 0x6D, so the plus button changes
		// that byte alone while the send writes the whole eight-byte block.
		assertArrayEquals(new byte[]{3, 0, (byte) 200, 1, 1, 1, 1, 1}, device.held(0x6D));

		click(page, R.id.ppf8_btn_color, 1);
		Color_Page colors = next(pages.activity, Color_Page.class);
		// Clicking the first touchable view of the colour page must finish that activity, which is
		// how it goes back.
		colors.findViewById(android.R.id.content).getTouchables().get(0).performClick();
		assertTrue(colors.isFinishing());
	}

	@Test
	public void theOsdItemsAreSent() throws Exception {
		View page = open(R.string.ppf9_title);
		click(page, R.id.ppf9_flight_mode, 1);
		click(page, R.id.ppf9_gimbal_angle, 1);
		// The device's 0x6F starts as twelve ones, so each click clears its item; the unchecked
		// box shows the first click took.
		assertFalse(((CheckBox) page.findViewById(R.id.ppf9_flight_mode)).isChecked());
		click(page, R.id.ppf9_btn_send, 1);
		awaitSuccess(1);
		// Against twelve ones, the two cleared items come out as the only zeros, at bytes 1 and
		// 10.
		assertArrayEquals(new byte[]{1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1}, device.held(0x6F));
	}

	/** With the device no longer answering, the send gives the screen back after the wait's limit. */
	@Test
	public void anOsdSendToASilentDeviceReturnsWithinTheWaitLimit() throws Exception {
		View page = open(R.string.ppf9_title);
		device.setSilent(true);
		// Only performClick is timed, with no looper idle, so only the work the click does before
		// returning counts. The silent device reads and drops the frame and never replies.
		long start = System.currentTimeMillis();
		page.findViewById(R.id.ppf9_btn_send).performClick();
		long took = System.currentTimeMillis() - start;
		// The message holds the measured time if the click took longer than MRS.WAIT_LIMIT plus
		// 1500 ms.
		assertTrue(took + " ms", took < MRS.WAIT_LIMIT + 1500);
	}

	/** An OSD send with no device connected leaves the link of a later connect watching the device. */
	@Test
	public void anOsdSendWithNoDeviceLeavesALaterLinkWatchingTheDevice() throws Exception {
		device = pair(1300990);
		MainActivity home = App.launch();
		// Built on the launched home activity before any App.connect, this Pages opens the OSD
		// page and sends with no device connected.
		Pages offline = new Pages(device, home, false);
		click(offline.open(R.string.ppf9_title).getView(), R.id.ppf9_btn_send, 1);
		offline.activity.onBackPressed();
		// The link is made only here, after the send above had already run without one.
		App.connect(home);
		// Once silenced, the device leaves the link's frames unanswered. The connection-lost toast
		// is then the sign that the new link still watches it, and idleUntil fails if the toast
		// never comes.
		device.setSilent(true);
		String lost = home.getString(R.string.text_connection_lost);
		idleUntil(lost, () -> lost.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Ids of the summary's gain texts in the order gains() reads them; the first three are the
	 * stabilize yaw, roll and pitch rates that open() seeded.
	 */
	private static final int[] GAINS = {R.id.ppf10_stablize_yawrate_info, R.id.ppf10_stablize_rollrate_info,
			R.id.ppf10_stablize_pitchrate_info, R.id.ppf10_stablize_maximum_roll_info, R.id.ppf10_stablize_maximum_pitch_info,
			R.id.ppf10_stablize_speed_rollangle_info, R.id.ppf10_stablize_speed_pitchangle_info,
			R.id.ppf10_stablize_return_rollangle_info, R.id.ppf10_manual_rollrate_info, R.id.ppf10_manual_pitchrate_info,
			R.id.ppf10_manual_yawrate_info, R.id.ppf10_manual_maximum_roll_info, R.id.ppf10_manual_maximum_pitch_info,
			R.id.ppf10_manual_maximum_big_roll_info, R.id.ppf10_manual_maximum_big_pitch_info};

	private static String[] gains(View page) {
		String[] shown = new String[GAINS.length];
		for (int i = 0; i < shown.length; i++)
			shown[i] = text(page, GAINS[i]);
		return shown;
	}

	private static int colour(View page, int id) {
		// The cast throws unless the view's background is a ColorDrawable, so these checks also
		// require the summary to paint plain colours.
		return ((ColorDrawable) page.findViewById(id).getBackground()).getColor();
	}

	/**
	 * The summary shows the stand-in's settings; the gain reset sends the angle limits and the
	 * eight gain blocks and shows what page 0 reads back from them; the setup reset sends gimbal,
	 * voltage, power-off, LED and receiver.
	 */
	@Test
	public void theSummaryShowsTheSettingsAndTheResetsSendTheirBlocks() throws Exception {
		View page = open(R.string.ppf10_set_title);
		// The seeded first floats 1.2505, 0.1004 and 0.1494 of blocks 0x72..0x74 show as 25 %, 20
		// % and 57 %.
		assertArrayEquals(new String[]{"25%", "20%", "57%"}, Arrays.copyOf(gains(page), 3));
		assertEquals(pages.activity.getString(R.string.spf1_receiver_type_3), text(page, R.id.ppf10_receiver_info));
		assertEquals("Transmitter", text(page, R.id.ppf10_gimbal_mode_info));
		// The device's 0x6C starts with 300 and its 0x79 with 350 and 3: 300 s shows as 5 minutes,
		// and 3 cells of 3.50 V show as 10.5 V and 3S.
		assertEquals("5 minutes", text(page, R.id.ppf10_power_info));
		assertEquals("10.5 V", text(page, R.id.ppf10_voltage_info));
		assertEquals("3S", text(page, R.id.ppf10_voltage_cell));
		// Bytes 0..2 of 0x6D are red, green and blue, here {0, 0, 200}.
		assertEquals(Color.rgb(0, 0, 200), colour(page, R.id.ppf10_led_info));

		click(page, R.id.ppf10_reset_gain, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		awaitSuccess(1);
		// 0x6E is fourteen little-endian shorts; byte 0 is the first and byte 6 the fourth.
		ByteBuffer angles = ByteBuffer.wrap(device.held(0x6E)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(500, angles.getShort(0));
		assertEquals(2000, angles.getShort(6));
		// The device starts 0x77's first float at 4.5 (1 + 7 × 0.5), so 1.31 shows that the gain
		// reset wrote this block.
		ByteBuffer manualYaw = ByteBuffer.wrap(device.held(0x77)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1.31f, manualYaw.getFloat(0), 1e-6);
		// Page 0's percentages are worked out again from the new gains: 35 %, 50 %, 50 % in place
		// of 25 %, 20 %, 57 %.
		assertArrayEquals(new String[]{"35%", "50%", "50%"}, Arrays.copyOf(gains(page), 3));
		// The summary shows the same when it is built again after the pages beside it, and after
		// page 0 has worked the percentages out again from the gains.
		String[] shown = gains(page);
		// Next twice and back twice ends on the summary again, with the pages beside it built on
		// the way. settle lets each move finish before the next click.
		for (int button : new int[]{R.id.parameter_pager_btn_next, R.id.parameter_pager_btn_next,
				R.id.parameter_pager_btn_back, R.id.parameter_pager_btn_back}) {
			pages.activity.findViewById(button).performClick();
			pages.settle();
		}
		assertArrayEquals(shown, gains(current()));
		// Back to page 0 through the menu, then the summary is opened anew and built from scratch.
		pages.activity.findViewById(R.id.parameter_pager_btn_menu).performClick();
		pages.settle();
		assertArrayEquals(shown, gains(page = pages.open(R.string.ppf10_set_title).getView()));

		click(page, R.id.ppf10_reset_setup, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		// Five toasts, one per block written: 0x65, 0x6B, 0x79, 0x6C and 0x6D.
		awaitSuccess(5);
		assertArrayEquals(new byte[]{1}, device.held(0x65));
		assertEquals(pages.activity.getString(R.string.spf1_receiver_type_1), text(page, R.id.ppf10_receiver_info));
		// 0x6B holds the little-endian shorts 0 and 500 (244 + 256), then four ones, where the
		// device started with 1, 1, 1, 0.
		assertArrayEquals(new byte[]{0, 0, (byte) 244, 1, 1, 1, 1, 1}, device.held(0x6B));
		// 0x79 holds 94 + 256 = 350 hundredths of a volt per cell, then 3 cells.
		assertArrayEquals(new byte[]{94, 1, 3, 0}, device.held(0x79));
		// 0x6C holds 300 s and a third byte of 0, which the summary then shows as OFF.
		assertArrayEquals(new byte[]{44, 1, 0, (byte) 255}, device.held(0x6C));
		// 0x6D holds green 255 (-1 as a byte), with red and blue at 0.
		assertArrayEquals(new byte[]{0, -1, 0, 1, 1, 1, 1, 1}, device.held(0x6D));
		assertEquals(Color.rgb(0, 255, 0), colour(page, R.id.ppf10_led_info));
		assertEquals("OFF", text(page, R.id.ppf10_power_info));
	}

	@Test
	public void theMotorTestRunsAfterItsWarning() throws Exception {
		View page = open(R.string.ppf11_title);
		click(page, R.id.ppf11_motor_test, 1);
		// The device holds nothing under 0x02 until the app writes it, so null proves the warning
		// alone sent nothing.
		assertNull(device.held(0x02));
		press(DialogInterface.BUTTON_POSITIVE);
		// The write reaches the device on its own thread, so the test waits for it.
		idleUntil("the motor test", () -> device.held(0x02) != null);
		assertArrayEquals(new byte[]{0}, device.held(0x02));
	}

	/**
	 * With the device gone silent, the warning's OK waits for the link's idle for MRS.WAIT_LIMIT,
	 * not until the link gives up (three 2 s tries).
	 */
	@Test
	public void theMotorTestLetsGoOfTheScreenWhenTheDeviceStopsAnswering() throws Exception {
		View page = open(R.string.ppf11_title);
		Pages.awaitPolling();
		click(page, R.id.ppf11_motor_test, 1);
		// Silenced after the warning shows and before OK, so OK is the first step to meet a device
		// that no longer replies.
		device.setSilent(true);
		long start = System.currentTimeMillis();
		press(DialogInterface.BUTTON_POSITIVE);
		long held = System.currentTimeMillis() - start;
		assertTrue(held + " ms", held < MRS.WAIT_LIMIT + 1500);
	}

	/** Rows of the attitude line's top edge at two columns, and its highest row. */
	private static int[] line(View view) {
		// Draws the view into a new transparent bitmap, which relies on the native graphics mode
		// set on the class.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		int[] tops = new int[b.getWidth()];
		int highest = b.getHeight();
		for (int x = 0; x < b.getWidth(); x++) {
			// Walks down each column to its first pixel that is not fully transparent; a column
			// with none gets the bitmap's height.
			for (tops[x] = 0; tops[x] < b.getHeight() && Color.alpha(b.getPixel(x, tops[x])) == 0; tops[x]++) ;
			highest = Math.min(highest, tops[x]);
		}
		// Columns 60 and 200 are 140 pixels apart, so the view must be at least 201 pixels wide;
		// the third value is the smallest top over all columns.
		return new int[]{tops[60], tops[200], highest};
	}

	@Test
	public void theAttitudeViewFollowsTheDeviceAndTrimsAndGyroCalibrationAreSent() throws Exception {
		View page = open(R.string.ppf15_title);
		// The attitude view is the first child of the calibration button's parent.
		View view = ((ViewGroup) page.findViewById(R.id.ppf15_calibration).getParent()).getChildAt(0);
		// The line is level once its top edge sits on one row at both columns; its highest row
		// then becomes the reference that pitch is measured from.
		idleUntil("a level line", () -> line(view)[0] == line(view)[1]);
		int level = line(view)[2];
		device.setAttitude(30, 20, 0);
		// Rolled 30 degrees, the line rises tan(30) * 140 pixels over 140 columns; pitch moves it down.
		idleUntil("the rolled and pitched line", () -> {
			int[] l = line(view);
			// tan 30° ≈ 0.577 and 0.577 × 140 ≈ 80.8, so column 60 must sit 81 ± 2 rows below
			// column 200. For a pitch of 20, the highest row must move 20 ± 1 rows down.
			return Math.abs(l[0] - l[1] - 81) <= 2 && Math.abs(l[2] - level - 20) <= 1;
		});

		click(page, R.id.ppf15_calibration_left_plus, 2);
		click(page, R.id.ppf15_calibration_back_minus, 1);
		assertEquals("2", text(page, R.id.ppf15_calibration_left_value));
		click(page, R.id.ppf15_btn_send, 1);
		awaitSuccess(1);
		// 0x7A holds little-endian shorts: 80 for the left trim of 2, and 216 + (-1 × 256) = -40
		// for the back trim of -1, so each step is 40; the other eight bytes stay 0.
		assertArrayEquals(new byte[]{80, 0, (byte) 216, -1, 0, 0, 0, 0, 0, 0, 0, 0}, device.held(0x7A));

		click(page, R.id.ppf15_calibration, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		String result = pages.activity.getString(R.string.ppf15_calibration);
		// The test first waits for the message to start with the result title, then checks the
		// full text, so a failure text fails the check instead of passing.
		idleUntil("the calibration result", () -> message().startsWith(result));
		assertEquals(result + pages.activity.getString(R.string.success), message());
		// Gyro calibration writes 0x0A with the payload {1}.
		assertArrayEquals(new byte[]{1}, device.held(0x0A));
	}

	private static String message() {
		// The cast throws if the latest dialog is not an AlertDialog; a null message gives an
		// empty string, so idleUntil can poll before the dialog is filled in.
		CharSequence message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
		return message == null ? "" : message.toString();
	}

	@Test
	public void powerOffAndAlarmSongsAreSentAndASongPlaysAndStops() throws Exception {
		View page = open(R.string.ppf13_title);
		// The power-off switch is the sw_switch_0 inside the ppf13_power_off_enable view, so the
		// click goes through that view.
		click(page.findViewById(R.id.ppf13_power_off_enable), R.id.sw_switch_0, 1);
		select(page, R.id.ppf13_power_off_time, 2);
		// A spinner with the ppf7_power_off_time id also sits on this page and is set as well.
		select(page, R.id.ppf7_power_off_time, 1);
		select(page, R.id.ppf13_music, 3);
		select(page, R.id.ppf13_music_battery, 5);
		assertEquals("50 s", ((Spinner) page.findViewById(R.id.ppf13_power_off_time)).getSelectedItem().toString());
		click(page, R.id.ppf13_btn_send, 1);
		// Two blocks are sent, 0x6C and 0x7B, so two toasts are expected.
		awaitSuccess(2);
		// The first short is 104 + 256 = 360; the device started this block as 300, 1, 255.
		assertArrayEquals(new byte[]{104, 1, 1, 20}, device.held(0x6C));
		// The first two bytes of 0x7B are the song positions chosen, 3 and 5.
		assertArrayEquals(new byte[]{3, 5, 1, 0, 0, 0, 0, 0}, device.held(0x7B));

		click(page, R.id.ppf13_music_play, 1);
		awaitSuccess(1);
		// Play writes the chosen song, 3, to 0x0C; stop writes 0, and the button text swaps each
		// time.
		assertArrayEquals(new byte[]{3}, device.held(0x0C));
		assertEquals(pages.activity.getString(R.string.ppf13_music_stop), text(page, R.id.ppf13_music_play));
		click(page, R.id.ppf13_music_play, 1);
		awaitSuccess(1);
		assertArrayEquals(new byte[]{0}, device.held(0x0C));
		assertEquals(pages.activity.getString(R.string.ppf13_music_play), text(page, R.id.ppf13_music_play));
	}

	@Test
	public void aComposedTuneIsUploadedAndPlaysAndStops() throws Exception {
		View page = open(R.string.ppf13_title);
		click(page, R.id.ppf13_edit_music, 1);
		// Opening the editor first writes 0x0C as 0xFF (-1) and waits for that toast.
		awaitSuccess(1);
		assertArrayEquals(new byte[]{-1}, device.held(0x0C));
		Edit_music editor = next(pages.activity, Edit_music.class);
		View screen = editor.getWindow().getDecorView();
		// Position 1 stores the tune as user 2, the key it is read back under below.
		select(screen, R.id.ppf13_edit_music_user, 1);
		// Start is pressed twice, before the notes and after them; the second press uploads the
		// tune.
		click(screen, R.id.ppf13_edit_music_start, 1);
		// Twenty presses end at 120 bpm, the tempo that lands little-endian in header bytes 2 and
		// 3.
		click(screen, R.id.ppf13_edit_music_bpm_plus, 20);
		for (int note : new int[]{R.id.ppf13_edit_music_g3, R.id.ppf13_edit_music_c4, R.id.ppf13_edit_music_tone, R.id.ppf13_edit_music_a7s})
			click(screen, note, 1);
		assertEquals("G3 C4 - A7# ", text(screen, R.id.ppf13_edit_music_label));
		assertEquals("120", text(screen, R.id.ppf13_edit_music_bpm_value));
		click(screen, R.id.ppf13_edit_music_start, 1);
		awaitSuccess(1);
		byte[] music = new byte[400];
		Arrays.fill(music, (byte) 0xFF);
		// The four entries G3, C4, - and A7# become the byte pairs (0,1), (5,1), (53,1) and
		// (51,1); every unused byte of the 400 is 0xFF.
		System.arraycopy(new byte[]{0, 1, 5, 1, 53, 1, 51, 1}, 0, music, 0, 8);
		// The device stores a tune only once all 20 segments have arrived and their CRC8 matches
		// the header's, so a non-null tune already proves the upload.
		byte[] tune = device.tune(2);
		assertArrayEquals(new byte[]{2, CRC8.calcCrc8(music), 120, 0}, Arrays.copyOf(tune, 4));
		assertArrayEquals(music, Arrays.copyOfRange(tune, 4, 404));

		click(screen, R.id.ppf13_edit_music_play, 1);
		// 0x0D holds the last tunnelled buzzer frame, and byte 5 is its first data byte: 8 while
		// playing, 0 once stopped.
		idleUntil("play", () -> device.held(0x0D)[5] == 8);
		assertEquals(editor.getString(R.string.ppf13_music_stop), text(screen, R.id.ppf13_edit_music_play));
		click(screen, R.id.ppf13_edit_music_play, 1);
		idleUntil("stop", () -> device.held(0x0D)[5] == 0);
		click(screen, R.id.ppf13_edit_music_cancel, 1);
		assertTrue(editor.isFinishing());
		// Cancel finishes the editor, after which 0x0C returns to 0, replacing the 0xFF sent when
		// the editor opened.
		idleUntil("the song stopped", () -> device.held(0x0C)[0] == 0);
	}
}
