/*
 * Drives EcgManager end to end on Robolectric against a CheroDevice patch: it scans, connects,
 * starts recording, then waits for heart-rate and ECG-block messages on a main-looper Handler. It
 * then switches to a second patch, releases, inits again and streams from the first patch once
 * more, so the one manager object must survive repeated connect, release and init.
 */
package com.melnovio.cheroecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalnolia.TestSupport;
import com.melnovio.cheroecg.bluetooth.EcgDevice;
import com.melnovio.cheroecg.bluetooth.scanner.BleScanner;
import com.melnovio.cheroecg.model.BlockData;

import device.CheroDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EcgManagerTest {

	@Test
	public void aScannedPatchStreamsEcgAndHeartRateToTheHandler() throws Exception {
		CheroDevice patch = new CheroDevice("C4:00:00:00:00:01");
		List<Message> received = new ArrayList<>();
		Handler ui = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				// Copies the message because the looper recycles each one after handleMessage
				// returns, which would clear what, arg1 and obj before the streams below read
				// them.
				received.add(Message.obtain(message));
			}
		};
		// The manager from getInstance is used for all three sessions below.
		EcgManager manager = EcgManager.getInstance();
		assertTrue(manager.init(ui, RuntimeEnvironment.getApplication()));
		EcgDevice found = scan(manager, patch);
		assertEquals("C4:00:00:00:00:01", found.address);

		manager.connect(found);
		TestSupport.waitUntil(manager::isConnected);
		assertTrue(manager.startRecording());
		// Starting the recording must have sent the patch a command whose first byte is 3.
		assertEquals(3, patch.lastCommand()[0]);
		patch.sendEcg(6);
		TestSupport.waitUntil(() -> received.stream().anyMatch(m -> m.what == 0x402));
		// reduce keeps the last 0x402 message, so the latest reported rate is checked, within 2
		// either way.
		int heartRate = received.stream().filter(m -> m.what == 0x402).reduce((a, b) -> b).get().arg1;
		assertTrue("heart rate " + heartRate, Math.abs(heartRate - CheroDevice.HEART_RATE) <= 2);
		BlockData block = (BlockData) received.stream().filter(m -> m.what == 0x305).findFirst().get().obj;
		// The first 0x305 block received holds exactly 500 samples.
		assertEquals(500, block.samples.length);

		// A second patch replaces the first, its parser on the same processing thread.
		CheroDevice second = new CheroDevice("C4:00:00:00:00:02");
		streams(manager, scan(manager, second), second, received);
		manager.disconnect();
		manager.release();

		// After a release and a new init, the first patch streams again.
		assertTrue(manager.init(ui, RuntimeEnvironment.getApplication()));
		// Reuses the device from the first scan, with no new scan after the second init.
		streams(manager, found, patch, received);
		manager.disconnect();
		manager.release();
	}

	private static EcgDevice scan(EcgManager manager, CheroDevice patch) {
		// A one-slot array lets the scan callback store the device, since a captured local
		// variable must be effectively final.
		EcgDevice[] found = new EcgDevice[1];
		BleScanner.getInstance(RuntimeEnvironment.getApplication()).startScan(device -> found[0] = device);
		patch.advertise();
		// The assertion below requires the callback to have run by the time advertise and stopScan
		// return; otherwise found[0] is still null.
		manager.stopScan();
		assertNotNull(found[0]);
		return found[0];
	}

	/** Connects the patch, records, and waits for a block of its ECG. */
	private static void streams(EcgManager manager, EcgDevice device, CheroDevice patch, List<Message> received) throws Exception {
		// Clears earlier messages so the wait below only passes on a block from this connection.
		received.clear();
		manager.connect(device);
		TestSupport.waitUntil(manager::isConnected);
		assertTrue(manager.startRecording());
		patch.sendEcg(6);
		TestSupport.waitUntil(() -> received.stream().anyMatch(m -> m.what == 0x305));
	}
}
