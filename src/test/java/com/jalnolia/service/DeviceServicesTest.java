package com.jalnolia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.jalnolia.TestSupport;
import com.jalnolia.activity.HeartRateActivity;
import com.jalnolia.activity.MainActivity;
import com.jalnolia.activity.SingalChannelActivity;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.EdxFileDownloader;
import com.jalnolia.util.StoragePaths;

import backend.BackendServer;
import backend.ObjectStorageServer;
import device.BleDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

	private List<Service> services;

	@Before
	public void connect() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend = BackendServer.start();
		storage = ObjectStorageServer.start(folder.getRoot().toPath());
		device = BleDevice.install(BleDevice.ADDRESS);
		TestSupport.login("demo");
		Robolectric.buildActivity(MainActivity.class).setup();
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
		assertArrayEquals(new byte[] { 1, 0 }, device.lastCommand());
		device.sendEcg(400);
		TestSupport.waitUntil(() -> ReflectionHelpers.<Integer>getField(monitor, "ecgCount") >= 100
				&& ReflectionHelpers.<Integer>getField(channel, "sampleCount") >= 100);
		assertEquals(BleDevice.HEART_RATE, GlobalStatus.getInstance().getHeartCount());
		assertEquals(BleDevice.BATTERY, GlobalStatus.getInstance().getVoltage());
		monitorScreen.pause().stop().destroy();
		channelScreen.pause().stop().destroy();
	}

	@Test
	public void theMinuteIsStoredAndUploaded() throws Exception {
		String minute = DateFormatCache.formatDate(new Date(), "yyyyMMddHHmm");
		device.sendEcg(50);
		ShadowLooper.idleMainLooper();
		for (Service service : services) {
			if (service instanceof DataStorageService) {
				service.onDestroy();
				services.remove(service);
				break;
			}
		}
		File uploaded = storage.objectFile("ecg-data", "ecg/demo/Filter_" + minute + ".edx").toFile();
		TestSupport.waitUntil(() -> uploaded.isFile()
				&& storage.objectFile("ecg-data", "ecg/demo/HeartRate_" + minute + ".csv").toFile().isFile());
		assertTrue(new EdxFileDownloader(services.get(0)).fetchAndStore("ecg-data", "ecg/demo/Filter_" + minute + ".edx"));
		List<String> lines = Files.readAllLines(new File(StoragePaths.getDataPath() + "demo/Filter_" + minute + ".csv").toPath());
		assertEquals(2 + 250, lines.size());
	}
}
