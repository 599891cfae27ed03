package com.melnovio.cheroecg.bluetooth;

/**
 * An ECG device found by a scan.
 */
public class EcgDevice {

	/**
	 * This is the Bluetooth address EcgConnection connects to.
	 */
	public String address;

	/** The protocol version: below 6 the parser of version 2, from 3 on the two-byte start command. */
	public int version;

	public int flag;

	public int plugState;

	public String dateCode;

	public int connState;

	public String deviceId;

	public int battery;
}
