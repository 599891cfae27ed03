/*
 * Shows a blood oxygen history, one row per VitalSigns record with date, time, oxygen value and
 * heart rate. The list is held by reference, and a null list counts as zero rows. Rows are reused
 * through a holder kept in the view tag. The oxygen value is coloured by a threshold.
 */
package com.jalnolia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnolia.model.VitalSigns;
import com.jalnolia.llxprofessional.special.R;

import java.util.List;

public class HistoryBloodO2DataAdapter extends BaseAdapter {

    Context context;
    List<VitalSigns> records;

    public HistoryBloodO2DataAdapter(Context context, List<VitalSigns> records) {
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
        O2ViewHolder holder;
        
        if (view == null) {
            holder = new O2ViewHolder();
            // With attachToRoot false, inflate returns the row unattached so the list can add it
            // itself.
            view = LayoutInflater.from(context).inflate(R.layout.history_blood_o2_data_item, null, false);
            holder.dateView = (TextView) view.findViewById(R.id.history_blood_o2_data_item_date_tv);
            holder.timeView = (TextView) view.findViewById(R.id.history_blood_o2_data_item_time_tv);
            holder.o2View = (TextView) view.findViewById(R.id.history_blood_o2_data_item_o2_tv);
            holder.hrView = (TextView) view.findViewById(R.id.history_blood_o2_data_item_hr_tv);

            view.setTag(holder);
        } else {
            holder = (O2ViewHolder) view.getTag();
        }

        // Characters 0 to 9 of the timestamp are the date and 11 to 18 the time, so a string
        // shorter than 19 characters throws.
        holder.dateView.setText(records.get(position).getTime().substring(0, 10));
        holder.timeView.setText(records.get(position).getTime().substring(11, 19));
        // 95 or above is shown in black and anything lower in red, so 94 is red.
        if (records.get(position).getMinValue() >= 95) {
            holder.o2View.setTextColor(Color.BLACK);
        } else {
            holder.o2View.setTextColor(context.getResources().getColor(R.color.red));
        }
        // Appending "" turns the number into text. Passing a bare int to setText would be read as
        // a string resource id.
        holder.o2View.setText(records.get(position).getMinValue() + "");
        holder.hrView.setText(records.get(position).getHeart() + "");
        return view;
    }

    /**
     * The holder keeps the four text views of one row so a recycled row skips findViewById.
     */
    class O2ViewHolder {
        TextView timeView;
        TextView o2View;
        TextView hrView;
        TextView dateView;
    }

}
