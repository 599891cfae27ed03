/*
 * Shows a dialog for editing the measurement interval and saves it to the server on a worker
 * thread. The save button checks that the text parses as an integer, starts SaveIntervalThread and
 * shows a progress dialog; a back press on that dialog interrupts the thread. The thread reports
 * through endSave. On success it first broadcasts the new interval on
 * MainActivity.bpIntervalAction, and endSave then closes this dialog.
 */
package com.jalnolia.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnolia.activity.MainActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.ToastUtils;

import org.json.JSONArray;

public class MeasureIntervalDialog extends Dialog {
	Context context;
	BackAwareProgressDialogV2 loadingDialog;
	/**
	 * Initial text for the edit box; each save click overwrites it with the typed text, and
	 * SaveIntervalThread reads it from there.
	 */
	String interval;
	String label;
	SaveIntervalThread saveThread;
	/**
	 * Blocks a second save while one is still in flight. It is reset when the save ends, whether
	 * or not it succeeded.
	 */
	boolean firstSave = true;

	public MeasureIntervalDialog(Context context, String interval, String label) {
		super(context);
		this.context = context;
		this.interval = interval;
		this.label = label;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupWindow must run before setContentView, because requestWindowFeature is accepted
		// only before content is set.
		setupWindow();
		setContentView(R.layout.popwindow_bp_set);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initViews();

	}

	private void initViews() {
		final EditText intervalEdit = (EditText) findViewById(R.id.popwindow_bp_interval_tv);
		TextView cancel = (TextView) findViewById(R.id.popwindow_bp_cancel_tv);
		TextView save = (TextView) findViewById(R.id.popwindow_bp_save_tv);

		intervalEdit.setText(interval);
		// Places the cursor after the existing text.
		intervalEdit.setSelection(intervalEdit.getText().toString().length());

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissSelf();
			}
		});

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				interval = intervalEdit.getText().toString();
				// An empty field shows one toast, and text such as 12a or 1.5 fails
				// Integer.parseInt and shows another; neither starts a save.
				if (interval != null && !"".equals(interval)) {
					try {
						Integer.parseInt(interval);
					} catch (Exception e) {
						ToastUtils.showToast(context, "请输入有效的测量间隔");
						return;
					}

					// 设置测量间隔
					if (firstSave) {
						// The click runs on the main thread and endSave posts to the main looper,
						// so loadingDialog is already assigned when endSave's runnable runs.
						saveThread = new SaveIntervalThread();
						saveThread.start();

						loadingDialog = new BackAwareProgressDialogV2(context,
								new BackAwareProgressDialogV2.OnBackPressedCallback() {

									@Override
									public void onBackPressed() {
										// Back closes only the progress dialog and interrupts the
										// thread; firstSave stays false until the thread reaches
										// endSave.
										loadingDialog.cancel();
										if (saveThread != null) {
											saveThread.interrupt();
										}
									}
								});
						loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						loadingDialog.setMessage("正在保存,请稍候.....");
						loadingDialog.setIndeterminate(false);
						loadingDialog.show();
						firstSave = false;
					}
				} else {
					ToastUtils.showToast(context, "测量间隔不能为空");
				}
			}
		});

	}

	private void dismissSelf() {
		cancel();
	}

	private void setupWindow() {
		Window dialogWindow = getWindow();
		// 设置dialog背景透明
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// fullScreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	class SaveIntervalThread extends Thread {
		@Override
		public void run() {

			// The JSON is put together by hand, so the keys are unquoted. Any quote character in
			// the interval or userName would break the payload.
			String content = "{oximetry:{status:\"0\",oximetryTime:\"" + interval + "\"}}";
			String info = "[{userName:\"" + BaseApplication.userProfile.userName + "\",loginUser:\""
					+ BaseApplication.userProfile.userName + "\",content:" + content + "}]";
			try {
				String ret = BaseApplication.getDataStore().sendInfo("saveAccountSetting", info,
						BaseApplication.getNetworkType());
				// Success needs a reply that parses as an array whose first object has outFlag 1.
				// A reply such as [{outFlag:"0"}] reports a failure, and a non-JSON reply ends in
				// the catch.
				if (ret == null || ret.equals("Timeout")) {
					endSave("更新失败,服务器/网络异常");
					return;
				} else {
					JSONArray outInfo = new JSONArray(ret);

					String result = outInfo.getJSONObject(0).get("outFlag").toString();
					if ("1".equals(result)) {
						// 通知界面更新测量间隔
						context.sendBroadcast(new Intent(MainActivity.bpIntervalAction).putExtra("interval",
								interval));
					} else {
						endSave("更新失败");
						return;
					}
				}
				// Reached only after the broadcast for outFlag 1.
				endSave(null);
			} catch (Exception e) {
				e.printStackTrace();
				endSave("更新失败");
			}
		}
	}

	/**
	 * On the main thread: shows the failure and keeps this dialog open for another try, or closes
	 * it after a save; the loading ends and saving is allowed again.
	 */
	private void endSave(final String failure) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (failure != null) {
					ToastUtils.showToast(context, failure);
				} else {
					dismissSelf();
				}
				if (loadingDialog != null) {
					loadingDialog.cancel();
					loadingDialog = null;
				}
				firstSave = true;
			}
		});
	}
}
