/*
 * Shows the given ECG device items in a full-screen, title-less dialog on a transparent
 * background. Tapping an item copies its factory name into the activity's factoryText, and its
 * device names and organ id into the activity's fields, then cancels the dialog. The activity is
 * held through a weak reference.
 */
package com.jalnolia.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalnolia.activity.BindECGDeviceActivity;
import com.jalnolia.adapter.ListAdapter;
import com.jalnolia.model.EcgDeviceItem;
import com.jalnolia.llxprofessional.special.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class DeviceChooserDialog extends Dialog {
	Context context;
	ListAdapter adapter;
	List<EcgDeviceItem> devices;
	int selectedIndex = 0;
	/**
	 * Weak, so the dialog does not keep the activity alive; each click reads it through get().
	 */
	WeakReference<BindECGDeviceActivity> activityRef;

	public DeviceChooserDialog(Context context, List<EcgDeviceItem> devices,
			BindECGDeviceActivity activity) {
		super(context);
		this.context = context;
		this.devices = devices;
		this.activityRef = new WeakReference<BindECGDeviceActivity>(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, as Android requires for
		// requestWindowFeature.
		setupWindow();
		setContentView(R.layout.dialog_listview);

		adapter = new ListAdapter(context, devices);
		initList();
	}

	private void initList() {
		ListView listView = (ListView) findViewById(R.id.dialog_lv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position indexes the same devices list the adapter shows.
				DeviceChooserDialog.this.activityRef.get()
						.factoryText
						.setText(devices.get(position).getFactoryName());
				DeviceChooserDialog.this.activityRef.get().deviceNames = devices
						.get(position).getDeviceNames();
				DeviceChooserDialog.this.activityRef.get().organId = devices
						.get(position).getOrganId();
				dismissDialog();
			}
		});
	}

	private void dismissDialog() {
		cancel();
	}

	private void setupWindow() {
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the dialog and is still passed on to the default key handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

}
