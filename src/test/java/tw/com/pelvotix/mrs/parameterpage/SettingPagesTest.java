/*
 * Opens the battery, ESC, camera and gimbal pages through Pages on a device paired fresh for each
 * test. The tests change the pages through clicks, spinner selections and confirm dialogs, send
 * with Pages.send, and compare the block the device then holds under 0x79, 0x7C, 0x6A or 0x6B. The
 * camera tests also wait for the send button to come back, and the gimbal test reopens its page to
 * see the sent values shown again. Nothing is shared between tests, and tearDown closes the app
 * after each.
 */
package tw.com.pelvotix.mrs.parameterpage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.pelvotix.mrs.parameterpage.Pages.click;
import static tw.com.pelvotix.mrs.parameterpage.Pages.text;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import flightcontroller.ShadowFlightControllerDevice;
import host.App;
import tw.com.pelvotix.mrs.R;

/** Vehicle, camera and gimbal pages: battery alarm, ESC type, camera and gimbal settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlightControllerDevice.class)
public class SettingPagesTest {

	@After
	public void tearDown() {
		App.closeAll();
	}

	@Test
	public void fourCellsAndTheirAlarmVoltageReachTheDevice() throws Exception {
		Pages pages = new Pages(1300990);
		View page = pages.open(R.string.ppf7_title).getView();
		click(page.findViewById(R.id.ppf7_cell_4));
		// Choosing four cells asks for confirmation first, and BUTTON_POSITIVE accepts it.
		App.press(DialogInterface.BUTTON_POSITIVE);
		Spinner alarm = (Spinner) page.findViewById(R.id.ppf7_lplevel1_voltage);
		alarm.setSelection(2);
		// The selection reaches the page only through posted work, so the looper is idled before
		// the value is read.
		Pages.idle();
		assertEquals("14.3", alarm.getSelectedItem().toString());
		pages.send(page.findViewById(R.id.ppf7_btn_send));
		// 0x79 holds the per-cell alarm voltage in hundredths as a little-endian short, then the
		// cell count. Here 4 × 3.58 V = 14.32 V shows as 14.3 and is sent as 358 = 0x0166, the
		// bytes 102 and 1.
		assertArrayEquals(new byte[]{(byte) 358, 358 >> 8, 4, 0}, pages.device.held(0x79));
	}

	@Test
	public void aBlhEscReachesTheDeviceAndItsResultShows() throws Exception {
		Pages pages = new Pages(1300990);
		View page = pages.open(R.string.ppf7_title).getView();
		click(page.findViewById(R.id.ppf7_blh_esc));
		click(page.findViewById(R.id.ppf7_btn_esc_send));
		pages.awaitDialog(R.string.ppf7_esc_message);
		// The device's 0x7C starts as four zeros, so both ones come from the ESC send.
		assertArrayEquals(new byte[]{1, 1, 0, 0}, pages.device.held(0x7C));
	}

	@Test
	public void anM4CameraIsSentTwiceEndingWithItsResolution() throws Exception {
		Pages pages = new Pages(1300990);
		View page = pages.open(R.string.ppf5_title).getView();
		ImageButton m4 = (ImageButton) page.findViewById(R.id.ppf5_sw_1830_m4);
		click(m4);
		// Once chosen, the M4 button shows fully opaque, and it must still do so after the sends
		// (checked again below).
		assertEquals(1f, m4.getAlpha(), 0);
		assertEquals(255, m4.getImageAlpha());
		click(page.findViewById(R.id.ppf5_sw_switch_2));
		click(page.findViewById(R.id.ppf5_new_dv_2));
		click(page.findViewById(R.id.ppf5_size_8m));
		click(page.findViewById(R.id.ppf5_ev_plus));
		assertEquals("1", text(page.findViewById(R.id.ppf5_ev_value)));
		pages.send(page.findViewById(R.id.ppf5_btn_send));
		// The send button enabled again marks that both sends are done, which the wait here needs.
		App.idleUntil("the camera page enabled again", () -> page.findViewById(R.id.ppf5_btn_send).isEnabled());
		// The device keeps only the last write, so this is the second send's block; byte 4 is the
		// resolution, 2 after ppf5_size_8m.
		assertArrayEquals(new byte[]{1, 1, 3, 4, 2, 1}, Arrays.copyOfRange(pages.device.held(0x6A), 0, 6));
		assertEquals(1f, m4.getAlpha(), 0);
		assertEquals(255, m4.getImageAlpha());
	}

	/** M4 chosen again shows its first resolution selected, and that is the one sent. */
	@Test
	public void anM4CameraChosenAgainSendsTheResolutionItShows() throws Exception {
		Pages pages = new Pages(1300990);
		View page = pages.open(R.string.ppf5_title).getView();
		for (int button : new int[]{R.id.ppf5_sw_1830_m4, R.id.ppf5_new_dv_2, R.id.ppf5_sw_1830, R.id.ppf5_sw_1830_m4})
			click(page.findViewById(button));
		pages.send(page.findViewById(R.id.ppf5_btn_send));
		App.idleUntil("the camera page enabled again", () -> page.findViewById(R.id.ppf5_btn_send).isEnabled());
		// Byte 4, the resolution, is 0 for the first one.
		assertEquals(0, pages.device.held(0x6A)[4]);
	}

	@Test
	public void aGimbalSettingReachesTheDeviceAndStaysAsShown() throws Exception {
		Pages pages = new Pages(1300990);
		View page = pages.open(R.string.ppf6_title).getView();
		click(page.findViewById(R.id.ppf6_angular_checkbox));
		click(page.findViewById(R.id.ppf6_gimbal_ch7_control));
		for (int i = 0; i < 3; i++)
			click(page.findViewById(R.id.ppf6_angle_endpoint_plus));
		click(page.findViewById(R.id.ppf6_angle_trimming_minus));
		assertEquals("3", text(page.findViewById(R.id.ppf6_angle_endpoint_value)));
		assertEquals("4", text(page.findViewById(R.id.ppf6_angle_trimming_value)));
		pages.send(page.findViewById(R.id.ppf6_btn_send));
		// Little-endian shorts -30 and 400, where the device started with 0 and 500 (the trim of 5
		// lowered to 4), then four bytes.
		byte[] sent = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) -30).putShort((short) 400)
				.put(new byte[]{0, 1, 0, 0}).array();
		assertArrayEquals(sent, pages.device.held(0x6B));
		// Away from the page and back, it shows what was sent.
		click(pages.activity.findViewById(R.id.parameter_pager_btn_menu));
		// Reached again through the menu, the rebuilt page must show the sent 3 and 4 and keep the
		// correction checkbox enabled.
		View again = pages.open(R.string.ppf6_title).getView();
		assertEquals("3", text(again.findViewById(R.id.ppf6_angle_endpoint_value)));
		assertEquals("4", text(again.findViewById(R.id.ppf6_angle_trimming_value)));
		assertTrue(again.findViewById(R.id.ppf6_correct_checkbox).isEnabled());
	}
}
