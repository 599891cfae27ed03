package com.melnovio.cheroecg.bluetooth.scan;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * A BLE scan result as the SDK reads it.
 */
public class DeviceInfo {

	private final ScanResult result;

	public DeviceInfo(ScanResult result) {
		this.result = result;
	}

	public String getName() {
		// The advertised name is used when a scan record exists; either name can be null.
		return result.getScanRecord() == null ? result.getDevice().getName() : result.getScanRecord().getDeviceName();
	}

	public String getAddress() {
		return result.getDevice().getAddress();
	}

	/** Whether the device takes connections: 1 yes, 0 no. */
	public int getConnState() {
		return result.isConnectable() ? 1 : 0;
	}

	public String getDeviceId() {
		// The colons are dropped, so a six-pair address becomes 12 hex characters.
		return result.getDevice().getAddress().replace(":", "");
	}

	/** The battery is not in the advertisement: -1, unknown until the device reports it once connected. */
	public int getBattery() {
		return -1;
	}

	/** The advertisement's record, by the name the SDK reads it with. */
	public Record getScanRecord() {
		// A null scan record is still wrapped; getManufacturerData then returns null.
		return new Record(result.getScanRecord());
	}

	public static class Record {

		private final ScanRecord record;

		Record(ScanRecord record) {
			this.record = record;
		}

		/** The manufacturer-specific data of the manufacturer id, or null. */
		public byte[] getManufacturerData(int manufacturerId) {
			return record == null ? null : record.getManufacturerSpecificData(manufacturerId);
		}
	}
}
