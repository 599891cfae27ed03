/*
 * Robolectric tests for the blood-pressure screen, run with the account "demo", a simulated BLE
 * device and a local backend. Setup starts the backend, opens the hub and runs the services it
 * started. Teardown destroys those services before stopping the backend. The open helper launches
 * the screen with a 30-minute interval and waits for three history rows. The tests cover a full
 * cuff measurement with refused fast clicks, the pull-to-refresh failure path, browsing to the
 * previous day, the interval dialog's error and save paths, and the view of another account.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolia.TestSupport;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.DateFormatCache;

import backend.BackendServer;
import device.BpCuff;
import device.BleDevice;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureActivityTest {

	private BackendServer backend;

	/**
	 * Services created by the hub, kept so teardown can call onDestroy on each.
	 */
	private List<Service> services;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend = BackendServer.start();
		BleDevice.install(BleDevice.ADDRESS);
		TestSupport.login("demo");
		Robolectric.buildActivity(MainActivity.class).setup();
		services = TestSupport.runStartedServices();
	}

	@After
	public void stop() {
		for (Service service : services) {
			service.onDestroy();
		}
		backend.stop();
	}

	private static ListAdapter history(BloodPressureActivity activity) {
		return TestSupport.rows(activity, R.id.history_blood_presure_data_lv);
	}

	private static BloodPressureActivity open() throws InterruptedException {
		BloodPressureActivity activity = Robolectric.buildActivity(BloodPressureActivity.class,
				new Intent().putExtra("interval", 30)).setup().get();
		// History arrives asynchronously; the list may be absent at first, so it is null-checked
		// before counting.
		TestSupport.waitUntil(() -> history(activity) != null && history(activity).getCount() == 3);
		return activity;
	}

	@Test
	public void aMeasurementOfThePickedCuffIsShownAndListed() throws Exception {
		BpCuff cuff = BpCuff.install("B0:0D:00:00:00:01", new int[] { 3, 0, 0, 0 }, new int[] { 10, 152, 86, 71 });
		BloodPressureActivity activity = open();
		activity.findViewById(R.id.history_blood_presure_test_btn).performLongClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		// A long click on the measure button opens the device picker with flag "1".
		assertEquals("1", pick.getStringExtra("flag"));
		SampleLeBluetoothDeviceScanActivity picker = Robolectric.buildActivity(SampleLeBluetoothDeviceScanActivity.class, pick).setup().get();
		cuff.advertise();
		// The condition is already true, so this call only gives the wait helper one pass before
		// the row is clicked.
		TestSupport.waitUntil(() -> true);
		ListView devices = (ListView) picker.findViewById(R.id.device_scan_list);
		devices.performItemClick(null, 0, 0);
		// The picked cuff's address is stored in the profile without colons.
		assertEquals("B00D00000001", BaseApplication.userProfile.deviceAddress);

		View measure = activity.findViewById(R.id.history_blood_presure_test_btn);
		measure.performClick();
		TestSupport.waitUntil(() -> MainActivity.measuring);
		// While measuring, the button keeps its "start measure" label.
		assertEquals(activity.getString(R.string.start_measure), ((TextView) measure).getText().toString());
		measure.performClick();
		// A click made right after the previous one is refused with the "do not click fast" toast.
		assertEquals(activity.getString(R.string.please_do_not_click_fast), TestSupport.latestToast());
		// Each later click waits two real-time seconds so it is not refused as too fast; this
		// click is expected to yield the wrong-data toast.
		Thread.sleep(2000);
		measure.performClick();
		TestSupport.waitUntil(() -> activity.getString(R.string.wrong_data).equals(TestSupport.latestToast()));
		Thread.sleep(2000);
		measure.performClick();
		// The following click is expected to show 152 over 86, with 152 in red, and to add a
		// fourth history row at the top.
		TestSupport.waitUntil(() -> "152".equals(TestSupport.text(activity, R.id.hp_value_tv)));
		assertEquals("86", TestSupport.text(activity, R.id.lp_value_tv));
		assertEquals(activity.getResources().getColor(R.color.red), ((TextView) activity.findViewById(R.id.hp_value_tv)).getCurrentTextColor());
		TestSupport.waitUntil(() -> history(activity).getCount() == 4);
		assertEquals("152", TestSupport.row(history(activity), 0, R.id.history_blood_presure_data_item_hp_tv));
	}

	@Test
	public void aPullWithoutNetworkEndsWithTheMessageAndTheNextPullLoads() throws Exception {
		TestSupport.pullWithoutAndWithNetwork(open(), R.id.history_blood_presure_data_lv);
	}

	@Test
	public void browsingADayListsThatDay() throws Exception {
		BloodPressureActivity activity = open();
		assertEquals("145", TestSupport.row(history(activity), 1, R.id.history_blood_presure_data_item_hp_tv));
		activity.findViewById(R.id.blood_presure_left_arrow).performClick();
		// Yesterday is now minus 86,400,000 ms (24 hours), formatted as yyyy-MM-dd to match the
		// date label after one press of the left arrow.
		String yesterday = DateFormatCache.formatDate(new Date(System.currentTimeMillis() - 86400000L), "yyyy-MM-dd");
		// Yesterday also has three rows, but its row 1 reads 146 where today's reads 145.
		TestSupport.waitUntil(() -> yesterday.equals(TestSupport.text(activity, R.id.blood_presure_time_tv))
				&& history(activity).getCount() == 3 && "146".equals(TestSupport.row(history(activity), 1, R.id.history_blood_presure_data_item_hp_tv)));
	}

	@Test
	public void theIntervalDialogRefusesAnEmptyValueStaysAfterAFailedSaveAndSavesAValidOneThatTheHubKeeps() throws Exception {
		// The hub is built first so the saved interval can later be read back from the intent it
		// starts.
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		BloodPressureActivity activity = open();
		activity.findViewById(R.id.bloodpresure_set_iv).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.popwindow_bp_interval_tv)).setText("");
		dialog.findViewById(R.id.popwindow_bp_save_tv).performClick();
		// An empty interval is refused locally with the toast "interval cannot be empty".
		assertEquals("测量间隔不能为空", TestSupport.latestToast());
		((EditText) dialog.findViewById(R.id.popwindow_bp_interval_tv)).setText("15");
		// With the backend down, saving 15 fails with "update failed, server/network error", and
		// the dialog stays open for another try.
		backend.stop();
		dialog.findViewById(R.id.popwindow_bp_save_tv).performClick();
		TestSupport.waitUntil(() -> "更新失败,服务器/网络异常".equals(TestSupport.latestToast()));
		assertTrue(dialog.isShowing());
		backend = BackendServer.start();
		// After the restart the same open dialog still holds 15, so one more click saves it.
		dialog.findViewById(R.id.popwindow_bp_save_tv).performClick();
		TestSupport.waitUntil(() -> TestSupport.text(activity, R.id.measure_time_tv).contains("15"));
		hub.findViewById(R.id.main_blood_pressure).performClick();
		// Tapping the hub's blood-pressure entry now passes 15 as "interval", which shows that the
		// hub keeps the saved value.
		assertEquals(15, shadowOf(hub).getNextStartedActivity().getIntExtra("interval", 0));
	}

	@Test
	public void viewingAWardHidesMeasuring() throws Exception {
		BaseApplication.userProfile.username = "ward";
		BloodPressureActivity activity = Robolectric.buildActivity(BloodPressureActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.history_blood_presure_test_btn).getVisibility());
		// The settings icon is hidden for another account's view, just like the measure button.
		assertTrue(activity.findViewById(R.id.bloodpresure_set_iv).getVisibility() == View.GONE);
	}
}
