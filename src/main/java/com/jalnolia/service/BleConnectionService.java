/*
 * Restarts BluetoothLeService 5 s after an ACTION_GATT_DISCONNECTED broadcast, using a copy of the
 * intent this service was last started with. Being sticky, it keeps running, and a restart with a
 * null intent keeps the previous copy.
 */
package com.jalnolia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Keeps the bound device connected: 5 s after the connection drops, BluetoothLeService is started
 * anew with the extras this service was started with.
 */
public class BleConnectionService extends Service {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private Intent bleServiceIntent;

	private final Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			// Stopping first runs BluetoothLeService's onDestroy, which closes the old connection.
			// A plain start would reach onStartCommand with gatt still set and connect nothing.
			stopService(bleServiceIntent);
			startService(bleServiceIntent);
		}
	};

	private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Removing the pending task first means several drops in a row give one restart, 5 s
			// after the last.
			handler.removeCallbacks(reconnectTask);
			handler.postDelayed(reconnectTask, 5000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(disconnectReceiver, new IntentFilter("ACTION_GATT_DISCONNECTED"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			bleServiceIntent = new Intent(intent).setClass(this, BluetoothLeService.class);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(reconnectTask);
		unregisterReceiver(disconnectReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
