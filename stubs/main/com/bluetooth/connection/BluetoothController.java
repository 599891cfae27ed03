package com.bluetooth.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the classic-Bluetooth vendor library's controller (no registry serves the
 * library), for the members the app calls: the phone's Bluetooth adapter does the work, and the
 * listener hears of found devices and of the serial (SPP) socket once it is connected.
 */
public class BluetoothController {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter adapter;

	private final ConnectionListener listener;

	private final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();

	public BluetoothController(Context context, ConnectionListener listener) {
		this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		this.listener = listener;
		IntentFilter discovery = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		discovery.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiver, Intent intent) {
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					found.add(device);
					BluetoothController.this.listener.onDeviceFound(device);
				} else {
					BluetoothController.this.listener.onDevicesFound(new ArrayList<BluetoothDevice>(found));
				}
			}
		}, discovery);
	}

	public boolean isAvailable() {
		return adapter != null && adapter.isEnabled();
	}

	public Set<BluetoothDevice> getBondedDevices() {
		return adapter.getBondedDevices();
	}

	public void startDiscovery() {
		found.clear();
		adapter.startDiscovery();
	}

	public void cancelDiscovery() {
		adapter.cancelDiscovery();
	}

	/** Opens the serial socket to the device, on its own thread. */
	public void connect(final BluetoothDevice device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
					socket.connect();
					listener.onConnected(socket);
				} catch (IOException e) {
					listener.onError(e.getMessage());
				}
			}
		}).start();
	}

	public void disconnect(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			listener.onError(e.getMessage());
		}
	}
}
