/*
 * Holds one scanner per process, which runs at most one BLE scan at a time. Each scan result is
 * wrapped in DeviceInfo and passed to DeviceFactory. The listener hears only results for which the
 * factory returns a device; results where it returns null are dropped.
 */
package com.melnovio.cheroecg.bluetooth.scanner;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.melnovio.cheroecg.bluetooth.EcgDevice;
import com.melnovio.cheroecg.bluetooth.scan.DeviceInfo;
import com.melnovio.cheroecg.common.DeviceFactory;

/**
 * Scans for the SDK's ECG devices over BLE; each one found is handed to the listener.
 */
public class BleScanner {

	public interface Listener {
		void onDeviceFound(EcgDevice device);
	}

	private static BleScanner instance;

	private final Context context;

	private final BluetoothLeScanner scanner;

	private ScanCallback callback;

	private BleScanner(Context context) {
		// The application context is kept, so the long-lived instance holds no activity.
		this.context = context.getApplicationContext();
		scanner = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
	}

	public static synchronized BleScanner getInstance(Context context) {
		if (instance == null) {
			instance = new BleScanner(context);
		}
		return instance;
	}

	public void startScan(final Listener listener) {
		// A new scan first stops the running one, so only the latest listener receives results.
		stopScan();
		callback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				EcgDevice device = DeviceFactory.create(context, new DeviceInfo(result));
				if (device != null) {
					listener.onDeviceFound(device);
				}
			}
		};
		scanner.startScan(callback);
	}

	public void stopScan() {
		// Does nothing when no scan is running; callback is cleared so a second stop is a no-op.
		if (callback != null) {
			scanner.stopScan(callback);
			callback = null;
		}
	}
}
