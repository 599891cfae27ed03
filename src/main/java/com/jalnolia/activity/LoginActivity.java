/*
 * Runs the login screen. The button checks both fields and asks for the agreement once, then
 * login() sends the account and hashed password. WeChat's sign-in arrives as broadcasts that end
 * in the same request() call. request() calls the backend on a worker thread and reports to the
 * main-thread handler, which opens BindECGDeviceActivity when the profile has no device address
 * and MainActivity otherwise. Both receivers are registered in onCreate and removed in onDestroy,
 * so they live exactly as long as the screen.
 */
package com.jalnolia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.base.BaseActivity;
import com.jalnolia.config.AppConfig;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.Md5Util;
import com.jalnolia.util.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The start screen: logs the user in through the backend, after the user agreement is accepted,
 * or with WeChat's sign-in, then opens the hub, or the binding of a device when the account has
 * none.
 */
public class LoginActivity extends BaseActivity {

	private static final int LOGIN_SUCCESS = 1;

	private static final int LOGIN_FAIL = 2;

	private static final String WX_ACTION = "com.jalnolia.llxprofessional.special.";

	private EditText accountText;

	private EditText passwordText;

	private boolean agreed;

	/**
	 * Runs on the main looper, so the worker thread in request() reaches the UI only through it;
	 * every message first closes the loading dialog.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			dismissLoadingDialog();
			if (msg.what == LOGIN_SUCCESS) {
				// An empty deviceAddress means no device is bound yet; extra from 0 tells the
				// binding screen it was opened from login, while SetActivity passes 1.
				if (BaseApplication.userProfile.deviceAddress.isEmpty()) {
					startActivity(new Intent(LoginActivity.this, BindECGDeviceActivity.class).putExtra("from", 0));
				} else {
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
				}
				// Finishing removes the login screen, so back from the next screen does not return
				// here.
				finish();
			} else {
				// LOGIN_FAIL carries the text to show in msg.obj.
				ToastUtils.showToast(LoginActivity.this, (String) msg.obj);
			}
		}
	};

	/**
	 * Only AGREEMENT_YES counts as consent; the filter also admits AGREEMENT_NO, which lands in
	 * the else branch with the refusal toast.
	 */
	private final BroadcastReceiver agreementReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("AGREEMENT_YES".equals(intent.getAction())) {
				// Setting agreed before login() means later taps of the login button skip the
				// agreement screen for as long as this activity lives.
				agreed = true;
				login();
			} else {
				ToastUtils.showToast(LoginActivity.this, getString(R.string.agreement_refused));
			}
		}
	};

	/** WeChat's answers, through WXEntryActivity. */
	private final BroadcastReceiver weChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is WX_ACTION plus a suffix, so only the four prefixed actions registered
			// in onCreate reach this receiver.
			if ((WX_ACTION + "SHOW_LOAD_DIALOG").equals(intent.getAction())) {
				showLoadingDialog();
			} else if ((WX_ACTION + "THIRD_LOGIN_WX").equals(intent.getAction())) {
				// JSONObject.quote escapes each value and wraps it in quotes, so a nickname
				// holding a quote or backslash still leaves the request text well formed; the keys
				// stay unquoted.
				request("wxLogin", "[{openid:" + JSONObject.quote(intent.getStringExtra("id")) + ",nickname:"
						+ JSONObject.quote(intent.getStringExtra("nickname")) + "}]");
			} else {
				// Reached by either of the two failure actions, the one for user info and the one
				// for access.
				dismissLoadingDialog();
				ToastUtils.showToast(LoginActivity.this, getString(R.string.wx_login_fail));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		accountText = (EditText) findViewById(R.id.login_account);
		passwordText = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty account or password is refused before any agreement check or network
				// work.
				if (accountText.getText().length() == 0 || passwordText.getText().length() == 0) {
					ToastUtils.showToast(LoginActivity.this, getString(R.string.can_not_be_null));
				} else if (!agreed) {
					startActivity(new Intent(LoginActivity.this, AgreementActivity.class));
				} else {
					login();
				}
			}
		});
		IntentFilter filter = new IntentFilter("AGREEMENT_YES");
		filter.addAction("AGREEMENT_NO");
		registerReceiver(agreementReceiver, filter);
		findViewById(R.id.login_wechat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request goes to the WeChat app; its answer comes back later as broadcasts,
				// not as a return value here.
				IWXAPI api = WXAPIFactory.createWXAPI(LoginActivity.this, AppConfig.getInstance().getWxAppId(), true);
				api.registerApp(AppConfig.getInstance().getWxAppId());
				SendAuth.Req request = new SendAuth.Req();
				request.scope = "snsapi_userinfo";
				request.state = "login";
				api.sendReq(request);
			}
		});
		IntentFilter weChat = new IntentFilter(WX_ACTION + "SHOW_LOAD_DIALOG");
		// Three answers share the prefix: one success and two kinds of failure, all handled by
		// weChatReceiver.
		for (String answer : new String[] { "THIRD_LOGIN_WX", "THIRD_LOGIN_WX_FAIL_BY_INFO", "THIRD_LOGIN_WX_FAIL_BY_ACCESS" }) {
			weChat.addAction(WX_ACTION + answer);
		}
		registerReceiver(weChatReceiver, weChat);
	}

	@Override
	protected void onDestroy() {
		// Both receivers were registered against this activity in onCreate, so they must be
		// removed before it is destroyed.
		unregisterReceiver(agreementReceiver);
		unregisterReceiver(weChatReceiver);
		super.onDestroy();
	}

	private void login() {
		showLoadingDialog();
		// The account is trimmed but the password is hashed exactly as typed, so spaces in it
		// count; the MD5 text is placed between quotes without escaping.
		request("login", "[{userName:" + JSONObject.quote(accountText.getText().toString().trim())
				+ ",password:\"" + Md5Util.md5(passwordText.getText().toString()) + "\"}]");
	}

	/** Logs in through the backend action; its reply is the login user's profile. */
	private void request(final String action, final String request) {
		// The backend call blocks, so it runs on a new thread; results go back only through
		// handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reply = BaseApplication.getDataStore().sendInfo(action, request,
						BaseApplication.getNetworkType());
				// On a true result the shared profile and MainActivity's static state are filled
				// in before the handler opens the next screen.
				if (BaseApplication.saveLoginUser(reply)) {
					// What no parser of the reply sets: online mode, the viewed user, the language,
					// and the newest version (newVersion) with its package's address (versionMark).
					BaseApplication.userProfile.offlineMode = 0;
					// username is the user whose data the hub shows; at login it is the account
					// itself.
					BaseApplication.userProfile.username = BaseApplication.userProfile.userName;
					MainActivity.offlineMode = false;
					MainActivity.languageCode = Locale.getDefault().getLanguage();
					latestVersionCode = Integer.parseInt(BaseApplication.userProfile.color);
					downloadUrl = BaseApplication.userProfile.gearbox;
					ToastUtils.sendMessage(handler, LOGIN_SUCCESS);
				} else {
					// A reply of exactly "Timeout" selects the no-response message; any other
					// failure gets the general login-failure text.
					ToastUtils.sendMessage(handler, LOGIN_FAIL, getString("Timeout".equals(reply)
							? R.string.server_do_not_response : R.string.login_fail));
				}
			}
		}).start();
	}
}
