package com.melnovio.cheroecg.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A GATT event of the connection: the characteristic it concerns, or a value.
 */
public class GattEvent {

	public BluetoothGattCharacteristic characteristic;

	/**
	 * Only the RSSI report (message 10) sets this; other events leave it 0.
	 */
	public int value;
}
