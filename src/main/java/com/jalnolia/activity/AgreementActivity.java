/*
 * Shows a user agreement screen with yes and no options, each sending a broadcast ("AGREEMENT_YES"
 * or "AGREEMENT_NO") and then closing the screen. The back key is swallowed, so one of the two
 * must be chosen.
 */
package com.jalnolia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnolia.llxprofessional.special.R;

public class AgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resetting the configuration to defaults before setTitle and setContentView makes the
		// title and layout resolve against default settings, such as a font scale of 1, rather
		// than the device's current ones.
		Configuration config=new Configuration();
		config.setToDefaults();
		super.getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		setTitle(getResources().getText(R.string.user_agreement));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_agreement);
		TextView tvYes = (TextView) findViewById(R.id.agreement_yes);
		TextView tvNo = (TextView) findViewById(R.id.agreement_no);
		tvYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent("AGREEMENT_YES"));
				AgreementActivity.this.finish();
			}
		});

		tvNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent("AGREEMENT_NO"));
				AgreementActivity.this.finish();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes both the down and up back events, so the screen closes only
		// through the yes or no option.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
