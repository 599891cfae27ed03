/*
 * Lists BLE devices found while the screen is open and saves the tapped one into the shared
 * profile. The scan starts in onCreate and stops in onDestroy. Found devices arrive on a callback
 * thread and are posted to the UI thread, where devices and the adapter's names grow together, so
 * a list position indexes both.
 */
package com.jalnolia.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a measuring device: scans for BLE devices while open, lists them, and stores the one
 * picked in the profile (its name, and its MAC without colons), where the measuring screens find it.
 */
public class SampleLeBluetoothDeviceScanActivity extends Activity {

	/**
	 * Kept in the same order as the names adapter, so a tapped row's position picks its device
	 * here.
	 */
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	private ArrayAdapter<String> names;

	private BluetoothAdapter bluetoothAdapter;

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results come on a non-UI thread; posting them keeps devices and the adapter
			// changed only on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Devices without a name are left out, and a device seen again is not added a
					// second time.
					if (device.getName() != null && !devices.contains(device)) {
						devices.add(device);
						names.add(device.getName() + "\n" + device.getAddress());
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_scan);
		names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.device_scan_list);
		list.setAdapter(names);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseApplication.userProfile.deviceName = devices.get(position).getName();
				// For example 00:11:22:AA:BB:CC is stored as 001122AABBCC.
				BaseApplication.userProfile.deviceAddress = devices.get(position).getAddress().replace(":", "");
				finish();
			}
		});
		bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		bluetoothAdapter.startLeScan(scanCallback);
	}

	@Override
	protected void onDestroy() {
		// Stops the scan with the same callback object that started it.
		bluetoothAdapter.stopLeScan(scanCallback);
		super.onDestroy();
	}
}
