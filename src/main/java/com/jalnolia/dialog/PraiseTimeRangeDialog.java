/*
 * Full-screen dialog that shows a start/end time range as two labels above a list of profile alarm
 * descriptions. The user can shift the range by one day with the arrow buttons or a horizontal
 * swipe, pick a start date, or open a report-time dialog. Every shift goes through the shared
 * startTime/endTime fields and the start and end clocks captured in onCreate, and writes the start
 * label before the end label. The end label's text watcher copies both labels back into the fields
 * and broadcasts them, so it is the single exit point for range changes.
 */
package com.jalnolia.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolia.activity.FindDoctorActivity;
import com.jalnolia.activity.MainActivity;
import com.jalnolia.adapter.HeartWAdapter;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.DataItem;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.ToastUtils;
import com.jalnolia.view.DatePickerTargetListener;
import com.jalnolia.view.ReportTimeDialog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class PraiseTimeRangeDialog extends Dialog {
    private ListView listView;
    public Context context;
    private HeartWAdapter adapter;
    /**
     * The list currently shown, either the profile alarms or the profile events; each load
     * replaces it.
     */
    private ArrayList<DataItem> items;

    /**
     * Range bounds as "yyyy-MM-dd HH:mm:ss" text; onCreate needs at least 19 characters in each,
     * because it slices the clock from positions 11 to 19.
     */
    private String startTime;
    private String endTime;
    /**
     * Swipe state: the last X seen, the signed X distance summed since ACTION_DOWN, and the time
     * the finger went down.
     */
    private float lastTouchX;
    private float swipeDistance;
    private long touchDownTime;

    /**
     * Time-of-day parts of the initial range; they stay fixed when the range is shifted by days.
     */
    public String startClock, endClock;

    public TextView startTimeView, endTimeView;

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    };

    public PraiseTimeRangeDialog(Context context, String startTime, String endTime) {
        super(context);
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        // Requested after super.onCreate but before setContentView, the last point at which window
        // features can still be requested.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_praise);
        listView = (ListView) findViewById(R.id.dialog_praise_listivew);
        startTimeView = (TextView) findViewById(R.id.dialog_praise_start_time);
        TextView dialog_report_time_set_tv = (TextView) findViewById(R.id.dialog_report_time_set_tv);
        // In offline mode the report-time setter is hidden, so it can never be clicked.
        if (MainActivity.offlineMode) {
            dialog_report_time_set_tv.setVisibility(View.GONE);
        }
        ImageView arrow_left = (ImageView) findViewById(R.id.left_arrow);
        ImageView arrow_right = (ImageView) findViewById(R.id.right_arrow);
        final Button find_doc_btn = (Button) findViewById(R.id.dialog_alarm_find_doc_btn);
        dialog_report_time_set_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // substring(11) keeps only the HH:mm:ss part of the current time for the
                // report-time dialog.
                String now = DateFormatCache.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
                ReportTimeDialog d = new ReportTimeDialog(context, PraiseTimeRangeDialog.this,
                        now.substring(11)
                );
                d.show();

            }
        });

        find_doc_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PraiseTimeRangeDialog.this.context.startActivity(new Intent(context, FindDoctorActivity.class));
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads year, month and day from fixed positions in the label. The month is
                // lowered by one because DatePickerDialog counts months from zero, so a label
                // month of 05 opens on index 4. The max date blocks future days.
                String startTime = startTimeView.getText().toString();
                int year = Integer.parseInt(startTime.substring(0, 4));
                int month = Integer.parseInt(startTime.substring(5, 7)) - 1;
                int day = Integer.parseInt(startTime.substring(8, 10));
                DatePickerDialog dialog = new DatePickerDialog(
                        context, new DatePickerTargetListener(PraiseTimeRangeDialog.this),
                        year, month, day
                );
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();

            }
        });

        arrow_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left arrow: moves the range one day earlier, based on the date part of the start
                // label. With start on day D at 20:00:00 and end clock 08:00:00, it yields start
                // D-1 20:00:00 and end D 08:00:00; with clocks 00:00:00 and 23:59:59, both ends
                // land on D-1.
                String s = PraiseTimeRangeDialog.this.startTimeView.getText().toString();
                Date d = null;
                try {
                    d = DateFormatCache.parseDate(s.substring(0, 10), "yyyy-MM-dd");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date dx = new Date(d.getTime() - 24 * 3600 * 1000);
                
                // d is midnight of the start day, so both midnights lie before now whenever the
                // start day is today or earlier; only a start day in the future is refused.
                if (dx.getTime() < System.currentTimeMillis() && d.getTime() < System.currentTimeMillis()) {
                    startTime = DateFormatCache.formatDate(dx, "yyyy-MM-dd") + " " + startClock;
                    
                    // The exact full-day clocks keep the range within one day; any other pair is
                    // treated as spanning midnight, so the end goes to the day after the new
                    // start.
                    if (startClock.equals("00:00:00") && endClock.equals("23:59:59"))
                        endTime = DateFormatCache.formatDate(dx, "yyyy-MM-dd") + " " + endClock;
                    else
                        endTime = DateFormatCache.formatDate(d, "yyyy-MM-dd") + " " + endClock;
                    
                    startTimeView.setText(startTime);
                    endTimeView.setText(endTime);
                    
                } else {
                    ToastUtils.showToast(context, "请不要超出当前日期");
                }
            }
        });
        arrow_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String s = PraiseTimeRangeDialog.this.startTimeView.getText().toString();
                Date d = null;
                try {
                    d = DateFormatCache.parseDate(s.substring(0, 10), "yyyy-MM-dd");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                try {
                    // Right arrow: dx is two days after the start day, which is the end day of an
                    // overnight range after the shift, and timex is tomorrow's midnight.
                    Date dx = new Date(d.getTime() + 24 * 3600 * 1000 * 2);
                    String endDay = DateFormatCache.formatDate(dx, "yyyy-MM-dd");
                    long timex = DateFormatCache
                            .parseDate(
                                    DateFormatCache.formatDate(new Date(), "yyyy-MM-dd"),
                                    "yyyy-MM-dd").getTime()
                            + 24 * 3600 * 1000;
                    
                    // A move is therefore allowed only while the start day is yesterday or
                    // earlier: a start on yesterday gives dx equal to timex and passes, while a
                    // start on today puts dx one day past timex and is refused.
                    if (dx.getTime() > timex) {
                        ToastUtils.showToast(context, "请不要超出当前日期");
                        return;
                    } else {
                        // The new start is the next day with the kept start clock; the end is that
                        // same day for the full-day clocks and otherwise the day after, endDay.
                        startTime = DateFormatCache.formatDate(new Date(d.getTime() + 24 * 3600 * 1000),
                                "yyyy-MM-dd")
                                + " "
                                + startClock;
                        
                        if (startClock.equals("00:00:00") && endClock.equals("23:59:59"))
                            endTime = DateFormatCache.formatDate(new Date(d.getTime() + 24 * 3600 * 1000),
                                    "yyyy-MM-dd")
                                    + " "
                                    + endClock;
                        else
                            endTime = endDay + " " + endClock;
                    }
                } catch (ParseException e) {
                    // A failed parse of today's date shows the same out-of-range message and
                    // leaves both labels unchanged.
                    ToastUtils.showToast(context, "请不要超出当前日期");
                    return;
                }
                
                startTimeView.setText(startTime);
                endTimeView.setText(endTime);
            }
        });
        // endTimeView is only looked up here, after the listeners that use it were created; they
        // run on later user input, by which time it is set.
        endTimeView = (TextView) findViewById(R.id.dialog_praise_end_time);
        // Labels show at most the first 19 characters, so any text after the seconds is dropped;
        // the clocks below still come from the untrimmed strings.
        startTimeView.setText((startTime.length() > 19 ? startTime.substring(0, 19) : startTime));

        startClock = startTime.substring(11, 19);
        endClock = endTime.substring(11, 19);


        endTimeView.setText((endTime.length() > 19 ? endTime.substring(0, 19) : endTime));

        adapter = new HeartWAdapter(context);
        // The list starts with the alarms; refreshAlternateList switches it to events later.
        loadPraiseList();
        listView.setAdapter(adapter);

        // a horizontal swipe over the list moves the time range one day back or forward
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new gesture resets the summed distance, so earlier swipes never carry
                        // over.
                        lastTouchX = event.getX();
                        swipeDistance = 0f;
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currX = event.getX();
                        // Summed on every move, so back-and-forth motion partly cancels out; a
                        // positive total means rightward.
                        swipeDistance = swipeDistance + (currX - lastTouchX);
                        lastTouchX = currX;
                        break;
                    case MotionEvent.ACTION_UP: {
                        long distanceInTime = System.currentTimeMillis() - touchDownTime;
                        // A swipe needs more than 100 ms between down and up and more than 200 px
                        // of net horizontal travel; a rightward swipe (val 0) goes back a day and
                        // a leftward one (val 1) goes forward a day.
                        if (distanceInTime > 100 &&
                                (swipeDistance > 200 || swipeDistance < -200)) {
                            int val = -1;
                            if (swipeDistance > 200) {
                                val = 0;
                            }
                            if (swipeDistance < -200) {
                                val = 1;
                            }
                            
                            String s = startTimeView.getText().toString();
                            try {
                                Date d = DateFormatCache.parseDate(s.substring(0, 10), "yyyy-MM-dd");
                                if (val == 0) {
                                    Date dx = new Date(d.getTime() - 24 * 3600 * 1000);
                                    // Mirrors the left arrow's check, inverted, to refuse a start
                                    // day in the future.
                                    if (dx.getTime() >= System.currentTimeMillis() || d.getTime() >= System
                                            .currentTimeMillis()) {
                                        ToastUtils.showToast(context, "请不要超出当前日期");
                                        // Returning true consumes the up event even when the move
                                        // is refused, so the list's own touch handling never sees
                                        // it.
                                        return true;
                                    }
                                    
                                    PraiseTimeRangeDialog.this.startTime = DateFormatCache.formatDate(dx, "yyyy-MM-dd")
                                            + " "
                                            + startClock;
                                    
                                    if (startClock.equals("00:00:00") && endClock.equals("23:59:59"))
                                        endTime = DateFormatCache.formatDate(dx, "yyyy-MM-dd") + " " + endClock;
                                    else
                                        endTime = DateFormatCache.formatDate(d, "yyyy-MM-dd") + " " + endClock;
                                    
                                } else if (val == 1) {
                                    Date dx = new Date(d.getTime() + 24 * 3600 * 1000 * 2);
                                    String endDay = DateFormatCache.formatDate(dx, "yyyy-MM-dd");
                                    
                                    long timex = DateFormatCache.parseDate(
                                            DateFormatCache.formatDate(new Date(), "yyyy-MM-dd"),
                                            "yyyy-MM-dd"
                                    ).getTime() + 24 * 3600 * 1000;
                                    
                                    // Same bound as the right arrow: the move is refused unless
                                    // the start day is yesterday or earlier.
                                    if (dx.getTime() > timex) {
                                        ToastUtils.showToast(context, "请不要超出当前日期");
                                        return true;
                                    } else {
                                        PraiseTimeRangeDialog.this.startTime = DateFormatCache.formatDate(
                                                new Date(d.getTime() + 24 * 3600 * 1000),
                                                "yyyy-MM-dd"
                                        ) + " " +
                                                startClock;
                                        
                                        if (startClock.equals("00:00:00") && endClock.equals("23:59:59"))
                                            endTime = DateFormatCache
                                                    .formatDate(new Date(d.getTime() + 24 * 3600 * 1000), "yyyy-MM-dd")
                                                    + " "
                                                    + endClock;
                                        else
                                            endTime = endDay + " " + endClock;
                                        
                                    }
                                }
                            } catch (ParseException e) {
                                // On a parse failure the fields keep their values, and the labels
                                // below are set again with those unchanged values.
                                e.printStackTrace();
                            }
                            
                            startTimeView.setText(PraiseTimeRangeDialog.this.startTime);
                            endTimeView.setText(PraiseTimeRangeDialog.this.endTime);
                            return true;
                        }
                    }
                }
                
                // Non-swipe events, including a short or small ACTION_UP, fall through unconsumed,
                // so list scrolling and clicks still work.
                return false;
            }
        });
        // Every change to the end label, from the arrows, a swipe or the date picker, sends
        // "com.jalnolia.UPDATE_ANALY_EXCEPTION" with the current start and end text. The start label is
        // set before the end label, so the start value it reads is already the new one.
        endTimeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                
                String startTime = startTimeView.getText().toString();
                String endTime = endTimeView.getText().toString();
                
                // The labels are the source of truth: the fields are resynced from them, so
                // changes that only touched the labels still reach the fields.
                PraiseTimeRangeDialog.this.startTime = startTime;
                PraiseTimeRangeDialog.this.endTime = endTime;
                
                context.sendBroadcast(new Intent("com.jalnolia.UPDATE_ANALY_EXCEPTION")
                        .putExtra("startTime", startTime)
                        .putExtra("endTime", endTime));
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                
            }
            
        });
        
    }
    
    /**
     * Clears the adapter first so repeated loads never duplicate rows, then reads the alarms list
     * directly from the shared user profile and shows each item's description.
     */
    private void loadPraiseList() {
        adapter.clearItems();
        items = BaseApplication.userProfile.alarms;
        for (int i = 0; i < items.size(); i++) {
            String description = items.get(i).getDescription();
            adapter.addItem(description);
        }
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Same as loadPraiseList, but fills the list from the profile's events.
     */
    private void loadAlternateList() {
        adapter.clearItems();
        items = BaseApplication.userProfile.events;
        for (int i = 0; i < items.size(); i++) {
            String description = items.get(i).getDescription();
            adapter.addItem(description);
        }
        adapter.notifyDataSetChanged();
    }
    
    public void setFullScreen() {
        // Sets only the full-screen flag; onCreate has already requested the missing title.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // dismiss rather than cancel, so a cancel listener is not called; the key still
            // reaches the default handling afterwards.
            this.dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Public entry point for switching the list from alarms to events; it must run after onCreate,
     * because the adapter is created there.
     */
    public void refreshAlternateList() {
        loadAlternateList();
    }
}
