/*
 * Binds each payment record to one item_pay_record row with its package id, time and amount. The
 * status becomes a label: "1" means finished, and any other value means waiting.
 */
package com.jalnolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.PaymentPackage;

import java.util.List;

/**
 * The rows of the payment records: package, time, amount and state. Keeps the list it is given,
 * which the screen changes in place.
 */
public class PayRecordAdapter extends BaseAdapter {

	private final Context context;

	private final List<PaymentPackage> records;

	public PayRecordAdapter(Context context, List<PaymentPackage> records) {
		this.context = context;
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is none to recycle; passing parent with false applies
		// the layout params without attaching the row yet.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.item_pay_record, parent, false);
		// Every field is set on each call, so a recycled row never keeps the previous record's
		// values.
		PaymentPackage record = records.get(position);
		((TextView) row.findViewById(R.id.item_pay_record_type)).setText(record.getPackageId());
		((TextView) row.findViewById(R.id.item_pay_record_time)).setText(record.getTime());
		((TextView) row.findViewById(R.id.item_pay_record_amount)).setText(record.getPayAmount());
		((TextView) row.findViewById(R.id.item_pay_record_status)).setText(context.getString(
				"1".equals(record.getStatus()) ? R.string.pay_finished : R.string.pay_waiting));
		return row;
	}
}
