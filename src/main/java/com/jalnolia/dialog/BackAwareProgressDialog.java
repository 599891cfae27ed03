/*
 * Wraps ProgressDialog so that pressing Back first notifies an optional callback, and the key is
 * then still passed to the default dialog handling.
 */
package com.jalnolia.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

public class BackAwareProgressDialog extends ProgressDialog {
    private Context context;


    public interface OnBackListener {
        public void onBack();
    }

    private OnBackListener listener;

    public BackAwareProgressDialog(Context context, OnBackListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A null listener is allowed; the key then only reaches the default handling.
            if (listener != null)
                listener.onBack();
        }
        return super.onKeyDown(keyCode, event);
    }
}
