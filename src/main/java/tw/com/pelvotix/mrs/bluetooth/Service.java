/*
 * Drives one Bluetooth session. connect() ends any earlier attempt or session and starts a
 * ConnectThread, whose success or failure calls back into connected() or connectionFailed() under
 * the same lock. A session is a MainTimerTask run by its own Timer, reporting through a
 * TaskHandler bound to that Timer, so late reports from an older session cannot clear a newer one.
 * Every method that touches mState or the thread, timer and task fields synchronizes on this
 * object.
 */
package tw.com.pelvotix.mrs.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.UUID;

import tw.com.pelvotix.mrs.MainActivity;

/**
 * Keeps the link to one device. connect() opens an RFCOMM socket on its own thread, then runs
 * MainTimerTask on a Timer, one session at a time. The task's codes are turned into
 * MainActivity's MESSAGE_* numbers and sent on to the Handler given to the constructor.
 */
public class Service {

	// Tag for Log
	private static final String TAG = "MRSService";

	// Debug
	private static final boolean D = true;

	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Milliseconds from the end of one tick to the start of the next
	private static final long PERIOD = 50;

	// States: 0 idle, 1 started, 2 connecting, 3 connected
	private static final int STATE_NONE = 0;
	private static final int STATE_START = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	// Member Fields
	private final Context mContext;
	private final Handler mHandler;
	private int mState = STATE_NONE;
	/**
	 * Non-null only while an attempt is pending; the thread compares itself to this field to learn
	 * whether it is still current.
	 */
	private ConnectThread mConnectThread;
	private Timer mTimer;
	private MainTimerTask mTask;

	/**
	 * Constructor.
	 * @param context The UI Activity Context
	 * @param handler A Handler to send messages back to the UI Activity
	 */
	public Service(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Reads 0 until start(), and again after a failed connect, a closed session or stop().
	 */
	public synchronized int getState() {
		return mState;
	}

	/**
	 * The app only connects out, so nothing is listened for here; the state leaves 0.
	 */
	public synchronized void start() {
		if (D) Log.d(TAG, "start");
		mState = STATE_START;
	}

	/**
	 * Ends an earlier attempt or session first. The UI sets mode 1 before calling this, so the
	 * task's first tick asks for the version.
	 * @param device The BluetoothDevice to connect
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (D) Log.d(TAG, "connect to: " + device);
		// Closing the pending socket and cancelling the running task and timer first keeps at most
		// one attempt or session alive.
		end();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		mState = STATE_CONNECTING;
	}

	/**
	 * Ends everything. The task's cancel() closes the socket and reports code 5.
	 */
	public synchronized void stop() {
		if (D) Log.d(TAG, "stop");
		end();
		mState = STATE_NONE;
	}

	private void end() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private synchronized void connected(ConnectThread thread, BluetoothSocket socket) {
		// The socket a stale attempt has just opened is closed here, because nothing else owns it.
		if (mConnectThread != thread) {
			// A later connect or stop has ended this attempt.
			thread.cancel();
			return;
		}
		mConnectThread = null;
		// Each session gets a new Timer, and its TaskHandler keeps that Timer, so a code 5
		// arriving after a reconnect cancels only the old Timer.
		mTimer = new Timer();
		mTask = new MainTimerTask(mContext, new TaskHandler(mTimer), socket);
		mTimer.schedule(mTask, 0, PERIOD);
		mState = STATE_CONNECTED;
	}

	private synchronized void connectionFailed(ConnectThread thread) {
		// Failures of stale attempts are dropped, with no message and no state change.
		if (mConnectThread != thread)
			return;
		mConnectThread = null;
		mState = STATE_NONE;
		mHandler.obtainMessage(MainActivity.MESSAGE_CONNECT_FAILED).sendToTarget();
	}

	/**
	 * Turns one session's task codes into MainActivity's MESSAGE_* and sends them on. Code 5
	 * (socket closed) also ends that session's Timer.
	 */
	private class TaskHandler extends Handler {
		private final Timer mmTimer;

		TaskHandler(Timer timer) {
			// Bound to the main looper, so the codes the task posts from the Timer thread are
			// handled in order on the UI thread.
			super(Looper.getMainLooper());
			mmTimer = timer;
		}

		@Override
		public void handleMessage(Message msg) {
			int what;
			switch (msg.what) {
			case 1: what = MainActivity.MESSAGE_GET_VERSION; break;
			case 6: what = MainActivity.MESSAGE_UPDATE_RADIO; break;
			case 4: what = MainActivity.MESSAGE_UPDATE_UI; break;
			case 7: what = MainActivity.MESSAGE_DATA_SUCCESS; break;
			case -6: what = MainActivity.MESSAGE_DATA_SENDERR; break;
			case -1: what = MainActivity.MESSAGE_CONNECT_LOST; break;
			case 5:
				what = MainActivity.MESSAGE_CONNECT_STOP;
				mmTimer.cancel();
				synchronized (Service.this) {
					// The fields are cleared only if they still belong to this session; after a
					// reconnect they hold the new session's Timer and must stay.
					if (mTimer == mmTimer) {
						mTimer = null;
						mTask = null;
						mState = STATE_NONE;
					}
				}
				break;
			// Any other code is dropped and nothing is sent on.
			default:
				return;
			}
			mHandler.obtainMessage(what).sendToTarget();
		}
	}

	/**
	 * Opens the socket off the UI thread; connect() blocks until it succeeds or fails.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		/**
		 * volatile because cancel() runs on the thread that calls end(), while run() assigns the
		 * socket on this thread.
		 */
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		@Override
		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// If cancel() closes the socket during this call, the call throws and ends in
				// connectionFailed, whose identity check then ignores it.
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				// Closes the half-open socket before reporting.
				cancel();
				connectionFailed(this);
				return;
			}
			connected(this, mmSocket);
		}

		void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
