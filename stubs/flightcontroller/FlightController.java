/*
 * Stand-in for the flight controller, a device that is not rebuilt here: a plain stand-in that
 * lets the app's Bluetooth code run under Robolectric. It answers the app's frames on a shadow
 * socket's streams (see ShadowFlightControllerDevice), every reply computed from what it holds
 * and what it is asked, in the protocol read from the app's Transmission and MainTimerTask.
 */
package flightcontroller;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import tw.com.pelvotix.mrs.struct.CRC16;
import tw.com.pelvotix.mrs.struct.CRC8;

/**
 * Holds the parameter blocks (keyed by block code: 0x65, 0x66, 0x6A..0x6F, 0x70..0x77,
 * 0x79..0x7C) and the last payload of every other write command (0x02 motor, 0x06 calibration,
 * 0x09 spektrum, 0x0A gyro, 0x0B BT name, 0x0C buzzer song, 0x0D the last tunnelled frame, ...),
 * all read with held(code). Tests set the revision, sticks and attitude it reports, and can make
 * it stop answering.
 */
public class FlightController {

	private static final byte ACK = 0x06, NAK = 0x15, C = 0x43;

	private final Map<Integer, byte[]> held = new HashMap<>();
	private final Map<Integer, byte[]> tunes = new HashMap<>();
	private final short[] sticks = new short[10];
	private final float[] attitude = new float[3];
	private volatile int revision;
	private volatile boolean silent;
	private byte[] firmware;

	public FlightController(int revision) {
		this.revision = revision;
		held.put(0x65, new byte[]{1});
		held.put(0x66, new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
		held.put(0x6A, new byte[]{0, 1, 1, 7, 0, 0, 0, 0});
		held.put(0x6B, le(8).putShort((short) 0).putShort((short) 500).put(new byte[]{1, 1, 1, 0}).array());
		held.put(0x6C, le(4).putShort((short) 300).put((byte) 1).put((byte) 255).array());
		held.put(0x6D, new byte[]{0, 0, (byte) 200, 1, 1, 1, 1, 1});
		ByteBuffer angles = le(28);
		for (int a : new int[]{500, 500, 3000, 2000, 2000, 3000, 7000, 7000, 3000, 1000, 1000, 1000, 0, 0})
			angles.putShort((short) a);
		held.put(0x6E, angles.array());
		held.put(0x6F, new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
		for (int i = 0; i < 8; i++)
			held.put(0x70 + i, le(40).putFloat(1 + i * 0.5f).putFloat(0.5f).putFloat(0.005f).putFloat(20)
					.putFloat(-100).putFloat(100).putFloat(0.3f).putFloat(50).putFloat(5).put((byte) 1).array());
		held.put(0x79, le(4).putShort((short) 350).put((byte) 3).array());
		held.put(0x7A, new byte[12]);
		held.put(0x7B, new byte[]{2, 1, 1, 0, 0, 0, 0, 0});
		held.put(0x7C, new byte[4]);
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	/** Raw channel values CH1..CH10, as the radio poll and the calibration stream report them. */
	public synchronized void setSticks(int... channels) {
		for (int i = 0; i < channels.length; i++)
			sticks[i] = (short) channels[i];
	}

	public synchronized void setAttitude(float roll, float pitch, float yaw) {
		attitude[0] = roll;
		attitude[1] = pitch;
		attitude[2] = yaw;
	}

	/** While silent it reads and drops everything and sends nothing, as a device out of range. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** Starts the stand-in with another block under a code, as a device set up before. */
	public synchronized void hold(int code, byte... block) {
		held.put(code, block.clone());
	}

	public synchronized byte[] held(int code) {
		byte[] b = held.get(code);
		return b == null ? null : b.clone();
	}

	/** A user's stored tune: the header [user, CRC8, tempo lo, tempo hi], then the 400 music bytes. */
	public synchronized byte[] tune(int user) {
		return tunes.get(user);
	}

	/** The image of the last finished YMODEM transfer, trimmed to the size its block 0 gave. */
	public synchronized byte[] firmware() {
		return firmware;
	}

	void serve(BluetoothSocket socket) {
		new Link(socket).start();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte sum(byte[] b, int len) {
		byte s = 0;
		for (int i = 0; i < len; i++)
			s += b[i];
		return s;
	}

	/** A reply frame: 73 AA L FF cmd data CHK, with L = data length + 3. */
	private static byte[] frame(int cmd, byte... data) {
		byte[] f = new byte[data.length + 6];
		f[0] = 0x73;
		f[1] = (byte) 0xAA;
		f[2] = (byte) (data.length + 3);
		f[3] = (byte) 0xFF;
		f[4] = (byte) cmd;
		System.arraycopy(data, 0, f, 5, data.length);
		f[f.length - 1] = sum(f, f.length - 1);
		return f;
	}

	private byte[] stickData() {
		ByteBuffer b = le(20);
		for (short s : sticks)
			b.putShort(s);
		return b.array();
	}

	/** One connection: reads the app's writes from the sink and answers on the feeder. */
	private class Link extends Thread {
		private final BluetoothSocket socket;
		private final InputStream in;
		private final OutputStream out;
		private final List<Object[]> pending = new ArrayList<>(); // {due time, bytes}
		private byte[] rx = new byte[4096];
		private int n;
		private long lastSent, nextStream;
		private boolean calibrating, ymodem, receiving;
		private byte[] tuneHeader;
		private final byte[] music = new byte[400];
		private String imageName;
		private int imageSize, seq;
		private final ByteArrayOutputStream image = new ByteArrayOutputStream();

		Link(BluetoothSocket socket) {
			this.socket = socket;
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			in = shadow.getOutputStreamSink();
			out = shadow.getInputStreamFeeder();
			setDaemon(true);
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			boolean seen = false;
			try {
				while (true) {
					// Ends once the app closes the socket (or never connects it).
					if (socket.isConnected())
						seen = true;
					else if (seen || System.currentTimeMillis() - start > 5000)
						return;
					int a = in.available();
					if (a > 0) {
						if (n == rx.length)
							n = 0;
						n += in.read(rx, n, Math.min(a, rx.length - n));
						synchronized (FlightController.this) {
							if (silent)
								n = 0;
							else
								input();
						}
					} else {
						synchronized (FlightController.this) {
							output(System.currentTimeMillis());
						}
						Thread.sleep(2);
					}
				}
			} catch (IOException | InterruptedException e) {
				// The app's end of the pipes is gone.
			}
		}

		private void send(long delay, byte... bytes) throws IOException {
			if (delay == 0) {
				out.write(bytes);
				out.flush();
				lastSent = System.currentTimeMillis();
			} else
				pending.add(new Object[]{System.currentTimeMillis() + delay, bytes});
		}

		/** Delayed replies, the paced calibration stream and the YMODEM idle byte. */
		private void output(long now) throws IOException {
			if (silent) {
				pending.clear();
				return;
			}
			for (int i = 0; i < pending.size(); i++)
				if ((Long) pending.get(i)[0] <= now)
					send(0, (byte[]) pending.remove(i--)[1]);
			// Faster than the app's ticks, so that mode 20 finds a frame waiting and the dialog
			// that ends calibration seldom meets a tick in the middle of its read.
			if (calibrating && now >= nextStream) {
				send(0, frame(0x06, stickData()));
				nextStream = now + 30;
			}
			// A byte every 100 ms while idle lets the app's mode 36 read and move on; 'C'
			// until block 0 arrives, then a byte that means nothing to the app.
			if (ymodem && n == 0 && pending.isEmpty() && now - lastSent >= 100)
				send(0, imageName == null ? C : 0);
		}

		private byte[] take(int size) {
			byte[] b = Arrays.copyOf(rx, size);
			System.arraycopy(rx, size, rx, 0, n - size);
			n -= size;
			return b;
		}

		private void input() throws IOException {
			while (n > 0 && !ymodem) {
				if (rx[0] != 0x73 || (n >= 3 && (rx[2] & 0xFF) < 3)) {
					take(1);
					continue;
				}
				if (n < 3 || n < (rx[2] & 0xFF) + 3)
					return;
				byte[] f = take((rx[2] & 0xFF) + 3);
				if (f[f.length - 1] == sum(f, f.length - 1))
					request(f[4] & 0xFF, Arrays.copyOfRange(f, 5, f.length - 1));
			}
			while (n > 0 && ymodem) {
				// A lone CAN byte from the sender is dropped here like any other single byte,
				// whereas a YMODEM receiver ends the transfer on the sender's CAN bytes.
				int size = rx[0] == 0x01 ? 133 : rx[0] == 0x02 ? 1029 : 1;
				if (n < size)
					return;
				byte[] p = take(size);
				if (size > 1)
					packet(p);
				else if (p[0] == 0x04) { // EOT
					receiving = false;
					send(40, ACK);
					send(140, C);
				}
			}
		}

		private void request(int cmd, byte[] p) throws IOException {
			if (cmd != 0x01 && cmd != 0x04 && cmd != 0x07)
				held.put(cmd, p);
			switch (cmd) {
			case 0x01: // version
				send(0, frame(cmd, le(4).putInt(revision).array()));
				break;
			case 0x04: // read block p[0]; the camera read reports bytes 4..7 of its block
				byte[] b = held.get(p[0] & 0xFF);
				if (b != null)
					send(0, frame(cmd, (p[0] & 0xFF) == 0x6A ? Arrays.copyOfRange(b, 4, 8) : b));
				break;
			case 0x07: // 0xCB attitude as three floats, anything else the sticks
				send(0, frame(cmd, (p[0] & 0xFF) == 0xCB
						? le(12).putFloat(attitude[0]).putFloat(attitude[1]).putFloat(attitude[2]).array()
						: stickData()));
				break;
			case 0x05: // firmware: [0] is acked; anything else hands over to the YMODEM receiver
				if (p[0] == 0)
					send(0, frame(cmd, (byte) 1));
				else {
					ymodem = true;
					imageName = null;
					send(0, C);
				}
				break;
			case 0x06: // calibration: [1] starts the radio stream, anything else ends it
				calibrating = p[0] == 1;
				nextStream = System.currentTimeMillis() + 30;
				send(0, frame(cmd, (byte) 1));
				break;
			case 0x0D:
				tunnel(p);
				break;
			default:
				send(0, frame(cmd, (byte) 1));
			}
		}

		/**
		 * The buzzer's own frame inside 0x0D: acked once for play/stop (0x02), twice otherwise,
		 * the second telling whether it was taken. 0x04 is the tune's header, 0x05 one of its 20
		 * segments of 20 bytes; the last segment is checked against the header's CRC8.
		 */
		private void tunnel(byte[] f) throws IOException {
			send(0, frame(0x0D, (byte) 1));
			if (f.length < 6 || f[4] == 0x02)
				return;
			byte[] p = Arrays.copyOfRange(f, 5, f.length - 1);
			boolean ok = f[f.length - 1] == sum(f, f.length - 1);
			if (ok && f[4] == 0x04 && p.length == 4)
				tuneHeader = p;
			else if (ok && f[4] == 0x05 && p.length == 24 && p[1] >= 0 && p[1] < 20) {
				System.arraycopy(p, 4, music, p[1] * 20, 20);
				if (p[1] == 19) {
					ok = tuneHeader != null && tuneHeader[0] == p[0] && CRC8.calcCrc8(music) == tuneHeader[1];
					if (ok) {
						byte[] tune = Arrays.copyOf(tuneHeader, 404);
						System.arraycopy(music, 0, tune, 4, 400);
						tunes.put((int) p[0], tune);
					}
				}
			} else
				ok = false;
			send(50, frame(0x0D, (byte) (ok ? 1 : 0)));
		}

		/** One YMODEM block: 01/02, number, its complement, 128/1024 data bytes, CRC16 high first. */
		private void packet(byte[] p) throws IOException {
			int len = p.length - 5;
			int crc = ((p[len + 3] & 0xFF) << 8) | (p[len + 4] & 0xFF);
			if ((p[1] ^ p[2]) != -1 || CRC16.getCRC1021(Arrays.copyOfRange(p, 3, 3 + len), len) != crc) {
				send(40, NAK);
				return;
			}
			if (p[1] == 0 && !receiving) {
				if (p[3] == 0) { // the empty block 0 closes the batch
					byte[] all = image.toByteArray();
					firmware = Arrays.copyOf(all, Math.min(imageSize, all.length));
					ymodem = false;
					send(40, ACK);
					return;
				}
				int end = 3;
				while (p[end] != 0)
					end++;
				imageName = new String(p, 3, end - 3);
				int sizeEnd = ++end;
				while (p[sizeEnd] >= '0' && p[sizeEnd] <= '9')
					sizeEnd++;
				imageSize = Integer.parseInt(new String(p, end, sizeEnd - end));
				image.reset();
				seq = 1;
				receiving = true;
				send(40, ACK);
				send(140, C);
				return;
			}
			// A block whose number is not the expected one is acknowledged and dropped. YMODEM
			// drops only a repeat of the previous block this way and treats any other number as
			// lost sync that ends the transfer.
			if (receiving && p[1] == (byte) seq) {
				image.write(p, 3, len);
				seq++;
			}
			send(40, ACK);
		}
	}
}
