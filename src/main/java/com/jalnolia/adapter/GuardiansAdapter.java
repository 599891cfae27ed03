/*
 * Lists guardian accounts. Each is a FourStrings whose second, third and fourth fields are
 * displayed; the first is sent as the relation code to remove. A row's delete button stores its
 * position and asks for confirmation. If the network is up, a spinner is shown and a
 * RemoveAccountTask thread is started. The thread reports the server's answer as a message to the
 * handler, which runs on the main thread. On success it closes the dialog and removes the row and
 * the matching related account; every outcome shows a toast. Pressing back in the dialog closes it
 * and flags the task so it posts nothing.
 */
package com.jalnolia.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.AccountChecker;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.model.FourStrings;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.NetworkUtils;
import com.jalnolia.util.ToastUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuardiansAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<FourStrings> items;
    /**
     * Written on each delete click and read again when the success message arrives, so the handler
     * removes whatever row this holds at that moment.
     */
    private int pendingPosition;
    private BackAwareProgressDialogV2 progressDialog;
    /**
     * The caller's list is stored by reference, and a successful removal deletes an entry from it
     * in place.
     */
    private ArrayList<String> relatedAccounts;

    public GuardiansAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<FourStrings>();
    }

    public void addItem(FourStrings item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void setRelatedAccounts(ArrayList<String> relatedAccounts) {
        this.relatedAccounts = relatedAccounts;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        GuardianViewHolder holder = null;
        // A new row gets a holder stored in its tag. A recycled row reuses its holder instead of
        // looking up its views again.
        if (convertView == null) {
            holder = new GuardianViewHolder();
            view = inflater.inflate(R.layout.item_guardians, null);
            holder.usernameView = (TextView) view.findViewById(R.id.item_gd_username_tv); // 用户名textview
            holder.loginNumberView = (TextView) view.findViewById(R.id.item_gd_loginnub_tv); // 登录号textview
            holder.loginPasswordView = (TextView) view.findViewById(R.id.item_gd_loginpd_tv); // 登录密码textview
            holder.deleteButton = (Button) view.findViewById(R.id.item_gd_delete_bt); // 删除按钮
            view.setTag(holder);
        } else {
            holder = (GuardianViewHolder) convertView.getTag();
            view = convertView;
        }
        // The second, third and fourth fields fill the username, login number and password views
        // in that order.
        holder.usernameView.setText(items.get(position).getSecond());
        holder.loginNumberView.setText(items.get(position).getThird());
        holder.loginPasswordView.setText(items.get(position).getFourth());
        // A new listener is set on every bind so that it captures this call's position.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingPosition = position;
                showRemoveConfirm();

            }
        });

        return view;
    }

    static class GuardianViewHolder {
        TextView usernameView;
        TextView loginNumberView;
        TextView loginPasswordView;
        Button deleteButton;
    }

    /**
     * Builds an AccountChecker for the current account and returns true only when its upload mode
     * is 1. The removal task uses this to stop the request on network types other than 0 and 1.
     */
    public boolean isWifiNetwork() {
        AccountChecker checkAccount = new AccountChecker(BaseApplication.appContext,
                BaseApplication.userProfile.account);
        if (checkAccount == null) {
            return false;
        }
        int networkType = checkAccount.getUploadMode();
        if (networkType == 1) {
            return true;
        }
        return false;
    }

    private final int MSG_REMOVE_SUCCESS = 1000;
    private final int MSG_REMOVE_FAIL = 1001;
    private final int MSG_TIMEOUT = 1002;
    /**
     * Codes 1000 to 1002 report the removal outcome. Code 8973 reports that the request was
     * blocked by the upload mode.
     */
    private int MSG_ONLY_WIFI = 8973;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REMOVE_SUCCESS) {
                dismissProgressDialog();
                // Related accounts equal to the removed row's login number (third field, ignoring
                // case) are deleted, so the caller's list stays in step with the rows.
                for (int i = 0; i < relatedAccounts.size(); i++) {
                    if (items.get(pendingPosition).getThird().equalsIgnoreCase(relatedAccounts.get(i))) {
                        relatedAccounts.remove(i);
                    }

                }
                // The row is removed only after the loop, because the loop still reads
                // items.get(pendingPosition).
                items.remove(pendingPosition);
                notifyDataSetInvalidated();
                ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.remove_success));
            } else if (msg.what == MSG_TIMEOUT) {
                dismissProgressDialog();
                ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.timeout));
            } else if (msg.what == MSG_REMOVE_FAIL) {
                dismissProgressDialog();
                ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.remove_fail));
            } else if (msg.what == MSG_ONLY_WIFI) {
                // This branch leaves the dialog open; the task closes it with hideDialogTask,
                // posted 2 seconds later.
                ToastUtils.showToast(BaseApplication.appContext, BaseApplication.appResources.getString(R.string.only_wifi));
            }
        }
    };

    private void showRemoveConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(BaseApplication.appResources.getString(R.string.are_you_sure_to_remove_guardian));
        builder.setNegativeButton(BaseApplication.appResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(BaseApplication.appResources.getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a network connection only a toast is shown; no dialog is opened and no
                // thread is started.
                if (!NetworkUtils.isNetworkAvailable(context.getApplicationContext())) {
                    ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.check_network));
                    return;
                }

                showProgressDialog();
                // The task copies the position when it is created and builds its request
                // parameters from that copy.
                removeTask = new RemoveAccountTask(pendingPosition);
                removeTask.start();
            }
        }).show();
    }

    private void showProgressDialog() {
        progressDialog = new BackAwareProgressDialogV2(context, dialogCallback);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(BaseApplication.appResources.getString(R.string.removing));
        progressDialog.setIndeterminate(false);
        // The dialog cannot be cancelled by touch, so only the back callback or a result message
        // closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Cancels and dismisses the dialog and clears the field. Does nothing if the field is already
     * null.
     */
    private Runnable hideDialogTask = new Runnable() {
        @Override
        public void run() {
            if (GuardiansAdapter.this.progressDialog == null)
                return;
            GuardiansAdapter.this.progressDialog.cancel();
            GuardiansAdapter.this.progressDialog.dismiss();
            GuardiansAdapter.this.progressDialog = null;
        }
    };

    /**
     * Only cancels the dialog and leaves the field set; hideDialogTask is the one that clears it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    BackAwareProgressDialogV2.OnBackPressedCallback dialogCallback = new BackAwareProgressDialogV2.OnBackPressedCallback() {

        @Override
        public void onBackPressed() {
            // The request already sent may still finish, but the cancelled flag stops the task
            // from posting its result.
            progressDialog.cancel();
            if (removeTask != null) {
                removeTask.cancel();
                removeTask = null;
            }
        }
    };

    private RemoveAccountTask removeTask;

    class RemoveAccountTask extends Thread {

        private int position;
        /**
         * Set when the task object is created, just before start, so it measures how long the
         * request took.
         */
        private Date startTime = new Date();

        public RemoveAccountTask(int position) {
            this.position = position;
        }

        /**
         * volatile makes the flag written on the main thread visible to the worker thread.
         */
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            // A nonzero offlineMode returns before any request or message is sent.
            if (BaseApplication.userProfile.offlineMode != 0)
                return;

            String operation = "deleteAccountRelation";
            // The parameters are built by concatenation. For example, account code A1 and row code
            // B2 give [{accountCode:"A1",rvsAccountCode:"B2"}].
            String params = "[{" + "accountCode:\"" + BaseApplication.userProfile.accountCode + "\""
                    + ",rvsAccountCode:\"" + items.get(position).getFirst() + "\"" + "}]";

            try {

                String ret = null;
                int networkType = BaseApplication.getNetworkType();
                // Network type 1 sends the request directly and type 0 returns without a message.
                // Any other type sends only if the upload mode is not 1.
                if (networkType != 1 && networkType != 0) {

                    if (isWifiNetwork()) {
                        handler.sendEmptyMessage(MSG_ONLY_WIFI);
                        handler.postDelayed(hideDialogTask, 2000);
                        return;
                    }
                    ret = BaseApplication.getDataStore().sendInfo(operation, params, BaseApplication.getNetworkType());
                } else if (networkType == 1) {
                    ret = BaseApplication.getDataStore().sendInfo(operation, params, BaseApplication.getNetworkType());
                } else {
                    return;
                }
                // 不足2秒时再等待1秒
                Date endTime = new Date();
                // If the reply came in under 2000 ms, the thread sleeps 1000 ms more. For example,
                // a reply after 500 ms is acted on at about 1500 ms, while a reply after 2500 ms
                // gets no wait.
                if (endTime.getTime() - startTime.getTime() < 2000L) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The check comes after the wait, so pressing back during the request or the wait
                // suppresses every message.
                if (cancelled) {
                    return;
                }

                // A null reply, the literal text "null" or "Timeout" is reported as a timeout.
                if (ret == null || "null".equals(ret) || "Timeout".equals(ret)) {
                    ToastUtils.sendMessage(handler, MSG_TIMEOUT);
                    return;
                }
                // The reply must be a JSON array. An outFlag of "1" in its first object means
                // success; any other value means failure. A missing key or an empty array throws
                // and is reported as a failure below.
                JSONArray jsonArr = new JSONArray(ret);
                JSONObject jsonObj = jsonArr.getJSONObject(0);
                if (jsonObj.getString("outFlag").equals("1")) {
                    ToastUtils.sendMessage(handler, MSG_REMOVE_SUCCESS);
                } else {
                    ToastUtils.sendMessage(handler, MSG_REMOVE_FAIL);
                }

            } catch (Exception e) {
                // A reply that cannot be read counts as a failed removal.
                e.printStackTrace();
                ToastUtils.sendMessage(handler, MSG_REMOVE_FAIL);
            }
        }
    }

}
