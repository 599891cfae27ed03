package com.melnovio.cheroecg.bluetooth;

/**
 * Bytes that arrived from the device.
 */
public class BluetoothPacket {

	/**
	 * This stays null until a subclass constructor sets it.
	 */
	public byte[] data;
}
