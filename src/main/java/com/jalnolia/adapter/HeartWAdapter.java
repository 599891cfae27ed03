/*
 * Shows a list of plain strings, one row each. addItem and clearItems change the list. getView
 * builds a new TextView for every row, ignoring the recycled view, with text centred vertically at
 * size 20 over the simpleline background.
 */
package com.jalnolia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnolia.llxprofessional.special.R;

import java.util.ArrayList;

public class HeartWAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> items;

    public HeartWAdapter(Context context) {
        this.context = context;
        items = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void addItem(String item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // setTextSize(float) reads the value in scaled pixels, so 20 follows the user's font
        // scale.
        tv.setTextSize(20);
        tv.setBackgroundResource(R.drawable.simpleline);
        tv.setText(items.get(position));
        return tv;
    }

    @Override
    public Object getItem(int position) {
        // No item object or id is exposed here, so callers must work from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
