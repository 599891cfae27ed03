/*
 * Lets the signed-in user change their password: three text fields are checked on the main thread,
 * then a background thread sends the MD5 hashes of the old and new passwords to the data store's
 * "updatePassWord" call and parses the JSON reply. The thread reports back by sending successCode
 * or failureCode to handler, which closes the progress dialog and shows the outcome. The click
 * listener fills oldPassword and newPassword before the thread starts, and the thread sets
 * resultCode before handler reads it. showLoadingDialog must run before the thread starts because
 * handler cancels progressDialog.
 */
package com.jalnolia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.LocalDataStore;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.Md5Util;
import com.jalnolia.util.ToastUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetPasswordActivity extends BaseActivity {

	private TextView sureButton;
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
	private String oldPassword;
	private String newPassword;
	private String confirmPassword;
	private String response;
	private BackAwareProgressDialogV2 progressDialog;
	private LocalDataStore localStore;
	private String resultCode;
	/**
	 * successCode and failureCode are the Message.what values sent through ToastUtils.sendMessage
	 * and matched in handleMessage.
	 */
	private final int successCode = 0;
	private final int failureCode = 1;
	private String accountName;
	/**
	 * Back while the dialog is showing only closes the dialog; the running UpdatePasswordTask is
	 * not stopped and will still post its result.
	 */
	BackAwareProgressDialogV2.OnBackPressedCallback dialogListener = new BackAwareProgressDialogV2.OnBackPressedCallback() {
		@Override
		public void onBackPressed() {
			progressDialog.cancel();
		}
	};
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_set_password);
		setContentView(R.layout.activity_setpassword);
		// savePassword writes into this store after the server accepts a change.
		localStore = new LocalDataStore(this, BaseActivity.storeKey);
		context = this;

		initViews();
		bindListeners();
		loadAccountName();
	}


    @Override
    public void showLoadingDialog() {
        // A new dialog is built on every call, so progressDialog always refers to the one the
        // pending handler message will cancel.
        progressDialog = new BackAwareProgressDialogV2(this,
                dialogListener);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(BaseApplication.appResources.getString(R.string.saving));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

	private void loadAccountName() {
		accountName = BaseApplication.userProfile.uploadPath;
	}

	private void initViews() {
		sureButton = (TextView) findViewById(R.id.spd_sure_button);
		oldPasswordInput = (EditText) findViewById(R.id.spd_old_password);
		newPasswordInput = (EditText) findViewById(R.id.spd_new_password);
		confirmPasswordInput = (EditText) findViewById(R.id.spd_sure_password);
	}

	private void bindListeners() {
		sureButton.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.spd_sure_button) {
				// Trimming means input made only of spaces counts as empty and is rejected below.
				oldPassword = oldPasswordInput.getText().toString().trim();
				newPassword = newPasswordInput.getText().toString().trim();
				confirmPassword = confirmPasswordInput.getText().toString()
						.trim();

				if (TextUtils.isEmpty(oldPassword)
						|| TextUtils.isEmpty(newPassword)
						|| TextUtils.isEmpty(confirmPassword)) {
					Toast.makeText(
							SetPasswordActivity.this,
							BaseApplication.appResources.getString(R.string.can_not_be_null),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!newPassword.equals(confirmPassword)) {
					Toast.makeText(
							SetPasswordActivity.this,
							BaseApplication.appResources.getString(R.string.different_password),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Bounds are inclusive: "abc123" (6 characters) passes, while 5 or 19 characters
				// show password_length. One length check covers both fields because they were just
				// found equal.
				if (newPassword.length() < 6 || newPassword.length() > 18) {
					Toast.makeText(SetPasswordActivity.this,
							BaseApplication.appResources.getString(R.string.password_length),
							Toast.LENGTH_SHORT).show();
					return;
				}

				showLoadingDialog();
				new UpdatePasswordTask().start();
			}
		}
	};

	class UpdatePasswordTask extends Thread {
		public void run() {
			// Produces text such as ` [{accountCode:"A1",oldPwd:"<md5>",newPwd:"<md5>"}]`, so only
			// hashes of the passwords go into the request.
			String formatString = "accountCode:\"%s\",oldPwd:\"%s\",newPwd:\"%s\"";
			String params = " [{" + String.format(formatString,
					BaseApplication.userProfile.accountCode,
					Md5Util.md5(oldPassword), Md5Util.md5(newPassword)) + "}]";
			try {
				response = BaseApplication.getDataStore().sendInfo("updatePassWord", params,
						BaseApplication.getNetworkType());
				// No reply, an empty reply or the literal "Timeout" sends failureCode with no
				// text, which handler shows as server_do_not_response.
				if (null == response || "".equals(response) || "Timeout".equals(response)) {
					ToastUtils.sendMessage(handler, failureCode);
					return;
				}

				// The expected shape is [{"dataList":[{"retCode":"…","retMessage":"…"}]}]. A
				// missing key or a wrong type throws and ends in the catch below.
				JSONArray login = new JSONArray(response);
				JSONObject json = (JSONObject) login.get(0);
				JSONObject loginResponse = (JSONObject) ((JSONArray) json
						.get("dataList")).get(0);

				String message = (String) loginResponse.get("retMessage");
				resultCode = (String) loginResponse.get("retCode");

				// Only retCode "1" counts as success. Any other code passes the server's
				// retMessage as msg.obj so the user sees that text.
				if (resultCode.equals("1")) {
					savePassword(newPassword);
					ToastUtils.sendMessage(handler, successCode);
				} else {
					ToastUtils.sendMessage(handler, failureCode, message);
				}
			} catch (Exception ex) {
				ToastUtils.sendMessage(handler, failureCode);
			}
		}
	}

	/**
	 * 保存密码
	 * 
	 */
	private void savePassword(String passwd) {
		// Stores the unhashed new password and then the current time through localStore.save.
		localStore.save(BaseActivity.storeKey, passwd);
		Date date = new Date();
		localStore.save(BaseActivity.storeKey, date);
	}

	/**
	 * The Handler is built with the activity on the main thread, so handleMessage runs there and
	 * may touch the dialog, toasts and activity navigation.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			if (msg.what == successCode) {
				// On success the user goes back to SetActivity and this screen is finished.
				if (resultCode.equals("1")) {
					Toast.makeText(
							SetPasswordActivity.this,
							BaseApplication.appResources.getString(R.string.reset_pwd_success),
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(SetPasswordActivity.this,
							SetActivity.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(
							SetPasswordActivity.this,
							BaseApplication.appResources.getString(R.string.origin_password_wrong),
							Toast.LENGTH_SHORT).show();
				}
			}

			if (msg.what == failureCode) {
				// obj holds the server's retMessage when the server refused the change. It is null
				// after a timeout or a parse failure.
				if (msg.obj != null) {
					ToastUtils.showToast(SetPasswordActivity.this,
							msg.obj.toString());
				} else {
					ToastUtils.showToast(SetPasswordActivity.this,
							BaseApplication.appResources.getString(R.string.server_do_not_response));
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens SetActivity explicitly before the key event still reaches super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(SetPasswordActivity.this,
					SetActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void initWindow() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
