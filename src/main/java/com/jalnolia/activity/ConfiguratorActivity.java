/*
 * Presents per-account device settings and runs a data pull from a device over an FTDI serial
 * link, followed by an upload to the server. Each option row opens a single-choice dialog. The
 * chosen index is saved in AccountChecker and shown through the two-entry String arrays built in
 * onCreate, so every stored value must index those arrays. The pull is a chain of messages handled
 * by messageHandler: each command is written with its step code, 41567 acknowledges a step, 41571
 * announces a file length, and onData appends chunks until that length is reached. After the last
 * step, a worker thread packs, uploads and registers the files, then posts a result code back for
 * the final dialog.
 */
package com.jalnolia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.AccountChecker;
import com.jalnolia.config.AppConfig;
import com.jalnolia.config.DeviceCommands;
import com.jalnolia.config.LocalDataStore;
import com.jalnolia.ftdi.DataListener;
import com.jalnolia.ftdi.FtdiController;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.EdxFileDownloader;
import com.jalnolia.util.FileArchiveUtils;
import com.jalnolia.util.PacketParser;
import com.jalnolia.util.ToastUtils;
import com.jalnolia.view.FirmwareUpdateDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the options screen. It implements DataListener so that, once it is added as
 * listener in message 41563, data chunks from the serial controller reach onData.
 */
public class ConfiguratorActivity extends BaseActivity implements DataListener {
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private RelativeLayout lowPowerLayout;
    private RelativeLayout updateLayout;
    private RelativeLayout rssiLayout;
    private RelativeLayout bleLayout;
    private TextView messageText;
    private TextView updateText;
    private TextView rssiText;
    private TextView bleText;
    private TextView factoryModeText;
    private TextView uploadText;
    private RelativeLayout factoryModeLayout;
    private String uploadModePrompt;
    private String rssiPrompt;
    private String blePrompt;
    private String factoryModePrompt;
    private RelativeLayout dropdownSoundLayout;
    private TextView dropdownSoundSwitch;
    private String dropdownSoundPrompt;
    private RelativeLayout updatePromptLayout;
    private TextView updatePromptText;
    private TextView lowPowerText;
    private String softwareUpdatePrompt;
    private String[] networkOptions;
    private String[] switchOptions;
    private String lowPowerPrompt;
    private String[] yesNoOptions;
    private String displayBloodPrompt;
    private TextView displayBloodLabel;
    private TextView displayBloodValue;
    private RelativeLayout displayBloodLayout;
    private TextView openRecordText;
    private TextView closeRecordText;
    private TextView updateDeviceText;
    private TextView getLocalDataText;    // 获取本地数据
    private LocalDataStore localStore;

    /**
     * Per-account settings store read and written by the option dialogs; its getters are used
     * directly as indices into switchOptions, yesNoOptions or networkOptions.
     */
    private AccountChecker configStore;
    private final String appAccountCode = BaseApplication.userProfile.userName;

    /**
     * Used by uploadLocalData, where its isAvailable result decides whether the server
     * registration is attempted.
     */
    private EdxFileDownloader fileDownloader;
    private ProgressDialog progressDialog;

    /**
     * Last command written to the device. The 41568 retry path rewrites exactly these bytes, so
     * every write site stores its command here first.
     */
    byte[] pendingData = null;
    /**
     * Number of 41568 rewrites since the last good response; reset by an acknowledgement, a length
     * message, a stored chunk and resetTransfer. Three rewrites are allowed before retryPullOut.
     */
    int retryCount = 0;
    private FtdiController dataTransfer = null;
    /**
     * Byte count announced by 41571 for the current file; onData compares receivedLength with it,
     * and showProgress uses it as the bar maximum; dismissProgress resets it to 0.
     */
    private int totalLength = 0;
    private int receivedLength = 0;
    /**
     * Directory of the current pull. It is cleared at each 41563 and set on the first positive
     * length, so finishPullOut treats null as a device that sent nothing.
     */
    private String localFilePath = null;
    /**
     * File inside localFilePath that onData appends to, chosen from the step code of the 41571
     * message.
     */
    private String localFileName = null;
    private Date startDate = null;
    /**
     * True from finishPullOut until the 41569 dialog is built; it selects that dialog's success
     * branch and makes failure messages 41561, 41562 and 41570 do nothing.
     */
    private boolean uploadDone = false;
    private boolean transferStarted = false;
    private boolean syncPending = false;
    /**
     * Set while a pull runs, so taps on the get-local-data row are ignored; cleared when the 41569
     * dialog is shown or when no data was pulled.
     */
    private boolean pullingLocalData = false;

    /**
     * msgProgress redraws the bar from receivedLength; msgDismissLoading carries the upload result
     * code. showProgress and onData post the same 456199 value as a literal.
     */
    private final int msgProgress = 456199,msgDismissLoading = 5361;
    /**
     * 0 after the open-record row and 1 after the close-record row; it picks both the command sent
     * and the toast shown when step 41580 is acknowledged.
     */
    private int recordState = -1;
    private boolean uploadCancelled = false;

    /**
     * 组件点击监听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Most rows call showOptionDialog with the current stored index preselected; the title
            // passed is what showOptionDialog matches later to decide which setting to save.
            switch (v.getId()) {
                case R.id.con_updata_rl:
                    showOptionDialog(networkOptions, uploadModePrompt, configStore.getUploadMode());
                    break;
                case R.id.con_rssi_rl:
                    showOptionDialog(switchOptions, rssiPrompt, configStore.getRssiVoice());
                    break;
                case R.id.con_ble_rl:
                    showOptionDialog(switchOptions, blePrompt, configStore.getBleVoice());
                    break;
                case R.id.incon_message_tw:
                    startActivity(new Intent(ConfiguratorActivity.this, DeviceActivity.class));
                    finish();
                    break;
                case R.id.con_lowpower_rly:
                    showOptionDialog(yesNoOptions, lowPowerPrompt, configStore.getLowPowerCheck());
                    break;
                case R.id.con_factory_mode_rly:
                    showOptionDialog(switchOptions, factoryModePrompt, configStore.getFactoryMode());
                    break;

                case R.id.dropdown_sound:
                    showOptionDialog(switchOptions, dropdownSoundPrompt, configStore.getDropdownSound());
                    break;

                case R.id.con_update_prompt_rly:
                    // The update-prompt setting is kept as a flag, so it is turned into index 1
                    // (no) when disabled and 0 (yes) otherwise for preselection.
                    if (configStore.isUpdatePromptDisabled()) {
                        showOptionDialog(yesNoOptions, softwareUpdatePrompt, 1);
                    } else {
                        showOptionDialog(yesNoOptions, softwareUpdatePrompt, 0);
                    }
                    break;

                // The recorder is told over the serial link to open (0) or close (1) its recording;
                // its acknowledgement comes back as step 41580.
                case R.id.con_open_record_tw:
                case R.id.con_close_record_tw:
                    // Both record rows share this branch. Each tap opens a fresh controller, and
                    // no data listener is added, so only the 41567 acknowledgement matters.
                    recordState = v.getId() == R.id.con_open_record_tw ? 0 : 1;
                    if (prepareTransfer()) {
                        dataTransfer.startPolling();
                        sendTransferMessage(41580, recordState == 0 ? DeviceCommands.startRecordCommand : DeviceCommands.stopRecordCommand);
                    } else {
                        ToastUtils.showToast(ConfiguratorActivity.this,
                                BaseApplication.appResources.getString(R.string.connect_transmission_fail));
                    }
                    break;
                case R.id.incon_upload_tw:
                    startActivity(new Intent(ConfiguratorActivity.this, SetPathActivity.class));
                    break;
                case R.id.incon_update_device_tw:

                    // These two names are handed to FirmwareUpdateDialog; initViews hides this row
                    // but the listener is still bound.
                    List<String> directories = new ArrayList<>();
                    directories.add(BaseApplication.appResources.getString(R.string.update_mi_rhythm));
                    directories.add(BaseApplication.appResources.getString(R.string.update_mi_boot));

                    new FirmwareUpdateDialog(ConfiguratorActivity.this, directories).show();
                    break;

                case R.id.incon_get_local_data_tw:
                    // pullingLocalData stays true until the pull's result dialog appears, so
                    // repeated taps during a pull start nothing.
                    if(!pullingLocalData) {
                        messageHandler.sendEmptyMessage(41563);
                    }
                    break;

                case R.id.con_display_blood_rly:
                    showOptionDialog(yesNoOptions, displayBloodPrompt, configStore.getDisplayBlood());
                    break;
            }
        }
    };
    /**
     * Looks up the views and writes the labels that onResume does not refresh: factory mode,
     * dropdown sound, display blood and update prompt. It indexes switchOptions and yesNoOptions
     * with stored values, so onCreate must build those arrays and configStore first.
     */
    private void initViews() {
        lowPowerLayout = (RelativeLayout) findViewById(R.id.con_lowpower_rly);
        updateLayout = (RelativeLayout) findViewById(R.id.con_updata_rl);
        rssiLayout = (RelativeLayout) findViewById(R.id.con_rssi_rl);
        bleLayout = (RelativeLayout) findViewById(R.id.con_ble_rl);
        messageText = (TextView) findViewById(R.id.incon_message_tw);
        updateText = (TextView) findViewById(R.id.incon_updata_tw);
        rssiText = (TextView) findViewById(R.id.incon_rssi_tw);
        bleText = (TextView) findViewById(R.id.incon_ble_tw);
        factoryModeLayout = (RelativeLayout) findViewById(R.id.con_factory_mode_rly);
        factoryModeText = (TextView) findViewById(R.id.incon_factory_mode_tw);
        dropdownSoundLayout = (RelativeLayout) findViewById(R.id.dropdown_sound);
        dropdownSoundSwitch = (TextView) findViewById(R.id.dropdown_sound_switch);
        lowPowerText = (TextView) findViewById(R.id.incon_lowpower_tw);
        uploadText = (TextView) findViewById(R.id.incon_upload_tw);
        updatePromptText = (TextView) findViewById(R.id.incon_update_prompt_tw);
        updatePromptLayout = (RelativeLayout) findViewById(R.id.con_update_prompt_rly);
        factoryModeText.setText(switchOptions[configStore.getFactoryMode()]);
        dropdownSoundSwitch.setText(switchOptions[configStore.getDropdownSound()]);

        getLocalDataText = (TextView) findViewById(R.id.incon_get_local_data_tw);
        updateDeviceText = (TextView) findViewById(R.id.incon_update_device_tw);

        displayBloodLayout = (RelativeLayout)findViewById(R.id.con_display_blood_rly);
        displayBloodLabel = (TextView)findViewById(R.id.con_display_blood_tw);
        displayBloodValue = (TextView)findViewById(R.id.incon_display_blood_tw);
        //开启血压是否确认框
        displayBloodValue.setText(yesNoOptions[configStore.getDisplayBlood()]);

        openRecordText = (TextView)findViewById(R.id.con_open_record_tw);
        closeRecordText = (TextView)findViewById(R.id.con_close_record_tw);
        // The record rows get their listener here rather than in bindClickListeners.
        openRecordText.setOnClickListener(clickListener);
        closeRecordText.setOnClickListener(clickListener);

        if (configStore.isUpdatePromptDisabled()) {
            updatePromptText.setText(BaseApplication.appResources.getString(R.string.no));
        } else {
            updatePromptText.setText(BaseApplication.appResources.getString(R.string.yes));
        }

        // Get-local-data is always shown, and device update is always hidden.
        getLocalDataText.setVisibility(View.VISIBLE);
        updateDeviceText.setVisibility(View.GONE);
    }

    /**
     * Wires the remaining rows to clickListener; it must run after initViews, which fills these
     * fields.
     */
    private void bindClickListeners() {
        updateLayout.setOnClickListener(clickListener);
        rssiLayout.setOnClickListener(clickListener);
        bleLayout.setOnClickListener(clickListener);
        messageText.setOnClickListener(clickListener);
        lowPowerLayout.setOnClickListener(clickListener);
        factoryModeLayout.setOnClickListener(clickListener);
        uploadText.setOnClickListener(clickListener);
        dropdownSoundLayout.setOnClickListener(clickListener);
        updatePromptLayout.setOnClickListener(clickListener);
        updateDeviceText.setOnClickListener(clickListener);
        getLocalDataText.setOnClickListener(clickListener);
        displayBloodLayout.setOnClickListener(clickListener);
    }

    /**
     * 显示配置对话框
     * @param options 配置选项
     * @param title 配置标题
     * @param checkedItem 已选择的配置项
     */
    private void showOptionDialog(final String[] options, final String title, final int checkedItem) {
        // The dialog shows options with checkedItem preselected; a tap saves and shows the choice
        // and closes the dialog, while Cancel changes nothing.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setIcon(R.drawable.xindian_xin_02)
                .setSingleChoiceItems(options, checkedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The setting to change is chosen by comparing the title with each
                                // prompt string, so the prompts must differ. A title matching
                                // none, which is the BLE prompt, falls to the final else. Example:
                                // tapping the second row stores which = 1 and shows entry 1 of the
                                // same array.
                                if (uploadModePrompt.equals(title)) {
                                    configStore.setUploadMode(which);
                                    updateText.setText(networkOptions[configStore.getUploadMode()]);
                                    // An upload-mode change is also broadcast, with the new index
                                    // under the Mode extra.
                                    sendBroadcast(new Intent("com.jalnolia.RECEIVE_MODE")
                                            .putExtra("Mode", configStore.getUploadMode()));
                                } else if (rssiPrompt.equals(title)) {
                                    configStore.setRssiVoice(which);
                                    rssiText.setText(switchOptions[configStore.getRssiVoice()]);
                                } else if (lowPowerPrompt.equals(title)) {
                                        configStore.setLowPowerCheck(which);
                                        // Saving the low-power choice also reconfigures ECG
                                        // handling through setEcgPolicy before the label is
                                        // updated.
                                        setEcgPolicy(which);
                                        lowPowerText.setText(switchOptions[configStore.getLowPowerCheck()]);
                                } else if(factoryModePrompt.equals(title)) {
                                    configStore.setFactoryMode(which);
                                    factoryModeText.setText(switchOptions[configStore.getFactoryMode()]);
                                } else if(dropdownSoundPrompt.equals(title)){
                                    configStore.setDropdownSound(which);
                                    dropdownSoundSwitch.setText(switchOptions[configStore.getDropdownSound()]);
                                } else if (softwareUpdatePrompt.equals(title)) {
                                    configStore.setUpdatePrompt(which);
                                    if (configStore.isUpdatePromptDisabled()) {
                                        updatePromptText.setText(BaseApplication.appResources.getString(R.string.no));
                                    } else {
                                        updatePromptText.setText(BaseApplication.appResources.getString(R.string.yes));
                                    }
                                } else if(displayBloodPrompt.equals(title)){
                                    configStore.setDisplayBlood(which);
                                    // A stored display-blood value of 1 is shown as no, and any
                                    // other value as yes.
                                    if(configStore.getDisplayBlood() == 1) {
                                        displayBloodValue.setText(BaseApplication.appResources.getString(R.string.no));
                                    } else {
                                        displayBloodValue.setText(BaseApplication.appResources.getString(R.string.yes));
                                    }
                                } else {
                                    configStore.setBleVoice(which);
                                    bleText.setText(switchOptions[configStore.getBleVoice()]);
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton(BaseApplication.appResources.getString(R.string.cancel), null).show();
    }

    /**
     * 更新当前的GPS状态
     */
    private void updateGpsState() {
        // Stores 1 when the GPS provider is off and 0 when it is on, the same order as
        // switchOptions, where index 0 is open.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean ok = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!ok) {
            configStore.setGpsState(1);
        } else {
            configStore.setGpsState(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the settings page and finishes this screen, then the default key handling
        // still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  // 当用户点返回键时回到设置页面
            startActivity(new Intent(ConfiguratorActivity.this, SetActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initWindow() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // configStore and the option arrays are built before initViews, because initViews indexes
        // the arrays with stored values.
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_option_device_info);
        setContentView(R.layout.activity_configurator);
        configStore = new AccountChecker(getApplicationContext(),
                BaseApplication.userProfile.userName);
        localStore = new LocalDataStore(ConfiguratorActivity.this, BaseActivity.localStoreKey);
        uploadModePrompt = BaseApplication.appResources.getString(R.string.upload_mode);
        rssiPrompt = BaseApplication.appResources.getString(R.string.prompt_rssi_voice);
        blePrompt = BaseApplication.appResources.getString(R.string.prompt_ble_voice);
        dropdownSoundPrompt = BaseApplication.appResources.getString(R.string.prompt_dropdown_voice);
        softwareUpdatePrompt = BaseApplication.appResources.getString(R.string.prompt_software_update);
        factoryModePrompt = BaseApplication.appResources.getString(R.string.prompt_factorymode);
        networkOptions = new String[] {BaseApplication.appResources.getString(R.string.all_network),
                BaseApplication.appResources.getString(R.string.upload_only_wifi)};
        switchOptions = new String[] {BaseApplication.appResources.getString(R.string.open),
                BaseApplication.appResources.getString(R.string.close)};

        lowPowerPrompt = BaseApplication.appResources.getString(R.string.check_lowpower_on_edt);
        yesNoOptions = new String[]{BaseApplication.appResources.getString(R.string.yes),
                BaseApplication.appResources.getString(R.string.no)};

        displayBloodPrompt = BaseApplication.appResources.getString(R.string.display_blood_linear);
        fileDownloader = new EdxFileDownloader(ConfiguratorActivity.this);
        initViews();
        bindClickListeners();
        // The adapter is needed by the pull, which turns Bluetooth off, and by onDestroy and the
        // upload result dialog, which ask to turn it back on.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns, so GPS state and the four labels reflect values
        // changed while it was away.
        updateGpsState();
        updateText.setText(networkOptions[configStore.getUploadMode()]);
        rssiText.setText(switchOptions[configStore.getRssiVoice()]);
        bleText.setText(switchOptions[configStore.getBleVoice()]);
        lowPowerText.setText(switchOptions[configStore.getLowPowerCheck()]);
    }

    /**
     * which 0, the first option, sends policy 3 with sub-policy 31 and starts the ECG command
     * listener; which 1 sends 1 with 0 and stops it; any other value does nothing.
     */
    private void setEcgPolicy(int which) {
        if (which == 0) {
            sendEcgMode(3, 31);
            setEcgListener(true);
        } else if (which == 1) {
            sendEcgMode(1, 0);
            setEcgListener(false);
        }
    }

    private void sendEcgMode(int policy, int subPolicy) {
        // The mode is broadcast with FROM set to 1; the receivers are outside this class.
        Intent cmdIntent = new Intent("ACTION_SET_ECG_MODE");

        cmdIntent.putExtra("POLICY", policy);
        cmdIntent.putExtra("SUB_POLICY", subPolicy);
        cmdIntent.putExtra("FROM", 1);

        sendBroadcast(cmdIntent);
    }

    private void setEcgListener(boolean status) {
        if (status) {
            sendBroadcast(new Intent("ACTION_START_ECG_CMD_LISTENER"));
        } else {
            sendBroadcast(new Intent("ACTION_STOP_ECG_CMD_LISTENER"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pull turns Bluetooth off, so leaving the screen asks the user to turn it on again if
        // it is still off.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    private void startDataTransfer() {
        // Starts the chunk loop for one file: progress restarts at 0 of totalLength and the first
        // chunk request is written; onData keeps requesting until totalLength bytes have arrived.
        showProgress();
        pendingData = DeviceCommands.setIntervalEightCommand;
        dataTransfer.write(pendingData);
    }

    /**
     * Result dialog of the last pull, kept so a new result replaces it instead of stacking on top.
     */
    private AlertDialog pullOutResultDialog;

    /**
     * 不断尝试将本地数据上传
     */
    private void uploadLocalData() {
        // Runs on the worker thread started from the 41569 dialog, so it reports only through
        // messageHandler. It posts msgDismissLoading with -1 for invalid data, 0 to 4 for success
        // and 5 for failure.
        File localDataDir = new File(localFilePath);
        String accountCode;
        // 账号id通过本地路径得来
        accountCode = FileArchiveUtils.readUserFlag(localFilePath);
        // Makes up to five lookups of the account behind accountCode; a successful lookup stores
        // that account's user name with the local data.
        for (int i = 0; i < 5; i++) {
            try {
                String datAccount = BaseApplication.getDataStore().sendInfo("getAccountInfo", "[{accountCode:\"" + Integer.parseInt(accountCode) + "\"}]", BaseApplication.getNetworkType());
                JSONArray jsonArray = new JSONArray(datAccount);
                JSONObject array = (JSONObject) jsonArray.get(0);
                JSONObject account = (JSONObject) array.getJSONArray("dataList").get(0);
                String userName = (String) account.get("userName");
                FileArchiveUtils.setUserName(localFilePath, userName);
                break;
            } catch (Exception e) {
                // The first dataList entry is null for an unknown account, so its cast fails. The
                // code treats that as an account with no data, so the local data is deleted and
                // reported as invalid.
                if(e instanceof ClassCastException) {
                    sendBroadcast(new Intent("com.jalnolia.CAN_UPLOAD_LOCAL_DEVICE_DATA").putExtra("canUpload", true));
                    FileArchiveUtils.deleteDirectory(localFilePath);
                    ToastUtils.sendMessage(messageHandler, msgDismissLoading, -1);
                    return;
                }
                // parseInt throws this for a non-numeric or null flag; the logged-in user name is
                // then used instead. If that name is null, the loop tries again and ends after
                // five tries with no name set here.
                if(e instanceof NumberFormatException) {
                    if(BaseApplication.userProfile.userName != null) {
                        FileArchiveUtils.setUserName(localFilePath, BaseApplication.userProfile.userName);
                        break;
                    }
                }
            }
        }
        // When packLocalData returns null, the number of entries in the directory decides between
        // invalid (-1) and failure (5).
        File packagedFile = FileArchiveUtils.packLocalData(localFilePath);
        if(packagedFile != null) {
            String absolutePath = packagedFile.getAbsolutePath();
            // The user name is the packed file name up to its first underscore. Example: u01_a.zip
            // gives the remote path getDatDir() + u01/u01_a.zip.
            String userName = packagedFile.getName().split("_")[0];
            String datFileName = userName + File.separator + packagedFile.getName();
            String path = AppConfig.getInstance().getDatDir() + datFileName;
            String bucket = AppConfig.getInstance().getOssBucket();

            // Registration is attempted only when isAvailable returns true for the remote path,
            // the local packed file and the bucket; otherwise result 5 is posted.
            boolean flag = fileDownloader.isAvailable(path,absolutePath,bucket);
            String result = "";
            int i;
            if (flag) {
                // The server record is registered up to five times. Local files are deleted only
                // when outFlag is "1"; any other outFlag, or five failed or timed-out attempts,
                // leave i at 5, which is shown as a failure.
                for (i = 0; i < 5; i++) {
                    try {
                        String uploadRequest = "[{code:\"rencare\",userName:\"" + userName + "\",fileName:\""+packagedFile.getName()+"\"}]";
                        result = BaseApplication.getDataStore().sendInfo("uploadDatFileMessage",
                                uploadRequest, BaseApplication.getNetworkType());
                        // A null or Timeout result, or any exception, moves on to the next
                        // attempt. Example: outFlag 1 on the second attempt leaves i at 1, which
                        // the handler shows as success.
                        if (result != null && !result.equals("Timeout")) {
                            JSONArray array = new JSONArray(result);
                            if (array.getJSONObject(0).getString("outFlag").equals("1")) {
                                packagedFile.delete();
                                FileArchiveUtils.deleteDirectory(localFilePath);
                            } else {
                                i = 5;
                            }
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
                ToastUtils.sendMessage(messageHandler, msgDismissLoading, i);
            } else {
                ToastUtils.sendMessage(messageHandler, msgDismissLoading, 5);
            }
        } else {
            // With no packed file, a directory holding exactly three entries is kept and reported
            // as a failure; any other count is reported invalid and the directory is deleted.
            if (localDataDir.listFiles().length != 3) {
                ToastUtils.sendMessage(messageHandler, msgDismissLoading, -1);
                FileArchiveUtils.deleteDirectory(localFilePath);
            } else {
                ToastUtils.sendMessage(messageHandler, msgDismissLoading, 5);
            }
        }
        // Lets uploads elsewhere resume on every path except the ClassCastException return, which
        // sends the same broadcast itself.
        sendBroadcast(new Intent("com.jalnolia.CAN_UPLOAD_LOCAL_DEVICE_DATA").putExtra("canUpload", true));
    }

    /**
     * Replaces dataTransfer with a new controller given messageHandler and returns whether it
     * opened; callers show connect_transmission_fail when it returns false.
     */
    private boolean prepareTransfer() {
        dataTransfer = new FtdiController(this, messageHandler);
        return dataTransfer.open();
    }

    private void sendTransferMessage(int command, Object object) {
        // Routes a command through message 41574, which stores the bytes as pendingData, sets the
        // step code as the controller state and writes the bytes.
        sendHandlerMessage(41574, command, object);
    }

    private void showProgress() {
        // Ensures a visible dialog sized to totalLength and restarts receivedLength at 0. Example:
        // the dialog created in 41563 starts at max 999999, and a first length of 4096 finds it
        // showing, so its max becomes 4096.
        if (progressDialog == null) {
            createProgressDialog();
            progressDialog.setMax(totalLength);
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.setMax(totalLength);
            } else {
                progressDialog.show();
            }
        }
        receivedLength = 0;
        messageHandler.sendEmptyMessage(456199);
    }

    private void createProgressDialog() {
        // The dialog cannot be cancelled by touch or back, and its maximum stays at 999999 until
        // showProgress applies totalLength.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(BaseApplication.appResources.getString(R.string.pull_out_data));
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(999999);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    private void updateProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    private void dismissProgress() {
        try {
            // Nulls the dialog and zeroes totalLength, so the next showProgress builds a new
            // dialog; exceptions while dismissing are ignored.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // ignore
        }
        progressDialog = null;
        totalLength = 0;
    }

    private void finishPullOut() {
        // Runs when step 41577 is acknowledged. With a pull directory, it marks success and shows
        // the result dialog through 41579; without one, it clears both flags and reports that
        // there was no data.
        uploadDone = true;
        resetTransfer();
        if(localFilePath != null) {
            sendHandlerMessage(41579, 0, null);
        } else {
            uploadDone = false;
            pullingLocalData = false;
            ToastUtils.showToast(this, BaseApplication.appResources.getString(R.string.not_have_pull_out_data));
        }
    }

    private void retryPullOut() {
        // Shared failure path: it closes the link, deletes the file for step 41575 from the pull
        // directory and shows the 41569 dialog after 100 ms, where uploadDone false selects the
        // retry branch.
        uploadDone = false;
        resetTransfer();
        new File(localFilePath, PacketParser.getFileNameByCode(41575)).delete();
        messageHandler.sendEmptyMessageDelayed(41569, 100);
    }

    private void resetTransfer() {
        // Clears the retries, removes the progress dialog, then detaches and closes the
        // controller.
        retryCount = 0;
        dismissProgress();
        stopDataTransfer();
    }

    private void stopDataTransfer() {
        if (dataTransfer != null) {
            // This activity is detached as listener before the port is closed; a null controller
            // is skipped.
            dataTransfer.removeListener(this);
            dataTransfer.close();
        }
    }

    /**
     * Built on the thread that creates the activity, and drives the pull as a state machine keyed
     * by msg.what. 41576, 41575 and 41577 are the three pull steps, and 41580 is the record
     * command.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgDismissLoading:
                    dismissLoadingDialog();
                    AlertDialog.Builder resultBuilder = new AlertDialog.Builder(ConfiguratorActivity.this);
                    resultBuilder.setCustomTitle(null);
                    // msg.obj holds the Integer posted by uploadLocalData: -1 is invalid, below 5
                    // is success, and 5 or more is failure.
                    int uploadCode = (Integer) msg.obj;
                    if(uploadCode == -1) {
                        resultBuilder.setMessage(BaseApplication.appResources.getString(R.string.pull_out_data_not_valid));
                    } else if(uploadCode < 5){
                        resultBuilder.setMessage(BaseApplication.appResources.getString(R.string.upload_success));
                    } else {
                        resultBuilder.setMessage(BaseApplication.appResources.getString(R.string.upload_pull_out_data_fail));
                    }

                    resultBuilder.setPositiveButton(BaseApplication.appResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Bluetooth was turned off for the pull, so accepting the result
                            // offers to turn it back on.
                            if (!bluetoothAdapter.isEnabled()) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 1);
                            }
                        }
                    });
                    AlertDialog resultDialog = resultBuilder.create();
                    resultDialog.show();
                    break;

                case msgProgress:
                    updateProgress(receivedLength);
                    break;
                case 41561:
                    // Write failures (41561) and port-open failures (41562) restart through
                    // retryPullOut unless the pull has already finished.
                    if (!uploadDone) {
                        ToastUtils.showToast(ConfiguratorActivity.this, BaseApplication.appResources.getString(R.string.write_data_fail));
                        retryPullOut();
                    }
                    break;
                case 41562:
                    if (!uploadDone) {
                        ToastUtils.showToast(ConfiguratorActivity.this, BaseApplication.appResources.getString(R.string.open_port_fail));
                        retryPullOut();
                    }
                    break;
                case 41563:
                    // The directory is cleared so a new one is chosen on the first positive
                    // length. Bluetooth is turned off and uploads elsewhere pause until the
                    // result, and the listener is added after step 41576 is queued.
                    localFilePath = null;

                    if(dataTransfer != null) {
                        dataTransfer = null;
                    }
                    if (prepareTransfer()) {
                        bluetoothAdapter.disable();
                        sendBroadcast(new Intent("com.jalnolia.CAN_UPLOAD_LOCAL_DEVICE_DATA").putExtra("canUpload", false));
                        pullingLocalData = true;
                        createProgressDialog();
                        dataTransfer.startPolling();
                        sendTransferMessage(41576, DeviceCommands.setModeOneCommand);
                        dataTransfer.addListener(ConfiguratorActivity.this);
                    } else {
                        ToastUtils.showToast(ConfiguratorActivity.this,
                                BaseApplication.appResources.getString(R.string.connect_transmission_fail));
                        sendBroadcast(new Intent("com.jalnolia.CAN_UPLOAD_LOCAL_DEVICE_DATA").putExtra("canUpload", true));
                    }
                    break;
                case 41567:
                    // An acknowledgement of step arg1 advances from 41576 to 41575, then to 41577,
                    // then to finishPullOut; 41580 ends a record command, and other steps are
                    // ignored.
                    retryCount = 0;
                    if (msg.arg1 == 41576) {
                        sendTransferMessage(41575, DeviceCommands.setModeZeroCommand);
                    } else if (msg.arg1 == 41575) {
                        sendTransferMessage(41577, DeviceCommands.setModeTwoCommand);
                    } else if (msg.arg1 == 41577) {
                        finishPullOut();
                    } else if (msg.arg1 == 41580) {
                        resetTransfer();
                        ToastUtils.showToast(ConfiguratorActivity.this, BaseApplication.appResources.getString(
                                recordState == 0 ? R.string.record_opened : R.string.record_closed));
                    }
                    break;
                case 41568:
                    // Rewrites pendingData while retryCount is 0, 1 or 2; the fourth request, with
                    // retryCount at 3, abandons the pull.
                    if (3 > retryCount) {
                        dataTransfer.write(pendingData);
                        retryCount++;
                    } else {
                        retryPullOut();
                    }
                    break;
                case 41569:
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfiguratorActivity.this);
                    builder.setCustomTitle(null);
                    // On success, the user can start uploadLocalData off the main thread behind a
                    // loading dialog. Otherwise partial data is deleted, and Yes restarts the pull
                    // after 700 ms.
                    if (uploadDone) {
                        builder.setMessage(BaseApplication.appResources.getString(R.string.pull_out_success));
                        builder.setPositiveButton(BaseApplication.appResources.getString(R.string.ensure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showLoadingDialog();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadLocalData();
                                    }
                                }).start();
                            }
                        });

                    } else {
                        if(localFilePath != null) {
                            FileArchiveUtils.deleteDirectory(localFilePath);
                        }
                        builder.setMessage(BaseApplication.appResources.getString(R.string.pull_out_fail));
                        builder.setPositiveButton(BaseApplication.appResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                messageHandler.sendEmptyMessageDelayed(41563, 700);
                            }
                        });

                        builder.setNegativeButton(BaseApplication.appResources.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                    // Reset before the dialog is shown, so failure messages from a later pull are
                    // handled. An older result dialog is replaced, and an exception from showing
                    // is ignored.
                    uploadDone = false;
                    if (pullOutResultDialog != null) {
                        pullOutResultDialog.dismiss();
                        pullOutResultDialog.cancel();
                        pullOutResultDialog = null;
                    }
                    try{
                        pullOutResultDialog = builder.create();
                        pullOutResultDialog.show();
                    }catch(Exception e){

                    }
                    pullingLocalData = false;
                    break;
                case 41570:
                    if (!uploadDone) {
                        retryPullOut();
                    }
                    break;
                case 41571:
                    retryCount = 0;
                    byte[] rawData = (byte[]) msg.obj;
                    // The announced size of the file for step arg1. Example: 4096 bytes sent in
                    // 512-byte chunks take eight onData calls. A size of 0 or less skips the file
                    // by posting a synthetic acknowledgement for the same step.
                    totalLength = PacketParser.bytesToIntLE(rawData);

                    if(totalLength > 0) {
                        localFileName = PacketParser.getFileNameByCode(msg.arg1);
                        if(localFilePath == null) {
                            localFilePath = PacketParser.getLocalDataPath();
                        }
                        startDataTransfer();
                    } else {
                        Message notice = obtainMessage();
                        notice.what = 41567;
                        notice.arg1 = msg.arg1;
                        sendMessage(notice);
                    }
                    break;
                case 41572:
                    // Both 41572 and 41573 resend the interval-nine command through the 41568
                    // path, so each counts against the three retries.
                    pendingData = DeviceCommands.setIntervalNineCommand;
                    sendHandlerMessage(41568, 0, null);
                    break;
                case 41573:
                    pendingData = DeviceCommands.setIntervalNineCommand;
                    sendHandlerMessage(41568, 0, null);
                    break;
                case 41574:
                    pendingData = (byte[]) msg.obj;
                    dataTransfer.setState(msg.arg1);
                    dataTransfer.write(pendingData);
                    break;
                case 41578:
                    // Written after a file's last chunk has been received, in place of another
                    // chunk request.
                    pendingData = DeviceCommands.setIntervalTenCommand;
                    dataTransfer.write(pendingData);
                    break;
                case 41579:
                    // Clears the current file name and shows the success dialog after 100 ms.
                    localFileName = null;
                    messageHandler.sendEmptyMessageDelayed(41569, 100);
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    public void onData(byte[] buff) {
        // Each chunk is appended to localFileName in localFilePath and counted. A failed save
        // leaves retryCount and receivedLength unchanged, but the next request is still sent.
        // Example: totalLength 4096, receivedLength 3584 and a 512-byte chunk reach 4096, so 41578
        // is posted.
        try {
            PacketParser.saveBytesToFile(buff, localFilePath, localFileName);
            retryCount = 0;
            receivedLength += buff.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        messageHandler.sendEmptyMessage(456199);
        if (receivedLength < totalLength) {
            pendingData = DeviceCommands.setIntervalEightCommand;
            dataTransfer.write(pendingData);
        } else {
            sendHandlerMessage(41578, 0, null);
        }
    }

    private void sendHandlerMessage(int what, int arg1, Object object) {
        // obtainMessage ties the message to messageHandler; what, arg1 and obj are copied in one
        // to one.
        Message msg = messageHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = object;
        messageHandler.sendMessage(msg);
    }

    private Runnable openRecordTask = new Runnable() {
        @Override
        public void run() {
            // Replays a tap on the open-record row, so it takes the same path as the user's tap:
            // recordState 0 and step 41580.
            openRecordText.performClick();
        }
    };

    private Runnable closeRecordTask = new Runnable() {
        @Override
        public void run() {
            // Replays a tap on the close-record row: recordState 1 and step 41580.
            closeRecordText.performClick();
        }
    };

    private Runnable startRecordTask = new Runnable() {
        @Override
        public void run() {
            // Broadcasts com.jalnolia.START_DEVICE_RECORD with no extras.
            sendBroadcast(new Intent("com.jalnolia.START_DEVICE_RECORD"));
        }
    };
}
