package com.c.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the FTDI D2xx USB-serial driver's manager, a device maker's library that no
 * registry serves, under the names the app calls (getInstance a(Context), the device count
 * b(Context), openByIndex a(Context, int)). The devices are whatever Port is attached: the USB
 * devices these machines lack.
 */
public class b {

	/** A device on the serial line: answers each write with the bytes it sends back. */
	public interface Port {
		byte[] answer(byte[] written);
	}

	/** The driver's failure to start. */
	public static class a_2 extends Exception {
	}

	private static final b instance = new b();

	private static final List<Port> attached = new ArrayList<Port>();

	/**
	 * Never throws here; the getInstance of D2xx throws when its driver cannot start.
	 */
	public static b a(Context context) throws a_2 {
		return instance;
	}

	/** Plugs a device in (or, with null, takes them all out). */
	public static synchronized void attach(Port port) {
		attached.clear();
		if (port != null) {
			attached.add(port);
		}
	}

	/** The number of devices attached. */
	public synchronized int b(Context context) {
		return attached.size();
	}

	/** Opens the device with that index. */
	public synchronized d a(Context context, int index) {
		return index < attached.size() ? new d(attached.get(index)) : null;
	}
}
