package com.bpsdk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the blood-pressure cuff maker's SDK, which no registry serves: it connects to a
 * cuff in reach by its address and runs measurements on it. The cuff is a device: whatever
 * implements Cuff and is put in reach.
 */
public class BpMeasureClient {

	/** A cuff: measures once and gives {error code (10 = valid), systolic, diastolic, pulse}. */
	public interface Cuff {
		int[] measure();
	}

	public interface Listener {
		void onConnected();

		void onResult(int error, int systolic, int diastolic, int pulse);
	}

	private static final Map<String, Cuff> inReach = new HashMap<String, Cuff>();

	private static Cuff connected;

	private static Listener listener;

	/** Puts a cuff in reach under its address (colon-free MAC). */
	public static synchronized void putInReach(String address, Cuff cuff) {
		inReach.put(address, cuff);
	}

	/** Connects to the cuff with that address; false when none is in reach. */
	public static synchronized boolean connect(String address, Listener resultListener) {
		connected = inReach.get(address);
		listener = resultListener;
		if (connected != null) {
			listener.onConnected();
		}
		return connected != null;
	}

	public static synchronized void disconnect() {
		connected = null;
	}

	/** Runs a measurement; the listener gets its result. */
	public static synchronized void startMeasure() {
		if (connected != null) {
			int[] reading = connected.measure();
			listener.onResult(reading[0], reading[1], reading[2], reading[3]);
		}
	}

	/** Stops a measurement; the cuff measures at once, so there is none left to stop. */
	public static synchronized void stopMeasure() {
	}
}
