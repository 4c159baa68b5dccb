/*
 * Checks FileManager's parameter-file round trip under Robolectric. Values set in the static MRS
 * state are written to a temporary file, the same fields are zeroed, and reading the file restores
 * them. CheckPermission is called with the matching mode before each WriteFile or ReadFile. The
 * second test shows a read with no check before it, and a missing file on read-only storage, each
 * giving its own error code.
 */
package tw.com.pelvotix.mrs.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.struct.Param;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

	@Test
	public void aWrittenMrsFileReadsBackIntoMrs() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileManager fm = new FileManager(RuntimeEnvironment.getApplication());
		String path = File.createTempFile("params", ".mrs").getPath();
		MRS.getParameter().set(Param.CMDSource.Idx, 3);
		MRS.setTransmitterReverse(new int[]{1, -1, 1, -1, 1, 1, 1, 1, 1, 1, 1, -1});
		MRS.getStablize_RollRate()[0] = 42.5f;
		MRS.setLEDcolor(new byte[]{10, 20, 30, 1, 1, 1, 1, 1});
		// If the write check fails, the ternary yields -1, so the assertion fails instead of the
		// write going ahead unchecked.
		assertEquals(FileManager.FILE_SUCCESS, fm.CheckPermission(FileManager.FILE_WRITE) ? fm.WriteFile(FileManager.FILE_PARA, path) : -1);
		// 223 bytes is the whole parameter layout, the same size ParameterFileTest's write helper
		// builds.
		assertEquals(223, new File(path).length());

		// Each field is cleared first, so the values asserted after ReadFile can only have come
		// from the file.
		MRS.getParameter().set(Param.CMDSource.Idx, 0);
		MRS.setTransmitterReverse(new int[12]);
		MRS.getStablize_RollRate()[0] = 0;
		MRS.setLEDcolor(new byte[8]);
		fm.CheckPermission(FileManager.FILE_READ);
		assertEquals(FileManager.FILE_SUCCESS, fm.ReadFile(FileManager.FILE_PARA, path));

		assertEquals(20, MRS.getSubVersion());
		assertEquals(3f, MRS.getParameter().get(Param.CMDSource.Idx), 0);
		assertArrayEquals(new int[]{1, -1, 1, -1, 1, 1, 1, 1, 1, 1, 1, -1}, MRS.getTransmitterReverse());
		assertEquals(42.5f, MRS.getStablize_RollRate()[0], 0);
		assertEquals(30, MRS.getLEDcolor()[2]);
	}

	@Test
	public void readingAMissingFileIsAReadError() {
		FileManager fm = new FileManager(RuntimeEnvironment.getApplication());
		// With no CheckPermission call yet on this FileManager, the read stops at the permission
		// error even though the path does not exist.
		assertEquals(FileManager.FILE_ERR_PERMISSION, fm.ReadFile(FileManager.FILE_PARA, "/nowhere.mrs"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals(false, fm.CheckPermission(FileManager.FILE_WRITE));
		// Read permission still holds on read-only storage, so the missing file gets as far as the
		// read and yields the read error.
		fm.CheckPermission(FileManager.FILE_READ);
		assertEquals(FileManager.FILE_ERR_READ, fm.ReadFile(FileManager.FILE_PARA, "/nowhere/x.mrs"));
	}
}
