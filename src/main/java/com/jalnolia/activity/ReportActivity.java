package com.jalnolia.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.AppConfig;
import com.jalnolia.llxprofessional.special.R;

/**
 * The health report of a day (extra "time", yyyy-MM-dd) from the report platform, made by the
 * machine (extra "from" 0) or a doctor (1).
 */
public class ReportActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		WebView page = (WebView) findViewById(R.id.report_webview);
		// The parts are joined unencoded and with no separator, so reportUrl must end where the
		// path starts. "from" defaults to 0, the machine's report.
		page.loadUrl(AppConfig.getInstance().getReportUrl() + "report!openHealthChecksReport.action?report.accountCode="
				+ BaseApplication.userProfile.accountCode + "&beginDate=" + getIntent().getStringExtra("time")
				+ "&report.from=" + getIntent().getIntExtra("from", 0));
	}
}
