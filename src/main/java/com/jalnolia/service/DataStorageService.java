package com.jalnolia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.jalnolia.model.SensorSample;
import com.jalnolia.model.UploadFile;
import com.jalnolia.model.UploadRecord;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.PacketParser;
import com.jalnolia.util.SensorDataCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores the measured data a minute a file, in the user's data folder: the ECG of channel 1 as
 * Filter_<yyyyMMddHHmm>.edx, and the heart rate of every 5 s as HeartRate_<yyyyMMddHHmm>.csv
 * (lines "<time> TAB HeartRate TAB <value>"), the files that the guardian replay reads. A minute is
 * written when the next one begins, or when the service stops.
 */
public class DataStorageService extends Service {

	private final SensorDataCache cache = new SensorDataCache();

	private List<SensorSample> samples = new ArrayList<SensorSample>();

	private StringBuilder heartRates = new StringBuilder();

	private String minute;

	private long lastHeartRate;

	private String userName;

	private final BroadcastReceiver ecgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Date now = new Date();
			String current = DateFormatCache.formatDate(now, "yyyyMMddHHmm");
			if (!current.equals(minute)) {
				saveMinute();
				minute = current;
			}
			for (int value : intent.getIntArrayExtra("ECGData")) {
				samples.add(new SensorSample(now.getTime(), value));
			}
			if (now.getTime() - lastHeartRate >= 5000) {
				lastHeartRate = now.getTime();
				heartRates.append(now.getTime()).append("\tHeartRate\t")
						.append(GlobalStatus.getInstance().getHeartCount()).append("\n");
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(ecgReceiver, new IntentFilter("ACTION_ECG_DATA_AVAILABLE"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getSerializableExtra("userData") != null) {
			userName = ((UploadRecord) intent.getSerializableExtra("userData")).userName;
		}
		return START_STICKY;
	}

	private void saveMinute() {
		if (minute == null || samples.isEmpty() || userName == null) {
			return;
		}
		cache.addEntry(userName, "Filter", minute, samples);
		for (UploadFile file : cache.getEntries(minute)) {
			file.save();
		}
		cache.removeEntries(minute);
		PacketParser.saveBytesToFile(heartRates.toString().getBytes(),
				PacketParser.buildDataFilePath(minute, userName), "HeartRate_" + minute + ".csv");
		samples = new ArrayList<SensorSample>();
		heartRates = new StringBuilder();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(ecgReceiver);
		saveMinute();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
