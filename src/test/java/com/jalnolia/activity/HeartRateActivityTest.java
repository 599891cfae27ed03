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
import com.jalnolia.util.StoragePaths;

import backend.BackendServer;
import backend.ObjectStorageServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartRateActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BackendServer backend;

	private ObjectStorageServer storage;

	private ActivityController<HeartRateActivity> controller;

	@Before
	public void startServers() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend = BackendServer.start();
		storage = ObjectStorageServer.start(folder.getRoot().toPath());
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		backend.stop();
		storage.stop();
	}

	private HeartRateActivity open(String account) throws Exception {
		TestSupport.login(account);
		controller = Robolectric.buildActivity(HeartRateActivity.class).setup();
		return controller.get();
	}

	@Test
	public void liveEcgIsDrawnWithoutItsBaselineAndVitalsShown() throws Exception {
		HeartRateActivity activity = open("demo");
		for (int block = 0; block < 8; block++) {
			int[] samples = new int[100];
			for (int i = 0; i < samples.length; i++) {
				samples[i] = 3000 + (int) (400 * Math.sin((block * 100 + i) / 8.0));
			}
			activity.sendBroadcast(new Intent("ACTION_ECG_DATA_AVAILABLE").putExtra("ECGData", samples));
		}
		TestSupport.waitUntil(() -> activity.ecgCount >= 100);
		double sum = 0;
		for (int i = 0; i < activity.ecgCount; i++) {
			sum += activity.ecgData[i];
		}
		assertTrue("the 3000 baseline is taken off", Math.abs(sum / activity.ecgCount) < 300);

		activity.sendBroadcast(new Intent("02_DATA_AVALIABLE").putExtra("SpO2", 93).putExtra("PR", 70));
		activity.sendBroadcast(new Intent("DATA_AVALIABLE").putExtra("BpErr", 10).putExtra("hp", 150).putExtra("lp", 80));
		activity.sendBroadcast(new Intent("02_DATA_AVALIABLE").putExtra("SpO2", 101).putExtra("PR", 70));
		TestSupport.waitUntil(() -> "150".equals(TestSupport.text(activity, R.id.real_time_ecg1_hp)));
		assertEquals("93", TestSupport.text(activity, R.id.real_time_ecg1_spo));
		assertEquals(activity.getResources().getColor(R.color.red),
				((TextView) activity.findViewById(R.id.real_time_ecg1_hp)).getCurrentTextColor());
		assertEquals("80", TestSupport.text(activity, R.id.real_time_ecg1_lp));
	}

	private void putEdx(String key, int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
			out.writeLong(0);
			for (int value : values) {
				out.writeInt(value);
			}
		}
		put(key, bytes.toByteArray());
	}

	private void put(String key, byte[] body) throws IOException {
		Path file = storage.objectFile("ecg-data", "ecg/newbie/" + key);
		Files.createDirectories(file.getParent());
		Files.write(file, body);
	}

	@Test
	public void guardianReplaysTheMinuteTwoMinutesBackFromObjectStorage() throws Exception {
		long now = System.currentTimeMillis();
		for (long at : new long[] {now - 120000, now - 110000}) {
			String minute = DateFormatCache.formatDate(new Date(at), "yyyyMMddHHmm");
			int[] wave = new int[3000];
			for (int i = 0; i < wave.length; i++) {
				wave[i] = (int) (500 * Math.sin(i / 10.0));
			}
			putEdx("Filter_" + minute + ".edx", wave);
			put("HeartRate_" + minute + ".csv", "0\tHeartRate\t72\n".getBytes(StandardCharsets.UTF_8));
			int[] spo2 = new int[60];
			Arrays.fill(spo2, 96);
			putEdx("SPO2_" + minute + ".edx", spo2);
			putEdx("BP_" + minute + ".edx", 128, 84);
		}
		HeartRateActivity activity = open("newbie");
		assertEquals("guardian", BaseApplication.userProfile.role);
		TestSupport.waitUntil(() -> activity.ecgCount >= 100 && "96".equals(TestSupport.text(activity, R.id.real_time_ecg1_spo))
				&& "128".equals(TestSupport.text(activity, R.id.real_time_ecg1_hp)));
		assertEquals("84", TestSupport.text(activity, R.id.real_time_ecg1_lp));

		File downloads = new File(StoragePaths.getDataPath() + "newbie");
		assertTrue(downloads.list((dir, name) -> name.startsWith("Filter_")).length > 0);
		controller.pause().stop().destroy();
		controller = null;
		assertEquals(0, downloads.list((dir, name) -> name.startsWith("Filter_")).length);
	}

	@Test
	public void exceptionBadgeDialogAndRangeComeFromTheBackend() throws Exception {
		HeartRateActivity activity = open("demo");
		TestSupport.waitUntil(() -> "3".equals(TestSupport.text(activity, R.id.heart_whearcount_tw)));

		activity.findViewById(R.id.heart_warnin_layout).performClick();
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PraiseTimeRangeDialog);
		PraiseTimeRangeDialog dialog = (PraiseTimeRangeDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.dialog_praise_listivew);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Tachycardia (2)", row(list, 0));
		String today = DateFormatCache.formatDate(new Date(), "yyyy-MM-dd");
		assertEquals(today + " 00:00:00", ((TextView) dialog.findViewById(R.id.dialog_praise_start_time)).getText().toString());

		dialog.findViewById(R.id.left_arrow).performClick();
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Bradycardia (1)", row(list, 0));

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

	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void exceptionListNeedsTheNetwork() throws Exception {
		HeartRateActivity activity = open("demo");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.heart_warnin_layout).performClick();
		assertEquals(activity.getString(R.string.check_network), TestSupport.latestToast());
	}
}
