package tw.com.pelvotix.mrs.filesystem;

import static host.App.closeAll;
import static host.App.connect;
import static host.App.idleUntil;
import static host.App.launch;
import static host.App.pair;
import static host.App.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import flightcontroller.FlightController;
import flightcontroller.ShadowFlightControllerDevice;
import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.MainActivity;
import tw.com.pelvotix.mrs.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlightControllerDevice.class)
public class ParameterFileTest {

	/**
	 * Every block code the last test snapshots before loading and compares afterwards, to show the
	 * refused file changed none of them.
	 */
	private static final int[] BLOCKS = {0x65, 0x66, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x70, 0x71, 0x72, 0x73, 0x74,
			0x75, 0x76, 0x77, 0x79, 0x7B, 0x7C};

	/**
	 * Per PID block: its code, the index of its enable byte in the file, then pairs of a float slot
	 * and the index of the file's gain float that fills it (negative: the negated gain).
	 */
	private static final int[][] PID = {{0x70, 3, 4, -5, 5, 5}, {0x71, 4, 4, -6, 5, 6}, {0x72, 2, 0, 2, 1, 37, 2, 38},
			{0x73, 0, 0, 0, 1, 21, 2, 22, 6, 29, 7, 30}, {0x74, 1, 0, 1, 1, 23, 2, 24, 6, 31, 7, 32},
			{0x75, 5, 0, 8, 1, 25, 2, 26, 6, 33, 7, 34}, {0x76, 6, 0, 9, 1, 27, 2, 28, 6, 35, 7, 36},
			{0x77, 7, 0, 10, 1, 39, 2, 40}};
	/** The file's gain floats that fill the angle-limit block's first twelve slots. */
	private static final int[] ANGLES = {3, 4, 15, 11, 12, 16, 13, 14, 17, 18, 19, 20};
	/**
	 * Byte arrays the file carries as they are; the device blocks are compared with them whole or
	 * by their first bytes.
	 */
	private static final byte[] REVERSE = {-1, 1, -1, 1, 1, 1, 1, 1, 1, 1, -1, 1};
	private static final byte[] GIMBAL = {1, 0, (byte) 0xEE, 2, 0, 1, 0, 1};
	private static final byte[] LED = {10, 20, 30};
	private static final byte[] OSD = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
	private static final byte[] ENABLE = {1, 0, 1, 0, 1, 0, 1, 0};

	@After
	public void tearDown() {
		closeAll();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * A parameter file in FileManager's layout: receiver type 2, the gain floats 100, 200 .. 4100,
	 * lost and battery songs 3 and 4, ESC 1, 357 (3.57 V a cell) on 3 cells, power off after 420 s,
	 * motors after 90 s, and the given version byte last.
	 */
	private static void write(String name, int version) throws Exception {
		// The layout adds up to 223 bytes: a 4-byte float, 12 reverse bytes and 41 gain floats
		// (164 bytes) make 180, then 4 + 8 + 7 + 3 + 12 + 8 bytes and the version byte.
		ByteBuffer f = ByteBuffer.allocate(223).putFloat(2).put(REVERSE);
		// Gain float k holds 100 × (k + 1), so index 0 is 100 and index 40 is 4100; the PID and
		// ANGLES tables rely on this.
		for (int i = 0; i < 41; i++)
			f.putFloat(100 * (i + 1));
		// 101 and 164 are low bytes and the two 1s their high bytes: 101 + 256 = 357 and 164 + 256
		// = 420, the values blocks 0x79 and 0x6C are expected to hold, along with the later 90, 1
		// and 3.
		f.put(new byte[]{0, 3, 4, 1}).put(GIMBAL).put(new byte[]{101, (byte) 164, 1, 1, 90, 1, 3});
		f.put(LED).put(OSD).put(ENABLE).put((byte) version);
		// mkdirs creates the folder if it is absent, so the write cannot fail for a missing
		// parent.
		File dir = new File(Environment.getExternalStorageDirectory(), "MRS");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(f.array());
		}
	}

	/** The load button, then the named file in the dialog's list. */
	private static void load(MainActivity home, String name) {
		home.findViewById(R.id.btn_parameter_load).performClick();
		// Idling lets the click's dialog be built before pick reads its list.
		shadowOf(Looper.getMainLooper()).idle();
		pick(name);
	}

	/** The named entry in the file dialog's list. */
	private static void pick(String name) {
		// The dialog's list is the first child of its custom view, and each item is a Map whose
		// "name" entry is matched against the requested name.
		ListView files = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		// Every match is clicked and a missing name clicks nothing, so a wrong name only shows up
		// in later assertions.
		for (int i = 0; i < files.getCount(); i++)
			if (name.equals(((Map<?, ?>) files.getItemAtPosition(i)).get("name")))
				shadowOf(files).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aFileSavedUnderATypedNameLoadsBack() throws Exception {
		pair(1300990);
		MainActivity home = launch();
		MRS.setLostBBCall(new byte[]{5, 6, 1, 0, 0, 0, 0, 0});
		MRS.getStablize_RollRate()[0] = 4.5f;
		home.findViewById(R.id.btn_parameter_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// There are two positive presses: one before the name field is there to type in, and one
		// after the name is typed into the field that has focus.
		press(DialogInterface.BUTTON_POSITIVE);
		((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom).findFocus()).setText("quad");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(home.getString(R.string.dialog_toast_save_success), ShadowToast.getTextOfLatestToast());

		// Changing the values after saving lets the load show it restored the saved ones.
		MRS.setLostBBCall(new byte[]{2, 1, 1, 0, 0, 0, 0, 0});
		MRS.getStablize_RollRate()[0] = 1;
		byte[] song = MRS.getBBCall();
		// The typed name loads back with .mrs appended, the name under which the save stored it.
		load(home, "quad.mrs");
		assertArrayEquals(new byte[]{5, 6}, Arrays.copyOf(MRS.getLostBBCall(), 2));
		assertEquals(4.5f, MRS.getStablize_RollRate()[0], 0);
		// The song a play button sends is not the lost-model songs.
		assertSame(song, MRS.getBBCall());
	}

	@Test
	public void aFileLoadedWhileConnectedReachesTheDevice() throws Exception {
		FlightController device = pair(1300990);
		MainActivity home = launch();
		connect(home);
		write("loaded.mrs", 20);
		load(home, "loaded.mrs");
		// Waits on the OSD block alone; the checks below rely on every other block already being
		// held once it matches.
		idleUntil("the OSD block", () -> Arrays.equals(OSD, device.held(0x6F)));

		assertArrayEquals(new byte[]{2}, device.held(0x65));
		assertArrayEquals(REVERSE, device.held(0x66));
		ByteBuffer angles = le(28).put(device.held(0x6E));
		for (int i = 0; i < ANGLES.length; i++)
			assertEquals("angle limit " + i, 100 * (ANGLES[i] + 1), angles.getShort(2 * i));
		for (int[] pid : PID) {
			ByteBuffer block = le(40).put(device.held(pid[0]));
			// Slot s is the float at byte 4s; for example, in block 0x70 slot 4 takes -5, so it
			// must hold -100 × 6 = -600.
			for (int i = 2; i < pid.length; i += 2)
				assertEquals("block " + pid[0] + " slot " + pid[i], (pid[i + 1] < 0 ? -100 : 100) * (Math.abs(pid[i + 1]) + 1),
						block.getFloat(4 * pid[i]), 0);
			// Byte 36 holds the block's enable flag, taken from the file's enable bytes at the
			// index in the row's second entry.
			assertEquals(ENABLE[pid[1]], block.get(36));
		}
		assertArrayEquals(GIMBAL, device.held(0x6B));
		// le(4) with only three bytes put leaves the last byte zero, which the held block must
		// match too.
		assertArrayEquals(le(4).putShort((short) 357).put((byte) 3).array(), device.held(0x79));
		assertArrayEquals(le(4).putShort((short) 420).put((byte) 1).put((byte) 90).array(), device.held(0x6C));
		assertArrayEquals(new byte[]{1, 1}, Arrays.copyOf(device.held(0x7C), 2));
		assertArrayEquals(new byte[]{3, 4}, Arrays.copyOf(device.held(0x7B), 2));
		assertArrayEquals(LED, Arrays.copyOf(device.held(0x6D), 3));
		// ESC type 1 brings its warning once everything is sent.
		assertEquals(home.getString(R.string.ppf7_esc_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void theLoadDialogGoesIntoAFolderAndBackUp() throws Exception {
		pair(1300990);
		MainActivity home = launch();
		write("top.mrs", 20);
		// An empty subfolder gives the dialog a folder entry next to top.mrs.
		new File(Environment.getExternalStorageDirectory(), "MRS/old").mkdir();
		// The LED colours are cleared first, so the final check shows top.mrs was read after
		// climbing back out of old.
		MRS.setLEDcolor(new byte[8]);
		load(home, "old");
		pick("..");
		pick("top.mrs");
		assertArrayEquals(LED, Arrays.copyOf(MRS.getLEDcolor(), 3));
	}

	@Test
	public void anEmptyFileIsAFormatError() throws Exception {
		pair(1300990);
		MainActivity home = launch();
		File dir = new File(Environment.getExternalStorageDirectory(), "MRS");
		dir.mkdirs();
		new File(dir, "empty.mrs").createNewFile();
		load(home, "empty.mrs");
		assertEquals(home.getString(R.string.dialog_toast_err_format), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anOlderFileBringsTheVersionWarningAndSendsNothing() throws Exception {
		FlightController device = pair(1300990);
		MainActivity home = launch();
		connect(home);
		byte[][] before = new byte[BLOCKS.length][];
		for (int i = 0; i < BLOCKS.length; i++)
			before[i] = device.held(BLOCKS[i]);
		// Version byte 19, against the 20 the other tests write.
		write("old.mrs", 19);
		load(home, "old.mrs");
		ShadowAlertDialog warning = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(home.getString(R.string.version_error_device_version), warning.getMessage());
		for (int i = 0; i < BLOCKS.length; i++)
			assertArrayEquals("block " + BLOCKS[i], before[i], device.held(BLOCKS[i]));
	}
}
