/*
 * Part of the flight controller stand-in (a device, not rebuilt here): a Robolectric shadow of
 * BluetoothDevice whose RFCOMM socket is wired to the FlightController paired with the device's
 * address. Install it with @Config(shadows = ShadowFlightControllerDevice.class). A device with
 * no stand-in paired fails to connect, as one out of range does.
 */
package flightcontroller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowFlightControllerDevice extends ShadowBluetoothDevice {

	private static final Map<String, FlightController> paired = new ConcurrentHashMap<>();

	@RealObject
	private BluetoothDevice device;

	/** Each later connect to this address talks to the given stand-in. */
	public static void pair(String address, FlightController controller) {
		paired.put(address, controller);
	}

	@Resetter
	public static void reset() {
		paired.clear();
		ShadowBluetoothDevice.reset();
	}

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		FlightController controller = paired.get(device.getAddress());
		if (controller != null) {
			controller.serve(socket);
		} else {
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			shadow.setConnectException(new IOException("no device at " + device.getAddress()));
			socket.close();
		}
		return socket;
	}
}
