/*
 * Shows live blood-oxygen and pulse readings from a Bluetooth device, plus a two-page pager
 * holding a record list and a chart for the date in the header. A broadcast receiver, registered
 * in onCreate and unregistered in onDestroy, handles readings, reloads, connection events and
 * dialog cancellation. A Handler on the UI thread redraws the wave or re-applies the daily
 * reporting window. A Timer started on every resume fetches that window's begin and end times,
 * caches them per account and then stops. The arrows, the date picker and the refresh message all
 * change the date by setting the date text, whose watcher rebuilds the pages and loads data.
 */
package com.jalnolia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolia.adapter.MyPageAdapter;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.connect.BloodO2Connector;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.VitalSigns;
import com.jalnolia.service.GlobalStatus;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.NetworkUtils;
import com.jalnolia.util.ToastUtils;
import com.jalnolia.view.BloodDatePickerDialog;
import com.jalnolia.view.DatePickerTextListener;
import com.jalnolia.view.DrawView;
import com.jalnolia.view.HistoryBloodO2Controller;
import com.jalnolia.view.HistoryBloodO2DataView;
import com.viewpagerindicator.TabPageIndicator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BloodO2Activity extends Activity {

	Button testButton;
	LinearLayout drawLinear;
	LinearLayout drawParentLinear;
	ViewPager viewPager;
	TabPageIndicator titleIndicator;

	MyPageAdapter pageAdapter;
	HistoryBloodO2Controller recordView;
	HistoryBloodO2DataView historyView;

	BackAwareProgressDialogV2 waitDialog;

	TextView heartRateView;
	TextView spo2View;
	TextView timeView;
	TextView timeZoneView;

	DrawView waveView;
	Timer timer;

	private ImageView connectionIcon;

	private BloodO2Connector bloodO2Connector;
	List<View> pages = new ArrayList<View>();
	
	private ImageView leftArrow;
	private ImageView rightArrow;
	
	private List<VitalSigns> records = new ArrayList<VitalSigns>();
	
	/**
	 * Day shown, as yyyy-MM-dd, copied from timeView by its text watcher.
	 */
	private String selectedDate;

	int savedPageIndex = 0;
	/**
	 * Screen width minus 20 px, used as the width of every wave view.
	 */
	int viewWidth = 0;
	
	/**
	 * Message code that makes the handler redraw the wave with the SpO2 in msg.obj.
	 */
	private final int drawMessageWhat = 8464;

	private Date lastUpdate = null;
	/**
	 * Last SpO2 drawn, so the wave is only redrawn when the reading changes.
	 */
	private int lastSpo2 = 0;
	
	private SharedPreferences prefs;
	
	/**
	 * Daily reporting window as HH:mm:ss; the defaults mean the whole calendar day, and any other
	 * pair spans from selectedDate at beginTime to the next day at endTime. The timer thread
	 * writes these fields.
	 */
	private String beginTime = "00:00:00";
	private String endTime = "23:59:59";

	/**
	 * Message code that makes the handler dismiss the spinner and re-apply the window to the
	 * selected date.
	 */
	private final int refreshMessageWhat = 4643;
	
	/**
	 * Stays true until the first resume that shows today; while true, rebuildPages does not load
	 * from the server.
	 */
	private boolean firstResume = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blood_o2);
		// Network spinner; it is closed by the refresh message or the cancel broadcast.
		showProgress(1);
		registerActionFilter();
		prefs = getSharedPreferences("PREFIX_SP", Activity.MODE_PRIVATE);
		bloodO2Connector = new BloodO2Connector(this);
		titleIndicator = new TabPageIndicator(getApplicationContext(), null);
		// initViews must run first, because initPager uses viewPager and titleIndicator, which it
		// looks up.
		initViews();
		initPager();
	}

	private void initViews() {
		testButton = (Button)findViewById(R.id.bloodo2_test_btn);
		titleIndicator = (TabPageIndicator) findViewById(R.id.bloodo2_title);
		drawLinear = (LinearLayout) findViewById(R.id.draw_view_linear);
		drawParentLinear = (LinearLayout) findViewById(R.id.draw_view_parent_linear);
		connectionIcon = (ImageView) findViewById(R.id.bloodo2_connection_status);
		heartRateView = (TextView) findViewById(R.id.bloodo2_heartrate_value_tv);
		spo2View = (TextView) findViewById(R.id.bloodo2_value_tv);
		leftArrow = (ImageView) findViewById(R.id.blood_o2_left_arrow);
		rightArrow = (ImageView) findViewById(R.id.blood_o2_right_arrow);
		timeView = (TextView) findViewById(R.id.blood_o2_time_tv);
		timeZoneView = (TextView) findViewById(R.id.blood_o2_time_zone_tv);
		// Starts on today's date.
		timeView.setText(DateFormatCache.formatDate(new Date(), "yyyy-MM-dd"));
		selectedDate = timeView.getText().toString();
		// When the account differs from the username, another user's data is shown, so the device
		// controls are hidden.
		if (!BaseApplication.userProfile.account.equals(BaseApplication.userProfile.username)) {
			connectionIcon.setVisibility(View.GONE);
			testButton.setVisibility(View.GONE);
		}
		
		timeView.setOnClickListener(clickListener);
		
		timeView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 选择完日期之后，会刷新数据
				selectedDate = timeView.getText().toString();
				try {
					// d is the day after selectedDate and ends a window that crosses midnight: for
					// day D and window 08:00:00–07:59:59 the label reads "D 08:00:00 - D+1
					// 07:59:59". Parse failures leave the label unchanged.
					Date d = new Date(DateFormatCache.parseDate(selectedDate, "yyyy-MM-dd").getTime() + 24 * 60 * 60 * 1000L);
					if (beginTime.equals("00:00:00") && endTime.equals("23:59:59")) {
						timeZoneView.setText(selectedDate + " 00:00:00 - " + selectedDate + " 23:59:59");
					} else {
						timeZoneView.setText(selectedDate
								+ " " + beginTime + " - "
								+ DateFormatCache.formatDate(d, "yyyy-MM-dd") + " " + endTime);
					}
				} catch (ParseException e) {
				}
				// rebuildPages creates a new controller for selectedDate, and loadData then fills
				// it.
				rebuildPages();
				recordView.loadData();
			}
		});
		
		leftArrow.setOnClickListener(clickListener);
		rightArrow.setOnClickListener(clickListener);
		testButton.setOnClickListener(clickListener);

		// 长按断开连接并重新选择设备
		testButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Drops the current link before opening the scan screen so another device can be
				// chosen.
				BloodO2Activity.this.sendBroadcast(new Intent("disconnect"));
				BloodO2Activity.this.startActivity(new Intent().setClass(BloodO2Activity.this,
						SampleLeBluetoothDeviceScanActivity.class).putExtra("flag", "2")
						.putExtra("from", 1));
				return false;
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		viewWidth = metrics.widthPixels - 20;
		// The first wave is drawn for the value 0.
		waveView = new DrawView(this, viewWidth, 0);
		drawLinear.addView(waveView);

		viewPager = (ViewPager) findViewById(R.id.bloodo2_viewpager);

		int heartRate = GlobalStatus.getInstance().getPulseRate();
		int spo2 = GlobalStatus.getInstance().getSpo2();
		// A value of 0 means no reading yet and is shown as a dash.
		if (heartRate == 0) {
			heartRateView.setText("-");
		} else {
			heartRateView.setText("" + heartRate);
		}
		if (spo2 == 0) {
			spo2View.setText("-");
		} else {
			spo2View.setText("" + spo2);
		}

		refreshConnectionState();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.bloodo2_test_btn:
					// Starting a test is refused while a measurement is running.
					if (MainActivity.measuring) {
						ToastUtils.showToast(BloodO2Activity.this,
								BaseApplication.appResources.getString(R.string.measuring));
						return;
					}
					// BLE spinner: it cannot be cancelled, and the back key disconnects.
					showProgress(0);
					// Asks for discovery of the device saved in the profile, by name and address.
					BloodO2Activity.this.sendBroadcast(new Intent("startDiscovery")
							.putExtra("device", BaseApplication.userProfile.deviceName)
							.putExtra("address", BaseApplication.userProfile.deviceAddress));
					break;
				case R.id.blood_o2_left_arrow:
					try {
						Date d = DateFormatCache.parseDate(timeView.getText().toString(), "yyyy-MM-dd");
						// Steps back one day; the check against now only rejects a day that is
						// still in the future.
						d = new Date(d.getTime() - 24*60*60*1000L);
						if (d.getTime() <= new Date().getTime()) {
							Date realDate = new Date(d.getTime());
							String date = DateFormatCache.formatDate(realDate, "yyyy-MM-dd");
							timeView.setText(date);
						} else {
							ToastUtils.showToast(BloodO2Activity.this, "请选择有效日期");
						}
					} catch (ParseException e) {
					}
					break;
				case R.id.blood_o2_right_arrow:
					try {
						Date d = DateFormatCache.parseDate(timeView.getText().toString(), "yyyy-MM-dd");
						// tempD is two days after the shown date and is compared with now plus one
						// day, so moving is allowed only once the next day's midnight has passed.
						// With today shown, tempD is the day after tomorrow at midnight, which is
						// later than now plus one day, so the move is refused.
						Date tempD = new Date(d.getTime() + 24*60*60*1000L);
						tempD = new Date(tempD.getTime() + 24*60*60*1000L);
						Date now = new Date();
						if (tempD.getTime() <= now.getTime() + 24 * 60 * 60 * 1000L) {
							tempD = new Date(d.getTime() + 24*60*60*1000L);
							String date = DateFormatCache.formatDate(tempD, "yyyy-MM-dd");
							// Moving onto today is also refused until today's window has begun:
							// with beginTime 08:00:00 and the time 06:30, the move is refused.
							if (date.equals(DateFormatCache.formatDate(now, "yyyy-MM-dd"))) {
								// 今天的统计时段尚未开始时不能选择今天
								Date nowBegin = DateFormatCache.parseDate(DateFormatCache.formatDate(now, "yyyy-MM-dd") + " " + beginTime, "yyyy-MM-dd HH:mm:ss");
								if (now.getTime() < nowBegin.getTime()) {
									ToastUtils.showToast(BloodO2Activity.this, "请选择有效日期");
									return;
								}
							}
							timeView.setText(date);
						} else {
							ToastUtils.showToast(BloodO2Activity.this, "请选择有效日期");
						}
					} catch (ParseException e) {
					}
					break;
				case R.id.blood_o2_time_tv:
					String s = timeView.getText().toString();
					// The text is read by fixed positions of yyyy-MM-dd; the month is reduced by
					// one because the picker counts months from zero.
					int year = Integer.parseInt(s.substring(0,4));
					int month = (Integer.parseInt(s.substring(5,7))-1);
					int day = Integer.parseInt(s.substring(8,10));
					BloodDatePickerDialog timepickerdialog = new BloodDatePickerDialog(BloodO2Activity.this,new DatePickerTextListener(timeView), year, month,day);
					Date now = new Date();
					String nowTime = DateFormatCache.formatDate(now, "yyyy-MM-dd") + " " + beginTime;
					Date nowBegin = null;
					try {
						nowBegin = DateFormatCache.parseDate(nowTime, "yyyy-MM-dd HH:mm:ss");
					} catch (ParseException e) {}
					// The latest selectable day is today once today's window has begun, otherwise
					// yesterday.
					if (now.getTime() > nowBegin.getTime()) {
						timepickerdialog.getDatePicker().setMaxDate(System.currentTimeMillis());
					} else {
						timepickerdialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
					}
					timepickerdialog.show();
					break;
			}
		}
	};

	private void refreshConnectionState() {
		// While measuring, the test button is grey and disabled and the connection icon is green.
		if (MainActivity.measuring) {
			testButton.setBackgroundResource(R.drawable.gray_btn_bg);
			testButton.setEnabled(false);
			connectionIcon.setBackgroundResource(R.drawable.green_circle);
		} else {
			testButton.setEnabled(true);
			testButton.setBackgroundResource(R.drawable.blood_presure_test_selector);
			connectionIcon.setBackgroundResource(R.drawable.gray_circle);
		}
	}
	
	private void initPager() {
		// The chart draws the shared list MainActivity.spo2Records.
		historyView = new HistoryBloodO2DataView(this, MainActivity.spo2Records);
		
		List<VitalSigns> copiedList = new ArrayList<VitalSigns>();
		// copiedList holds records in reverse order.
		for (int i = records.size() - 1; i > -1; i--) {
			copiedList.add(records.get(i));
		}
		
		recordView = new HistoryBloodO2Controller(this);
		recordView.setRecords(copiedList);
		recordView.initView();
		// Page 0 is the record list and page 1 the chart, in the order the indicator's tabs show.
		pages.add(recordView.getRootView());
		pages.add(historyView);
		pageAdapter = new MyPageAdapter(pages);
		viewPager.setAdapter(pageAdapter);
		viewPager.setCurrentItem(0);
		titleIndicator.setViewPager(viewPager);
	}
	
	/**
	 * Keeps the current controller and its records and rebuilds only the chart page, keeping the
	 * page the user was on.
	 */
	private void reloadPages() {
		savedPageIndex = viewPager.getCurrentItem();
		viewPager.removeAllViews();
		pages.clear();
		historyView = null;
		// The chart draws the day's readings of the history, oldest first.
		MainActivity.spo2Records.clear();
		for (VitalSigns record : recordView.getRecords()) {
			MainActivity.spo2Records.add(0, record);
		}
		historyView = new HistoryBloodO2DataView(this, MainActivity.spo2Records);
		
		pages.add(recordView.getRootView());
		pages.add(historyView);
		pageAdapter.refresh();
		viewPager.setAdapter(pageAdapter);
		viewPager.setCurrentItem(savedPageIndex);
		titleIndicator.setViewPager(viewPager);
	}
	
	/**
	 * Replaces both pages: the old controller is released, and a new one is set up for
	 * selectedDate and the current window.
	 */
	private void rebuildPages() {
		savedPageIndex = viewPager.getCurrentItem();
		Date d = new Date();
		if (!firstResume) {
			if (MainActivity.offlineMode) {
			} else {
			}
		}
		viewPager.removeAllViews();
		pages.clear();
		historyView = null;
		recordView.release();
		recordView = null;
		historyView = new HistoryBloodO2DataView(this, MainActivity.spo2Records);
		
		List<VitalSigns> copiedList = new ArrayList<VitalSigns>();
		for (int i = records.size() - 1; i > -1; i--) {
			copiedList.add(records.get(i));
		}
		recordView = new HistoryBloodO2Controller(this);
		recordView.setBeginDate(selectedDate);
		recordView.setTimeRange(beginTime, endTime);
		// Today, when online, uses the local records; any other day, after the first resume, is
		// loaded from the server starting at page 1, with the spinner shown.
		if (DateFormatCache.formatDate(d, "yyyy-MM-dd").equals(selectedDate)
				&& !MainActivity.offlineMode) {
			recordView.setRecords(copiedList);
		} else {
			if (!firstResume) {
				// 非当天数据需要从服务器重新加载
				showProgress(1);
				recordView.page = 1;
				recordView.loadData();
			}
		}
		// initView runs after the date, range and records are set, so the new page uses them.
		recordView.initView();
		
		pages.add(recordView.getRootView());
		pages.add(historyView);
		pageAdapter.refresh();
		viewPager.setAdapter(pageAdapter);
		viewPager.setCurrentItem(savedPageIndex);
		// The indicator is moved to the saved tab before it is bound to the pager again.
		titleIndicator.setCurrentItem(savedPageIndex);
		titleIndicator.setViewPager(viewPager);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Cancelling the load closes the spinner and redraws the chart from the records
			// already held.
			if ("com.jalnolia.CANCEL_LOAD_DIALOG".equals(action)) {
				dismissProgress();
				reloadPages();
				return;
			}
			if ("02_DATA_AVALIABLE".equals(action)) {
				// Live readings are ignored in offline mode.
				if (MainActivity.offlineMode)
					return;
				int spo2 = intent.getIntExtra("SpO2", 0);
				int heartRate = intent.getIntExtra("PR", 0);
				// Readings below 95 are shown in red.
				if (spo2 >= 95) {
					spo2View.setTextColor(getResources().getColor(R.color.solid_black));
				} else {
					spo2View.setTextColor(getResources().getColor(R.color.red));
				}
				spo2View.setText(spo2 + ""); // SpO2
				heartRateView.setText(heartRate + ""); // PR
				// A reading of 0, or an SpO2 above 100, is shown as dashes in black.
				if (spo2 == 0 || heartRate == 0 || spo2 > 100) {
					spo2View.setTextColor(getResources().getColor(R.color.solid_black));
					spo2View.setText("-");
					heartRateView.setText("-");
				}

				if (lastSpo2 != spo2) {
					lastSpo2 = spo2;
					// handleMessage is called directly, so the redraw happens at once on this
					// thread; readings 97, 97, 96 redraw on the first and third only.
					Message message = handler.obtainMessage();
					message.what = drawMessageWhat;
					message.obj = spo2;
					handler.handleMessage(message);
				}
			} else if ("NOTIFY_INVALIDATE".equals(action)) {
				historyView.reset();
				historyView.invalidate();
			} else if ("NOTIFY_INVALIDATE_LIST".equals(action)) {
			} else if ("RELAOD".equals(action)) {
				System.out.println("o2 reload");
				// A new stored reading: its timestamp, the SpO2 under "min" and the pulse under
				// "hr".
				String timeStamp = intent.getStringExtra("time");
				int spo2 = intent.getIntExtra("min", 0);
				int heartRate = intent.getIntExtra("hr", 0);
				long lowerScope = 0;
				long upperScope = 0;
				long curRecord = 0;
				try {
					String begin;
					String end;
					// Builds the same window bounds as the date label, to test whether the reading
					// belongs to the shown day.
					Date d = new Date(DateFormatCache.parseDate(selectedDate, "yyyy-MM-dd").getTime() + 24 * 60 * 60 * 1000L);
					if (beginTime.equals("00:00:00") && endTime.equals("23:59:59")) {
						begin = selectedDate + " 00:00:00";
						end = selectedDate + " 23:59:59";
					} else {
						begin = selectedDate + " " + beginTime;
						end = DateFormatCache.formatDate(d, "yyyy-MM-dd") + " " + endTime;
					}
					curRecord = DateFormatCache.parseDate(timeStamp, "yyyy-MM-dd HH:mm:ss").getTime();
					lowerScope = DateFormatCache.parseDate(begin, "yyyy-MM-dd HH:mm:ss").getTime();
					upperScope = DateFormatCache.parseDate(end, "yyyy-MM-dd HH:mm:ss").getTime();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A reading inside the window is put first in the list, unless the newest record
				// already has the same 19-character timestamp. After that, or for a reading
				// outside the window, only the chart is rebuilt.
				if (curRecord >= lowerScope && curRecord <= upperScope) {
					List<VitalSigns> tempRecords = recordView.getRecords();
					List<VitalSigns> copiedList = new ArrayList<VitalSigns>();
					if (tempRecords.size() != 0 && !tempRecords.get(0).getTime().substring(0, 19).equals(timeStamp)) {
						copiedList.add(new VitalSigns(timeStamp, spo2, heartRate));
					} else if (tempRecords.size() == 0) {
						copiedList.add(new VitalSigns(timeStamp, spo2, heartRate));
					}
					for (VitalSigns r : tempRecords) {
						copiedList.add(r);
					}
					recordView.setRecords(copiedList);
					recordView.initView();
					reloadPages();
				} else {
					reloadPages();
				}

			} else if ("UPDATE_BLOODO2_STATUS".equals(action)) {
				refreshConnectionState();
			} else if ("DEVICE_ON_CONNECTED".equals(action)) {
				dismissProgress();
				refreshConnectionState();
			} else if ("UPDATE_SPO2".equals(action)) {
				heartRateView.setTextColor(getResources().getColor(R.color.solid_black));
				heartRateView.setText("-");
				spo2View.setText("-");
			} else if ("ACTION_DEVICE_ON_DISCONNECTED".equals(action)) {
				// disconnectFlag 1 means the wrong device was linked; the NOT_RIGHT broadcast
				// comes back to this receiver and closes the spinner.
				if (intent.getIntExtra("disconnectFlag", 0) == 1) {
					BloodO2Activity.this.sendBroadcast(new Intent("NOT_RIGHT"));
					ToastUtils.showToast(BloodO2Activity.this,
							BaseApplication.appResources.getString(R.string.select_right_device_to_connect));
				} else {
					ToastUtils.showToast(BloodO2Activity.this,
							BaseApplication.appResources.getString(R.string.had_disconnected_device));
				}
				refreshConnectionState();
			} else if ("CHECK_STATUS".equals(action)) {
				refreshConnectionState();
			} else if ("NOT_RIGHT".equals(action)) {
				dismissProgress();
			} else if ("ACTION_NEW_BEGINNING".equals(action)) {
				// Posted rather than handled here, so the window is re-applied on the handler.
				ToastUtils.sendMessage(handler, refreshMessageWhat);
			}
		}
	};

	// 如果连接了，需要取消
	private BackAwareProgressDialogV2.OnBackPressedCallback waitCancelListener = new BackAwareProgressDialogV2.OnBackPressedCallback() {
		@Override
		public void onBackPressed() {
			dismissProgress();
			sendBroadcast(new Intent("disconnect"));
		}
	};

	// 如果是网络请求，取消时只需要取消显示
	private BackAwareProgressDialogV2.OnBackPressedCallback loadCancelListener = new BackAwareProgressDialogV2.OnBackPressedCallback() {
		@Override
		public void onBackPressed() {
			dismissProgress();
		}
	};

	/**
	 * Every action tested in onReceive is registered here.
	 */
	private void registerActionFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("02_DATA_AVALIABLE");
		intentFilter.addAction("CONNECT_BLOOD_O2_SUCCESS");
		intentFilter.addAction("CONNECT_BLOOD_O2_FAIL");
		intentFilter.addAction("DISCONNECT_BLOOD_O2_SUCCESS");
		intentFilter.addAction("RELAOD");
		intentFilter.addAction("NOTIFY_INVALIDATE");
		intentFilter.addAction("NOTIFY_INVALIDATE_LIST");
		intentFilter.addAction("UPDATE_BLOODO2_STATUS");
		intentFilter.addAction("DEVICE_ON_CONNECTED");
		intentFilter.addAction("UPDATE_SPO2");
		intentFilter.addAction("ACTION_DEVICE_ON_DISCONNECTED");
		intentFilter.addAction("CHECK_STATUS");
		intentFilter.addAction("NOT_RIGHT");
		intentFilter.addAction("com.jalnolia.CANCEL_LOAD_DIALOG");
		intentFilter.addAction("ACTION_NEW_BEGINNING");
		registerReceiver(receiver, intentFilter);
	}

	private void showProgress(int type) { // 0 : BLE  1: network
		// Only one dialog is kept: while one is showing, a new request is ignored, whatever its
		// type.
		if (waitDialog != null && waitDialog.isShowing()) {
			return;
		}
		if (type == 0) {
			waitDialog = new BackAwareProgressDialogV2(this, waitCancelListener);
			waitDialog.setMessage(BaseApplication.appResources.getString(R.string.wait_connecting));
			waitDialog.setCancelable(false);
		} else {
			waitDialog = new BackAwareProgressDialogV2(this, loadCancelListener);
			waitDialog.setMessage(BaseApplication.appResources.getString(R.string.load_data_wait));
			waitDialog.setCancelable(true);
		}
		
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setIndeterminate(false);
		// Errors from show() are swallowed.
		try {
			waitDialog.show();
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	private void dismissProgress() {
		if (waitDialog != null) {
			// The field is cleared so the next showProgress can create a new dialog.
			waitDialog.cancel();
			waitDialog = null;
		}
	}

	/**
	 * Created in a field initializer, so it runs on the UI thread where the activity is built.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == drawMessageWhat) {
				// The wave view is replaced, not updated, with a new DrawView for the value.
				drawLinear.removeView(waveView);
				waveView = new DrawView(BloodO2Activity.this, viewWidth, (Integer) msg.obj);
				drawLinear.addView(waveView);
			} else if (msg.what == refreshMessageWhat) {
				dismissProgress();
				Date c = new Date();
				try {
					recordView.setTimeRange(BloodO2Activity.this.beginTime, BloodO2Activity.this.endTime);
					Date temp = DateFormatCache.parseDate(selectedDate + " " + BloodO2Activity.this.beginTime, "yyyy-MM-dd HH:mm:ss");
					// If today is selected but today's window has not begun, the view falls back
					// to yesterday: with beginTime 08:00:00 and the time 06:30, selectedDate
					// becomes yesterday.
					if (DateFormatCache.formatDate(c, "yyyy-MM-dd").equals(selectedDate)) {
						if (temp != null && c.getTime() >= temp.getTime()) {
							selectedDate = DateFormatCache.formatDate(c, "yyyy-MM-dd");
						} else {
							selectedDate = DateFormatCache.formatDate(new Date(c.getTime() - 24 * 60 * 60 * 1000L), "yyyy-MM-dd");
						}
					}
					// Setting the text runs the watcher, which rebuilds the pages and loads the
					// data for the date.
					timeView.setText(selectedDate);
				} catch (ParseException e) {}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		try {
			// Unregistering is wrapped in a try block, so an exception it throws does not stop
			// onDestroy.
			unregisterReceiver(receiver);
		} catch (Exception ignored) {}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The tab is saved and the pager emptied, and polling stops while the activity is hidden.
		savedPageIndex = viewPager.getCurrentItem();
		viewPager.removeAllViews();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		restartPolling();
		// A past day keeps its records and only the chart is rebuilt; today gets a full rebuild,
		// and only that path clears firstResume.
		if (!selectedDate.equals(DateFormatCache.formatDate(new Date(), "yyyy-MM-dd"))) {
			reloadPages();
		} else {
			rebuildPages();
			if (firstResume) {
				firstResume = false;
			}
		}
	}

	private void restartPolling() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// First run after 1 s, then every 15 s, on the timer's own thread; each call cancels any
		// earlier timer first.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Offline, the window comes from the values cached for this account, whole-day by
				// default; the refresh is posted and polling stops.
				if (!NetworkUtils.isNetworkAvailable(BloodO2Activity.this)) {
					beginTime = prefs.getString(BaseApplication.userProfile.account + "_PREFIX", "00:00:00");
					endTime = prefs.getString(BaseApplication.userProfile.account + "_ENDPREFIX", "23:59:59");
					ToastUtils.sendMessage(handler, refreshMessageWhat);
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					return;
				}
				String params;
				// When another user's data is viewed, organId is sent empty.
				if (!BaseApplication.userProfile.account.equals(BaseApplication.userProfile.username)) {
					params = "[{username:\""+(BaseApplication.userProfile.username)
							+"\",reportId:\"oxygenReport\",date:\"\",organId:\""+"\"}]";
				} else {
					params = "[{username:\""+(BaseApplication.userProfile.username)
							+"\",reportId:\"oxygenReport\",date:\"\",organId:\""+BaseApplication.userProfile.organId+"\"}]";
				}
				try {
					String result = BaseApplication.getDataStore().sendInfo("getOrganReportTime",
							params, BaseApplication.getNetworkType());
					// A null result or the text "null" counts as no answer, and the next tick
					// tries again.
					if (result != null && !"null".equals(result)) {
						JSONArray array = new JSONArray(result);
						if (array.length() > 0) {
							JSONObject json = array.getJSONObject(0);
							// Any outFlag other than "0" is read as a valid answer.
							if (json != null && !json.getString("outFlag").equals("0")) {
								JSONArray list = new JSONArray(json.getString("dataList"));
								if (list.length() > 0) {
									JSONObject info = (JSONObject)
											list.get(0);
									// Characters 11 to 19 take HH:mm:ss from a "yyyy-MM-dd
									// HH:mm:ss.SSS" value, so " … 08:30:00.000" gives "08:30:00".
									beginTime = info.optString("beginTime", "2017-09-13 00:00:00.000").substring(11, 19);
									endTime = info.optString("endTime", "2017-09-13 23:59:59.999").substring(11, 19);
									// Saved per account so the offline path can reuse them.
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString(BaseApplication.userProfile.account + "_PREFIX", beginTime);
									editor.putString(BaseApplication.userProfile.account + "_ENDPREFIX", endTime);
									editor.commit();
									// After the first usable window the refresh is posted and
									// polling stops; any exception is swallowed and leaves the
									// timer to retry.
									ToastUtils.sendMessage(handler, refreshMessageWhat);
									if (timer != null) {
										timer.cancel();
										timer = null;
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}, 1000L, 15000L);
	}
}
