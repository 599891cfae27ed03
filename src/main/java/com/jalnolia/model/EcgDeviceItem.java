package com.jalnolia.model;

import java.util.List;

/**
 * A maker of ECG devices, as the vendor list of the backend gives it: its name, the names of its
 * devices and its organisation id.
 */
public class EcgDeviceItem {

	private final String factoryName;

	private final List<String> deviceNames;

	private final String organId;

	public EcgDeviceItem(String factoryName, List<String> deviceNames, String organId) {
		this.factoryName = factoryName;
		// The list is stored as given, not copied, so later changes by the caller show through
		// getDeviceNames.
		this.deviceNames = deviceNames;
		this.organId = organId;
	}

	public String getFactoryName() {
		return factoryName;
	}

	public List<String> getDeviceNames() {
		return deviceNames;
	}

	public String getOrganId() {
		return organId;
	}
}
