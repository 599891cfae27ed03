/*
 * Shows one line of text: the bound-device label joined to the device address kept in
 * BaseApplication's user profile, read once when the screen is created.
 */
package com.jalnolia.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;

/**
 * The device message: the device bound to the account.
 */
public class DeviceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		((TextView) findViewById(R.id.device_message)).setText(getString(R.string.bound_device)
				+ BaseApplication.userProfile.deviceAddress);
	}
}
