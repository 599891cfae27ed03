/*
 * Shows how many files are waiting to upload and refreshes that count every 3 seconds. The count
 * is the nested entries under the storage path built from the user profile's upload path, plus the
 * direct child files of LocalData under the base directory. A Handler message reposts itself to
 * drive the refresh, and onDestroy removes pending messages and cancels uploadTimer if one exists.
 */
package com.jalnolia.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.FileArchiveUtils;
import com.jalnolia.util.PacketParser;

import java.io.File;
import java.util.Timer;

public class UploadActivity extends Activity {
    // 等待上传文件
    private TextView waitUploadText;
    private int readyUploadCount;
    private volatile boolean is_disable = false;
    /**
     * Read once when the Activity is constructed, so later profile changes are not seen by this
     * instance.
     */
    private String uploadPath = BaseApplication.userProfile.uploadPath;
    private String storagePath = PacketParser.buildStoragePath(uploadPath);

    private Timer uploadTimer;

    /**
     * Message code for the refresh loop.
     */
    private final int refreshData = 4453;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 使用默认配置
        Configuration defaultConfig = new Configuration();
        // Resets the configuration to defaults (for example, a font scale of 1) before the layout
        // is inflated, so the layout does not follow the system's font and locale settings.
        defaultConfig.setToDefaults();
        super.getResources().updateConfiguration(defaultConfig, getResources().getDisplayMetrics());
        setContentView(R.layout.activity_upload);

        waitUploadText = (TextView) findViewById(R.id.need_upload_local_file_tv);

        // 获得当前可上传的文件数
        readyUploadCount = FileArchiveUtils.countNestedEntries(storagePath);
        // Pending files add up from both places; for example, 3 nested entries plus 2 LocalData
        // files shows 5.
        readyUploadCount += FileArchiveUtils.countChildFiles(PacketParser.getBaseDir() + File.separator + "LocalData");
        waitUploadText.setText(BaseApplication.appResources.getString(R.string.current_wait_upload_file) + readyUploadCount
                + BaseApplication.appResources.getString(R.string.number));
       
        // Starts the refresh loop with an immediate recount.
        handler.sendEmptyMessage(refreshData);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }
        // Removes the pending refresh, otherwise the loop would keep reposting and updating the
        // text after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (refreshData ==  msg.what) {
                // Recounts on every tick, using the same two sources as onCreate.
                readyUploadCount = FileArchiveUtils.countNestedEntries(storagePath);
                readyUploadCount += FileArchiveUtils.countChildFiles(PacketParser.getBaseDir() + File.separator + "LocalData");
                // 没有待上传文件时停止定时器
                if (readyUploadCount == 0 && uploadTimer != null) {
                    // The timer is stopped only when nothing is left to upload and a timer exists.
                    uploadTimer.cancel();
                    uploadTimer = null;
                }
                // The text is updated and the next refresh is queued even at zero, so the loop
                // runs until onDestroy.
                waitUploadText.setText(BaseApplication.appResources.getString(R.string.current_wait_upload_file) + readyUploadCount
                        + BaseApplication.appResources.getString(R.string.number));
                // 3秒后再次刷新
                handler.sendEmptyMessageDelayed(refreshData, 3000);
            }
        }
    };
}
