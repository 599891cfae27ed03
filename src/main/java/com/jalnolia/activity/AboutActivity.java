/*
 * Shows the about screen with the app's version in portrait orientation, and makes the back key go
 * to SetActivity by starting it and finishing this screen.
 */
package com.jalnolia.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.llxprofessional.special.R;

public class AboutActivity extends BaseActivity {
	private TextView versionView;
	private TextView officialWebsiteView;
	
	//汇报平台地址
	private String reportUrl="http://reports.example:8080/portal/report/report!openHealthChecksReport.action?" +
			"report.id=7118&report.accountCode=102&beginDate=2015-01-19#";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_about);
		setContentView(R.layout.activity_about);
		versionView=(TextView)findViewById(R.id.about_version_tw);
		// versionName is not declared here; it is inherited from BaseActivity, so this screen
		// shows whatever that class sets.
		versionView.setText(versionName);
		officialWebsiteView=(TextView)findViewById(R.id.official_website);
		officialWebsiteView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
			
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starting SetActivity and finishing this one makes back land on SetActivity even if it
		// was not beneath this screen on the stack; the event still reaches the superclass
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(AboutActivity.this,
					SetActivity.class));
			AboutActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void initWindow() {
		// Portrait is requested through BaseActivity's initWindow override rather than in
		// onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	}
}
