/*
 * Scans for nearby Bluetooth LE devices whose names contain a fixed fragment, lets the user pick
 * one and binds it to the current user through two server calls, then saves the address and starts
 * four background services. onCreate stops those services, loads the vendor list on a worker
 * thread and checks Bluetooth support. Network work runs on plain threads and reports back by
 * posting message codes to handler, which updates the UI on the main thread. Shared state links
 * the steps: scanning tracks the scan, loadingDialog is shown and dismissed around each request,
 * and checkBinding fills boundMac and bindRequestJson before bindDevice reads them.
 */
package com.jalnolia.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolia.adapter.BleDeviceAdapter;
import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.AppConfig;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.EcgDeviceItem;
import com.jalnolia.service.BleConnectionService;
import com.jalnolia.service.BluetoothLeService;
import com.jalnolia.service.DataStorageService;
import com.jalnolia.service.UploadService;
import com.jalnolia.util.ToastUtils;
import com.jalnolia.view.DeviceChooserDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindECGDeviceActivity extends BaseActivity {
	private BluetoothAdapter bluetoothAdapter;// 蓝牙操作类
	private BleDeviceAdapter deviceAdapter;// 设备列表适配器
	public List<String> deviceNames;// 设备名称列表
	/**
	 * Filled by loadVendors on a worker thread, then read by the vendor chooser when the factory
	 * text is tapped; an empty list shows a toast instead of the dialog.
	 */
	public List<EcgDeviceItem> vendors = new ArrayList<EcgDeviceItem>();

	public TextView factoryText, skipText;// 选择厂家按钮,跳过按钮

	/**
	 * Sent as organId in the bindingCheck request built by checkBinding.
	 */
	public String organId = "30075";
	private Button bindButton, scanButton;// 绑定按钮,搜索按钮
	private ListView deviceListView;// 附近设备list
	private final int MSG_LOAD_DONE = 6512;
	private final int MSG_STOP_SCAN = 5448;

	private final int MSG_FLAG = 1;
	/**
	 * Set true when toggleScan starts a scan, set false when it stops one, when MSG_STOP_SCAN is
	 * handled or when the vendor chooser opens.
	 */
	private boolean scanning = false; // 标示是否正在搜索
	private final int MSG_TIMEOUT = 954;
	private final int MSG_BIND_SUCCESS = 744;
	private final int MSG_BIND_FAIL = 4415;
	private final int MSG_CLIENT_ERR = 4478;
	private final int MSG_NETWORK_ERR = 9932;
	private BackAwareProgressDialogV2 loadingDialog;
	/**
	 * Taken from the server's binding record in checkBinding and passed as the MAC in the success
	 * message once bindDevice succeeds.
	 */
	private String boundMac;

	/**
	 * Built by checkBinding for status 0 or -1 and sent unchanged by bindDevice, so bindDevice
	 * must run after a successful check.
	 */
	private String bindRequestJson;

	/**
	 * Read from the "from" extra: 0 opens MainActivity after binding, 1 hides skip and only
	 * finishes after binding, and the -1 default does neither after binding.
	 */
	private int fromSource = -1;

	private ScanCallback scanCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		// The services are stopped here and restarted by startServices after a bind or skip, so
		// they start again with the updated profile.
		stopService(new Intent(this, BleConnectionService.class));
		stopService(new Intent(this, BluetoothLeService.class));
		stopService(new Intent(this, DataStorageService.class));
		stopService(new Intent(this, UploadService.class));
		fromSource = getIntent().getIntExtra("from", -1);

		bindViews();
		// Stays up until loadVendors posts MSG_LOAD_DONE or MSG_NETWORK_ERR.
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadVendors();
			}
		}).start();
		deviceAdapter = new BleDeviceAdapter(BindECGDeviceActivity.this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Reports each result whose device name contains the fragment, adding it to the list
			// on the UI thread.
			scanCallback = new ScanCallback() {

				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onScanResult(int callbackType,
						final ScanResult result) {

					super.onScanResult(callbackType, result);
					final BluetoothDevice device = result.getDevice();
					if (device.getName() != null
							&& device.getName().contains("Mi-Rhythm")) {
						// The list adapter and its view belong to the UI thread, so the device is
						// added there.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								deviceAdapter.addDevice(device);
								deviceAdapter.notifyDataSetChanged();
							}
						});
					}

				}

				@Override
				public void onScanFailed(int errorCode) {

				}
			};
		}

		// 检测当前手机是否支持ble蓝牙功能
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		// 检查设备上是否支持蓝牙
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// If the user declines to enable Bluetooth, onActivityResult sees request code 1 with
		// RESULT_CANCELED and closes the screen.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}

		deviceListView.setAdapter(deviceAdapter);
	}

	/**
	 * Looks up the views and routes all four clickable views to the one clickListener; skip is
	 * hidden when the screen was opened with "from" 1.
	 */
	private void bindViews() {
		factoryText = (TextView) findViewById(R.id.bind_device_select_factory_tv);
		bindButton = (Button) findViewById(R.id.bind_device_bind_btn);
		scanButton = (Button) findViewById(R.id.bind_device_scan);

		deviceListView = (ListView) findViewById(R.id.bind_device_list);
		skipText = (TextView) findViewById(R.id.bind_device_skip);

		factoryText.setOnClickListener(clickListener);
		skipText.setOnClickListener(clickListener);
		scanButton.setOnClickListener(clickListener);
		bindButton.setOnClickListener(clickListener);
		if (fromSource == 1) {
			skipText.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the four services, giving each the same userData and constantData extras.
	 */
	private void startServices() {
		Intent bleConnectionIntent = new Intent(BindECGDeviceActivity.this,
				BleConnectionService.class);
		bleConnectionIntent.putExtra("userData", BaseApplication.userProfile);
		bleConnectionIntent.putExtra("constantData",
				AppConfig.getInstance());
		startService(bleConnectionIntent);
		Intent btLeServiceIntent = new Intent(BindECGDeviceActivity.this,
				BluetoothLeService.class);
		btLeServiceIntent.putExtra("userData", BaseApplication.userProfile);
		btLeServiceIntent.putExtra("constantData",
				AppConfig.getInstance());
		startService(btLeServiceIntent);
		Intent storageIntent = new Intent(BindECGDeviceActivity.this,
				DataStorageService.class);
		storageIntent.putExtra("userData", BaseApplication.userProfile);
		storageIntent.putExtra("constantData",
				AppConfig.getInstance());
		startService(storageIntent);
		Intent upLoadIntent = new Intent(BindECGDeviceActivity.this,
				UploadService.class);
		upLoadIntent.putExtra("userData", BaseApplication.userProfile);
		upLoadIntent.putExtra("constantData",
				AppConfig.getInstance());
		startService(upLoadIntent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 请求打开蓝牙
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each call builds a new dialog and replaces the reference; it cannot be cancelled the usual
	 * way, but a back press reaches cancelListener, which dismisses it.
	 */
	private void showLoading() {
		loadingDialog = new BackAwareProgressDialogV2(this, cancelListener);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage(BaseApplication.appContext
				.getString(R.string.load_data_wait));
		loadingDialog.setIndeterminate(false);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bind_device_scan:
				// The list is emptied on every press. The label shows the action the next press
				// will take: when not scanning it becomes "stop scan" because toggleScan(false) is
				// about to start one.
				deviceAdapter.clear();
				deviceAdapter.notifyDataSetChanged();
				if (!scanning) {
					scanButton.setText(BaseApplication.appContext
							.getString(R.string.stop_scan));
				} else {
					scanButton.setText(BaseApplication.appContext
							.getString(R.string.scan));
				}
				toggleScan(scanning);
				break;

			case R.id.bind_device_select_factory_tv:
				// The scan is stopped before the chooser opens, and the list is emptied 500 ms
				// later so that results that arrive meanwhile are removed too.
				ToastUtils.sendMessage(handler, MSG_STOP_SCAN);// 停止搜索

				scanning = false;
				if (vendors.size() != 0) {
					new DeviceChooserDialog(BindECGDeviceActivity.this,
							vendors, BindECGDeviceActivity.this).show();
				} else {
					ToastUtils.showToast(
							BindECGDeviceActivity.this,
							BaseApplication.appContext
									.getString(R.string.not_have_can_select_vendor));
				}
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						deviceAdapter.clear();
						deviceAdapter.notifyDataSetChanged();
					}
				}, 500);
				break;

			case R.id.bind_device_bind_btn:
				final String address = deviceAdapter.getSelectedAddress();
				final String name = deviceAdapter.getSelectedName();
				// Both values are null until the user selects a row, so binding needs a selection.
				if (address != null && name != null) {
					showLoading();
					// Colons are stripped before the comparison, so "AA:BB:CC:DD:EE:FF" becomes
					// "AABBCCDDEEFF"; if that already equals the stored deviceAddress, the server
					// check is skipped and success is reported at once.
					if (!address.replace(":", "").equals(
							BaseApplication.userProfile.deviceAddress)) {
						// 检测设备的合法性以及是否有绑定设备
						new Thread(new Runnable() {

							@Override
							public void run() {
								checkBinding(name, address.replace(":", ""));
							}
						}).start();
					} else {
						ToastUtils.sendMessage(handler, MSG_BIND_SUCCESS,
								address.replace(":", ""));
					}

				} else {
					ToastUtils.showToast(BindECGDeviceActivity.this,
							BaseApplication.appContext
									.getString(R.string.please_select_device_first));
				}
				break;
			case R.id.bind_device_skip:
				// Skip asks for confirmation; yes starts the services and opens MainActivity
				// without binding a device.
				AlertDialog dialog = new AlertDialog.Builder(
						BindECGDeviceActivity.this)
						.setTitle(
								BaseApplication.appContext.getString(R.string.prompt))
						.setMessage(
								BaseApplication.appContext
										.getString(R.string.skip_bind))
						.setPositiveButton(
								BaseApplication.appContext.getString(R.string.yes),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										dialog.cancel();
										startServices();
										startActivity(new Intent(
												BindECGDeviceActivity.this,
												MainActivity.class));
										finish();
									}
								})
						.setNegativeButton(
								BaseApplication.appContext.getString(R.string.no),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										dialog.cancel();
									}
								}).create();
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	};

	/**
	 * Called when back is pressed while the loading dialog is up; it only removes the dialog and
	 * leaves any request thread running.
	 */
	private BackAwareProgressDialogV2.OnBackPressedCallback cancelListener = new BackAwareProgressDialogV2.OnBackPressedCallback() {

		@Override
		public void onBackPressed() {
			dismissLoading();

		}

	};

	/**
	 * Runs on a worker thread, using bindRequestJson prepared by checkBinding. Any exception is
	 * reported as MSG_CLIENT_ERR.
	 */
	public void bindDevice() {

		// A "Timeout" reply posts MSG_TIMEOUT, outFlag "1" posts success with boundMac, and any
		// other flag posts failure code 5, which shows the generic failure text. A null reply
		// posts no message, and a parse error posts MSG_CLIENT_ERR.
		try {
			String result = BaseApplication.getDataStore()
					.sendInfo("bindEquipmentForAndroid", bindRequestJson, BaseApplication.getNetworkType());
			if (result != null) {
				if ("Timeout".equals(result)) {
					ToastUtils.sendMessage(handler, MSG_TIMEOUT);
				} else {
					JSONArray array = new JSONArray(result);
					JSONObject object = (JSONObject) array.get(0);
					if (object.get("outFlag").equals("1")) {

						ToastUtils.sendMessage(handler, MSG_BIND_SUCCESS, boundMac);
					} else {
						ToastUtils.sendMessage(handler, MSG_BIND_FAIL, 5);
					}
				}
			}
		} catch (Exception e) {
			ToastUtils.sendMessage(handler, MSG_CLIENT_ERR);
		}

	}

	/**
	 * Runs on a worker thread. Sends the selected name, the user name and the colon-free MAC to
	 * bindingCheck and acts on the status field of the first dataList entry.
	 */
	public void checkBinding(String bindType, String mac) {

		// The request is built by string joining; only the device name goes through
		// JSONObject.quote, which escapes quotes and control characters in it.
		String request = "[{organId:\"" + organId + "\",equipmentName:"
				+ JSONObject.quote(bindType) + ",userName:\"" + BaseApplication.userProfile.userName
				+ "\",mac:\"" + mac + "\"}]";

		try {

			String result = BaseApplication.getDataStore()
					.sendInfo("bindingCheck", request, BaseApplication.getNetworkType());

			if (result != null) {
				if ("Timeout".equals(result)) {
					ToastUtils.sendMessage(handler, MSG_TIMEOUT);
				} else {
					JSONArray array = new JSONArray(result);
					JSONObject object = (JSONObject) array.get(0);
					JSONArray dataList = object.getJSONArray("dataList");
					JSONObject binding = (JSONObject) dataList.get(0);
					int status = binding.getInt("status");
					// Statuses 0 and -1 both prepare the bind request. 0 binds at once on this
					// thread; -1 is sent to handler, which asks the user before binding.
					if (status == 0 || status == -1) {
						boundMac = binding.getString("mac");

						String userName = binding.getString("userName");
						String systemId = binding.getString("systemId");
						// This local shadows the organId field, so the bind request carries the
						// value from the server record.
						String organId = binding.getString("organId");
						String equipmentName = binding
								.getString("equipmentName");
						String packageId = binding.getString("packageId");
						String serverMode = binding.getString("serverMode");
						String singDayAmount = binding
								.getString("singDayAmount");
						String accountCode = binding.getString("accountCode");
						// days and db are read as ints but written into the request as quoted
						// strings, for example days 30 becomes days:"30".
						int days = binding.getInt("days");
						int db = binding.getInt("db");
						bindRequestJson = "[{userName:\"" + userName
								+ "\",mac:\"" + boundMac + "\",systemId:\""
								+ systemId + "\",organId:\"" + organId
								+ "\",equipmentName:" + JSONObject.quote(equipmentName)
								+ ",packageId:\"" + packageId
								+ "\",serverMode:\"" + serverMode
								+ "\",singDayAmount:\"" + singDayAmount
								+ "\",accountCode:\"" + accountCode
								+ "\",days:\"" + days + "\",db:\"" + db + "\"}]";
					}
					// Any status other than 0 is passed to handler as the failure code: 1 to 4 add
					// a reason to the toast, and -1 opens the confirmation dialog.
					if (status == 0) {

						bindDevice();

					} else {

						ToastUtils.sendMessage(handler, MSG_BIND_FAIL, status);
					}
				}
			} else {
				// A null reply here counts as a network error, unlike bindDevice, where a null
				// reply posts nothing.
				ToastUtils.sendMessage(handler, MSG_NETWORK_ERR);
			}
		} catch (Exception e) {
			ToastUtils.sendMessage(handler, MSG_CLIENT_ERR);
		}
	}

	/**
	 * The callback used by toggleScan and stopped in handler: devices whose names contain the
	 * fragment are added to the list on the UI thread.
	 */
	BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (device.getName() != null
					&& device.getName().contains("Mi-Rhythm")) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						deviceAdapter.addDevice(device);
						deviceAdapter.notifyDataSetChanged();
					}
				});

			}

		}
	};

	/**
	 * The argument is the current scan state, not the one wanted: false starts a scan and
	 * schedules stopScanTask after 8000 ms; true cancels that task and stops the scan. Exceptions
	 * from the adapter are ignored, so a failed start still leaves scanning true until the timeout
	 * fires.
	 */
	private void toggleScan(boolean enable) {
		try {
			if (!enable) {
				scanning = true;
				handler.postDelayed(stopScanTask, 8000);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

					bluetoothAdapter.startLeScan(leScanCallback);
				} else {
					bluetoothAdapter.startLeScan(leScanCallback);
				}
			} else {
				scanning = false;
				handler.removeCallbacks(stopScanTask);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					bluetoothAdapter.stopLeScan(leScanCallback);
				} else {
					bluetoothAdapter.stopLeScan(leScanCallback);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends MSG_STOP_SCAN instead of stopping directly, so the automatic stop and the stop from
	 * the vendor chooser go through the same handler branch.
	 */
	Runnable stopScanTask = new Runnable() {
		public void run() {
			ToastUtils.sendMessage(handler, MSG_STOP_SCAN);
		}
	};

	/**
	 * Created on the thread that builds the activity, so every message posted from scan or network
	 * threads is handled there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (msg.what == MSG_LOAD_DONE) {
				dismissLoading();
			} else if (msg.what == MSG_STOP_SCAN)// 搜索停止
			{
				// Stops the scan, then resets scanning and the button label even if stopping
				// threw.
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						bluetoothAdapter.stopLeScan(leScanCallback);

					} else {
						bluetoothAdapter.stopLeScan(leScanCallback);
					}
				} catch (Exception e) {

				}

				scanning = false;
				scanButton.setText(BaseApplication.appContext
						.getString(R.string.scan));
			} else if (msg.what == MSG_NETWORK_ERR) {
				dismissLoading();
				ToastUtils.showToast(BindECGDeviceActivity.this,
						BaseApplication.appContext
								.getString(R.string.network_err));
			} else if (msg.what == MSG_BIND_FAIL) {
				// msg.obj holds the status as an Integer: 1 shows that the device is disabled, 2
				// that it has expired, 3 that another user has bound it, 4 that it is invalid, and
				// 5 shows only the generic failure text.
				if ((Integer) msg.obj == 1)
					ToastUtils.showToast(BindECGDeviceActivity.this,
							BaseApplication.appContext
									.getString(R.string.bind_device_fail)
									+ ",该设备已禁用");
				else if ((Integer) msg.obj == 2)
					ToastUtils.showToast(BindECGDeviceActivity.this,
							BaseApplication.appContext
									.getString(R.string.bind_device_fail)
									+ ",该设备已过期");
				else if ((Integer) msg.obj == 3)
					ToastUtils.showToast(BindECGDeviceActivity.this,
							BaseApplication.appContext
									.getString(R.string.bind_device_fail)
									+ ",该设备已被其他用户绑定");
				else if ((Integer) msg.obj == 4)
					ToastUtils.showToast(BindECGDeviceActivity.this,
							BaseApplication.appContext
									.getString(R.string.bind_device_fail)
									+ ",该设备无效");
				else if ((Integer) msg.obj == 5)
					ToastUtils.showToast(BindECGDeviceActivity.this,
							BaseApplication.appContext
									.getString(R.string.bind_device_fail));
				else if ((Integer) msg.obj == -1) {// 如果有套餐和尚未解绑的设备
					// For -1 the server reports a package and a device not yet unbound. Confirming
					// warns that the old package will stop working and then calls bindDevice on a
					// new thread with the stored bindRequestJson; cancelling closes the loading
					// dialog.
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							BindECGDeviceActivity.this);
					dialogBuilder
							.setNegativeButton(
									BaseApplication.appContext
											.getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											dismissLoading();
										}
									})
							.setPositiveButton(
									BaseApplication.appContext
											.getString(R.string.ensure),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											new Thread(new Runnable() {

												@Override
												public void run() {
													bindDevice();
												}
											}).start();
										}
									})
							.setTitle(
									BaseApplication.appContext
											.getString(R.string.prompt))
							.setMessage("继续绑定该设备将导致原有套餐失效，是否继续？");

					dialogBuilder.create().show();

					// Returning here keeps the loading dialog up while the user decides and while
					// the confirmed bind runs.
					return;
				}
				dismissLoading();

			} else if (msg.what == MSG_BIND_SUCCESS) {
				dismissLoading();
				// The direct path sends the colon-free selected address and the server path sends
				// boundMac from the binding record; whichever arrives becomes the stored device
				// address.
				String mac = (String) msg.obj;

				ToastUtils.showToast(BindECGDeviceActivity.this,
						BaseApplication.appContext
								.getString(R.string.bind_device_success));
				BaseApplication.userProfile.deviceAddress = mac;
				// The address and user name are saved in the "device_add_special" preferences in
				// multi-process mode so other processes that read this file see the new values.
				SharedPreferences.Editor editor = getSharedPreferences("device_add_special",
						MODE_MULTI_PROCESS).edit();
				editor.putString("device_add", BaseApplication.userProfile.deviceAddress);
				editor.putString("user_name", BaseApplication.userProfile.userName);

				editor.commit();

				// With "from" 0 this screen hands over to MainActivity; with 1 it returns to its
				// caller; with the default -1 the services are not started and the screen stays
				// open.
				if (fromSource == 0) {
					startServices();
					startActivity(new Intent(BindECGDeviceActivity.this,
							MainActivity.class));
					finish();
				} else if (fromSource == 1) {
					startServices();
					finish();

				}
			} else if (msg.what == MSG_TIMEOUT) {
				dismissLoading();
				ToastUtils.showToast(BindECGDeviceActivity.this,
						BaseApplication.appContext
								.getString(R.string.request_timeout));
			} else if (msg.what == MSG_CLIENT_ERR) {
				dismissLoading();
				ToastUtils.showToast(BindECGDeviceActivity.this,
						BaseApplication.appContext
								.getString(R.string.client_err));

			}
		};

	};

	/**
	 * The null check and reset make repeated calls harmless, for example the back callback
	 * followed by a late message from a request.
	 */
	private void dismissLoading() {
		if (null != loadingDialog) {
			loadingDialog.cancel();
			loadingDialog = null;
		}
	}

	/**
	 * 加载厂商列表，请求失败时重试
	 */
	private void loadVendors() {
		// Fetches vendors 20 per page, starting at page 0 and counting up until a page returns an
		// empty dataList, which posts MSG_LOAD_DONE. A null reply does not advance the page, so
		// the same page is requested again. Any exception posts MSG_NETWORK_ERR and stops loading,
		// leaving the vendors read so far.
		vendors.clear();
		int page = 0;
		while (true) {
			String request = "[{pageSize:\"20\",page:\"" + page + "\"}]";
			try {
				String result = BaseApplication.getDataStore()
						.sendInfo("getMakeList", request, BaseApplication.getNetworkType());
				System.out.println("result : " + result);
				if (result != null) {
					page++;
					JSONArray jsonArray = new JSONArray(result);
					JSONObject jsonObject = (JSONObject) jsonArray.get(0);
					JSONArray makers = (JSONArray) jsonObject
							.get("dataList");
					if (makers.length() > 0) {
						for (int i = 0; i < makers.length(); i++) {
							jsonObject = (JSONObject) makers.get(i);
							String devicesStr = jsonObject.getString("devices");
							// The comma-separated devices field becomes the vendor's device list,
							// for example "A,B" gives ["A", "B"].
							String[] devs = devicesStr.split(",");
							List<String> deviceList = new ArrayList<String>();
							for (String name : devs) {
								deviceList.add(name);
							}
							vendors.add(new EcgDeviceItem(jsonObject
									.getString("name"), deviceList, jsonObject
									.getString("organId")));
						}
					} else {
						ToastUtils.sendMessage(handler, MSG_LOAD_DONE);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.sendMessage(handler, MSG_NETWORK_ERR);
				return;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When this screen was opened with "from" 1, the services are started for every back key
		// event that passes through here, before normal back handling closes the screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && fromSource == 1) {
			startServices();
		}
		return super.dispatchKeyEvent(event);
	}

}
