/*
 * Runs the app's device services end to end against a local backend, an object-storage server in a
 * temporary folder and a simulated BLE device. Setup logs in, builds MainActivity, runs the
 * services it started (four are expected) and waits for the BLE state to reach 2. Teardown
 * destroys whichever services are still in the list, then stops both servers. The tests check that
 * device samples reach the screens and the global status, that a dropped device clears its
 * readings and stops RSSI broadcasts, and that a minute of ECG, oxygen and blood-pressure data is
 * uploaded and replayed to a second user.
 */
package com.jalnolia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.bpsdk.core.BpMeasureClient;

import com.jalnolia.TestSupport;
import com.jalnolia.activity.HeartRateActivity;
import com.jalnolia.activity.MainActivity;
import com.jalnolia.activity.SingalChannelActivity;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.StoragePaths;

import backend.BackendServer;
import backend.ObjectStorageServer;
import device.BleDevice;
import device.BpCuff;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BackendServer backend;

	private ObjectStorageServer storage;

	private BleDevice device;

	/**
	 * A test that destroys a service itself also removes it from this list, so teardown does not
	 * destroy it a second time.
	 */
	private List<Service> services;

	@Before
	public void connect() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend = BackendServer.start();
		storage = ObjectStorageServer.start(folder.getRoot().toPath());
		device = BleDevice.install(BleDevice.ADDRESS);
		TestSupport.login("demo");
		Robolectric.buildActivity(MainActivity.class).setup();
		// runStartedServices runs the services MainActivity started, and the count of four makes a
		// service that is added or dropped fail here first.
		services = TestSupport.runStartedServices();
		assertEquals(4, services.size());
		TestSupport.waitUntil(() -> GlobalStatus.getInstance().getBleState() == 2);
	}

	@After
	public void stop() {
		for (Service service : services) {
			service.onDestroy();
		}
		backend.stop();
		storage.stop();
	}

	@Test
	public void theScreensDrawTheSamplesOfTheConnectedDevice() throws Exception {
		assertTrue(device.isConnected());
		ActivityController<HeartRateActivity> monitorScreen = Robolectric.buildActivity(HeartRateActivity.class).setup();
		ActivityController<SingalChannelActivity> channelScreen = Robolectric.buildActivity(SingalChannelActivity.class,
				new Intent().putExtra("currentChannel", 1)).setup();
		HeartRateActivity monitor = monitorScreen.get();
		SingalChannelActivity channel = channelScreen.get();
		// Opening the screens must have sent the device the command bytes 1, 0.
		assertArrayEquals(new byte[] { 1, 0 }, device.lastCommand());
		// A battery level of 20 is expected to show the low voltage text.
		device.battery = 20;
		device.sendEcg(400);
		// ReflectionHelpers reads the counters by field name, whatever their access modifier.
		TestSupport.waitUntil(() -> ReflectionHelpers.<Integer>getField(monitor, "ecgCount") >= 100
				&& ReflectionHelpers.<Integer>getField(channel, "sampleCount") >= 100);
		assertEquals(BleDevice.HEART_RATE, GlobalStatus.getInstance().getHeartCount());
		TestSupport.waitUntil(() -> monitor.getString(R.string.low).equals(TestSupport.text(monitor, R.id.item_voltage_tw)));
		// The screens are destroyed here because teardown only handles services.
		monitorScreen.pause().stop().destroy();
		channelScreen.pause().stop().destroy();
	}

	@Test
	public void aDroppedDeviceLeavesNoReadingsAndIsNoLongerPolled() throws Exception {
		device.sendEcg(10);
		// The main looper is drained so the samples are handled before the drop.
		ShadowLooper.idleMainLooper();
		device.drop();
		// After the drop the state returns to 0, and the heart count and voltage must both be
		// reset to 0.
		TestSupport.waitUntil(() -> GlobalStatus.getInstance().getBleState() == 0);
		assertEquals(0, GlobalStatus.getInstance().getHeartCount());
		assertEquals(0, GlobalStatus.getInstance().getVoltage(), 0);
		// The broadcasts so far are counted, three seconds of main-looper time are run, and only
		// the newer broadcasts are checked, so an RSSI poll still running after the drop would
		// show up.
		int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().skip(broadcasts)
				.noneMatch(intent -> "ACTION_GATT_RSSI".equals(intent.getAction())));
	}

	@Test
	public void aGuardianReplaysTheMinuteThatTheDeviceSentStoredAndUploaded() throws Exception {
		// The object keys below are built from this minute string in the yyyyMMddHHmm form.
		String minute = DateFormatCache.formatDate(new Date(), "yyyyMMddHHmm");
		device.sendEcg(100);
		Application app = RuntimeEnvironment.getApplication();
		// The oximeter and the cuff are each connected by broadcasting startDiscovery with their
		// address.
		BleDevice oximeter = BleDevice.installOximeter("0A:11:22:33:44:55");
		app.sendBroadcast(new Intent("startDiscovery").putExtra("address", "0A:11:22:33:44:55"));
		TestSupport.waitUntil(oximeter::isConnected);
		oximeter.sendOxygen(96, 70);
		// The later screen checks expect 128 and 84 from these values to appear as the high and
		// low pressure.
		BpCuff.install("B0:0D:00:00:00:01", new int[] { 10, 128, 84, 70 });
		app.sendBroadcast(new Intent("startDiscovery").putExtra("address", "B0:0D:00:00:00:01"));
		ShadowLooper.idleMainLooper();
		BpMeasureClient.startMeasure();
		ShadowLooper.idleMainLooper();
		for (Service service : services) {
			// The storage service is destroyed before the test waits for uploads, and the break
			// right after remove keeps the for-each loop from going on over the changed list.
			if (service instanceof DataStorageService) {
				service.onDestroy();
				services.remove(service);
				break;
			}
		}
		// The replay plays the minute two minutes back: each uploaded file is copied there (and to
		// the next tick's minute), as no test waits two minutes.
		long now = System.currentTimeMillis();
		for (String name : new String[] { "Filter_", "HeartRate_", "SPO2_", "BP_" }) {
			// HeartRate_ is the only prefix starting with H, and it is stored as .csv; the other
			// three are .edx.
			String key = "ecg/demo/" + name + minute + (name.startsWith("H") ? ".csv" : ".edx");
			TestSupport.waitUntil(() -> storage.objectFile("ecg-data", key).toFile().isFile());
			for (long at : new long[] { now - 120000, now - 100000 }) {
				Files.copy(storage.objectFile("ecg-data", key), storage.objectFile("ecg-data",
						key.replace(minute, DateFormatCache.formatDate(new Date(at), "yyyyMMddHHmm"))), StandardCopyOption.REPLACE_EXISTING);
			}
		}

		// newbie logs in and picks position 1 of the user list, and the replay that follows lands
		// in demo's data folder.
		TestSupport.login("newbie");
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		hub.findViewById(R.id.main_select_user).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selectuser_listview)).performItemClick(null, 1, 1);
		ActivityController<HeartRateActivity> controller = Robolectric.buildActivity(HeartRateActivity.class).setup();
		HeartRateActivity monitor = controller.get();
		// The replay must bring at least 100 ECG samples, SpO2 96 and systolic 128 to the screen.
		TestSupport.waitUntil(() -> ReflectionHelpers.<Integer>getField(monitor, "ecgCount") >= 100
				&& "96".equals(TestSupport.text(monitor, R.id.real_time_ecg1_spo))
				&& "128".equals(TestSupport.text(monitor, R.id.real_time_ecg1_hp)));
		assertEquals("84", TestSupport.text(monitor, R.id.real_time_ecg1_lp));
		File downloads = new File(StoragePaths.getDataPath() + "demo");
		File[] replayed = downloads.listFiles((dir, name) -> name.startsWith("Filter_"));
		// The replayed Filter_ file must hold exactly 500 lines, one per sample.
		assertEquals("one line a sample, nothing else", 500, Files.readAllLines(replayed[0].toPath()).size());
		controller.pause().stop().destroy();
		// Destroying the monitor screen must delete the downloaded Filter_ files.
		assertEquals(0, downloads.list((dir, name) -> name.startsWith("Filter_")).length);
	}
}
