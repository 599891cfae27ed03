/*
 * Drives a Bluetooth connection to one target address by first looking for it among bonded devices
 * and connecting directly, or else starting discovery. The inner ConnectionCallback, registered
 * with the controller in the constructor, receives discovery, connection and error events and
 * advances the shared state field. The state, socket, connected flag and controller are static, so
 * all instances share them, and each new instance replaces the controller. Progress is reported to
 * the Handler as empty messages with integer codes. The discovering flag lets onError choose
 * between starting one scan and giving up.
 */
package com.jalnolia.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.bluetooth.connection.BluetoothController;
import com.bluetooth.connection.ConnectionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothConnector {
	public static final int STATE_DEFAULT = 0, STATE_CONNECTING = 1,
			STATE_CONNECTED = 2, STATE_SOCKET_RETURNED = 3;
	public static int state = STATE_DEFAULT;
	private static String[][] supportedDevices = {
			{ "PC_300SNT", "PC-200", "PC-100" }
	};
	public String deviceType = "";
	public static BluetoothSocket socket = null;
	public static boolean connected = false;
	public static BluetoothController manager = null;
	private Context context;
	private Handler handler;
	private List<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
	private boolean discovering = false, reconnecting = false;
	private String targetAddress;

	public BluetoothConnector(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		manager = new BluetoothController(this.context, new ConnectionCallback());
	}

	/**
	 * Only the "PC-100" type starts a connection attempt; any other type instead broadcasts a
	 * "disconnect" intent with extra flag 1. The address is stored first because onDeviceFound
	 * compares found devices against targetAddress.
	 */
	public void connect(String DeviceType, String targetAddress) {
		this.deviceType = DeviceType;
		this.targetAddress = targetAddress;
		if("PC-100".equals(deviceType)){
			connectByAddress(targetAddress);
		}
		else{
			Intent intent = new Intent("disconnect").putExtra("flag", 1);
			context.sendBroadcast(intent);
		}
	}

	// 连接指定蓝牙地址
		public void connectByAddress(String targetAddress) {
			// Returns at once unless idle, so a second call while a scan or connection is under
			// way does nothing.
			if (state != STATE_DEFAULT)
				return;
			socket = null;
			if (!manager.isAvailable()) {
				return;
			}
			Set<BluetoothDevice> bondedDevices = manager.getBondedDevices();
			if (bondedDevices != null && bondedDevices.size() > 0) {
				for (BluetoothDevice device : bondedDevices) {
					if (targetAddress.equals(device.getAddress())) {
						discovering = false;
						// The state moves to STATE_CONNECTED before the controller reports
						// anything; onConnected later moves it to STATE_SOCKET_RETURNED.
						state = STATE_CONNECTED;
						handler.sendEmptyMessage(2);
						manager.connect(device);
						return;
					}
				}
			}
			// 未在已配对设备中找到，开始扫描
			state = STATE_CONNECTING;
			handler.sendEmptyMessage(1);
			manager.startDiscovery();
			discovering = true;
		}

	// 取消扫描连接
	public void cancelConnect() {
		if (state == STATE_CONNECTING) {
			discovering = true;
			manager.cancelDiscovery();
			state = STATE_DEFAULT;
		}
	}

	/**
	 * Clearing connected and resetting state before disconnecting makes connectByAddress accept a
	 * new attempt afterwards.
	 */
	public void reconnect() {
		if (socket != null && connected) {
			connected = false;
			state = STATE_DEFAULT;
			manager.disconnect(socket);
		}
	}

	class ConnectionCallback implements ConnectionListener {

		@Override
		public void onError(String errorMsg) {
			// 出错时：已扫描过则放弃，否则开始扫描
			socket = null;
			// If a scan has already been started, the attempt ends here with message 4 and an idle
			// state; otherwise exactly one scan is started.
			if (discovering) {
				state = STATE_DEFAULT;
				handler.sendEmptyMessage(4);
			} else {
				state = STATE_CONNECTING;
				discovering = true;
				handler.sendEmptyMessage(1);
				manager.startDiscovery();
			}
		}

		@Override
		public void onConnected(BluetoothSocket mSocket) {
			// 蓝牙连接成功，返回socket
			state = STATE_SOCKET_RETURNED;
			connected = true;
			socket = mSocket;
			handler.sendEmptyMessage(3);
		}

		@Override
		public void onDevicesFound(List<BluetoothDevice> devices) {
			// 蓝牙扫描时扫描到的设备信息
			if (state != STATE_CONNECTED && state != STATE_SOCKET_RETURNED)
				state = STATE_DEFAULT;
			handler.sendEmptyMessage(6);
		}

		@SuppressLint("NewApi")
		@Override
		public void onDeviceFound(final BluetoothDevice device) {
			if (device == null)
				return;
			// An unbonded target gets a bond request and is connected five seconds later through
			// the handler; an already bonded target is connected at once only if its name is
			// "PC-100".
			if (device.getAddress().equals(targetAddress)) {
				try {
					if (device.getBondState() == BluetoothDevice.BOND_NONE) {
						if (device.createBond()) {
							state = STATE_CONNECTED;
							handler.sendEmptyMessage(2);
							handler.postDelayed(new Runnable() {
								public void run() {
									manager.connect(device);
								}
							}, 5 * 1000); // 五秒后执行Runnable中的run方法
						}
					} else if ("PC-100".equals(device.getName())) {
						state = STATE_CONNECTED;
						handler.sendEmptyMessage(2);
						manager.connect(device);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onBytesReceived(int receivedByteCount) {
		}
	}
}
