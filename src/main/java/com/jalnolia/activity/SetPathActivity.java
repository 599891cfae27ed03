/*
 * Edits the upload URL and port kept in UploadPrefs. Each onResume posts messages 1 and 2 to
 * handler, which copies the stored path and port into the fields. Save checks that neither field
 * is empty, writes both values and returns to ConfiguratorActivity. Cancel returns without
 * writing, and restore resets the prefs and refills the fields through the same messages.
 */
package com.jalnolia.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.config.UploadPrefs;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.ToastUtils;

public class SetPathActivity extends BaseActivity {
    private EditText pathInput;
    private TextView portInput;
    private Button saveButton;
    private Button cancelButton;
    private Button restoreButton;
    private UploadPrefs pathConfig;
    /**
     * what 1 refreshes the path field and what 2 the port field; any other value is ignored.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String path = pathConfig.getUploadPath();
                pathInput.setText(path);
            }
            else if (msg.what == 2) {
                // The int port becomes text by concatenation, e.g. 8080 becomes "8080".
                String port = "" + pathConfig.getUploadPort();
                portInput.setText(port);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // pathConfig is set before super.onCreate, so it exists before the handler messages posted
        // in onResume arrive.
        pathConfig = new UploadPrefs(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path);
        setTitle("文件上传路径设置");

        initViews();
        bindListeners();
    }

    private void initViews(){
        pathInput =  (EditText) findViewById(R.id.path_value_tv);
        portInput =  (TextView) findViewById(R.id.path_port_tv);
        saveButton = (Button) findViewById(R.id.path_save_url_btn);
        cancelButton = (Button) findViewById(R.id.path_cancel_url_btn);
        restoreButton = (Button) findViewById(R.id.path_restore_url_btn);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like Cancel: it opens ConfiguratorActivity and finishes without saving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(SetPathActivity.this, ConfiguratorActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initWindow() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes the fields match the stored prefs, not text left over
        // from an earlier visit.
        ToastUtils.sendMessage(handler,1);
        ToastUtils.sendMessage(handler,2);
    }

    private void savePath(){
        String path = pathInput.getText().toString();
        final  String port = portInput.getText().toString();
        // Only emptiness is checked, so a path of spaces is saved unchanged.
        if(path == null || path.length() == 0){
            ToastUtils.showToast(this,"【网址】 为空,不允许保存");
            return;
        }

        if(port == null || port.length() == 0){
            ToastUtils.showToast(this,"【端口】 为空,不允许保存");
            return;
        }

        pathConfig.setUploadPath(path);
        // The port text goes through Integer.parseInt, so it must be a decimal integer such as
        // 8080. The path is already stored when this runs.
        pathConfig.setUploadPort(Integer.parseInt(port));
        openConfigurator();
    }

    private void openConfigurator(){
        // Save and Cancel both end here, so this screen is always replaced by
        // ConfiguratorActivity.
        startActivity(new Intent(SetPathActivity.this, ConfiguratorActivity.class));
        finish();
    }

    private void restoreDefaultPath(){
        // After the reset, the same two messages as onResume refill the fields with the restored
        // values.
        pathConfig.resetUploadConfig();
        ToastUtils.sendMessage(handler,1);
        ToastUtils.sendMessage(handler,2);
    }

    private void bindListeners(){
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePath();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConfigurator();
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDefaultPath();
            }
        });
    }
}
