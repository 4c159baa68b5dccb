/*
 * Builds a device picker in code. The list starts with the bonded devices, then grows as discovery
 * broadcasts arrive, and a tap hands the chosen address back to the caller. The receiver and
 * discovery start in onCreate and are undone in onDestroy.
 */
package tw.com.pelvotix.mrs.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import tw.com.pelvotix.mrs.R;

/**
 * Lists the paired devices and those a discovery finds. Picking one returns RESULT_OK with its
 * address under EXTRA_DEVICE_ADDRESS; leaving returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so a back press or any finish without a pick reports
		// cancellation.
		setResult(Activity.RESULT_CANCELED);
		setTitle(R.string.select_device);

		mDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView deviceList = new ListView(this);
		deviceList.setAdapter(mDevices);
		deviceList.setOnItemClickListener(this);
		setContentView(deviceList);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
			addDevice(device);
		// Registered before startDiscovery so that no ACTION_FOUND broadcast arrives unheard.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery runs in the adapter, not in this activity, so it is stopped here as well as on
		// a pick.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	// Each entry is the name, a new line, then the 17-character address.
	private void addDevice(BluetoothDevice device) {
		String entry = device.getName() + "\n" + device.getAddress();
		// String equality removes duplicates: a bonded device that discovery also finds, or a
		// device found twice, appears once.
		if (mDevices.getPosition(entry) < 0)
			mDevices.add(entry);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mBtAdapter.cancelDiscovery();
		String entry = mDevices.getItem(position);
		Intent intent = new Intent();
		// The address is the last 17 characters, whatever the name holds, e.g.
		// "MRS\n00:11:22:33:44:55" gives "00:11:22:33:44:55".
		intent.putExtra(EXTRA_DEVICE_ADDRESS, entry.substring(entry.length() - 17));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
