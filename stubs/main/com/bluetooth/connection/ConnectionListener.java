package com.bluetooth.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.List;

/**
 * Stand-in for the classic-Bluetooth vendor library's listener (no registry serves the library).
 */
public interface ConnectionListener {

	void onError(String message);

	void onConnected(BluetoothSocket socket);

	void onDevicesFound(List<BluetoothDevice> devices);

	void onDeviceFound(BluetoothDevice device);

	void onBytesReceived(int count);
}
