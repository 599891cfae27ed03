package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.bpsdk.core.BpMeasureClient;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the blood-pressure cuff, a device these machines lack: found by a BLE scan (through
 * Robolectric's Bluetooth shadows) as "BP-Cuff", and reached through the cuff SDK's stand-in, where
 * each measurement gives the next reading of the series it was given.
 */
public class BpCuff implements BpMeasureClient.Cuff {

	/** Each reading: {error code (10 = valid), systolic, diastolic, pulse}. */
	private final int[][] readings;

	private int next;

	private BluetoothDevice device;

	private BpCuff(int[][] readings) {
		this.readings = readings;
	}

	/** Puts a cuff that gives these readings, in turn, in reach under the address. */
	public static BpCuff install(String address, int[]... readings) {
		BpCuff cuff = new BpCuff(readings);
		BpMeasureClient.putInReach(address.replace(":", ""), cuff);
		cuff.device = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter().getRemoteDevice(address);
		shadowOf(cuff.device).setName("BP-Cuff");
		return cuff;
	}

	/** Answers the BLE scans that are running. */
	public void advertise() {
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -70, new byte[0]);
		}
	}

	@Override
	public int[] measure() {
		// Readings repeat in turn once all are given, unlike a real cuff, which measures each
		// time; an empty series throws ArithmeticException.
		return readings[next++ % readings.length];
	}
}
