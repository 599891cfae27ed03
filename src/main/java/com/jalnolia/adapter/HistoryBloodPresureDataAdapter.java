/*
 * Shows a blood pressure history, one row per HeartRecord with date, time, upper and floor
 * pressure and heart rate. The list is held by reference, and a null list counts as zero rows.
 * Rows are reused through a holder kept in the view tag. Each pressure is black inside its range
 * and red outside it.
 */
package com.jalnolia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnolia.model.HeartRecord;
import com.jalnolia.llxprofessional.special.R;

import java.util.List;

public class HistoryBloodPresureDataAdapter extends BaseAdapter {

    Context context;
    List<HeartRecord> records;

    public HistoryBloodPresureDataAdapter(Context context, List<HeartRecord> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        if (records != null) {
            return records.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BloodPressureViewHolder holder;
        
        if (view == null) {
            holder = new BloodPressureViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.history_blood_presure_data_item, null, false);
            holder.dateView = (TextView) view.findViewById(R.id.history_blood_presure_data_item_date_tv);
            holder.timeView = (TextView) view.findViewById(R.id.history_blood_presure_data_item_time_tv);
            holder.systolicView = (TextView) view.findViewById(R.id.history_blood_presure_data_item_hp_tv);
            holder.diastolicView = (TextView) view.findViewById(R.id.history_blood_presure_data_item_lp_tv);
            holder.heartRateView = (TextView) view.findViewById(R.id.history_blood_presure_data_item_hr_tv);

            view.setTag(holder);
        } else {
            holder = (BloodPressureViewHolder) view.getTag();
        }

        // The date is characters 0 to 9 and the time is characters 11 to 18 of the timestamp, so a
        // string shorter than 19 characters throws.
        holder.dateView.setText(records.get(position).getTime().substring(0, 10));
        holder.timeView.setText(records.get(position).getTime().substring(11, 19));
        // The black range for the upper value is 90 to 140 inclusive. For example, 140 and 90 are
        // black, while 141 and 89 are red.
        if (records.get(position).getUpper() <= 140 && records.get(position).getUpper() >= 90) {
            holder.systolicView.setTextColor(Color.BLACK);
        } else {
            holder.systolicView.setTextColor(context.getResources().getColor(R.color.red));
        }
        // The black range for the floor value is 60 to 90 inclusive. For example, 90 is black and
        // 59 or 91 is red.
        if (records.get(position).getFloor() <= 90 && records.get(position).getFloor() >= 60) {
            holder.diastolicView.setTextColor(Color.BLACK);
        } else {
            holder.diastolicView.setTextColor(context.getResources().getColor(R.color.red));
        }
        // Appending "" turns each number into text, because a bare int passed to setText is read
        // as a resource id.
        holder.systolicView.setText(records.get(position).getUpper() + "");
        holder.diastolicView.setText(records.get(position).getFloor() + "");
        holder.heartRateView.setText(records.get(position).getHeart() + "");
        return view;
    }

    /**
     * The holder keeps the five text views of one row so a recycled row skips findViewById.
     */
    class BloodPressureViewHolder {
        TextView timeView;
        TextView systolicView;
        TextView diastolicView;
        TextView heartRateView;
        TextView dateView;
    }

}
