/*
 * Wraps ProgressDialog with its own callback type: Back first calls onBackPressed on an optional
 * callback, and the default key handling then still runs.
 */
package com.jalnolia.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

public class BackAwareProgressDialogV2 extends ProgressDialog {
    private Context context;


    public interface OnBackPressedCallback {
        public void onBackPressed();
    }

    private OnBackPressedCallback listener;

    public BackAwareProgressDialogV2(Context context, OnBackPressedCallback listener) {
        super(context);
        this.context = context;
        this.listener = listener;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A null callback is skipped rather than treated as an error.
            if (listener != null)
                listener.onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
}
