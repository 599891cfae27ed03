package com.melnovio.cheroecg.bluetooth;

/**
 * A notification of the device's data characteristic.
 */
public class DataPacket extends BluetoothPacket {

	/**
	 * The array is kept as given; EcgConnection passes in its own copy.
	 */
	public DataPacket(byte[] data) {
		this.data = data;
	}
}
