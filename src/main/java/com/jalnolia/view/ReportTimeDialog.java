/*
 * Lets the user pick an hour and minute for the report time and uploads it as "HH:mm" on a
 * background thread, with a progress box shown. uploadHandler gets code 1 on success and 0 on
 * failure. On success it rewrites the start and end labels and clocks of the given time range
 * dialog, on the date already in its start label, and closes itself. On failure it shows a toast
 * and stays open for another try.
 */
package com.jalnolia.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalnolia.activity.MainActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.dialog.PraiseTimeRangeDialog;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.ToastUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportTimeDialog extends Dialog {
	NumberPicker hourPicker;
	NumberPicker minutePicker;
	int hour;
	int minute;
	Context context;
	/**
	 * Must begin "HH:mm": chars 0-1 give the hour and 3-4 the minute, so "08:30:00" gives 8 and
	 * 30.
	 */
	String time;
	PraiseTimeRangeDialog timeRow;

	public ReportTimeDialog(Context context, PraiseTimeRangeDialog timeRow, String time) {
		super(context);
		this.context = context;
		this.time = time;
		this.timeRow = timeRow;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_number_picker);

		initPickers();
	}

	void initPickers() {
		hourPicker = (NumberPicker) findViewById(R.id.dialog_number_picker_hour);
		// The pickers' minimum stays at the default 0, giving hours 0-23 and minutes 0-59.
		hourPicker.setMaxValue(23);
		hourPicker.setValue(Integer.parseInt(time.substring(0, 2)));

		minutePicker = (NumberPicker) findViewById(R.id.dialog_number_picker_minute);
		minutePicker.setMaxValue(59);
		minutePicker.setValue(Integer.parseInt(time.substring(3, 5)));

		((TextView) findViewById(R.id.dialog_number_picker_ensure_tv))
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stored in fields because both uploadRunnable and uploadHandler read
						// them.
						hour = hourPicker.getValue();
						minute = minutePicker.getValue();
						showProgress();
						new Thread(uploadRunnable).start();
					}
				});
	}
	
	Runnable uploadRunnable = new Runnable() {
		@Override
		public void run() {
			final StringBuilder builder = new StringBuilder();
			// Pads to two digits: 7 gives "07" and 12 gives "12", so 7:05 is sent as "07:05".
			builder.append((hour >= 10 ? hour : "0" + hour)).append(":");
			builder.append((minute >= 10 ? minute : "0" + minute));
			
			String content = "[{language:\"" + MainActivity.languageCode + "\",userName:\"" + BaseApplication.userProfile.userName + "\",reportTime:\"" + builder.toString() + "\"}]";
			String responseString = null;
			// Any exception is dropped and leaves responseString null, which is reported as
			// failure.
			try {
				responseString = BaseApplication
						.getDataStore().sendInfo(
								"updateUserReportTime", content,
								BaseApplication.getNetworkType());
			} catch (Exception e) {
			}
			if (responseString == null) {
				ToastUtils.sendMessage(uploadHandler, 0);
			} else {
				try {
					final JSONArray array = new JSONArray(responseString);
					final JSONObject object = (JSONObject) array.get(0);
					// Only outFlag "1" counts as success; a missing flag reads as "" and counts as
					// failure.
					String result = object.optString("outFlag");
					if ("1".equals(result)) {
						ToastUtils.sendMessage(uploadHandler, 1);
					} else {
						ToastUtils.sendMessage(uploadHandler, 0);
					}
				} catch (JSONException e) {
					ToastUtils.sendMessage(uploadHandler, 0);
				}
			}
		}
	};

	private BackAwareProgressDialogV2 progressDialog;

	/**
	 * 显示进度框
	 */
	private void showProgress() {
		// Built on first use and dropped by hideProgress, so each upload after a hide gets a new
		// box.
		if (progressDialog == null) {
			progressDialog = new BackAwareProgressDialogV2(
					context,
					progressCancelCallback);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(BaseApplication.appContext
					.getString(R.string.upload_data_wait));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	private BackAwareProgressDialogV2.OnBackPressedCallback progressCancelCallback = new com.jalnolia.dialog.BackAwareProgressDialogV2.OnBackPressedCallback() {
		@Override
		public void onBackPressed() {
			hideProgress();
		}
	};
	
	Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgress();
				ToastUtils.showToast(
						context,
						BaseApplication.appContext
								.getString(R.string.upload_fail));
			} else if (msg.what == 1) {
				hideProgress();
				final StringBuilder builder = new StringBuilder();
				builder.append((hour >= 10 ? hour : "0" + hour)).append(":");
				// The start clock always ends in ":00", for example "07:05:00".
				builder.append((minute >= 10 ? minute : "0" + minute)).append(":").append("00");
				
				// The first 10 characters of the start label are taken as the date in "yyyy-MM-dd"
				// form.
				final String dateStr = timeRow.startTimeView.getText().toString().substring(0, 10);
				Date date = null;
				try {
					date = DateFormatCache.parseDate(dateStr, "yyyy-MM-dd");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				timeRow.startTimeView.setText(dateStr + " " + builder.toString());
				timeRow.startClock = builder.toString();
				
				// The end is one second before the start: 06:30 gives 23400 - 1 = 23399 seconds,
				// so hour 23399 / 3600 = 6 and minute (23399 % 3600) / 60 = 29, giving "06:29:59".
				int endTime = hour * 60 * 60 + minute * 60;
				endTime--;
				int endHour = endTime / 3600;
				int endMinute = (endTime % 3600) / 60;
				
				final StringBuilder endClockBuilder = new StringBuilder();
				endClockBuilder.append((endHour >= 10 ? endHour : "0" + endHour)).append(":");
				endClockBuilder.append((endMinute >= 10 ? endMinute : "0" + endMinute)).append(":").append("59");
				
				// For 00:00 the window is the whole same day, ending at 23:59:59; the next-day
				// clock built above is not used.
				if (hour == 0 && minute == 0) { // 23:59:59
					timeRow.endTimeView.setText(dateStr + " " + "23:59:59");
					timeRow.endClock = "23:59:59";
				} else {
					// Any other start moves the end to the next day, so the window covers 24
					// hours.
					final Date endDate = new Date(date.getTime() + 24L * 60 * 60 * 1000);
					timeRow.endTimeView.setText(DateFormatCache.formatDate(endDate, "yyyy-MM-dd") + " " + endClockBuilder.toString());
					timeRow.endClock = endClockBuilder.toString();
				}
				
				// Closes only after success; on failure the dialog stays open.
				cancel();
			}
		};
	};

}
