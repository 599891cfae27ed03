/*
 * Shows a single day's blood pressure data. It combines the last reading from GlobalStatus, live
 * readings that arrive by broadcast, and two history pages in a ViewPager: the controller's view
 * and a HistoryBloodPresureData page. The user picks a day with the arrows or the date picker.
 * Either one sets dateTv, whose text watcher recomputes the day window label and rebuilds the
 * pages. A Timer polls the server, or falls back to preferences, for the daily beginTime/endTime
 * window. It then posts cancelDialogWhat to the handler, which dismisses the loading dialog and
 * may move selectedDate back a day. The receiver, handler, timer task and click listener all read
 * and write the same activity fields and static MainActivity flags.
 */
package com.jalnolia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolia.adapter.MyPageAdapter;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.bluetooth.BluetoothHelper;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.HeartRecord;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.NetworkUtils;
import com.jalnolia.util.ToastUtils;
import com.jalnolia.service.GlobalStatus;
import com.jalnolia.view.BloodDatePickerDialog;
import com.jalnolia.view.BloodPressureHistoryController;
import com.jalnolia.view.DatePickerTextListener;
import com.jalnolia.view.HistoryBloodPresureData;
import com.jalnolia.view.MeasureIntervalDialog;
import com.viewpagerindicator.TabPageIndicator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inner receiver, handler, timer task and listeners are anonymous classes that touch these
 * fields directly, so a field's value can change from any of them between lifecycle calls.
 */
public class BloodPressureActivity extends Activity {
    Button measureButton;
    ViewPager viewPager;
    /**
     * Back-press handler for the connecting dialog (showLoadingDialog(0)); besides dismissing it,
     * it broadcasts "disconnect", which the data-loading variant below does not.
     */
    BackAwareProgressDialogV2.OnBackPressedCallback connectCancelCallback = new BackAwareProgressDialogV2.OnBackPressedCallback() {

        @Override
        public void onBackPressed() {
            dismissLoadingDialog();
            sendBroadcast(new Intent("disconnect"));
        }

    };
    /**
     * Back-press handler for the data-loading dialog (any flag other than 0); it only dismisses
     * the dialog.
     */
    BackAwareProgressDialogV2.OnBackPressedCallback loadCancelCallback = new BackAwareProgressDialogV2.OnBackPressedCallback() {

        @Override
        public void onBackPressed() {
            dismissLoadingDialog();
        }

    };
    /**
     * Holds the controller's records in reverse order; reloadHistoryPages refills it, and it feeds
     * both HistoryBloodPresureData and the list handed to a fresh controller in
     * rebuildHistoryPages.
     */
    private List<HeartRecord> records = new ArrayList<HeartRecord>();

    private BloodPressureHistoryController historyManager;
    private HistoryBloodPresureData historyData;
    List<View> pageViews = new ArrayList<View>();
    MyPageAdapter pageAdapter;
    TabPageIndicator tabIndicator;
    TextView hpValue;
    TextView heartRateValue;
    TextView lpValue;
    BluetoothHelper bluetoothHelper;
    /**
     * Dispatches on the intent action; each branch updates views or dialogs on the main thread,
     * where registerReceiver delivers broadcasts by default.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnolia.CANCEL_LOAD_DIALOG".equals(action)) {
                dismissLoadingDialog();
                reloadHistoryPages();
            } else if ("DATA_AVALIABLE_DETAIL".equals(action)) {
                Date d = new Date();
                measureButton.setText(BaseApplication.appResources.getString(R.string.measure_bp));
                // Only an error code of 10 is treated as a usable reading; any other value,
                // including the default 0 when the extra is missing, falls through to the
                // wrong-data toast.
                int bpErr = intent.getIntExtra("BpErr", 0);
                // Set before the result is checked, so even a rejected reading leaves the measure
                // button ready to start a new measurement on the next click.
                MainActivity.bpDataReady = true;

                if (bpErr == 10) {
                    int hp = intent.getIntExtra("hp", 0);
                    int lp = intent.getIntExtra("lp", 0);
                    int hr = intent.getIntExtra("nPulse", 0);
                    String date = intent.getStringExtra("time");
                    // Both colours are reset to black first, because the TextViews keep whatever
                    // red colour the previous reading gave them.
                    hpValue.setTextColor(getResources().getColor(R.color.solid_black));
                    lpValue.setTextColor(getResources().getColor(R.color.solid_black));
                    if (hp != 0) {
                        // Systolic values outside 90..140 turn red, e.g. 145 or 85 is red and 120
                        // stays black; 0 is treated as missing and shown as "-".
                        if (hp > 140 || hp < 90) {
                            hpValue.setTextColor(getResources().getColor(R.color.red));
                        }
                        hpValue.setText(hp + "");
                    } else {
                        hpValue.setText("-");
                    }

                    if (lp != 0) {
                        // Diastolic values outside 60..90 turn red, e.g. 95 is red and 75 is
                        // black.
                        if (lp > 90 || lp < 60) {
                            lpValue.setTextColor(getResources().getColor(R.color.red));
                        }
                        lpValue.setText(lp + "");
                    } else {
                        lpValue.setText("-");
                    }
                    heartRateValue.setText(hr + "");


                    // All three stay 0 if parsing fails. If the reading's time fails to parse, all
                    // are 0 and the range check passes. If a later parse fails, end stays 0 and
                    // the reading counts as out of range.
                    long measure = 0;
                    long begin = 0, end = 0;
                    try {
                        // The day after selectedDate, used as the end day of a custom window that
                        // crosses midnight.
                        Date tomorrow_date = new Date(DateFormatCache.parseDate(selectedDate, "yyyy-MM-dd").getTime() + 24L * 3600 * 1000);
                        String begin_time = "";
                        String end_time = "";
                        // Only the exact default window stays inside one day. For example,
                        // beginTime 08:00:00 and endTime 07:59:59 give the window from day D
                        // 08:00:00 to day D+1 07:59:59.
                        if (beginTime.equals("00:00:00") && endTime.equals("23:59:59")) {
                            begin_time = selectedDate + " 00:00:00";
                            end_time = selectedDate + " 23:59:59";
                        } else {
                            begin_time = selectedDate + " " + beginTime;
                            end_time = DateFormatCache.formatDate(tomorrow_date, "yyyy-MM-dd") + " " + endTime;
                        }
                        measure = DateFormatCache.parseDate(date, "yyyy-MM-dd HH:mm:ss").getTime();
                        begin = DateFormatCache.parseDate(begin_time, "yyyy-MM-dd HH:mm:ss").getTime();
                        end = DateFormatCache.parseDate(end_time, "yyyy-MM-dd HH:mm:ss").getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // A reading outside the window shown is not stored; the pages are only rebuilt
                    // from the records already held.
                    if (measure < begin || measure > end) {
                        reloadHistoryPages();
                        return;
                    }

                    List<HeartRecord> newRecords = new ArrayList<HeartRecord>();
                    List<HeartRecord> oldRecords = historyManager.getRecords();
                    // Compares the first 19 characters (yyyy-MM-dd HH:mm:ss) of the newest stored
                    // record with the incoming time. The same broadcast delivered twice therefore
                    // adds one record. Stored times must be at least 19 characters long.
                    if ((oldRecords.size() != 0) && !oldRecords.get(0).getTime().substring(0, 19).equals(date)) {
                        newRecords.add(new HeartRecord(date, lp, hp, hr));

                    } else if (oldRecords.size() == 0) {
                        newRecords.add(new HeartRecord(date, lp, hp, hr));
                    }

                    // Old records follow the new one, keeping the controller's list newest-first
                    // with the new reading at index 0.
                    for (HeartRecord oldRecord : oldRecords) {
                        newRecords.add(oldRecord);
                    }

                    // The controller must hold the new list before reloadHistoryPages, because
                    // reload copies the controller's records into the data page.
                    historyManager.setRecords(newRecords);
                    historyManager.initView();
                    reloadHistoryPages();
                } else {
                    ToastUtils.showToast(BloodPressureActivity.this, BaseApplication.appResources.getString(R.string.wrong_data));
                }

            } else if ("DEVICE_ON_CONNECTED".equals(action)) {
                dismissLoadingDialog();
                refreshConnectionStatus();
            } else if ("ACTION_DEVICE_ON_DISCONNECTED".equals(action)) {
                // A flag of 1 rebroadcasts NOT_RIGHT, which this same receiver handles below by
                // dismissing the connecting dialog.
                int disconnectFlag = intent.getIntExtra("disconnectFlag", 0);
                if (disconnectFlag == 1) {
                    sendBroadcast(new Intent("NOT_RIGHT"));
                    ToastUtils.showToast(BloodPressureActivity.this, BaseApplication.appResources.getString(R.string.select_right_device_to_connect));
                } else {
                    ToastUtils.showToast(BloodPressureActivity.this, BaseApplication.appResources.getString(R.string.had_disconnected_device));
                }
                refreshConnectionStatus();
            } else if ("CHECK_STATUS".equals(action)) {
                refreshConnectionStatus();
            } else if ("NOT_RIGHT".equals(action)) {
                dismissLoadingDialog();
            } else if (MainActivity.bpIntervalAction.equals(action)) {
                // The interval arrives as a string; a non-numeric value throws
                // NumberFormatException out of onReceive.
                String it = intent.getStringExtra("interval");
                interval = Integer.parseInt(it);
                measureTimeTv.setText(BaseApplication.appResources.getString(R.string.measure_time) + interval + BaseApplication.appResources.getString(R.string.min_times));
            } else if ("ACTION_NEW_BEGINNING".equals(action)) {
                // Reuses the timer's completion message, so the handler reapplies the current time
                // range and re-evaluates the selected date.
                ToastUtils.sendMessage(handler, cancelDialogWhat);
            }
        }

    };
    /**
     * Shown in measureTimeTv and passed to the scan activity and MeasureIntervalDialog; it starts
     * from the launching intent and is updated by the interval broadcast.
     */
    private int interval = 0;
    private TextView measureTimeTv;
    /**
     * beginTime and endTime hold the daily window as HH:mm:ss. The timer thread writes them, and
     * the main thread reads them. The default pair means one whole calendar day.
     */
    private String beginTime = "00:00:00";
    private String endTime = "23:59:59";
    private TextView timeZoneTextView;
    /**
     * Message code posted by the timer and by ACTION_NEW_BEGINNING; the handler only acts on this
     * value.
     */
    private final int cancelDialogWhat = 4643;
    /**
     * Stays true until the first onResume that finds today selected. While true,
     * rebuildHistoryPages neither shows a loading dialog nor starts a server load.
     */
    private boolean firstLoad = true;
    private SharedPreferences prefs;
    private ImageView connectionStatusIcon;
    /**
     * Kept in yyyy-MM-dd form and mirrored from dateTv by its text watcher, so assigning dateTv's
     * text is the way to change the selected day.
     */
    private String selectedDate;
    Timer syncTimer;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private TextView dateTv;
    /**
     * Created in a field initializer while the activity is constructed on the main thread, so it
     * is bound to the main looper. That lets the timer thread post view updates through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == cancelDialogWhat) {
                System.out.println("cancel dialog 1111111");
                dismissLoadingDialog();
                Date now = new Date();
                try {
                    // Pushes the window that was just fetched or loaded from preferences into the
                    // current controller before any reload.
                    historyManager.setTimeRange(beginTime, endTime);
                    Date begin_date = DateFormatCache.parseDate(
                            selectedDate + " " + beginTime, "yyyy-MM-dd HH:mm:ss");
                    // Only applies when today is selected. If today's window has not begun yet,
                    // the selected day moves to yesterday. For example, at 07:30 with beginTime
                    // 08:00:00, yesterday's window is still the current one.
                    if (DateFormatCache.formatDate(now, "yyyy-MM-dd").equals(selectedDate)) {
                        if (begin_date == null || now.getTime() < begin_date.getTime()) {
                            selectedDate = DateFormatCache.formatDate(new Date(now.getTime() - 24 * 3600 * 1000), "yyyy-MM-dd");
                        } else {
                            selectedDate = DateFormatCache.formatDate(now, "yyyy-MM-dd");
                        }
                    }


                    // Setting the text runs dateTv's watcher, which redraws the window label,
                    // rebuilds the pages and starts a load, even when the date is unchanged.
                    dateTv.setText(selectedDate);
                } catch (ParseException e) {
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_blood_presure);

        // A cancelable loading dialog stays up until the handler's cancel message or a
        // CANCEL_LOAD_DIALOG broadcast dismisses it.
        showLoadingDialog(1);
        // Per-user keys in this preferences file hold the last fetched window, used when the
        // device is offline.
        prefs = getSharedPreferences("PREFIX_SP", MODE_PRIVATE);

        Intent intent = getIntent();
        interval = intent.getIntExtra("interval", 0);
        bluetoothHelper = new BluetoothHelper(this);
        // This instance is replaced by the layout's indicator in initViews.
        tabIndicator = new TabPageIndicator(getApplicationContext(),null);
        // initViews must run first, because initHistoryPages uses viewPager and tabIndicator.
        // historyManager only exists after initHistoryPages, which is why dateTv's watcher is
        // added after its first setText.
        initViews();
        registerActions();
        initHistoryPages();
    }

    /**
     * Registered here and unregistered in onDestroy, so broadcasts are still handled while the
     * activity is paused.
     */
    private void registerActions() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DATA_AVALIABLE_DETAIL");
        intentFilter.addAction("CONNECT_BLOOD_PRESURE_SUCCESS");
        intentFilter.addAction("CONNECT_BLOOD_PRESURE_FAIL");
        intentFilter.addAction("DISCONNECT_BLOOD_PRESURE_SUCCESS");
        intentFilter.addAction("DEVICE_ON_CONNECTED");
        intentFilter.addAction("ACTION_DEVICE_ON_DISCONNECTED");
        intentFilter.addAction("CHECK_STATUS");
        intentFilter.addAction("NOT_RIGHT");
        intentFilter.addAction(MainActivity.bpIntervalAction);
        intentFilter.addAction("com.jalnolia.CANCEL_LOAD_DIALOG");
        intentFilter.addAction("ACTION_NEW_BEGINNING");
        registerReceiver(dataReceiver, intentFilter);
    }

    /**
     * Sets the status dot and button text from the static MainActivity flags. Measuring and data
     * ready show start; measuring and not ready show stop; not measuring shows the measure label.
     */
    private void refreshConnectionStatus() {
        if (MainActivity.measuring) {
            connectionStatusIcon.setBackgroundResource(R.drawable.green_circle);
            if (MainActivity.bpDataReady) {
                measureButton.setText(BaseApplication.appResources.getString(R.string.start_measure));
            } else {
                measureButton.setText(BaseApplication.appResources.getString(R.string.stop_measure));
            }
        } else {
            connectionStatusIcon.setBackgroundResource(R.drawable.gray_circle);
            measureButton.setText(BaseApplication.appResources.getString(R.string.measure_bp));
        }
        measureButton.setBackgroundResource(R.drawable.blood_presure_test_selector);
    }

    private void initViews() {
        tabIndicator = (TabPageIndicator) this.findViewById(R.id.history_viewpager_title);
        viewPager = (ViewPager) this.findViewById(R.id.history_viewpager);
        measureButton = (Button) this.findViewById(R.id.history_blood_presure_test_btn);
        measureButton.setOnClickListener(this.clickListener);
        // A long press drops the current connection and opens the scan activity. It passes the
        // flag, interval and a "from" value of 2 as extras.
        measureButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                sendBroadcast(new Intent("disconnect"));
                Intent scanIntent = new Intent().setClass(BloodPressureActivity.this,
                        SampleLeBluetoothDeviceScanActivity.class);
                scanIntent.putExtra("flag", "1");

                scanIntent.putExtra("interval", interval);
                scanIntent.putExtra("from", 2);
                startActivity(scanIntent);
                return false;
            }

        });
        hpValue = (TextView) this.findViewById(R.id.hp_value_tv);
        lpValue = (TextView) this.findViewById(R.id.lp_value_tv);
        heartRateValue = (TextView) this.findViewById(R.id.heartrate_value_tv);
        connectionStatusIcon = (ImageView) this.findViewById(R.id.bloodpresure_connection_status);
        leftArrow = (ImageView) this.findViewById(R.id.blood_presure_left_arrow);
        rightArrow = (ImageView) this.findViewById(R.id.blood_presure_right_arrow);
        dateTv = (TextView) this.findViewById(R.id.blood_presure_time_tv);
        timeZoneTextView = (TextView) this.findViewById(R.id.blood_presure_time_zone_tv);
        // Sets today's date before the text watcher is attached, so this first assignment does not
        // trigger a rebuild while historyManager is still null.
        dateTv.setText(DateFormatCache.formatDate(new Date(), "yyyy-MM-dd"));

        selectedDate = dateTv.getText().toString();
        dateTv.setOnClickListener(clickListener);
        dateTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Every text change funnels through here, whether from the arrows, the date picker
                // or the handler.
                selectedDate = dateTv.getText().toString();
                try {
                    Date tomorrow_date = new Date(DateFormatCache.parseDate(selectedDate, "yyyy-MM-dd").getTime() + 24L * 3600 * 1000);
                    if (beginTime.equals("00:00:00") && endTime.equals("23:59:59")) {
                        timeZoneTextView.setText(selectedDate + " 00:00:00 - " + selectedDate + " 23:59:59");
                    } else {
                        // A custom window is shown ending on the following day, matching the range
                        // check in the receiver.
                        timeZoneTextView.setText(selectedDate + " " + beginTime + " - " + DateFormatCache.formatDate(tomorrow_date, "yyyy-MM-dd") + " " + endTime);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // rebuildHistoryPages replaces historyManager, so startLoad runs on the new
                // controller with the new date and window.
                rebuildHistoryPages();
                historyManager.startLoad();
            }
        });

        leftArrow.setOnClickListener(clickListener);
        rightArrow.setOnClickListener(clickListener);
        ImageView setImageView = (ImageView) this.findViewById(R.id.bloodpresure_set_iv);
        setImageView.setOnClickListener(this.clickListener);
        // When the logged-in username differs from the account being viewed, the measure button,
        // status dot and interval setting are hidden, leaving the history read-only.
        if (!BaseApplication.userProfile.username.equals(BaseApplication.userProfile.account)) {
            connectionStatusIcon.setVisibility(View.GONE);
            measureButton.setVisibility(View.GONE);
            setImageView.setVisibility(View.GONE);
        }
        // width, height and depth hold the high pressure, low pressure and pulse rate from
        // GlobalStatus. The same colour ranges as the receiver apply, and 0 shows "-".
        int width = GlobalStatus.getInstance().getHighPressure();
        int height = GlobalStatus.getInstance().getLowPressure();
        int depth = GlobalStatus.getInstance().getPulseRate();
        hpValue.setTextColor(getResources().getColor(R.color.solid_black));
        lpValue.setTextColor(getResources().getColor(R.color.solid_black));
        if (width != 0) {
            if (width > 140 || width < 90) {
                hpValue.setTextColor(getResources().getColor(R.color.red));
            }
            hpValue.setText(width + "");
        } else {
            hpValue.setText("-");
        }
        if (height != 0) {
            if (height > 90 || height < 60) {
                lpValue.setTextColor(getResources().getColor(R.color.red));
            }
            lpValue.setText(height + "");
        } else {
            lpValue.setText("-");
        }
        // Pulse gets no colour range; only 0 is special-cased, as "-".
        if (depth == 0) {
            heartRateValue.setText("-");
        } else {
            heartRateValue.setText(depth + "");
        }
        refreshConnectionStatus();
        measureTimeTv = (TextView) this.findViewById(R.id.measure_time_tv);
        measureTimeTv.setTextColor(Color.WHITE);
        // Both branches produce the same text, because interval is 0 in the first one.
        if (interval == 0) {
            measureTimeTv.setText(BaseApplication.appResources.getString(R.string.measure_time) + "0" + BaseApplication.appResources.getString(R.string.min_times));
        } else {
            measureTimeTv.setText(BaseApplication.appResources.getString(R.string.measure_time) + interval + BaseApplication.appResources.getString(R.string.min_times));
        }

    }

    /**
     * At this point records is still empty and historyData is still null. The controller starts
     * with an empty list, and the second page entry is only filled by a later reload or rebuild.
     */
    private void initHistoryPages() {
        List<HeartRecord> shownRecords = new ArrayList<HeartRecord>();
        for (int i = records.size() - 1; i > -1; i--) {
            shownRecords.add(records.get(i));
        }
        historyManager = new BloodPressureHistoryController(this);
        historyManager.setRecords(shownRecords);
        historyManager.initView();
        pageViews.add(historyManager.getView());
        pageViews.add(historyData);
        pageAdapter = new MyPageAdapter(pageViews);
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(0);
        tabIndicator.setViewPager(viewPager);
    }

    int currentPage = 0;

    /**
     * Keeps the existing controller and only rebuilds the data page from its records. It also
     * restores the tab that was showing, so the user stays on the same page.
     */
    private void reloadHistoryPages() {
        currentPage = viewPager.getCurrentItem();
        // Views are removed and the list cleared before the adapter is set again, so each page
        // view is attached only once.
        viewPager.removeAllViews();
        pageViews.clear();
        historyData = null;
        List<HeartRecord> loadedRecords = historyManager.getRecords();
        records.clear();
        // Reverses the controller's newest-first list into records. For example, controller [t3,
        // t2, t1] becomes records [t1, t2, t3].
        for (int i = loadedRecords.size() - 1; i > -1; i--) {
            records.add(loadedRecords.get(i));
        }
        historyData = new HistoryBloodPresureData(this, records);

        pageViews.add(historyManager.getView());
        pageViews.add(historyData);
        pageAdapter.refresh();
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(currentPage);
        tabIndicator.setViewPager(viewPager);
    }

    /**
     * Destroys and replaces the controller so it starts over with the current date and window. For
     * today, while online, it reuses the records already held; for any other day, or while
     * offline, it loads from the source unless this is the first load.
     */
    private void rebuildHistoryPages() {
        currentPage = viewPager.getCurrentItem();
        Date now = new Date();
        boolean ghostEnabled = MainActivity.offlineMode;
        if (firstLoad) {
            ghostEnabled = false;
        }
        viewPager.removeAllViews();
        pageViews.clear();

        historyData = null;
        // The old controller is destroyed before it is dropped, and the new one is created only
        // afterwards.
        historyManager.destroy();
        historyManager = null;
        historyData = new HistoryBloodPresureData(this, records);
        // The records are reversed back into the newest-first order the controller uses.
        List<HeartRecord> shownRecords = new ArrayList<HeartRecord>();
        for (int i = records.size() - 1; i > -1; i--) {
            shownRecords.add(records.get(i));
        }
        historyManager = new BloodPressureHistoryController(this);
        historyManager.setTimeRange(beginTime, endTime);
        historyManager.setDate(selectedDate);
        // For example, with today selected and MainActivity.offlineMode false, the local records
        // are shown. With yesterday selected, the first branch is skipped, and a loading dialog
        // plus a page-1 load follow once firstLoad is false.
        if (DateFormatCache.formatDate(now, "yyyy-MM-dd").equals(selectedDate) && !MainActivity.offlineMode) {
            historyManager.setRecords(shownRecords);
        } else {
            if (!firstLoad) {
                showLoadingDialog(1);
                // Loading restarts from page 1, because the new controller must not continue the
                // old controller's paging.
                historyManager.pageNumber = 1;
                historyManager.startLoad();
            }
        }

        historyManager.initView();

        pageViews.add(historyManager.getView());
        pageViews.add(historyData);
        pageAdapter.refresh();
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(currentPage);
        // The indicator is moved to the saved page before it is rebound, so the restored tab is
        // highlighted.
        tabIndicator.setCurrentItem(currentPage);
        tabIndicator.setViewPager(viewPager);
    }

    private BackAwareProgressDialogV2 loadingDialog;

    /**
     * Only one dialog is shown at a time: a second call while one is showing does nothing. Flag 0
     * gives a non-cancelable connecting dialog, and any other flag gives a cancelable loading
     * dialog.
     */
    private void showLoadingDialog(int flag) {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            return;
        }
        if (flag == 0) {
            loadingDialog = new BackAwareProgressDialogV2(this, connectCancelCallback);
            loadingDialog.setMessage(BaseApplication.appResources.getString(R.string.wait_connecting));
            loadingDialog.setCancelable(false);
        } else {
            loadingDialog = new BackAwareProgressDialogV2(this, loadCancelCallback);
            loadingDialog.setMessage(BaseApplication.appResources.getString(R.string.load_data_wait));
            loadingDialog.setCancelable(true);
        }
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(false);
        // Exceptions from show() are swallowed, so a failed show leaves loadingDialog set but not
        // showing, and the next call replaces it.
        try {
            loadingDialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * The field is cleared after cancel, so the next showLoadingDialog always builds a new dialog
     * with the right callback.
     */
    private void dismissLoadingDialog() {
        if (null != loadingDialog) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped here too, in case onPause did not already cancel it.
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
        // unregisterReceiver throws if the receiver is not registered; that exception is ignored.
        try {
            this.unregisterReceiver(dataReceiver);

        } catch (Exception e) {
        }
    }

    /**
     * Saves the current tab for the next rebuild and stops polling; onResume schedules the timer
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        currentPage = viewPager.getCurrentItem();
        viewPager.removeAllViews();

        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
    }

    /**
     * Polling restarts on every resume. When today is selected the controller is rebuilt, and the
     * first such rebuild skips the server load and then clears firstLoad. For any other day the
     * existing controller's pages are only reloaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.scheduleSyncTimer();

        if (selectedDate.equals(DateFormatCache.formatDate(new Date(), "yyyy-MM-dd"))) {
            rebuildHistoryPages();

            if (firstLoad) {
                firstLoad = false;
            }
        } else {
            reloadHistoryPages();
        }
    }

    // Polls the server for the report time range; when offline, falls back to the cached range.
    private void scheduleSyncTimer() {
        // Cancels any earlier timer first, so at most one polling task is running at a time.
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
        syncTimer = new Timer();
        syncTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Offline, the per-user cached window is used, defaulting to the whole day, and
                // polling stops after this single attempt.
                if (!NetworkUtils.isNetworkAvailable(BloodPressureActivity.this)) {
                    beginTime = prefs.getString(BaseApplication.userProfile.username + "_PREFIX", "00:00:00");
                    endTime = prefs.getString(BaseApplication.userProfile.username + "_ENDPREFIX", "23:59:59");
                    ToastUtils.sendMessage(handler, cancelDialogWhat);
                    if (syncTimer != null) {
                        syncTimer.cancel();
                        syncTimer = null;
                    }
                    return;
                }
                String params = "";
                // When viewing another account, organId is sent empty; otherwise the profile's
                // organId is included.
                if (!BaseApplication.userProfile.username.equals(BaseApplication.userProfile.account)) {
                    params = "[{username:\"" + BaseApplication.userProfile.account
                            + "\",reportId:\"oxygenReport\"," + "date:\"\",organId:\"\""
                            + "}]";
                } else {
                    params = "[{username:\"" + BaseApplication.userProfile.account
                            + "\",reportId:\"oxygenReport\"," + "date:\"\",organId:\""
                            + BaseApplication.userProfile.organId + "\"" + "}]";
                }

                try {
                    // The request runs on the Timer's background thread, so the network call does
                    // not block the main thread.
                    String result = BaseApplication.getDataStore().sendInfo("getOrganReportTime", params, BaseApplication.getNetworkType());

                    // A null result or the text "null" changes nothing, and the task runs again 15
                    // seconds later.
                    if (result == null || "null".equals(result)) {
                    } else {
                        JSONArray array = new JSONArray(result);
                        if (array.length() > 0) {
                            JSONObject subJsonObject = array.getJSONObject(0);
                            if (subJsonObject != null) {
                                String status = subJsonObject.getString("outFlag");

                                String beginTimeTmp = "undefined";
                                String endTimeTmp = "undefined";
                                // An outFlag of "0", or an empty dataList, also leaves the window
                                // unchanged and keeps polling.
                                if (status.equals("0")) {
                                } else {
                                    JSONArray dataArray = new JSONArray(subJsonObject.getString("dataList"));
                                    if (dataArray.length() > 0) {
                                        JSONObject obj = (JSONObject) dataArray.get(0);
                                        // Characters 11 to 19 of a "yyyy-MM-dd HH:mm:ss.SSS"
                                        // timestamp are the time part. For example, "...
                                        // 08:30:00.000" gives "08:30:00". A shorter string throws,
                                        // the catch below swallows it, and polling continues.
                                        beginTimeTmp = obj.optString("beginTime", "2017-09-13 00:00:00.000").substring(11, 19);
                                        endTimeTmp = obj.optString("endTime", "2017-09-13 23:59:59.999").substring(11, 19);

                                        SharedPreferences.Editor editor = prefs.edit();
                                        beginTime = beginTimeTmp;
                                        endTime = endTimeTmp;
                                        editor.putString(BaseApplication.userProfile.username + "_PREFIX", beginTime);
                                        editor.putString(BaseApplication.userProfile.username + "_ENDPREFIX", endTime);
                                        // commit() writes synchronously; that is acceptable here
                                        // because this runs on the timer thread.
                                        editor.commit();
                                        // Hands the new window to the main thread; polling stops
                                        // only after a window has been stored.
                                        ToastUtils.sendMessage(handler, cancelDialogWhat);
                                        if (syncTimer != null) {
                                            syncTimer.cancel();
                                            syncTimer = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 1000, 15000);
    }

    /**
     * Time of the last accepted measure-button tap, used to ignore taps less than 2000 ms apart.
     */
    Date lastBMeasureClickTime;
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                // Moves the shown date back one day; the guard only rejects a target later than
                // the current time, which is then reported with a toast.
                case R.id.blood_presure_left_arrow: {
                    try {
                        Date currentDate = DateFormatCache.parseDate(dateTv.getText()
                                .toString(), "yyyy-MM-dd");
                        long leftTime = currentDate.getTime() - 24L * 3600 * 1000;
                        Date now = new Date();
                        if (leftTime > now.getTime()) {
                            ToastUtils.showToast(BloodPressureActivity.this, "\u8bf7\u9009\u62e9\u6709\u6548\u65e5\u671f");// 不能选择超过今天的日期
                            return;
                        }
                        Date leftDate = new Date(leftTime);
                        String dateStr = DateFormatCache.formatDate(leftDate, "yyyy-MM-dd");
                        // The new text runs the date watcher, which reloads the history for that
                        // day.
                        dateTv.setText(dateStr);

                    } catch (ParseException e) {
                    }
                }
                break;
                // Splits the yyyy-MM-dd text by position. The month is made zero-based for the
                // picker, e.g. "-03-" becomes 2.
                case R.id.blood_presure_time_tv: {
                    String currentDateStr = dateTv.getText().toString();
                    int year = Integer.parseInt(currentDateStr.substring(0, 4));
                    int month = Integer.parseInt(currentDateStr.substring(5, 7)) - 1;
                    int day = Integer.parseInt(currentDateStr.substring(8, 10));
                    BloodDatePickerDialog bloodDatePickerDialog = new BloodDatePickerDialog(BloodPressureActivity.this, new DatePickerTextListener(dateTv), year, month, day);

                    Date now = new Date();
                    String nowdate_begin_time = DateFormatCache.formatDate(now, "yyyy-MM-dd") + " " + beginTime;
                    Date nowdate_begin_date = null;
                    try {
                        nowdate_begin_date = DateFormatCache.parseDate(nowdate_begin_time, "yyyy-MM-dd HH:mm:ss");
                    } catch (ParseException e) {
                    }
                    // Today can be picked only after today's window has begun; otherwise the
                    // latest selectable day is yesterday. For example, at 07:00 with beginTime
                    // 08:00:00, the maximum is yesterday.
                    if (now.getTime() > nowdate_begin_date.getTime()) {
                        bloodDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    } else {
                        bloodDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 24 * 3600 * 1000);
                    }
                    bloodDatePickerDialog.show();
                }
                break;
                // Checks whether the day after the shown date has already begun. For example, if
                // the shown date is today, that day starts after now and is rejected; if it is
                // yesterday, the step to today passes this check.
                case R.id.blood_presure_right_arrow: {
                    try {
                        Date currentDate = DateFormatCache.parseDate(dateTv.getText()
                                .toString(), "yyyy-MM-dd");
                        long leftTime = currentDate.getTime() + 24L * 3600 * 1000 * 2;
                        Date now = new Date();
                        if (leftTime > now.getTime() + 24L * 3600 * 1000) {
                            ToastUtils.showToast(BloodPressureActivity.this, "\u8bf7\u9009\u62e9\u6709\u6548\u65e5\u671f");// 不能选择超过今天的日期
                            return;
                        }

                        Date currentDay = new Date(currentDate.getTime()
                                + 24L * 3600 * 1000);
                        String dateStr = DateFormatCache.formatDate(currentDay, "yyyy-MM-dd");
                        // Stepping onto today is also rejected while today's window has not
                        // started, matching the date picker's limit.
                        if (dateStr.equals(DateFormatCache.formatDate(now, "yyyy-MM-dd"))) {//最大只能查询当前时间以前的数据
                            Date nowdate_begin_time = DateFormatCache.parseDate(DateFormatCache.formatDate(now, "yyyy-MM-dd") + " " + beginTime, "yyyy-MM-dd HH:mm:ss");
                            if (now.getTime() < nowdate_begin_time.getTime()) {
                                ToastUtils.showToast(BloodPressureActivity.this, "\u8bf7\u9009\u62e9\u6709\u6548\u65e5\u671f");
                                return;
                            }
                        }
                        dateTv.setText(dateStr);

                    } catch (ParseException e) {
                    }
                }
                break;
                case R.id.bloodpresure_set_iv: {
                    // Opens the interval setting dialog with the current interval and username;
                    // the new value comes back through the interval broadcast.
                    MeasureIntervalDialog measureIntervalDialog = new MeasureIntervalDialog(BloodPressureActivity.this, interval + "", BaseApplication.userProfile.username);
                    measureIntervalDialog.show();
                }
                break;
                case R.id.history_blood_presure_test_btn: {
                    Date now = new Date();
                    // Taps closer than 2000 ms to the last accepted tap only show a toast; for
                    // example, taps at 0 ms and 1500 ms trigger one action.
                    if (lastBMeasureClickTime == null
                            || now.getTime() - lastBMeasureClickTime.getTime() >= 2000) {
                        lastBMeasureClickTime = now;
                        // When connected, the button toggles between starting and stopping a
                        // measurement and flips bpDataReady. When not connected, it shows the
                        // connecting dialog and broadcasts startDiscovery with the profile's
                        // device name and address.
                        if (MainActivity.measuring) {
                            if (MainActivity.bpDataReady) {
                                com.bpsdk.core.BpMeasureClient.startMeasure();
                                MainActivity.bpDataReady = false;
                                measureButton.setText(BaseApplication.appResources.getString(R.string.stop_measure));
                            } else {
                                com.bpsdk.core.BpMeasureClient.stopMeasure();
                                MainActivity.bpDataReady = true;
                                measureButton.setText(BaseApplication.appResources.getString(R.string.measure_bp));
                            }
                        } else {
                            showLoadingDialog(0);
                            sendBroadcast(new Intent("startDiscovery").putExtra("device", BaseApplication.userProfile.deviceName).putExtra("address", BaseApplication.userProfile.deviceAddress));
                        }
                    } else {
                        ToastUtils.showToast(BloodPressureActivity.this, BaseApplication.appResources.getString(R.string.please_do_not_click_fast));
                        return;
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

}
