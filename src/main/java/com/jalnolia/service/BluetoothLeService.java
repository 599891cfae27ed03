package com.jalnolia.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Arrays;
import java.util.Date;

import com.bpsdk.core.BpMeasureClient;
import com.jalnolia.activity.MainActivity;
import com.jalnolia.model.UploadRecord;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.PacketParser;

/**
 * Connects to the bound ECG device over BLE and turns its notifications into the broadcasts that
 * the screens listen for.
 *
 * The contract, from PacketParser's packet decoders and the screens' receivers:
 * - The device is the bound MAC of the "userData" extra (deviceAddress, colon-free). Every
 *   characteristic that notifies is subscribed; ACTION_SET_ECG_MODE writes [POLICY, SUB_POLICY]
 *   to the first writable one.
 * - A notification is one 20-byte packet: byte 0 is 0x5A, byte 3 the type, bytes 5..14 five
 *   samples (16-bit big-endian, three times the value: PacketParser.parseFiveValuesDiv3), byte 17
 *   the heart rate, byte 18 the battery in percent, byte 19 0xC0 (a valid packet).
 * - Types 1, 2 and 3 are ECG channels 1, 2 and 3: ACTION_ECG_DATA_AVAILABLE, _T2 and _T3 with
 *   int[] "ECGData", the five samples. Type 108 means the electrodes are off: the samples are the
 *   marker 40000; after 32 invalid packets in a row they are 50000.
 * - The heart rate and the battery go to GlobalStatus (heart count, voltage), the battery as the
 *   monitor reads it for the profile's device type: in percent for types 3, 4, 6, 8 and 11, else
 *   as the cell's voltage, 2.5 V when empty to 3.0 V when full. When the connection drops, both are
 *   cleared and the RSSI is no longer read.
 * - The connection: ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
 *   ACTION_GATT_SERVICES_DISCOVERED, and ACTION_RESPONSE_BLE_STATE with int "data" (0
 *   disconnected, 1 connecting, 2 connected), also kept in GlobalStatus; the RSSI is read every
 *   2 s and sent as ACTION_GATT_RSSI with int "data".
 * - Measuring devices: "startDiscovery" (String "address") connects the blood-pressure cuff with
 *   that address through the cuff's SDK: DEVICE_ON_CONNECTED, and MainActivity.measuring set; no
 *   such cuff: ACTION_DEVICE_ON_DISCONNECTED with "disconnectFlag" 1. Each reading goes to
 *   GlobalStatus and is sent as DATA_AVALIABLE_DETAIL (int BpErr, 10 = valid; hp, lp, nPulse;
 *   String time "yyyy-MM-dd HH:mm:ss") and DATA_AVALIABLE (BpErr, hp, lp). Any other address is
 *   taken for an oximeter and connected over BLE (DEVICE_ON_CONNECTED, MainActivity.measuring):
 *   its packets of type 101 hold the SpO2 (PacketParser.parseSpo2) and the pulse rate
 *   (parsePulseRate); each goes to GlobalStatus and is sent as 02_DATA_AVALIABLE (int SpO2, PR),
 *   and one that the screens show (neither 0, SpO2 at most 100) as the history row RELAOD (String
 *   time, int min = SpO2, int hr). "disconnect" ends either connection.
 */
public class BluetoothLeService extends Service {

	/**
	 * Indexed by packet type minus 1; type 108 uses index 0.
	 */
	private static final String[] ECG_ACTIONS = { "ACTION_ECG_DATA_AVAILABLE", "ACTION_ECG_DATA_AVAILABLE_T2",
			"ACTION_ECG_DATA_AVAILABLE_T3" };

	private final Handler handler = new Handler(Looper.getMainLooper());

	private BluetoothGatt gatt;

	private BluetoothGattCharacteristic control;

	private BluetoothGatt oximeter;

	/** Whether the monitor reads the battery in percent, for the profile's device type. */
	private boolean percentBattery;

	/**
	 * Reschedules itself every 2 s while gatt is set; a disconnect does not clear gatt, so
	 * removeCallbacks is what stops the polling.
	 */
	private final Runnable rssiTask = new Runnable() {
		@Override
		public void run() {
			if (gatt != null) {
				gatt.readRemoteRssi();
				handler.postDelayed(this, 2000);
			}
		}
	};

	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Writes are dropped until discovery has found a writable characteristic.
			if (gatt != null && control != null) {
				// POLICY and SUB_POLICY default to 0, and each is cut to one byte.
				control.setValue(new byte[] { (byte) intent.getIntExtra("POLICY", 0),
						(byte) intent.getIntExtra("SUB_POLICY", 0) });
				gatt.writeCharacteristic(control);
			}
		}
	};

	private final BpMeasureClient.Listener cuffListener = new BpMeasureClient.Listener() {
		@Override
		public void onConnected() {
			// bpDataReady is set on connect, before any reading arrives.
			MainActivity.measuring = true;
			MainActivity.bpDataReady = true;
			sendBroadcast(new Intent("DEVICE_ON_CONNECTED"));
		}

		@Override
		public void onResult(int error, int systolic, int diastolic, int pulse) {
			// Only a valid reading (error 10) updates GlobalStatus; every result, valid or not, is
			// broadcast.
			if (error == 10) {
				GlobalStatus.getInstance().setPressure(systolic, diastolic, pulse);
			}
			sendBroadcast(new Intent("DATA_AVALIABLE_DETAIL").putExtra("BpErr", error).putExtra("hp", systolic)
					.putExtra("lp", diastolic).putExtra("nPulse", pulse)
					.putExtra("time", DateFormatCache.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss")));
			sendBroadcast(new Intent("DATA_AVALIABLE").putExtra("BpErr", error).putExtra("hp", systolic)
					.putExtra("lp", diastolic));
		}
	};

	private final BroadcastReceiver measuringReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// String.valueOf turns a missing address into "null", which fails the 12-hex-digit
			// check below.
			String address = String.valueOf(intent.getStringExtra("address")).replace(":", "");
			if ("disconnect".equals(intent.getAction())) {
				BpMeasureClient.disconnect();
				if (oximeter != null) {
					oximeter.close();
					oximeter = null;
				}
				MainActivity.measuring = false;
			} else if (!BpMeasureClient.connect(address, cuffListener)) {
				if (address.matches("[0-9A-Fa-f]{12}")) {
					// "(..)(?!$)" puts a colon after every pair but the last: 001122AABBCC becomes
					// 00:11:22:AA:BB:CC, the form getRemoteDevice accepts.
					oximeter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter()
							.getRemoteDevice(address.replaceAll("(..)(?!$)", "$1:")).connectGatt(BluetoothLeService.this, false, gattCallback);
				} else {
					sendBroadcast(new Intent("ACTION_DEVICE_ON_DISCONNECTED").putExtra("disconnectFlag", 1));
				}
			}
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt connection, int status, int newState) {
			// The oximeter connection is handled apart and never touches the ECG state, the RSSI
			// polling or the heart rate and battery.
			if (connection == oximeter) {
				MainActivity.measuring = newState == BluetoothProfile.STATE_CONNECTED;
				sendBroadcast(new Intent(MainActivity.measuring ? "DEVICE_ON_CONNECTED" : "ACTION_DEVICE_ON_DISCONNECTED"));
				if (MainActivity.measuring) {
					// Services are discovered only after the oximeter connects.
					connection.discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				setState(2);
				sendBroadcast(new Intent("ACTION_GATT_CONNECTED"));
				connection.discoverServices();
				// Posted with no delay, so the first RSSI read happens at once.
				handler.post(rssiTask);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				handler.removeCallbacks(rssiTask);
				// Cleared so the screens do not keep showing the last heart rate and battery after
				// the drop.
				GlobalStatus.getInstance().setHeartCount(0);
				GlobalStatus.getInstance().setVoltage(0);
				setState(0);
				sendBroadcast(new Intent("ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt connection, int status) {
			for (BluetoothGattService service : connection.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						connection.setCharacteristicNotification(characteristic, true);
					} else if (control == null
							&& (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
						control = characteristic;
					}
				}
			}
			// ACTION_GATT_SERVICES_DISCOVERED refers to the ECG device only.
			if (connection != oximeter) {
				sendBroadcast(new Intent("ACTION_GATT_SERVICES_DISCOVERED"));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt connection, BluetoothGattCharacteristic characteristic) {
			byte[] packet = characteristic.getValue();
			// Only 20-byte packets are decoded; anything else is ignored.
			if (packet == null || packet.length != 20) {
				return;
			}
			// Byte 3 is read signed; the types handled here (1..3, 101, 108) are all below 128.
			int type = packet[3];
			if (type == 101) {
				int spo2 = PacketParser.parseSpo2(packet)[0];
				int pulseRate = PacketParser.parsePulseRate(packet)[0];
				GlobalStatus.getInstance().setOxygen(spo2, pulseRate);
				sendBroadcast(new Intent("02_DATA_AVALIABLE").putExtra("SpO2", spo2).putExtra("PR", pulseRate));
				// Zero values and SpO2 above 100 are still sent live but are not added to the
				// history.
				if (spo2 != 0 && pulseRate != 0 && spo2 <= 100) {
					sendBroadcast(new Intent("RELAOD").putExtra("min", spo2).putExtra("hr", pulseRate)
							.putExtra("time", DateFormatCache.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss")));
				}
				return;
			}
			// Type 108 goes out on channel 1, with the marker values as its samples.
			if ((type >= 1 && type <= 3) || type == 108) {
				sendBroadcast(new Intent(ECG_ACTIONS[type == 108 ? 0 : type - 1])
						.putExtra("ECGData", PacketParser.parseFiveValuesDiv3(packet)));
			}
			// Every packet except type 101 updates the heart rate and battery, whether or not it
			// is ECG.
			GlobalStatus.getInstance().setHeartCount(PacketParser.parseValueAt17(packet)[0]);
			int battery = PacketParser.parseValueAt18(packet)[0];
			// Without percent mode the byte maps to volts: 0 gives 2.5 V and 100 gives 2.5 + 100 /
			// 200 = 3.0 V.
			GlobalStatus.getInstance().setVoltage(percentBattery ? battery : 2.5f + battery / 200f);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt connection, int rssi, int status) {
			GlobalStatus.getInstance().setRssi(rssi);
			sendBroadcast(new Intent("ACTION_GATT_RSSI").putExtra("data", rssi));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(commandReceiver, new IntentFilter("ACTION_SET_ECG_MODE"));
		IntentFilter measuring = new IntentFilter("startDiscovery");
		measuring.addAction("disconnect");
		registerReceiver(measuringReceiver, measuring);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent (sticky restart) or a missing userData connects nothing.
		UploadRecord user = intent == null ? null : (UploadRecord) intent.getSerializableExtra("userData");
		// Connects once per service instance; gatt stays set until onDestroy.
		if (gatt == null && user != null && user.deviceAddress != null && user.deviceAddress.length() == 12) {
			BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
			percentBattery = Arrays.asList(3, 4, 6, 8, 11).contains(user.deviceType);
			String mac = user.deviceAddress.replaceAll("(..)(?!$)", "$1:");
			// State 1 (connecting) is published before connectGatt is called.
			setState(1);
			gatt = adapter.getRemoteDevice(mac).connectGatt(this, false, gattCallback);
		}
		return START_STICKY;
	}

	/**
	 * Kept in GlobalStatus as well as broadcast, so a screen that opens later can read the current
	 * state.
	 */
	private void setState(int state) {
		GlobalStatus.getInstance().setBleState(state);
		sendBroadcast(new Intent("ACTION_RESPONSE_BLE_STATE").putExtra("data", state));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(commandReceiver);
		unregisterReceiver(measuringReceiver);
		handler.removeCallbacks(rssiTask);
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		if (oximeter != null) {
			oximeter.close();
		}
		// Published as disconnected even if no connection was ever made.
		setState(0);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
