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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melnovio.cheroecg.EcgSession;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the "Chero-HT" ECG patch of the cheroecg SDK, a BLE device these machines lack,
 * driven through Robolectric's Bluetooth shadows: it advertises with its manufacturer data
 * (id 21059: HT flag, plug state, date code), accepts a GATT connection with the SDK's service
 * (data and control characteristics), and notifies the raw ECG as the version-2 parser reads it:
 * per sample the key 0x12 (type 1, two bytes) and the value, big-endian, at 250 samples a second.
 */
public class CheroDevice {

	public static final int HEART_RATE = 72;

	private final BluetoothDevice device;

	private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(EcgSession.DATA_UUID,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

	private BluetoothGatt gatt;

	private int sample;

	public CheroDevice(String address) {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName("Chero-HT");
		BluetoothGattService service = new BluetoothGattService(EcgSession.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(data);
		service.addCharacteristic(new BluetoothGattCharacteristic(EcgSession.CONTROL_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		shadowOf(device).setGattConnectionInterceptor(connection -> {
			gatt = connection;
			shadowOf(connection).addDiscoverableService(service);
			shadowOf(connection).allowCharacteristicNotification(data);
			new Handler(Looper.getMainLooper()).post(() -> shadowOf(device)
					.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
		});
	}

	/** Answers the BLE scans that are running with its advertisement. */
	public void advertise() {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		byte[] name = "Chero-HT".getBytes(StandardCharsets.US_ASCII);
		record.write(name.length + 1);
		record.write(0x09);
		record.write(name, 0, name.length);
		byte[] maker = { 8, (byte) 0xFF, 0x43, 0x52, 0x01, 0x01, 0x10, 0x27, 0, 0 };
		record.write(maker, 0, maker.length);
		ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
				ReflectionHelpers.ClassParameter.from(byte[].class, record.toByteArray()));
		ScanResult result = new ScanResult(device, scanRecord, -60, 0);
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
			callback.onScanResult(1, result);
		}
	}

	public boolean isConnected() {
		return gatt != null;
	}

	/** The last command the phone wrote. */
	public byte[] lastCommand() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	/** Sends the given seconds of ECG, six samples a notification, when the phone has subscribed. */
	public void sendEcg(int seconds) {
		if (!ReflectionHelpers.<Set<?>>getField(shadowOf(gatt), "characteristicNotificationEnableSet").contains(data)) {
			return;
		}
		for (int packet = 0; packet < seconds * 250 / 6; packet++) {
			byte[] bytes = new byte[18];
			for (int i = 0; i < 6; i++) {
				int value = waveform(sample++);
				bytes[3 * i] = 0x12;
				bytes[3 * i + 1] = (byte) (value >> 8);
				bytes[3 * i + 2] = (byte) value;
			}
			data.setValue(bytes);
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
		}
	}

	/** An ECG-like beat at HEART_RATE, 250 samples a second. */
	private static int waveform(int index) {
		double t = (index % (250 * 60 / HEART_RATE)) / 250.0;
		return (int) (100 * Math.exp(-Math.pow((t - 0.10) / 0.025, 2))
				+ 1200 * Math.exp(-Math.pow((t - 0.22) / 0.012, 2))
				+ 250 * Math.exp(-Math.pow((t - 0.45) / 0.040, 2)));
	}
}
