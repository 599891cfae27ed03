/*
 * Drives HeartRateActivity under Robolectric against a local BackendServer that is started before
 * each test and stopped after it. Each test logs in and builds the activity through open, which
 * keeps the controller so that teardown can pause, stop and destroy the activity before the
 * backend goes down. The tests feed the activity ECG and vital-sign broadcasts and check its
 * sample buffer and text views. They also open the exception dialog, whose counts and time window
 * come from the backend, and check that a missing network blocks the exception list with a toast.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalnolia.TestSupport;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.dialog.PraiseTimeRangeDialog;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.DateFormatCache;

import backend.BackendServer;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartRateActivityTest {

	private BackendServer backend;

	private ActivityController<HeartRateActivity> controller;

	@Before
	public void startServers() throws Exception {
		// Every test in this class runs with external storage reported as mounted, set before the
		// backend starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend = BackendServer.start();
	}

	@After
	public void stop() {
		// controller stays null when a test fails before open builds the activity, so only a built
		// activity is taken through the lifecycle teardown.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		backend.stop();
	}

	/**
	 * The login comes first so the activity is created with a user already signed in; setup then
	 * takes it through create, start and resume.
	 */
	private HeartRateActivity open(String account) throws Exception {
		TestSupport.login(account);
		controller = Robolectric.buildActivity(HeartRateActivity.class).setup();
		return controller.get();
	}

	@Test
	public void liveEcgIsDrawnWithoutItsBaselineAndVitalsShown() throws Exception {
		HeartRateActivity activity = open("demo");
		// Eight blocks of 100 samples give 800 samples centred on 3000 with amplitude 400, so
		// since sin spans -1 to 1 the raw values lie between 2600 and 3400.
		for (int block = 0; block < 8; block++) {
			int[] samples = new int[100];
			for (int i = 0; i < samples.length; i++) {
				// The argument (block * 100 + i) / 8.0 keeps counting across blocks, so the wave
				// continues unbroken from one broadcast to the next.
				samples[i] = 3000 + (int) (400 * Math.sin((block * 100 + i) / 8.0));
			}
			activity.sendBroadcast(new Intent("ACTION_ECG_DATA_AVAILABLE").putExtra("ECGData", samples));
		}
		TestSupport.waitUntil(() -> activity.ecgCount >= 100);
		double sum = 0;
		for (int i = 0; i < activity.ecgCount; i++) {
			sum += activity.ecgData[i];
		}
		// With the offset left in, the mean would sit near 3000; it falls under 300 only if the
		// baseline was subtracted, which leaves a sine wave averaging near zero.
		assertTrue("the 3000 baseline is taken off", Math.abs(sum / activity.ecgCount) < 300);

		activity.sendBroadcast(new Intent("02_DATA_AVALIABLE").putExtra("SpO2", 93).putExtra("PR", 70));
		// The blood-pressure broadcast sends hp 150 and lp 80; the assertions below expect 150 to
		// be shown in the red colour.
		activity.sendBroadcast(new Intent("DATA_AVALIABLE").putExtra("BpErr", 10).putExtra("hp", 150).putExtra("lp", 80));
		// This second oximeter broadcast carries SpO2 101, and the spo view must still read 93
		// afterwards, so the later value may not replace it.
		activity.sendBroadcast(new Intent("02_DATA_AVALIABLE").putExtra("SpO2", 101).putExtra("PR", 70));
		// The receivers run asynchronously, so the test waits for the hp view and only then checks
		// the other views.
		TestSupport.waitUntil(() -> "150".equals(TestSupport.text(activity, R.id.real_time_ecg1_hp)));
		assertEquals("93", TestSupport.text(activity, R.id.real_time_ecg1_spo));
		assertEquals(activity.getResources().getColor(R.color.red),
				((TextView) activity.findViewById(R.id.real_time_ecg1_hp)).getCurrentTextColor());
		assertEquals("80", TestSupport.text(activity, R.id.real_time_ecg1_lp));
	}

	@Test
	public void exceptionBadgeDialogAndRangeComeFromTheBackend() throws Exception {
		HeartRateActivity activity = open("demo");
		// The badge count of 3 comes from the backend's data for demo and loads after the screen
		// opens, hence the wait.
		TestSupport.waitUntil(() -> "3".equals(TestSupport.text(activity, R.id.heart_whearcount_tw)));

		activity.findViewById(R.id.heart_warnin_layout).performClick();
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PraiseTimeRangeDialog);
		PraiseTimeRangeDialog dialog = (PraiseTimeRangeDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.dialog_praise_listivew);
		assertEquals(3, list.getAdapter().getCount());
		// Each row reads as the exception name followed by its count in brackets.
		assertEquals("Tachycardia (2)", row(list, 0));
		String today = DateFormatCache.formatDate(new Date(), "yyyy-MM-dd");
		// The window's default start is midnight of today.
		assertEquals(today + " 00:00:00", ((TextView) dialog.findViewById(R.id.dialog_praise_start_time)).getText().toString());

		// Clicking the left arrow makes the dialog reload its list, after which only one row
		// remains.
		dialog.findViewById(R.id.left_arrow).performClick();
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Bradycardia (1)", row(list, 0));

		// Setting 08:30 through the hour and minute pickers must change both the shown start time
		// and the window stored on the backend, which is read back through sendInfo below.
		dialog.findViewById(R.id.dialog_report_time_set_tv).performClick();
		Dialog reportTime = ShadowDialog.getLatestDialog();
		((NumberPicker) reportTime.findViewById(R.id.dialog_number_picker_hour)).setValue(8);
		((NumberPicker) reportTime.findViewById(R.id.dialog_number_picker_minute)).setValue(30);
		reportTime.findViewById(R.id.dialog_number_picker_ensure_tv).performClick();
		TestSupport.waitUntil(() -> ((TextView) dialog.findViewById(R.id.dialog_praise_start_time)).getText().toString().endsWith(" 08:30:00"));
		String window = BaseApplication.getDataStore().sendInfo("getOrganReportTime",
				"[{username:\"demo\",reportId:\"oxygenReport\",date:\"\",organId:\"1\"}]", 1);
		assertTrue(window, window.contains("\"beginTime\":\"" + today + " 08:30:00.000\""));
	}

	/**
	 * The row view is built with no recycled view, and reading its text assumes each row is a
	 * plain TextView.
	 */
	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void exceptionListNeedsTheNetwork() throws Exception {
		HeartRateActivity activity = open("demo");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports a null active network as no connection; the click must then show the
		// check-network toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.heart_warnin_layout).performClick();
		assertEquals(activity.getString(R.string.check_network), TestSupport.latestToast());
	}
}
