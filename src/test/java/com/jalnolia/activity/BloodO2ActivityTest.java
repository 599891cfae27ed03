/*
 * Robolectric tests for the blood-oxygen screen, run with the account "demo", a simulated BLE
 * device and a local backend. Setup opens the hub and runs the services it started. It then clears
 * the shared measuring flag, opens the screen and waits for the day's three history rows. Teardown
 * destroys each of those services before stopping the backend. The tests check the charted
 * history, the pull-to-refresh failure path, live readings from a picked oximeter including an
 * invalid one, and the view of another account.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolia.TestSupport;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;

import backend.BackendServer;
import device.BleDevice;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BloodO2ActivityTest {

	private BackendServer backend;

	/**
	 * Holds the services created by the hub, so teardown can call onDestroy on each of them.
	 */
	private List<Service> services;

	private BloodO2Activity activity;

	@Before
	public void open() throws Exception {
		// External storage is marked mounted before anything in the app touches it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend = BackendServer.start();
		BleDevice.install(BleDevice.ADDRESS);
		TestSupport.login("demo");
		Robolectric.buildActivity(MainActivity.class).setup();
		services = TestSupport.runStartedServices();
		// measuring is static and shared with the hub; resetting it stops a value left by the hub
		// or an earlier test from making the screen think a measurement is running.
		MainActivity.measuring = false;
		activity = Robolectric.buildActivity(BloodO2Activity.class).setup().get();
		// History loads asynchronously; the list may not exist yet, hence the null check before
		// the count.
		TestSupport.waitUntil(() -> history() != null && history().getCount() == 3);
	}

	@After
	public void stop() {
		for (Service service : services) {
			service.onDestroy();
		}
		backend.stop();
	}

	private ListAdapter history() {
		return TestSupport.rows(activity, R.id.history_blood_o2_data_lv);
	}

	@Test
	public void theHistoryOfTheDayComesFromTheBackendAndIsCharted() {
		// Row 1 is expected to read 94 at 12:16:00 and to be drawn in red.
		assertEquals("94", TestSupport.row(history(), 1, R.id.history_blood_o2_data_item_o2_tv));
		assertEquals("12:16:00", TestSupport.row(history(), 1, R.id.history_blood_o2_data_item_time_tv));
		assertEquals(activity.getResources().getColor(R.color.red),
				((TextView) history().getView(1, null, null).findViewById(R.id.history_blood_o2_data_item_o2_tv)).getCurrentTextColor());
		// The static spo2Records list mirrors the three history rows; record 1's minimum value is
		// the 94 shown above.
		assertEquals(3, MainActivity.spo2Records.size());
		assertEquals(94, MainActivity.spo2Records.get(1).getMinValue());
	}

	@Test
	public void aPullWithoutNetworkEndsWithTheMessageAndTheNextPullLoads() throws Exception {
		TestSupport.pullWithoutAndWithNetwork(activity, R.id.history_blood_o2_data_lv);
	}

	@Test
	public void aLiveReadingIsShownAndListedAndAnInvalidOneShowsADash() throws Exception {
		BleDevice oximeter = BleDevice.installOximeter("0A:11:22:33:44:55");
		// A long click opens the device picker, with flag "2" in its intent; a plain click starts
		// a measurement.
		activity.findViewById(R.id.bloodo2_test_btn).performLongClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals("2", pick.getStringExtra("flag"));
		SampleLeBluetoothDeviceScanActivity picker = Robolectric.buildActivity(SampleLeBluetoothDeviceScanActivity.class, pick).setup().get();
		oximeter.advertise();
		// The condition is already true, so this call only gives the wait helper one pass before
		// the picker list is clicked.
		TestSupport.waitUntil(() -> true);
		((ListView) picker.findViewById(R.id.device_scan_list)).performItemClick(null, 0, 0);
		// Picking the oximeter stores its address in the profile with the colons removed.
		assertEquals("0A1122334455", BaseApplication.userProfile.deviceAddress);

		activity.findViewById(R.id.bloodo2_test_btn).performClick();
		// The first click starts a measurement; the wait covers both the shared flag and the
		// device connection.
		TestSupport.waitUntil(() -> MainActivity.measuring && oximeter.isConnected());
		activity.findViewById(R.id.bloodo2_test_btn).performClick();
		// A click during a running measurement only shows the "measuring" toast.
		assertEquals(activity.getString(R.string.measuring), TestSupport.latestToast());
		// A reading of oxygen 93 and pulse 81 should show both values, colour 93 red, and insert a
		// new history row at the top, giving 4 rows.
		oximeter.sendOxygen(93, 81);
		TestSupport.waitUntil(() -> "93".equals(TestSupport.text(activity, R.id.bloodo2_value_tv)) && history().getCount() == 4);
		assertEquals("81", TestSupport.text(activity, R.id.bloodo2_heartrate_value_tv));
		assertEquals(activity.getResources().getColor(R.color.red), ((TextView) activity.findViewById(R.id.bloodo2_value_tv)).getCurrentTextColor());
		assertEquals("93", TestSupport.row(history(), 0, R.id.history_blood_o2_data_item_o2_tv));

		Thread.sleep(1000);
		// A reading of 127 is expected to show a dash for both oxygen and pulse and to add no
		// history row, so the count stays 4.
		oximeter.sendOxygen(127, 81);
		TestSupport.waitUntil(() -> "-".equals(TestSupport.text(activity, R.id.bloodo2_value_tv)));
		assertEquals("-", TestSupport.text(activity, R.id.bloodo2_heartrate_value_tv));
		assertEquals(4, history().getCount());
	}

	@Test
	public void viewingAWardHidesMeasuring() {
		// Changing only the profile's username to "ward" before opening is enough to hide the
		// measure button.
		BaseApplication.userProfile.username = "ward";
		BloodO2Activity ward = Robolectric.buildActivity(BloodO2Activity.class).setup().get();
		assertEquals(View.GONE, ward.findViewById(R.id.bloodo2_test_btn).getVisibility());
	}
}
