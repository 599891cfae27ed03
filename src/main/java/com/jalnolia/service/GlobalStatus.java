/*
 * Shares one process-wide instance of the latest readings. Every field starts at 0 and setters
 * only overwrite, so each getter returns the last value written or 0.
 */
package com.jalnolia.service;

/**
 * The latest state of the worn devices, written by the device services and read by the screens.
 */
public class GlobalStatus {

	private static final GlobalStatus instance = new GlobalStatus();

	private int bleState;

	private int rssi;

	private float voltage;

	private int heartCount;

	private int highPressure;

	private int lowPressure;

	private int pulseRate;

	private int spo2;

	public static GlobalStatus getInstance() {
		return instance;
	}

	public int getBleState() {
		return bleState;
	}

	public void setBleState(int bleState) {
		this.bleState = bleState;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public float getVoltage() {
		return voltage;
	}

	public void setVoltage(float voltage) {
		// Holds either a percentage or a cell voltage, depending on the device type that
		// BluetoothLeService was started with.
		this.voltage = voltage;
	}

	public int getHeartCount() {
		return heartCount;
	}

	public void setHeartCount(int heartCount) {
		this.heartCount = heartCount;
	}

	/** The last blood-pressure reading. */
	public void setPressure(int highPressure, int lowPressure, int pulseRate) {
		this.highPressure = highPressure;
		this.lowPressure = lowPressure;
		this.pulseRate = pulseRate;
	}

	public int getHighPressure() {
		return highPressure;
	}

	public int getLowPressure() {
		return lowPressure;
	}

	/** The last oximeter reading. */
	public void setOxygen(int spo2, int pulseRate) {
		this.spo2 = spo2;
		// The pulse rate field is shared with setPressure, so getPulseRate returns the pulse rate
		// of whichever reading, cuff or oximeter, came last.
		this.pulseRate = pulseRate;
	}

	public int getPulseRate() {
		return pulseRate;
	}

	public int getSpo2() {
		return spo2;
	}
}
