/*
 * Full-screen dialog that lists the sensor samples passed to its constructor, one text row per
 * sample with the formatted time and the value, through a HeartWAdapter built in onCreate; Back
 * cancels it.
 */
package com.jalnolia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.jalnolia.adapter.HeartWAdapter;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.SensorSample;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PraiseHistoryDialog extends Dialog {

    private Context context;
    private ListView listView;

    private HeartWAdapter adapter;
    private ArrayList<SensorSample> records;

    protected PraiseHistoryDialog(Context context, ArrayList<SensorSample> records) {
        super(context);
        this.context = context;
        this.records = records;
    }

    /**
     * Appends one row per record in list order, then notifies the adapter once; an empty list
     * leaves the adapter empty. It must run after onCreate has created the adapter.
     */
    private void showRecords() {
        for (int i = 0; i < records.size(); i++) {
            SensorSample s = records.get(i);
            String text = "时间：" + formatTime(s.timestamp)
                    + "，心率：" + s.value;
            adapter.addItem(text);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns epoch milliseconds into "yyyy-MM-dd HH:mm:ss" with a new formatter on each call; the
     * default time zone applies, so the same value shows a different clock time on devices in
     * other zones.
     */
    private String formatTime(long time) {
        String t;
        Date date = new Date();
        date.setTime(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        t = sdf.format(date);
        return t;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate but before setContentView, which is still early enough for
        // requestWindowFeature.
        setFullScreen();

        setContentView(R.layout.dialog_praise);
        listView = (ListView) findViewById(R.id.dialog_praise_listivew);
        adapter = new HeartWAdapter(context);
        showRecords();
        listView.setAdapter(adapter);

    }

    public void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // cancel rather than dismiss, so any cancel listener fires; the key is then still passed
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

}
