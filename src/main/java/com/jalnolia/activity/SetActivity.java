/*
 * Opens one settings screen per tapped entry, chosen by view id; every child of set_entries shares
 * this listener.
 */
package com.jalnolia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;

/**
 * The settings: password, version update, about, files waiting for upload, the subscription page,
 * the USB recorder and the binding of another device.
 */
public class SetActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		ViewGroup entries = (ViewGroup) findViewById(R.id.set_entries);
		for (int i = 0; i < entries.getChildCount(); i++) {
			// A new entry in the layout needs only a matching case in onClick.
			entries.getChildAt(i).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.set_password:
				startActivity(new Intent(this, SetPasswordActivity.class));
				break;
			case R.id.set_update_version:
				startActivity(new Intent(this, UpdateVersionActivity.class));
				break;
			case R.id.set_about:
				startActivity(new Intent(this, AboutActivity.class));
				break;
			case R.id.set_upload:
				startActivity(new Intent(this, UploadActivity.class));
				break;
			case R.id.set_subscribe:
				// The subscription page's address is taken from the profile's description field
				// and handed to WebViewActivity under extra URL.
				startActivity(new Intent(this, WebViewActivity.class).putExtra("URL", BaseApplication.userProfile.description));
				break;
			case R.id.set_configurator:
				startActivity(new Intent(this, ConfiguratorActivity.class));
				break;
			case R.id.set_bind_device:
				// Extra from 1 marks the binding screen as opened from settings; LoginActivity
				// opens it with 0.
				startActivity(new Intent(this, BindECGDeviceActivity.class).putExtra("from", 1));
				break;
		}
	}
}
