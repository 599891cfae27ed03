/*
 * Opens a GATT link to the scanned device's address and turns the link's callbacks into messages
 * for the handler. setHandler has to be called before connect, since every callback posts to the
 * handler. While the link is up, setNotification, write and sendHeartbeat act on it; their answers
 * come back through the same callbacks. connected tracks the link's state and is shared between
 * the callback and disconnect.
 */
package com.melnovio.cheroecg.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

/**
 * The GATT connection to an ECG device. It reports to the session's handler: 2 connected
 * (started), 1 disconnected (stopped), 12 services discovered, 6 a data notification
 * (DataPacket), 5 a control characteristic written or read (GattEvent), 10 the RSSI read by the
 * heartbeat (GattEvent value).
 */
public class EcgConnection {

	private final Context context;

	private final EcgDevice device;

	private Handler handler;

	private BluetoothGatt gatt;

	private boolean connected;

	private UUID dataUuid;

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt connection, int status, int newState) {
			// Any state other than connected, connecting included, counts as disconnected.
			connected = newState == BluetoothProfile.STATE_CONNECTED;
			handler.sendEmptyMessage(connected ? 2 : 1);
			if (connected) {
				// Services are discovered only once the link is up; characteristic() finds nothing
				// before that.
				connection.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt connection, int status) {
			handler.sendEmptyMessage(12);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt connection, BluetoothGattCharacteristic characteristic) {
			// dataUuid is the characteristic last passed to setNotification; changes of any other
			// characteristic are reported like a write.
			if (characteristic.getUuid().equals(dataUuid)) {
				// The clone gives the packet its own array, apart from the characteristic's value.
				handler.obtainMessage(6, new DataPacket(characteristic.getValue().clone())).sendToTarget();
			} else {
				report(characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, int status) {
			report(characteristic);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt connection, int rssi, int status) {
			GattEvent event = new GattEvent();
			event.value = rssi;
			handler.obtainMessage(10, event).sendToTarget();
		}
	};

	public EcgConnection(Context context, EcgDevice device) {
		this.context = context;
		this.device = device;
	}

	private void report(BluetoothGattCharacteristic characteristic) {
		GattEvent event = new GattEvent();
		event.characteristic = characteristic;
		handler.obtainMessage(5, event).sendToTarget();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void connect() {
		// A second connect while a link is open does nothing; disconnect has to clear gatt first.
		if (gatt == null) {
			gatt = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
					.getRemoteDevice(device.address).connectGatt(context, false, callback);
		}
	}

	public void disconnect() {
		if (gatt != null) {
			// Closing and dropping the link lets a later connect open a new one; connected is
			// cleared here without waiting for a callback.
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Null when there is no link or the service or characteristic is absent; the callers then do
	 * nothing.
	 */
	private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
		BluetoothGattService found = gatt == null ? null : gatt.getService(service);
		return found == null ? null : found.getCharacteristic(characteristic);
	}

	public void setNotification(UUID service, UUID characteristic, boolean enable) {
		BluetoothGattCharacteristic target = characteristic(service, characteristic);
		if (target != null) {
			// Set whether enable is true or false, so the last characteristic named here decides
			// which notifications become DataPacket.
			dataUuid = characteristic;
			gatt.setCharacteristicNotification(target, enable);
		}
	}

	public void write(UUID service, UUID characteristic, byte[] value) {
		BluetoothGattCharacteristic target = characteristic(service, characteristic);
		if (target != null) {
			target.setValue(value);
			// The value is set on the characteristic, then written; onCharacteristicWrite reports
			// the outcome as message 5.
			gatt.writeCharacteristic(target);
		}
	}

	/** Keeps the link busy: reads the RSSI. */
	public void sendHeartbeat() {
		if (gatt != null) {
			gatt.readRemoteRssi();
		}
	}
}
