package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the BLE devices these machines lack, the worn "Mi-Rhythm" ECG device and the
 * oximeter. It drives Robolectric's Bluetooth shadows: it is found by a BLE scan, accepts a GATT
 * connection with one service whose first characteristic notifies and second takes commands, and
 * sends notifications in the packet layout of BluetoothLeService (20 bytes: 0x5A, the type, the
 * values, 0xC0): ECG packets (type 1: five samples of a generated ECG-like waveform, heart rate,
 * battery) and oximeter packets (type 101: SpO2, pulse rate).
 */
public class BleDevice {

	/** The device that the seeded account "demo" has bound. */
	public static final String ADDRESS = "C0:FF:EE:00:00:01";

	public static final int HEART_RATE = 75;

	/** The battery level in percent that the ECG packets carry. */
	public int battery = 90;

	/** Samples a second, the rate at which the monitor draws them. */
	private static final int SAMPLE_RATE = 125;

	private final BluetoothDevice device;

	private final BluetoothGattService service = new BluetoothGattService(
			UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);

	private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
			UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

	private final BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(
			UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);

	private BluetoothGatt gatt;

	private int sampleIndex;

	private BleDevice(String address, String name) {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		service.addCharacteristic(data);
		service.addCharacteristic(control);
		shadowOf(device).setGattConnectionInterceptor(connection -> {
			gatt = connection;
			shadowOf(connection).addDiscoverableService(service);
			shadowOf(connection).allowCharacteristicNotification(data);
			// Signal strength is fixed at -62 dBm for each connection and scan, where a real
			// device's reading varies with distance.
			shadowOf(connection).setRssi(-62);
			new Handler(Looper.getMainLooper()).post(() -> shadowOf(device)
					.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
		});
	}

	/** Switches the phone's Bluetooth on and puts an ECG device with that address in its reach. */
	public static BleDevice install(String address) {
		return new BleDevice(address, "Mi-Rhythm");
	}

	/** Switches the phone's Bluetooth on and puts an oximeter with that address in its reach. */
	public static BleDevice installOximeter(String address) {
		return new BleDevice(address, "Oximeter");
	}

	/** Sends one oximeter reading. */
	public void sendOxygen(int spo2, int pulseRate) {
		byte[] packet = new byte[20];
		packet[0] = 0x5A;
		packet[3] = 101;
		packet[17] = (byte) spo2;
		packet[18] = (byte) pulseRate;
		packet[19] = (byte) 0xC0;
		notify(packet);
	}

	/** Answers the BLE scans that are running. */
	public void advertise() {
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			// The scan record is empty here, while a real advertisement carries its data fields.
			callback.onLeScan(device, -62, new byte[0]);
		}
	}

	public boolean isConnected() {
		return gatt != null;
	}

	/** The last command the phone wrote to the device. */
	public byte[] lastCommand() {
		return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
	}

	/** Sends the given number of packets (five samples each) of the waveform. */
	public void sendEcg(int packets) {
		for (int p = 0; p < packets; p++) {
			byte[] packet = new byte[20];
			packet[0] = 0x5A;
			packet[3] = 1;
			for (int i = 0; i < 5; i++) {
				int value = 3 * waveform(sampleIndex++);
				packet[5 + 2 * i] = (byte) (value >> 8);
				packet[6 + 2 * i] = (byte) value;
			}
			packet[17] = HEART_RATE;
			packet[18] = (byte) battery;
			packet[19] = (byte) 0xC0;
			notify(packet);
		}
	}

	/** Drops the connection, as a device that goes out of reach. */
	public void drop() {
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
	}

	/** Sends the packet as a notification, when the phone has subscribed to them. */
	private void notify(byte[] packet) {
		if (ReflectionHelpers.<Set<?>>getField(shadowOf(gatt), "characteristicNotificationEnableSet").contains(data)) {
			data.setValue(packet);
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
		}
	}

	/** An ECG-like beat at HEART_RATE: P wave, QRS complex and T wave, in microvolts. */
	private static int waveform(int index) {
		double t = (index % (SAMPLE_RATE * 60 / HEART_RATE)) / (double) SAMPLE_RATE;
		return (int) (150 * Math.exp(-Math.pow((t - 0.10) / 0.025, 2))
				- 100 * Math.exp(-Math.pow((t - 0.20) / 0.008, 2))
				+ 1000 * Math.exp(-Math.pow((t - 0.22) / 0.010, 2))
				- 200 * Math.exp(-Math.pow((t - 0.24) / 0.008, 2))
				+ 300 * Math.exp(-Math.pow((t - 0.45) / 0.040, 2)));
	}
}
