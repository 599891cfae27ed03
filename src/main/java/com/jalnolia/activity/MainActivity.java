/*
 * Opens the app's screens from a grid of entries and holds static fields that other screens read
 * and write, such as offlineMode and languageCode set at login. On creation it starts the four
 * device services when a device address is bound. It also registers a receiver that tracks the
 * blood-pressure interval and labels the viewed user. Taps are dispatched by view id; the last
 * interval received is passed on to BloodPressureActivity, and the user picker calls back into
 * onItemSelected.
 */
package com.jalnolia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.callback.SelectionListener;
import com.jalnolia.dialog.SelectUserDialog;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.AppConfig;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.StringTriple;
import com.jalnolia.model.VitalSigns;
import com.jalnolia.service.BleConnectionService;
import com.jalnolia.service.BluetoothLeService;
import com.jalnolia.service.DataStorageService;
import com.jalnolia.service.UploadService;
import com.jalnolia.view.ReportDatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The hub: the screens of the app are opened from here. Also holds the state that the screens
 * share.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, SelectionListener {

	/** Language of the texts that the backend sends. */
	public static String languageCode = "zh";

	public static boolean offlineMode;

	public static boolean measuring;

	public static boolean bpDataReady;

	/**
	 * Broadcast action whose string extra "interval" updates bpInterval while this screen lives.
	 */
	public static String bpIntervalAction = "com.jalnolia.BP_INTERVAL";

	public static List<VitalSigns> spo2Records = new ArrayList<VitalSigns>();

	public static boolean keepServicesAlive = true;

	/** The blood-pressure interval in minutes, as MeasureIntervalDialog last saved it. */
	private int bpInterval;

	/**
	 * bpInterval stays 0 until a broadcast arrives, so a fresh hub opens BloodPressureActivity
	 * with interval 0.
	 */
	private final BroadcastReceiver intervalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra arrives as a string and must hold a whole number; for example "30" becomes
			// 30.
			bpInterval = Integer.parseInt(intent.getStringExtra("interval"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Both null and empty count as no device, and then no service is started.
		if (BaseApplication.userProfile.deviceAddress != null && !BaseApplication.userProfile.deviceAddress.isEmpty()) {
			// The device services run while a device is bound.
			for (Class<?> service : new Class<?>[] { BleConnectionService.class, BluetoothLeService.class,
					DataStorageService.class, UploadService.class }) {
				// Every service gets the same two extras: the shared profile and the settings
				// object, which is Serializable.
				startService(new Intent(this, service).putExtra("userData", BaseApplication.userProfile)
						.putExtra("constantData", AppConfig.getInstance()));
			}
		}
		registerReceiver(intervalReceiver, new IntentFilter(bpIntervalAction));
		// Sets the viewed-user label at start; the label is read from the profile's username, not
		// chosen by the position argument.
		onItemSelected(0);
		ViewGroup entries = (ViewGroup) findViewById(R.id.main_entries);
		// Every child of main_entries gets this listener, so a new entry needs only a matching
		// case in onClick.
		for (int i = 0; i < entries.getChildCount(); i++) {
			entries.getChildAt(i).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_heart_rate:
				startActivity(new Intent(this, HeartRateActivity.class));
				break;
			case R.id.main_single_channel:
				startActivity(new Intent(this, SingalChannelActivity.class).putExtra("currentChannel", 1));
				break;
			case R.id.main_blood_pressure:
				// Passes the last interval received, in minutes, or 0 if none has arrived yet.
				startActivity(new Intent(this, BloodPressureActivity.class).putExtra("interval", bpInterval));
				break;
			case R.id.main_blood_o2:
				startActivity(new Intent(this, BloodO2Activity.class));
				break;
			case R.id.main_family:
				startActivity(new Intent(this, GuardianActivity.class).putExtra("fromFlag", 1));
				break;
			case R.id.main_my_message:
				startActivity(new Intent(this, MyMessageActivity.class));
				break;
			case R.id.main_pay_record:
				startActivity(new Intent(this, PayRecordActivity.class));
				break;
			case R.id.main_select_user:
				// Choice order: the account's own userName at position 0, then the third value of
				// each record triple in list order.
				ArrayList<String> names = new ArrayList<String>();
				names.add(BaseApplication.userProfile.userName);
				for (StringTriple ward : BaseApplication.userProfile.records) {
					names.add(ward.getThird());
				}
				new SelectUserDialog(this, names, this).show();
				break;
			case R.id.main_report:
				// The report picker starts on today's date; Calendar.MONTH is zero-based, so March
				// is passed as 2.
				Calendar today = Calendar.getInstance();
				new ReportDatePickerDialog(this, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
						today.get(Calendar.DAY_OF_MONTH)).show();
				break;
			case R.id.main_settings:
				startActivity(new Intent(this, SetActivity.class));
				break;
			case R.id.main_find_doctor:
				startActivity(new Intent(this, FindDoctorActivity.class));
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate.
		unregisterReceiver(intervalReceiver);
		super.onDestroy();
	}

	/** Shows whose data the measuring screens show, after a choice in SelectUserDialog. */
	@Override
	public void onItemSelected(int position) {
		((TextView) findViewById(R.id.main_viewed_user)).setText(getString(R.string.viewing) + BaseApplication.userProfile.username);
	}
}
