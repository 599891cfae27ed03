/*
 * Robolectric tests for the device-binding screen, each run against a backend started before and
 * stopped after it. The shared opening helper logs in the account "newbie" and expects the login
 * to lead to the binding screen. It then waits for two makers to load and picks the first one. A
 * second helper starts a scan, has a simulated device advertise and taps the single listed row.
 * The tests bind a free device, bind one held by another account, load makers with the backend
 * down, and check the eight-second scan limit.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.jalnolia.TestSupport;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.service.BluetoothLeService;

import backend.BackendServer;
import device.BleDevice;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BindECGDeviceActivityTest {

	private BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Logs in the account without a device, which opens the binding screen; chooses the first maker. */
	private BindECGDeviceActivity openFromLogin() throws Exception {
		Intent opened = TestSupport.login("newbie");
		assertEquals(BindECGDeviceActivity.class.getName(), opened.getComponent().getClassName());
		// A "from" value of 0 marks arrival from login; the -1 default makes a missing extra fail
		// the check instead of passing by chance.
		assertEquals(0, opened.getIntExtra("from", -1));
		BindECGDeviceActivity activity = Robolectric.buildActivity(BindECGDeviceActivity.class, opened).setup().get();
		// Makers arrive asynchronously, and the picker dialog opened next lists only what the
		// vendors list holds by then, so both must be loaded first.
		TestSupport.waitUntil(() -> activity.vendors.size() == 2);
		activity.findViewById(R.id.bind_device_select_factory_tv).performClick();
		ListView makers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lv);
		// performItemClick is given a row built by the adapter for position 0, so the item
		// listener receives a real view.
		makers.performItemClick(makers.getAdapter().getView(0, null, makers), 0, 0);
		assertEquals("Jalnolia", activity.factoryText.getText().toString());
		// Runs the main-looper tasks due within the next second, so work posted by the maker
		// choice settles before the caller scans.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity;
	}

	/** Scans, finds the device and selects it. */
	private static void scanAndSelect(BindECGDeviceActivity activity, BleDevice device) {
		activity.findViewById(R.id.bind_device_scan).performClick();
		device.advertise();
		// Flushes queued main-thread work so the advertised device reaches the list adapter before
		// it is counted.
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) activity.findViewById(R.id.bind_device_list);
		assertEquals(1, list.getAdapter().getCount());
		// The click listener sits on the row's inner item_device_linear layout, so the click goes
		// there rather than to the ListView item.
		list.getAdapter().getView(0, null, list).findViewById(R.id.item_device_linear).performClick();
	}

	@Test
	public void scanChooseAndBindOpensTheHubWithTheServices() throws Exception {
		// The address carries colons, but the profile and the saved preference expect
		// "C0FFEE000003", with the colons stripped.
		BleDevice device = BleDevice.install("C0:FF:EE:00:00:03");
		BindECGDeviceActivity activity = openFromLogin();
		scanAndSelect(activity, device);
		activity.findViewById(R.id.bind_device_bind_btn).performClick();
		// Binding completes off the main thread; peekNextStartedActivity does not consume the
		// intent, so getNextStartedActivity on the next line still returns it.
		TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("C0FFEE000003", BaseApplication.userProfile.deviceAddress);
		assertEquals("C0FFEE000003", activity.getSharedPreferences("device_add_special", Context.MODE_PRIVATE)
				.getString("device_add", null));
		Intent bleService = null;
		// Drains every started-service intent and keeps the last one aimed at BluetoothLeService,
		// since the activity may start other services as well.
		for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
			bleService = BluetoothLeService.class.getName().equals(started.getComponent().getClassName()) ? started : bleService;
		}
		assertNotNull(bleService);
	}

	@Test
	public void aDeviceOfAnotherUserIsRefusedWithItsReason() throws Exception {
		// This shared address is the one the test expects the backend to refuse as already bound
		// to another account.
		BleDevice device = BleDevice.install(BleDevice.ADDRESS);
		BindECGDeviceActivity activity = openFromLogin();
		scanAndSelect(activity, device);
		activity.findViewById(R.id.bind_device_bind_btn).performClick();
		// The toast is matched with endsWith because the reason, "this device is already bound by
		// another user", may follow other text.
		TestSupport.waitUntil(() -> TestSupport.latestToast() != null && TestSupport.latestToast().endsWith("该设备已被其他用户绑定"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		// The refusal must leave the profile's device address as an empty string, with no hub
		// started.
		assertEquals("", BaseApplication.userProfile.deviceAddress);
	}

	@Test
	public void makersThatCannotBeLoadedEndTheLoadingWithTheNetworkMessage() throws Exception {
		Intent opened = TestSupport.login("newbie");
		// Stopped after login but before the screen opens, so only the maker request meets a dead
		// server.
		backend.stop();
		BindECGDeviceActivity activity = Robolectric.buildActivity(BindECGDeviceActivity.class, opened).setup().get();
		TestSupport.waitUntil(() -> activity.getString(R.string.network_err).equals(TestSupport.latestToast()));
		// The loading dialog must be dismissed on failure rather than left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Restarted so that the @After stop acts on a running server.
		backend = BackendServer.start();
	}

	@Test
	public void theScanStopsAfterEightSecondsAndCanStartAgain() throws Exception {
		BleDevice device = BleDevice.install("C0:FF:EE:00:00:03");
		BindECGDeviceActivity activity = openFromLogin();
		Button scan = (Button) activity.findViewById(R.id.bind_device_scan);
		scan.performClick();
		assertEquals(activity.getString(R.string.stop_scan), scan.getText().toString());
		// Advancing the looper by eight seconds fires the scan timeout, which puts the button
		// label back to "scan".
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.scan), scan.getText().toString());
		// A second scan after the timeout still finds the device, and the label reads "stop scan"
		// again.
		scanAndSelect(activity, device);
		assertEquals(activity.getString(R.string.stop_scan), scan.getText().toString());
	}
}
