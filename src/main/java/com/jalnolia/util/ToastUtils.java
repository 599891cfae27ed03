/*
 * Shows messages through one shared Toast that is created on first use and then reused, with its
 * text, duration and position reset on each call. Each toast is long, centred at the bottom, and
 * raised by a ninth of the display height. Separate helpers post messages to Handlers.
 */
package com.jalnolia.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;

public class ToastUtils {
	private static Toast toast;

	public static void showToast(String content) {
		if (toast == null) {
			toast = Toast.makeText(BaseApplication.appContext, content, Toast.LENGTH_LONG);
			if(BaseApplication.appResources.getString(R.string.not_have_much_ecg).equals(content)){
				// For example, a display height of 1920 raises the toast 213 px, and before the
				// height is known it is raised 100 px.
				if (BaseActivity.displayHeight != 0) {
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, BaseActivity.displayHeight/9);
				} else {
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 100);
				}
			}else{
				if (BaseActivity.displayHeight != 0) {
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, BaseActivity.displayHeight/9);
				} else {
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 100);
				}
			}
		} else {
			// The shared instance is updated in place rather than a new toast being created.
			toast.setText(content);
			toast.setDuration(Toast.LENGTH_LONG);
			if(BaseApplication.appResources.getString(R.string.not_have_much_ecg).equals(content)){
				// Toast从屏幕底部往上偏移屏幕高度的1/9，高度未知时偏移100
				if (BaseActivity.displayHeight != 0) {
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, BaseActivity.displayHeight/9);
				} else {
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 100);
				}
			}else{
				// Toast从屏幕底部往上偏移屏幕高度的1/9，高度未知时偏移100
				if (BaseActivity.displayHeight != 0) {
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, BaseActivity.displayHeight/9);
				} else {
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 100);
				}
			}
		}
	    toast.show();
	}

	public static void showToast(Context context, String content) {
		// The context argument is ignored, and the application context is always used.
		showToast(content);
	}

	/** Sends a message to the handler; safe to call from a worker thread. */
	public static void sendMessage(Handler handler, int what) {
		handler.sendEmptyMessage(what);
	}

	public static void sendMessage(Handler handler, int what, Object obj) {
		// obtainMessage takes a Message from the handler's pool with what and obj set, and
		// sendToTarget queues it on that same handler.
		handler.obtainMessage(what, obj).sendToTarget();
	}

}
