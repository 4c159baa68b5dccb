/*
 * Exercises Service on its own against a shadowed flight controller paired at a fixed address.
 * Each test connects, lets the task run on its Timer thread, and checks the MainActivity messages
 * that reach a main-looper Handler, along with the values left in MRS and in the device. Messages
 * arrive only while the main looper is idled, which await does on every poll.
 */
package tw.com.pelvotix.mrs.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import flightcontroller.FlightController;
import flightcontroller.ShadowFlightControllerDevice;
import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.MainActivity;
import tw.com.pelvotix.mrs.struct.Radio;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFlightControllerDevice.class)
public class ServiceTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private final FlightController device = new FlightController(1300990);
	private final List<Integer> sent = new ArrayList<>();
	/**
	 * Records each what in arrival order, so tests can check both that a message came and which
	 * came first.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			sent.add(msg.what);
		}
	};
	private Service service;

	@Before
	public void setUp() {
		ShadowFlightControllerDevice.pair(ADDRESS, device);
		MRS.setDeviceConnectFlag(true); // as MainActivity's EnableFunction(true)
		service = new Service(RuntimeEnvironment.getApplication(), ui);
		// start() only moves the state to 1; each test makes its own connection.
		service.start();
	}

	@After
	public void tearDown() {
		// stop() ends whatever attempt or session a test left, closing its socket.
		service.stop();
		MRS.setDeviceConnectFlag(false);
	}

	/**
	 * Polls every 20 ms for up to 20 s of real time, idling the main looper each round.
	 */
	private void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void connect(String address) throws InterruptedException {
		sent.clear();
		// The mode is set first, as the UI does, so the first tick asks for the version; the wait
		// ends on either success or failure.
		MRS.setMode(MRS.MODE_ASK_VERSION);
		service.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		await(() -> sent.contains(MainActivity.MESSAGE_GET_VERSION) || sent.contains(MainActivity.MESSAGE_CONNECT_FAILED));
	}

	@Test
	public void aConnectReadsTheVersionAndEveryBlock() throws Exception {
		// The starting values differ from the device's, so the assertions below prove that each
		// block was read.
		MRS.setRevVersion(0);
		MRS.setLEDcolor(new byte[8]);
		MRS.setOSD(new byte[12]);
		MRS.setEsc(new byte[]{9, 9, 9, 9});
		MRS.setManual_YawRate(new float[9]);
		connect(ADDRESS);
		assertEquals(Integer.valueOf(MainActivity.MESSAGE_GET_VERSION), sent.get(0));
		assertNotEquals(0, service.getState());
		assertEquals(1300990, MRS.getRevVersion());
		assertArrayEquals(device.held(0x6D), MRS.getLEDcolor());
		assertArrayEquals(device.held(0x6F), MRS.getOSD());
		assertArrayEquals(device.held(0x7C), MRS.getEsc());
		assertEquals(2000f, MRS.getAngleLimite()[3], 0);
		// The device holds 0x77 as little-endian floats; its first float must match the first yaw
		// rate.
		ByteBuffer yaw = ByteBuffer.wrap(device.held(0x77)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(yaw.getFloat(0), MRS.getManual_YawRate()[0], 0);
	}

	@Test
	public void radioPollingFillsRadioDatasFromTheSticks() throws Exception {
		device.setSticks(100, -200, 300, -400, 500, -600, 700, -800, 1, 900);
		connect(ADDRESS);
		// CH10 carries the last value; the full array is compared once it arrives.
		await(() -> MRS.getRadio().get(Radio.CH10.Idx) == 900);
		assertArrayEquals(new float[]{100, -200, 300, -400, 500, -600, 700, -800, 1, 900},
				MRS.getRadio().getData(), 0);
		await(() -> sent.contains(MainActivity.MESSAGE_UPDATE_RADIO));
	}

	@Test
	public void anLedWriteLandsInTheDeviceAndReadsBack() throws Exception {
		connect(ADDRESS);
		byte[] led = {10, 20, 30, 1, 1, 1, 1, 1};
		// The writer handshake: halt radio polling, wait for MODE_WAIT, set the data, then set the
		// write mode.
		MRS.setStopRadioFlag(true);
		await(() -> MRS.getMode() == MRS.MODE_WAIT);
		MRS.setLEDcolor(led.clone());
		MRS.setMode(MRS.MODE_SET_LED);
		await(() -> sent.contains(MainActivity.MESSAGE_DATA_SUCCESS));
		assertArrayEquals(led, device.held(0x6D));

		// The disconnect uses the same handshake with MODE_STOP; the task's code 5 becomes
		// MESSAGE_CONNECT_STOP and returns the state to 0.
		MRS.setStopRadioFlag(true); // disconnect as MainActivity does
		await(() -> MRS.getMode() == MRS.MODE_WAIT);
		MRS.setMode(MRS.MODE_STOP);
		await(() -> sent.contains(MainActivity.MESSAGE_CONNECT_STOP));
		assertEquals(0, service.getState());
		// Zeroed locally, so the reconnect must read the LED bytes back from the device.
		MRS.setLEDcolor(new byte[8]);
		connect(ADDRESS);
		assertArrayEquals(led, MRS.getLEDcolor());
	}

	@Test
	public void aBlockThatReadsDifferentlyOnceIsReadAgainAndKept() throws Exception {
		// The block's first byte is bumped here and stored back in the device only after the
		// second pass has begun.
		byte[] yaw = device.held(0x77);
		yaw[0]++;
		MRS.setReadCheckFlag(false);
		MRS.setMode(MRS.MODE_ASK_VERSION);
		service.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
		await(() -> MRS.getReadCheckFlag()); // the second pass, which compares, has begun
		device.hold(0x77, yaw); // differs from the first pass's 0x77, so the blocks are read again
		await(() -> sent.contains(MainActivity.MESSAGE_GET_VERSION) || sent.contains(MainActivity.MESSAGE_CONNECT_LOST));
		// A mismatch between the passes leads to a re-read rather than a lost link, and the new
		// value is kept.
		assertEquals(Integer.valueOf(MainActivity.MESSAGE_GET_VERSION), sent.get(0)); // not MESSAGE_CONNECT_LOST
		assertEquals(ByteBuffer.wrap(yaw).order(ByteOrder.LITTLE_ENDIAN).getFloat(0), MRS.getManual_YawRate()[0], 0);
	}

	@Test
	public void aConnectToNoDeviceFails() throws Exception {
		// Nothing is paired at this address, so the attempt fails: only MESSAGE_CONNECT_FAILED is
		// sent and the state drops to 0.
		connect("66:55:44:33:22:11");
		assertEquals(List.of(MainActivity.MESSAGE_CONNECT_FAILED), sent);
		assertEquals(0, service.getState());
	}

	@Test
	public void aDeviceThatStopsAnsweringIsALostLink() throws Exception {
		connect(ADDRESS);
		// A silent device ends in the task's code -1, which arrives as MESSAGE_CONNECT_LOST.
		device.setSilent(true);
		await(() -> sent.contains(MainActivity.MESSAGE_CONNECT_LOST));
	}
}
