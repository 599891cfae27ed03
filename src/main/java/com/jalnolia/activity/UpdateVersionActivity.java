/*
 * Decides whether to offer an app update. If latestVersionCode equals versionCode it only shows
 * the not-found text; otherwise it opens a dialog that cannot be dismissed by tapping outside.
 * "Later" returns to SetActivity, while "at once" hands downloadUrl to an AppUpdater and shows its
 * progress dialog. The back key also returns to SetActivity, and the screen is locked to portrait.
 */
package com.jalnolia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.AppUpdater;
import com.jalnolia.llxprofessional.special.R;

public class UpdateVersionActivity extends BaseActivity {
    private TextView notFoundText;
    private AppUpdater versionUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_update_version);
        setContentView(R.layout.activity_update_version);

        // Created before the dialog so the positive button's listener can use it.
        versionUpdater = new AppUpdater(this);
        notFoundText = (TextView) findViewById(R.id.atupdateversion_not_found_tw);
        // Any difference in version codes opens the dialog, not only a higher latest code.
        if (latestVersionCode == versionCode) {
            notFoundText.setVisibility(View.VISIBLE);
        } else {
            notFoundText.setVisibility(View.GONE);
            new AlertDialog.Builder(UpdateVersionActivity.this).setCancelable(false) // 默认弹出true,按空白处自动取消false
                    .setTitle(BaseApplication.appResources.getString(R.string.prompt))
                    .setMessage(BaseApplication.appResources.getString(R.string.find_new_version))
                    .setNegativeButton(BaseApplication.appResources.getString(R.string.later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens SetActivity and finishes, so this screen does not stay on the
                            // back stack.
                            Intent intent = new Intent();
                            intent.setClass(UpdateVersionActivity.this, SetActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }).setPositiveButton(BaseApplication.appResources.getString(R.string.at_once), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The URL is set and cancelled is cleared before the progress dialog
                            // is shown.
                            versionUpdater.setDownloadUrl(downloadUrl);
                            versionUpdater.cancelled = false;
                            versionUpdater.showProgressDialog();
                        }
                    }).create().show();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back opens SetActivity and finishes before the key is passed on to super.
            Intent intent = new Intent(UpdateVersionActivity.this, SetActivity.class);
            startActivity(intent);
            finish();
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initWindow() {
        // Called through the initWindow hook; it fixes this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
