package tw.com.pelvotix.mrs.parameterpage;

import static host.App.closeAll;
import static host.App.connect;
import static host.App.connectivity;
import static host.App.content;
import static host.App.idleUntil;
import static host.App.launch;
import static host.App.openPages;
import static host.App.pair;
import static host.App.press;
import static host.App.serveFirmware;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import flightcontroller.FlightController;
import flightcontroller.ShadowFlightControllerDevice;
import tw.com.pelvotix.mrs.MainActivity;
import tw.com.pelvotix.mrs.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlightControllerDevice.class)
public class ParameterFragment16Test {

	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	@After
	public void tearDown() {
		closeAll();
	}

	/** The server's folder: Update.txt lists a small file and a file of two 1024-byte blocks and a short one. */
	private byte[] serve() throws Exception {
		Path folder = server.getRoot().toPath();
		// The image is 2148 bytes, so the transfer needs two full 1024-byte blocks and one of 100;
		// the fixed seed keeps the bytes the same on every run.
		byte[] image = new byte[2 * 1024 + 100];
		new Random(16).nextBytes(image);
		Files.write(folder.resolve("MR25X_V1.3.bin"), new byte[300]);
		Files.write(folder.resolve("MR25X_V1.4.bin"), image);
		// One name per line, in the order the spinner's items are asserted.
		Files.write(folder.resolve("Update.txt"), "MR25X_V1.3.bin\nMR25X_V1.4.bin\n".getBytes());
		serveFirmware(folder);
		return image;
	}

	/** Page 0's firmware button. */
	private static void openFirmwarePage(ParameterPageActivity pages) {
		ArrayList<View> found = new ArrayList<>();
		content(pages).findViewsWithText(found, pages.getString(R.string.ppf16_title), View.FIND_VIEWS_WITH_TEXT);
		// The title text can also match views that are not buttons, so only the first Button is
		// clicked.
		found.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// An empty string while no dialog exists lets the waits compare before any dialog is
		// shown.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void anUpdateSendsTheChosenFileToTheDeviceBlockByBlock() throws Exception {
		FlightController controller = pair(1300990);
		byte[] image = serve();
		MainActivity home = launch();
		connect(home);
		ParameterPageActivity pages = openPages(home);
		openFirmwarePage(pages);
		Spinner list = (Spinner) pages.findViewById(R.id.ppf16_spinner);
		idleUntil("the server's list", () -> list.getCount() == 2);
		assertEquals("MR25X_V1.4.bin", list.getItemAtPosition(1));
		// Index 1 picks the 2148-byte image rather than the 300-byte file.
		list.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();

		pages.findViewById(R.id.ppf16_download).performClick();
		idleUntil("the download", () -> message().equals(pages.getString(R.string.ppf16_download_success)));
		// Dismisses the download result before the firmware send starts.
		press(DialogInterface.BUTTON_POSITIVE);

		ProgressBar bar = (ProgressBar) pages.findViewById(R.id.ppf16_progressbar);
		List<Integer> progress = new ArrayList<>();
		pages.findViewById(R.id.ppf16_firmware).performClick();
		// The condition samples the bar on each poll; add always returns true, so the wait ends
		// only on the success message.
		idleUntil("the success dialog", () -> progress.add(bar.getProgress())
				&& message().equals(pages.getString(R.string.success)));
		assertArrayEquals(image, controller.firmware());
		// A sample strictly between 0 and 99 shows progress was reported during the transfer, not
		// only at its ends.
		assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < 99));
	}

	@Test
	public void aListedFileMissingFromTheServerIsAFailedDownload() throws Exception {
		pair(1300990);
		serve();
		// The spinner still lists the deleted file, since Update.txt is unchanged.
		Files.delete(server.getRoot().toPath().resolve("MR25X_V1.4.bin"));
		ParameterPageActivity pages = openPages(launch());
		openFirmwarePage(pages);
		Spinner list = (Spinner) pages.findViewById(R.id.ppf16_spinner);
		idleUntil("the server's list", () -> list.getCount() == 2);
		list.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();

		pages.findViewById(R.id.ppf16_download).performClick();
		idleUntil("the failed download", () -> message().equals(pages.getString(R.string.ppf16_download_fail)));
		// No progress dialog may be left showing after the failure.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void withNoNetworkTheListIsNullAndDownloadIsOff() throws Exception {
		pair(1300990);
		serve();
		// Removes the active network info before the pages open.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		ParameterPageActivity pages = openPages(launch());
		openFirmwarePage(pages);
		View download = pages.findViewById(R.id.ppf16_download);
		idleUntil("download greyed", () -> !download.isEnabled());
		Spinner list = (Spinner) pages.findViewById(R.id.ppf16_spinner);
		assertEquals(1, list.getCount());
		assertEquals("Null", list.getItemAtPosition(0));
		// 0.3 alpha is how the disabled download button is drawn.
		assertEquals(0.3f, download.getAlpha(), 0);
	}
}
