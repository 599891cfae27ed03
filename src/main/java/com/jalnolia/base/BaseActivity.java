/*
 * Base for the app's activities. onCreate locks the screen to portrait and drops the title bar. It
 * then records the screen size, display height and package version into static fields, resets the
 * resource configuration to defaults, and builds an AccountChecker for the current account before
 * calling the platform's onCreate. The static fields are shared app-wide, so every activity
 * creation overwrites them. A spinner dialog for long waits is opened by showLoadingDialog and
 * closed by dismissLoadingDialog.
 */
package com.jalnolia.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import com.jalnolia.config.AccountChecker;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.llxprofessional.special.R;

public class BaseActivity extends Activity {

	public static double screenWidth;

	public static double screenHeight;

	public static boolean enableFlag = true;

	public static String versionName;

	public static int versionCode;

	private BackAwareProgressDialogV2 loadingDialog = null;

	public static String label;

	/** Names under which LocalDataStore keeps the password and the recorder's settings. */
	public static String storeKey = "user_password";

	public static String localStoreKey = "device_settings";

	/** The newest version of the app and the address of its package, as the backend reports them. */
	public static int latestVersionCode;

	public static String downloadUrl;

	public static int displayHeight;

	public static int pendingId = -1;

	public static int pendingCode = -1;

	public static String pendingTag;

	public static int pendingCount;

	public static int unusedCount;

	public static String manufacturer = Build.MANUFACTURER;

	public AlertDialog alertDialog;

	/**
	 * Handed to each loading dialog. A back press closes the dialog through dismissLoadingDialog,
	 * which also clears the stored reference.
	 */
	private BackAwareProgressDialogV2.OnBackPressedCallback cancelCallback = new BackAwareProgressDialogV2.OnBackPressedCallback() {
		@Override
		public void onBackPressed() {
			dismissLoadingDialog();
		}
	};

	public AccountChecker activityHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window setup runs before super.onCreate and before any content view, since
		// requestWindowFeature must come before content is added.
		initWindow();
		loadScreenMetrics();
		BaseActivity.loadVersionInfo();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Holds the same pixel height as screenHeight, kept as an int.
		BaseActivity.displayHeight = dm.heightPixels;
		// A default Configuration, which includes a font scale of 1, replaces the current one, so
		// the system font-size setting does not change this activity's resources.
		Configuration config = new Configuration();
		config.setToDefaults();
		super.getResources().updateConfiguration(config,
				getResources().getDisplayMetrics());
		// Reads userProfile.account at creation time. Before saveLoginUser has filled it, or after
		// clearUserProfile, that account is null.
		activityHelper = new AccountChecker(this,
				BaseApplication.userProfile.account);

		super.onCreate(savedInstanceState);
	}

	/**
	 * Reads this app's own package info through the application context, so no activity is needed.
	 * If the lookup fails, versionName stays null and versionCode stays 0.
	 */
	public static void loadVersionInfo() {
		PackageManager pm = BaseApplication.appContext.getPackageManager();
		String vName = null;
		int vCode = 0;
		try {
			PackageInfo pi = pm.getPackageInfo(
					BaseApplication.appContext.getPackageName(), 0);
			// 版本名
			vName = pi.versionName;
			// 版本号
			vCode = pi.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		BaseActivity.versionName = vName;
		BaseActivity.versionCode = vCode;
	}

	public void initWindow() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉Activity的TITLE
	}

	/**
	 * Refreshed on every activity creation from the current default display.
	 */
	public void loadScreenMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		BaseActivity.screenWidth = (double) dm.widthPixels;
		BaseActivity.screenHeight = (double) dm.heightPixels;
	}

	public boolean isOnline() {
		// True when the account's upload mode is 1 (upload only over Wi-Fi); any other mode
		// counts as offline.
		return activityHelper.getUploadMode() == 1;
	}

	/**
	 * Each call builds a new dialog and replaces the stored one, so dismissLoadingDialog reaches
	 * only the most recent one.
	 */
	public void showLoadingDialog() {

		this.loadingDialog = new BackAwareProgressDialogV2(this, cancelCallback);
		this.loadingDialog.setProgressStyle(BackAwareProgressDialogV2.STYLE_SPINNER);// 设置对话框的风格
		this.loadingDialog.setMessage(BaseApplication.appResources
				.getString(R.string.upload_data_wait));
		this.loadingDialog.setIndeterminate(false);
		this.loadingDialog.setCancelable(false);
		this.loadingDialog.show();
	}

	/**
	 * Calling this again, or with no dialog shown, does nothing, because the field is nulled after
	 * cancel.
	 */
	public void dismissLoadingDialog() {
		if (this.loadingDialog != null) {
			this.loadingDialog.cancel();
			this.loadingDialog = null;
		}
	}

}
