/*
 * Sets up a Robolectric Bluetooth adapter that is enabled and has one bonded device named PC-100.
 * BluetoothConnector then connects to that device by name and address. A main-looper Handler
 * records the what code of each message the connector posts. The test waits for code 3, expects
 * code 2 to come first and then checks the static connected flag.
 */
package com.jalnolia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnolia.TestSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectorTest {

	@Test
	public void aBondedPc100IsConnectedThroughItsSerialSocket() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice monitor = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(monitor).setName("PC-100");
		// The device is known only through the bonded set; no discovery is simulated.
		shadowOf(adapter).setBondedDevices(Collections.singleton(monitor));
		List<Integer> steps = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message message) {
				steps.add(message.what);
			}
		};
		new BluetoothConnector(context, handler).connect("PC-100", "00:11:22:33:44:55");
		// The waits let the connector's work finish before the recorded steps are read.
		TestSupport.waitUntil(() -> steps.contains(3));
		assertEquals(2, (int) steps.get(0));
		assertTrue(BluetoothConnector.connected);
	}
}
