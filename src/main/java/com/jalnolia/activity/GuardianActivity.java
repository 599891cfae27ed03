/*
 * Shows the guardians (family members) linked to the logged-in account and lets the user add one
 * by name and phone number, or by an existing username typed in or taken from a scanned code. Each
 * network call runs on its own worker thread: LoadGuardiansThread at start-up, AddGuardianThread
 * and AddExistingGuardianThread from the two buttons. Each thread makes up to three attempts
 * through BaseApplication.getDataStore().sendInfo. On success it rebuilds memberNames and the
 * adapter's items from the reply, then posts a message code to handler, which hides the loading
 * dialog and shows a toast. The input fields, memberNames, hasNewMembers and the adapter are
 * shared between the click handlers, the worker threads and handler. scanReceiver fills in the
 * username and reuses the add-existing button's click path.
 */
package com.jalnolia.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnolia.adapter.GuardiansAdapter;
import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.codescan.CaptureActivity;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.FourStrings;
import com.jalnolia.util.NetworkUtils;
import com.jalnolia.util.PacketParser;
import com.jalnolia.util.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuardianActivity extends BaseActivity {

    /**
     * Message codes the worker threads post to handler; each picks the toast to show, and every
     * one except msgOnlyWifi also hides the loading dialog.
     */
    private final int msgSuccess = 1000;
    private final int msgAddFail = 1001;
    private final int msgTimeout = 1002;
    private final int msgNoGuardian = 1003;
    private final int msgUserNotExist = 1004;
    private final int msgOffline = 1006;
    /**
     * Posted when the network type is neither 0 nor 1 and isOnline() returns true; handler only
     * shows a toast, and the threads post hideLoadingTask to close the dialog two seconds later.
     */
    private int msgOnlyWifi = 7798;
    /**
     * Read once from the profile when the activity object is built; it goes into the saveGuardian
     * and getAccountGuardian request bodies.
     */
    private String accountUsername = BaseApplication.userProfile.userName;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText existUsernameEdit;
    private Button addExistButton;
    private Button addButton;
    private ImageView scanButton;
    private GuardiansAdapter adapter;
    private ListView listView;
    private BackAwareProgressDialogV2 loadingDialog;
    private String guardianName;
    private String guardianPhone;
    private String existUsername; // 要绑定的已有亲人的用户名
    /**
     * Set by the two add threads for each entry they parse; on msgSuccess handler shows
     * add_success only while it is true, then clears it, so a plain list load gives no toast.
     */
    private boolean hasNewMembers = false;
    /**
     * Set by initIdentity to 1 through 4, or to 0 for any other value.
     */
    private int identityType;

    /**
     * Kept so cancelThreads and the dialog's back callback can flag them; each new click replaces
     * the reference, so only the latest thread of each kind is reachable from here.
     */
    private LoadGuardiansThread loadGuardiansThread; // 加载亲人列表
    private AddGuardianThread addGuardianThread; // 通过姓名和手机号添加
    private AddExistingGuardianThread addExistThread; // 添加已经存在的亲人（用户名）

    /**
     * 页面来源标记，为 0 时返回键回到消息页面
     */
    private int fromFlag = 0;

    /**
     * Posted by AddExistingGuardianThread when existUsername is null or equals the logged-in
     * user's name.
     */
    private final int msgSelfGuardian = 4874;

    /**
     * Usernames of the current guardian list, taken from the second '|' field of each reply entry;
     * refilled by every successful reply and read by both click handlers for the size limit and
     * the duplicate check.
     */
    private ArrayList<String> memberNames = new ArrayList<String>();

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == msgSelfGuardian) {
                hideLoading();
                ToastUtils.showToast(GuardianActivity.this,
                        BaseApplication.appResources.getString(R.string.self_can_not_be_guardian));
            } else if (message.what == msgOnlyWifi) {
                ToastUtils.showToast(GuardianActivity.this,
                        BaseApplication.appResources.getString(R.string.only_wifi));
            } else if (message.what == msgOffline) {
                hideLoading();
                ToastUtils.showToast(GuardianActivity.this,
                        BaseApplication.appResources.getString(R.string.offline_mode));
            } else if (message.what == msgTimeout) {
                hideLoading();
                ToastUtils.showToast(GuardianActivity.this,
                        BaseApplication.appResources.getString(R.string.timeout));
            } else if (message.what == msgSuccess) {
                hideLoading();
                // The worker thread has already rebuilt the adapter's items; this redraws the list
                // from them.
                adapter.notifyDataSetInvalidated();
                if (hasNewMembers) {
                    ToastUtils.showToast(GuardianActivity.this,
                            BaseApplication.appResources.getString(R.string.add_success));
                }
                hasNewMembers = false;
            } else if (message.what == msgAddFail) {
                hideLoading();
                ToastUtils.showToast(GuardianActivity.this,
                        BaseApplication.appResources.getString(R.string.add_fail));
            } else if (message.what == msgNoGuardian) {
                hideLoading();
                ToastUtils.showToast(GuardianActivity.this,
                        BaseApplication.appResources.getString(R.string.have_no_guardian));
            } else if (message.what == msgUserNotExist) {
                hideLoading();
                ToastUtils.showToast(GuardianActivity.this,
                        BaseApplication.appResources.getString(R.string.user_not_exist));
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guardian);

        initIdentity();
        initViews();

        // Read before any back press so onKeyDown can pick where to go.
        fromFlag = getIntent().getIntExtra("fromFlag", 0);
        // Runs after initViews because the load thread and handler use adapter and memberNames.
        loadGuardians();

        registerScanReceiver();
    }

    BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the text after "userName=" in the SCAN_INFO extra. For example
            // "code?userName=abc" splits into ["code?", "abc"], so "abc" goes into the field; text
            // without the marker gives one piece and the qr_info_wrong toast.
            if ("com.jalnolia.GET_SCAN_INFO".equals(intent.getAction())) {
                String scanInfo = intent.getStringExtra("SCAN_INFO");
                String[] str;
                str = scanInfo.split("userName=");
                if (str.length >= 2 && !PacketParser.isEmptyString(str[1])) {
                    existUsernameEdit.setText(str[1]);
                    // Runs the add-existing click handler, so a scanned name goes through the same
                    // network, size and duplicate checks as a typed one.
                    addExistButton.performClick();
                } else {
                    ToastUtils.showToast(
                            GuardianActivity.this,
                            BaseApplication.appResources
                                    .getString(R.string.qr_info_wrong));
                }
            }
        }
    };

    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.guardian_username);
        phoneEdit = (EditText) findViewById(R.id.guardian_phone_nub);
        existUsernameEdit = (EditText) findViewById(R.id.guardian_username_exist);
        addExistButton = (Button) findViewById(R.id.guardian_add_exist_tv);
        addButton = (Button) findViewById(R.id.guardian_add_tv);
        listView = (ListView) findViewById(R.id.guardian_listview);
        scanButton = (ImageView) findViewById(R.id.guardian_scan_iv);

        adapter = new GuardiansAdapter(this);
        listView.setAdapter(adapter);
        // Hands memberNames to the adapter together with the list items the threads fill.
        adapter.setRelatedAccounts(memberNames);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    ToastUtils.showToast(GuardianActivity.this,
                            BaseApplication.appResources
                                    .getString(R.string.check_network));
                    return;
                }

                // The test is "more than 10", so adding is still allowed at 10 entries and refused
                // from 11 upward.
                if (memberNames.size() > 10) {
                    ToastUtils.showToast(GuardianActivity.this,
                            BaseApplication.appResources.getString(R.string.family_members_overflow));
                    return;
                }
                // Trimmed values go into fields because AddGuardianThread reads guardianName and
                // guardianPhone from there when it builds its request.
                guardianName = nameEdit.getText().toString().trim();
                guardianPhone = phoneEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(guardianName)
                        && !TextUtils.isEmpty(guardianPhone)) {
                    if (isValidPhone(guardianPhone)) {
                        showLoading();
                        addGuardianThread = new AddGuardianThread();
                        addGuardianThread.start();
                    } else
                        ToastUtils.showToast(GuardianActivity.this,
                                BaseApplication.appResources
                                        .getString(R.string.wrong_number));
                } else {
                    ToastUtils.showToast(
                            GuardianActivity.this,
                            BaseApplication.appResources
                                    .getString(R.string.can_not_be_null));
                }

            }
        });

        addExistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    ToastUtils.showToast(GuardianActivity.this,
                            BaseApplication.appResources
                                    .getString(R.string.check_network));
                    return;
                }

                // Stored in a field for AddExistingGuardianThread, which also checks it against
                // the logged-in user's name.
                existUsername = existUsernameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(existUsername)) {
                    ToastUtils.showToast(
                            GuardianActivity.this,
                            BaseApplication.appResources
                                    .getString(R.string.can_not_be_null));
                } else {
                    if (memberNames.size() > 0) {
                        if (memberNames.size() > 10) {
                            ToastUtils.showToast(GuardianActivity.this,
                                    BaseApplication.appResources.getString(R.string.family_members_overflow));
                            return;
                        }
                        // Exact, case-sensitive comparison with the usernames from the last reply;
                        // a match stops before any request is sent.
                        for (String contactName : memberNames) {
                            if (existUsername.equals(contactName)) {
                                ToastUtils.showToast(GuardianActivity.this,
                                        BaseApplication.appResources.getString(R.string.do_not_add_same_family_member));
                                return;
                            }
                        }
                    }
                    showLoading();
                    addExistThread = new AddExistingGuardianThread();
                    addExistThread.start();
                }

            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GuardianActivity.this,
                        CaptureActivity.class);
                // Opens the scanner with request code 3; scanReceiver handles the GET_SCAN_INFO
                // broadcast that carries scanned text.
                startActivityForResult(intent, 3);
            }
        });

    }

    /**
     * Listens only for the GET_SCAN_INFO action; the registration lasts until onDestroy
     * unregisters it.
     */
    private void registerScanReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalnolia.GET_SCAN_INFO");
        // Only broadcasts from within this app reach the receiver: from Android 13 through the
        // export flag, before it through a permission that only this app's signature holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(scanReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(scanReceiver, intentFilter, getPackageName() + ".permission.SCAN_INFO", null);
        }
    }

    private boolean isValidPhone(String phone) {
        // matches() requires the whole string to fit: a three-character prefix from the 13, 17, 15
        // or 18 groups, then exactly eight digits, eleven characters in all. For example
        // 13812345678 passes, while 15412345678 fails because 4 is excluded after 15, and 18
        // followed by 1 or 4 is excluded too.
        Pattern pattern = Pattern
                .compile("^((13[0-9])|(17[0,7])|(15[^4,\\D])|(18[^1^4,\\D]))\\d{8}");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    private void initIdentity() {
        // An empty or null identity counts as 0; a non-numeric value makes Integer.parseInt throw
        // out of onCreate.
        final int identity = parseIntOrZero(BaseApplication.userProfile.identity);
        if (identity == 1) {
            identityType = 1;
        } else if (identity == 2) {
            identityType = 2;
        } else if (identity == 3) {
            identityType = 3;
        } else if (identity == 4) {
            identityType = 4;
        } else {
            identityType = 0;
        }
    }

    private void loadGuardians() {
        // Without a network it only shows a toast: no dialog, no thread, and the list stays empty.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            ToastUtils.showToast(this, BaseApplication.appResources.getString(R.string.check_network));
            return;
        }
        showLoading();
        loadGuardiansThread = new LoadGuardiansThread();
        loadGuardiansThread.start();
    }

    private void showLoading() {
        // Each call builds a new dialog, and only the latest one is kept in loadingDialog, so
        // hideLoading cancels only that one.
        loadingDialog = new BackAwareProgressDialogV2(this, cancelListener);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(BaseApplication.appResources.getString(R.string.loading));
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    private void hideLoading() {
        // Null until the first showLoading call, so an early message does nothing here.
        if (loadingDialog != null) loadingDialog.cancel();
    }

    /**
     * Posted with a 2000 ms delay after msgOnlyWifi, because handler does not hide the dialog for
     * that code.
     */
    private Runnable hideLoadingTask = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

    BackAwareProgressDialogV2.OnBackPressedCallback cancelListener =
            new BackAwareProgressDialogV2.OnBackPressedCallback() {

                @Override
                public void onBackPressed() {
                    // Only the two add threads are flagged. LoadGuardiansThread keeps running and
                    // still delivers its result, and no thread is interrupted here, so a flagged
                    // thread stops only once its request returns.
                    loadingDialog.cancel();
                    if (addGuardianThread != null) {
                        addGuardianThread.cancel();
                        addGuardianThread = null;
                    }
                    if (addExistThread != null) {
                        addExistThread.cancel();
                        addExistThread = null;
                    }
                }
            };

    private int parseIntOrZero(String s) {
        // TextUtils.isEmpty treats null and "" alike, so both give 0.
        if (TextUtils.isEmpty(s)) return 0;
        return Integer.parseInt(s);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with fromFlag 0 opens the message page before finishing; fromFlag 1, or any other
        // value, just finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromFlag == 0) startActivity(new Intent(this, MyMessageActivity.class));
            else if (fromFlag == 1) {

            }
            finish();
        }
        // The key event is still passed on to the superclass after finish().
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Threads are flagged before the receiver is removed, so any reply that arrives later is
        // dropped at the cancelled check.
        cancelThreads();
        try {
            // The exception is swallowed, so a receiver that was never registered does not stop
            // the rest of the teardown.
            unregisterReceiver(scanReceiver);
        } catch (Exception e) {
        }
        // A null token removes every pending message and Runnable, including a delayed
        // hideLoadingTask, so none runs on the destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * cancel() makes a thread end without a result once its request returns; interrupt() breaks
     * its one-second sleep.
     */
    private void cancelThreads() {
        if (addExistThread != null) {
            addExistThread.cancel();
            addExistThread.interrupt();
            addExistThread = null;
        }
        if (addGuardianThread != null) {
            addGuardianThread.cancel();
            addGuardianThread.interrupt();
            addGuardianThread = null;
        }
        if (loadGuardiansThread != null) {
            loadGuardiansThread.cancel();
            loadGuardiansThread.interrupt();
            loadGuardiansThread = null;
        }
    }

    /**
     * Sends the typed name and phone as a saveGuardian request for the logged-in account and
     * replaces the list with the guardians in the reply.
     */
    class AddGuardianThread extends Thread {
        /**
         * volatile because the main thread sets it while this thread reads it.
         */
        private volatile boolean cancelled = false;
        /**
         * Set when the thread object is created, at the click. If the first attempt returns after
         * 800 ms, the thread sleeps 1000 ms more, about 1800 ms in all; a reply after 2500 ms is
         * handled at once. The value is not reset between attempts.
         */
        private Date startTime = new Date();

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();

            // Any non-zero offline mode posts msgOffline and sends nothing.
            int offMode = BaseApplication.userProfile.offlineMode;
            if (offMode != 0) { // 离线模式
                ToastUtils.sendMessage(handler, msgOffline);
                return;
            }

            Boolean succeeded = false;
            int i;
            // JSONObject.quote adds the surrounding quotes and escapes characters such as a double
            // quote in the name; the username and phone go between literal quotes, and the phone
            // has already passed isValidPhone.
            String reg = "[{username:\"" + accountUsername
                    + "\",guardian:[{name:" + JSONObject.quote(guardianName)
                    + ",mobile:\"" + guardianPhone + "\"}]}]";
            String serverResult = "";

            // The type is read once and decides the branch for every attempt, while each sendInfo
            // call passes a freshly read value.
            int networkType = BaseApplication.getNetworkType();

            // Replies that are success or outFlag "0" return at once. A null reply or an exception
            // posts msgTimeout and moves to the next attempt, so the user can see up to three
            // timeout toasts.
            for (i = 0; i < 3; i++) {
                try {
                    // 网络类型 0 不请求，1 直接请求，其余类型先检查在线状态
                    if (networkType != 0 && networkType != 1) {
                        // When isOnline() returns true no request is sent; the user gets the
                        // only_wifi toast and the dialog closes 2000 ms later.
                        if (isOnline()) {
                            handler.sendEmptyMessage(msgOnlyWifi);
                            handler.postDelayed(hideLoadingTask, 2000);
                            return;
                        }
                        serverResult = BaseApplication.getDataStore()
                                .sendInfo("saveGuardian", reg, BaseApplication.getNetworkType());
                    } else {
                        // Type 0 ends the thread here without posting a message.
                        if (networkType != 1) return;
                        serverResult = BaseApplication.getDataStore()
                                .sendInfo("saveGuardian", reg, BaseApplication.getNetworkType());
                    }

                    // 请求在两秒内返回时再等待一秒
                    if ((new Date()).getTime() - startTime.getTime() < 2000) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The request has already reached the server by now; a cancel only drops the
                    // reply.
                    if (cancelled) return;

                    // The literal string "null" is handled like a missing reply.
                    if (serverResult != null && !"null".equals(serverResult)) {
                        JSONArray replyArray = new JSONArray(serverResult);
                        JSONObject jsonObject = replyArray.getJSONObject(0);
                        // outFlag "0" means failure and any other value success; a reply without
                        // outFlag throws JSONException, which the catch turns into a timeout and
                        // another attempt.
                        succeeded = jsonObject.getString("outFlag").equals("0") ? false
                                : true;

                        if (!succeeded) {
                            ToastUtils.sendMessage(handler, msgAddFail);
                            return;
                        } else {
                            // dataList holds JSON text that is parsed a second time; its first
                            // element must be an array of '|'-separated entries, or the cast
                            // throws and the attempt counts as a timeout.
                            JSONArray jArray = new JSONArray(jsonObject
                                    .getString("dataList"));

                            if (jArray.length() > 0) {
                                JSONArray guardianEntries = (JSONArray) jArray.get(0);
                                if (guardianEntries.length() > 0) {
                                    // The old list is cleared only when the reply has at least one
                                    // entry; an empty entry array leaves the previous list shown.
                                    memberNames.clear();
                                    adapter.clearItems();
                                    for (int j = 0; j < guardianEntries.length(); j++) {
                                        String str = guardianEntries.get(j).toString();
                                        // The regex escape makes '|' a literal. "x|y|z|w" gives
                                        // first=x, third=y, second=z, fourth=w, and y is stored as
                                        // the username. Trailing empty pieces are dropped, so
                                        // "x|y|z|" yields three parts and the entry is skipped.
                                        String[] strs = str.split("\\|");
                                        if (strs.length > 3) {
                                            FourStrings guardian = new FourStrings();
                                            guardian.setFirst(strs[0]);
                                            guardian.setThird(strs[1]);
                                            guardian.setSecond(strs[2]);
                                            guardian.setFourth(strs[3]);

                                            memberNames.add(guardian.getThird());
                                            adapter.addItem(guardian);
                                            hasNewMembers = true;
                                        }
                                    }
                                }
                            }
                            // The items are already rebuilt here; handler redraws the list and
                            // shows add_success if any entry was added.
                            ToastUtils.sendMessage(handler, msgSuccess);
                            return;
                        }
                    } else {
                        ToastUtils.sendMessage(handler, msgTimeout);
                        continue;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or request exception counts as a timeout, and the loop retries.
                    ToastUtils.sendMessage(handler, msgTimeout);
                }
            }
        }
    }

    /**
     * Links an existing user, by username, to the logged-in account through saveTutelageGuardian,
     * then rebuilds the list from the reply in the same way as AddGuardianThread.
     */
    class AddExistingGuardianThread extends Thread {
        private volatile boolean cancelled = false;
        private Date startTime = new Date();

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();

            int offMode = BaseApplication.userProfile.offlineMode;
            if (offMode != 0) { // 离线模式
                ToastUtils.sendMessage(handler, msgOffline);
                return;
            }

            // Refuses the logged-in user's own name, or a null name, before any request is made.
            if (existUsername != null && !existUsername.equals(BaseApplication.userProfile.userName)) {
                Boolean succeeded = false;
                int i;
                // Keyed by the profile's accountCode rather than accountUsername; the target name
                // is escaped and quoted by JSONObject.quote.
                String reg = "[{accountCode:\"" + BaseApplication.userProfile.accountCode
                        + "\",rvsUserName:" + JSONObject.quote(existUsername) + "}]";

                String serverResult = "";

                int networkType = BaseApplication.getNetworkType();
                for (i = 0; i < 3; i++) {
                    try {
                        // 网络类型 0 不请求，1 直接请求，其余类型先检查在线状态
                        if (networkType != 0 && networkType != 1) {
                            if (isOnline()) {
                                handler.sendEmptyMessage(msgOnlyWifi);
                                handler.postDelayed(hideLoadingTask, 2000);
                                return;
                            }
                            serverResult = BaseApplication.getDataStore()
                                    .sendInfo("saveTutelageGuardian", reg, BaseApplication.getNetworkType());
                        } else {
                            if (networkType != 1) return;
                            serverResult = BaseApplication.getDataStore()
                                    .sendInfo("saveTutelageGuardian", reg, BaseApplication.getNetworkType());
                        }

                        // 请求在两秒内返回时再等待一秒
                        if ((new Date()).getTime() - startTime.getTime() < 2000) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (cancelled) return;

                        if (serverResult != null && !"null".equals(serverResult)) {
                            JSONArray replyArray = new JSONArray(serverResult);
                            JSONObject jsonObject = replyArray.getJSONObject(0);
                            succeeded = jsonObject.getString("outFlag").equals("0") ? false
                                    : true;

                            if (!succeeded) {
                                // A failed flag here is reported as user_not_exist rather than
                                // add_fail.
                                ToastUtils.sendMessage(handler, msgUserNotExist);
                                return;
                            } else {
                                JSONArray jArray = new JSONArray(jsonObject
                                        .getString("dataList"));

                                if (jArray.length() > 0) {
                                    JSONArray guardianEntries = (JSONArray) jArray.get(0);
                                    if (guardianEntries.length() > 0) {
                                        // Same rules as the other threads: the list is cleared
                                        // only for a non-empty entry array, and entries with fewer
                                        // than four fields are skipped.
                                        memberNames.clear();
                                        adapter.clearItems();
                                        for (int j = 0; j < guardianEntries.length(); j++) {
                                            String str = guardianEntries.get(j).toString();
                                            String[] strs = str.split("\\|");
                                            if (strs.length > 3) {
                                                FourStrings guardian = new FourStrings();
                                                guardian.setFirst(strs[0]);
                                                guardian.setThird(strs[1]);
                                                guardian.setSecond(strs[2]);
                                                guardian.setFourth(strs[3]);

                                                memberNames.add(guardian.getThird());
                                                adapter.addItem(guardian);
                                                hasNewMembers = true;
                                            }
                                        }
                                    }
                                }
                                ToastUtils.sendMessage(handler, msgSuccess);
                                return;
                            }
                        } else {
                            ToastUtils.sendMessage(handler, msgTimeout);
                            continue;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.sendMessage(handler, msgTimeout);
                    }
                }
                // Reached after three failed attempts; each of them has already posted msgTimeout.
                return;

            } else {
                ToastUtils.sendMessage(handler, msgSelfGuardian);
            }
        }
    }

    /**
     * Fetches the account's guardian list at start-up through getAccountGuardian and fills
     * memberNames and the adapter; it never sets hasNewMembers, so a load shows no add_success
     * toast.
     */
    class LoadGuardiansThread extends Thread {
        private volatile boolean cancelled = false;
        private Date startTime = new Date();

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            int offMode = BaseApplication.userProfile.offlineMode;
            if (offMode != 0) { // 离线模式
                ToastUtils.sendMessage(handler, msgOffline);
                return;
            }

            Boolean succeeded = false;
            int i;
            // Only the account username is sent; it is placed between literal quotes without
            // escaping.
            String reg = "[{username:\"" + accountUsername + "\"}]";
            String serverResult = "";

            int networkType = BaseApplication.getNetworkType();
            for (i = 0; i < 3; i++) {
                try {
                    // 网络类型 0 不请求，1 直接请求，其余类型先检查在线状态
                    if (networkType != 0 && networkType != 1) {
                        if (isOnline()) {
                            handler.sendEmptyMessage(msgOnlyWifi);
                            handler.postDelayed(hideLoadingTask, 2000);
                            return;
                        }
                        serverResult = BaseApplication.getDataStore()
                                .sendInfo("getAccountGuardian", reg, BaseApplication.getNetworkType());
                    } else {
                        if (networkType != 1) return;
                        serverResult = BaseApplication.getDataStore()
                                .sendInfo("getAccountGuardian", reg, BaseApplication.getNetworkType());
                    }

                    // 请求在两秒内返回时再等待一秒
                    if ((new Date()).getTime() - startTime.getTime() < 2000) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (cancelled) return;

                    // Unlike the add threads, a null reply or an exception retries silently; one
                    // timeout toast comes only after all three attempts fail.
                    if (serverResult != null && !"null".equals(serverResult)) {
                        JSONArray replyArray = new JSONArray(serverResult);
                        JSONObject jsonObject = replyArray.getJSONObject(0);
                        succeeded = jsonObject.getString("outFlag").equals("0") ? false
                                : true;

                        if (!succeeded) {
                            // A failed flag is reported as have_no_guardian, and the list keeps
                            // whatever it held before.
                            ToastUtils.sendMessage(handler, msgNoGuardian);
                            return;
                        } else {
                            JSONArray jArray = new JSONArray(jsonObject
                                    .getString("dataList"));

                            if (jArray.length() > 0) {
                                JSONArray guardianEntries = (JSONArray) jArray.get(0);
                                if (guardianEntries.length() > 0) {
                                    memberNames.clear();
                                    adapter.clearItems();
                                    for (int j = 0; j < guardianEntries.length(); j++) {
                                        String str = guardianEntries.get(j).toString();
                                        String[] strs = str.split("\\|");
                                        if (strs.length > 3) {
                                            FourStrings guardian = new FourStrings();
                                            guardian.setFirst(strs[0]);
                                            guardian.setThird(strs[1]);
                                            guardian.setSecond(strs[2]);
                                            guardian.setFourth(strs[3]);

                                            memberNames.add(guardian.getThird());
                                            adapter.addItem(guardian);
                                        }
                                    }
                                }
                            }
                            ToastUtils.sendMessage(handler, msgSuccess);
                            return;
                        }
                    } else {
                        continue;
                    }

                } catch (Exception e) {
                    continue;
                }
            }
            // Reached only when all three attempts returned nothing usable or threw.
            ToastUtils.sendMessage(handler, msgTimeout);
        }
    }

}
