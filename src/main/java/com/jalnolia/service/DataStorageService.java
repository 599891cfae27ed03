package com.jalnolia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.jalnolia.model.SensorSample;
import com.jalnolia.model.SimpleRecords;
import com.jalnolia.model.UploadRecord;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.PacketParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores the measured data a minute a file, in the user's data folder, the files that the guardian
 * replay reads: as SimpleRecords (the minute's start time, then one int a value) the ECG of
 * channel 1 as Filter_<yyyyMMddHHmm>.edx, the SpO2 of each listed oximeter reading as
 * SPO2_<yyyyMMddHHmm>.edx, and the systolic and diastolic pressure of each valid cuff reading as
 * BP_<yyyyMMddHHmm>.edx; and the heart rate of every 5 s as HeartRate_<yyyyMMddHHmm>.csv (lines
 * "<time> TAB HeartRate TAB <value>"). A minute is written when the next one begins, or when the
 * service stops.
 */
public class DataStorageService extends Service {

	private final List<SensorSample> samples = new ArrayList<SensorSample>();

	private final List<SensorSample> oxygen = new ArrayList<SensorSample>();

	private final List<SensorSample> pressure = new ArrayList<SensorSample>();

	private StringBuilder heartRates = new StringBuilder();

	private String minute;

	private long lastHeartRate;

	private String userName;

	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Date now = new Date();
			String current = DateFormatCache.formatDate(now, "yyyyMMddHHmm");
			// The first broadcast of a new minute writes the previous minute before its own data
			// is added.
			if (!current.equals(minute)) {
				saveMinute();
				minute = current;
			}
			if ("RELAOD".equals(intent.getAction())) {
				// Only the SpO2 is stored; the pulse rate of RELAOD is not.
				oxygen.add(new SensorSample(now.getTime(), intent.getIntExtra("min", 0)));
				return;
			}
			if ("DATA_AVALIABLE".equals(intent.getAction())) {
				if (intent.getIntExtra("BpErr", 0) == 10) {
					// Systolic then diastolic with the same time, so each valid reading adds two
					// values.
					pressure.add(new SensorSample(now.getTime(), intent.getIntExtra("hp", 0)));
					pressure.add(new SensorSample(now.getTime(), intent.getIntExtra("lp", 0)));
				}
				return;
			}
			// Every other action is channel-1 ECG, the only other one registered.
			for (int value : intent.getIntArrayExtra("ECGData")) {
				samples.add(new SensorSample(now.getTime(), value));
			}
			// At most one heart-rate line per 5 s; lastHeartRate starts at 0, so the first ECG
			// broadcast always writes one.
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
		IntentFilter filter = new IntentFilter("ACTION_ECG_DATA_AVAILABLE");
		filter.addAction("RELAOD");
		filter.addAction("DATA_AVALIABLE");
		registerReceiver(dataReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getSerializableExtra("userData") != null) {
			userName = ((UploadRecord) intent.getSerializableExtra("userData")).userName;
		}
		return START_STICKY;
	}

	private void saveMinute() {
		// Until a user name is known nothing is written, and the lists are kept until a later
		// minute.
		if (minute == null || userName == null) {
			return;
		}
		// Heart rates are written only for a minute that has ECG samples.
		if (!samples.isEmpty()) {
			PacketParser.saveBytesToFile(heartRates.toString().getBytes(),
					PacketParser.buildDataFilePath(minute, userName), "HeartRate_" + minute + ".csv");
		}
		save("Filter", samples);
		save("SPO2", oxygen);
		save("BP", pressure);
		// Reset whether or not it was written, so lines never carry into the next minute.
		heartRates = new StringBuilder();
	}

	private void save(String prefix, List<SensorSample> values) {
		if (!values.isEmpty()) {
			new SimpleRecords(userName, prefix, minute, values).save();
			values.clear();
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(dataReceiver);
		saveMinute();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
