/*
 * Shows each item as one padded, white-on-dark-grey TextView built in code, with no layout file.
 */
package com.jalnolia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnolia.model.EcgDeviceItem;

import java.util.List;

/**
 * One line of text a row: the maker's name of each EcgDeviceItem, or the string itself.
 */
public class ListAdapter extends BaseAdapter {

	private final Context context;

	private final List<?> items;

	/**
	 * When true, rows show item.toString(); when false, each item is cast to EcgDeviceItem and its
	 * factory name is shown.
	 */
	private final boolean plainText;

	/**
	 * Device lists always use the factory-name mode.
	 */
	public ListAdapter(Context context, List<EcgDeviceItem> devices) {
		this.context = context;
		this.items = devices;
		this.plainText = false;
	}

	public ListAdapter(Context context, List<String> texts, boolean plainText) {
		this.context = context;
		this.items = texts;
		this.plainText = plainText;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView; otherwise a new one is built.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		// Padding is in pixels and text size in sp, the units these setters use by default.
		row.setPadding(24, 24, 24, 24);
		row.setTextSize(18);
		row.setTextColor(Color.WHITE);
		row.setBackgroundColor(Color.DKGRAY);
		Object item = items.get(position);
		row.setText(plainText ? item.toString() : ((EcgDeviceItem) item).getFactoryName());
		return row;
	}
}
