/*
 * Shows the signed-in account's payment history in a pull-to-refresh list with three tabs: all,
 * waiting for payment and finished. Pulling from the top runs RefreshTask, which resets page to 1,
 * and pulling from the bottom runs LoadMoreTask, which asks for the next page. Each task fetches
 * the "getPaymentHistory" reply off the main thread and hands it, tagged with a message value, to
 * messageHandler. The handler parses the reply into allPayRecords, which holds every loaded
 * record, and into payRecords, the list the adapter shows. The tab messages refill payRecords from
 * allPayRecords by status without a new request, while isRefreshing, page and the loading dialog
 * are shared by the pull listener, both tasks and the handler.
 */
package com.jalnolia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolia.adapter.PayRecordAdapter;
import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.PaymentPackage;
import com.jalnolia.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付记录
 */
public class PayRecordActivity extends BaseActivity {

    /** ListView控件 */
    private PullToRefreshListView refreshListView;
    /** 加载中的对话框 */
    private BackAwareProgressDialogV2 loadingDialog;

    /** 全部、待付款、已完成按钮 */
    private Button allButton, waitPayButton, finishButton;

    // 返回数据集合与数据适配器 //
    /** 全部数据集合 */
    private List<PaymentPackage> allPayRecords;
    /** 适配器数据集合 */
    private List<PaymentPackage> payRecords;
    /**
     * Bound to payRecords, so each change to that list needs a notifyDataSetChanged call before
     * the rows update.
     */
    private PayRecordAdapter adapter;
    // 返回数据集合与数据适配器 //

    /** 是否正在刷新 */
    private boolean isRefreshing = false;

    /** 消息值(加载) */
    public int loadMsg = 1551;
    /** 消息值(待付款) */
    public int waitPayMsg = 1552;
    /** 消息值(已完成) */
    public int finishMsg = 1553;
    /** 消息值(全部) */
    public int allMsg = 1554;
    /** 消息值(加载更多) */
    public int loadMoreMsg = 1555;

    /** 当前的数据页 */
    private int page = 1;
    /** 下拉刷新异步任务 */
    private RefreshTask refreshTask;
    /** 上拉加载异步任务 */
    private LoadMoreTask loadMoreTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_payrecord);
        setContentView(R.layout.set_pay_record);
        // The dialog is shown before the lists exist and stays until the first reply has been
        // handled or has failed.
        showLoading();

        allPayRecords = new ArrayList<PaymentPackage>();
        payRecords = new ArrayList<PaymentPackage>();
        // The adapter must exist before initListView, which attaches it to the list, and
        // loadFirstPage then starts the first request.
        adapter = new PayRecordAdapter(getApplicationContext(), payRecords);
        initListView();
        loadFirstPage();
    }

    @Override
    public void initWindow() {
        //1.竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** 初始化ListView */
    private void initListView() {
        refreshListView = (PullToRefreshListView) this.findViewById(R.id.pay_record_lv);
        ListView listView = refreshListView.getRefreshableView();
        // Opens the detail screen for the tapped record, passing each of its fields as a separate
        // extra.
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PayRecordActivity.this, PayRecordDetailActivity.class);
                // The click position is one more than the record's index in payRecords, so
                // position 1 opens payRecords.get(0); since payRecords is the filtered list, the
                // record matches the tab being shown.
                PaymentPackage record = payRecords.get(position - 1);
                intent.putExtra("PayRecordType", record.getPackageId());
                intent.putExtra("PayRecordStatus", record.getStatus());
                intent.putExtra("PayRecordTime", record.getTime());
                intent.putExtra("PayRecordAmount", record.getPayAmount());
                intent.putExtra("PayRecordPayWay", record.getPayMethod());
                intent.putExtra("PayRecordStartTime", record.getBeginDate());
                intent.putExtra("PayRecordEndTime", record.getEndDate());
                intent.putExtra("PayRecordAlipayNo", record.getAlipayNumber());
                startActivity(intent);
            }
        });
        listView.setAdapter(adapter);
        // BOTH allows pulling from the top to reload and from the bottom to load more; the three
        // labels below are set only on the bottom loading layout (includeStart false, includeEnd
        // true).
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
            BaseApplication.appResources.getString(R.string.pull_up_to_load));
        refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
            BaseApplication.appResources.getString(R.string.in_load));
        refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
            BaseApplication.appResources.getString(R.string.to_load));
        refreshListView
            .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // A pull while a load is already running starts no second request; the else
                    // branch only ends the pull gesture and clears the flag.
                    if(!isRefreshing) {
                        // Stamps the pull header with the current date and time in abbreviated
                        // form.
                        String label = DateUtils.formatDateTime(PayRecordActivity.this, System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                        refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
                            BaseApplication.appResources.getString(R.string.last_refresh_time) + label);
                        isRefreshing = true;
                        // getCurrentMode tells which end was pulled: the start reloads from page
                        // 1, the end fetches the following page.
                        if(refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                            loadFirstPage();
                        } else {
                            if(refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                                loadNextPage();
                            }
                        }
                    } else {
                        isRefreshing = false;
                        refreshListView.onRefreshComplete();
                    }
                }
            });

        allButton = (Button) this.findViewById(R.id.pay_record_all_btn);
        waitPayButton = (Button) this.findViewById(R.id.pay_record_wait_pay_btn);
        finishButton = (Button) this.findViewById(R.id.pay_record_finish_btn);
        // 清除所有样式 //
        resetTabStyles();
        // 当前选中“全部” //
        allButton.setBackgroundResource(R.drawable.left_select_shape);
        // "All" starts selected, matching the unfiltered list the first load fills.
        allButton.setTextColor(Color.parseColor("#ffffff"));
        allButton.setOnClickListener(tabClickListener);
        waitPayButton.setOnClickListener(tabClickListener);
        finishButton.setOnClickListener(tabClickListener);
    }

    /** 状态点击监听器 */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        // Each tab restyles itself as the only selected one and then sends its message value to
        // messageHandler, which refills payRecords from allPayRecords; no network request is made.
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.pay_record_all_btn:
                    resetTabStyles();
                    allButton.setBackgroundResource(R.drawable.left_select_shape);
                    allButton.setTextColor(Color.parseColor("#ffffff"));
                    ToastUtils.sendMessage(messageHandler, allMsg);
                    break;
                case R.id.pay_record_wait_pay_btn:
                    resetTabStyles();
                    waitPayButton.setBackgroundResource(R.drawable.center_select_shape);
                    waitPayButton.setTextColor(Color.parseColor("#ffffff"));
                    ToastUtils.sendMessage(messageHandler, waitPayMsg);
                    break;
                case R.id.pay_record_finish_btn:
                    resetTabStyles();
                    finishButton.setBackgroundResource(R.drawable.right_select_shape);
                    finishButton.setTextColor(Color.parseColor("#ffffff"));
                    ToastUtils.sendMessage(messageHandler, finishMsg);
                    break;
            }
        }
    };

    /** 重置状态按钮样式 */
    private void resetTabStyles() {
        // Puts all three tabs in the unselected look, so a caller only has to highlight the one it
        // selects.
        allButton.setBackgroundResource(R.drawable.left_unselect_shape);
        waitPayButton.setBackgroundResource(R.drawable.center_unselect_shape);
        finishButton.setBackgroundResource(R.drawable.right_unselect_shape);
        allButton.setTextColor(Color.parseColor("#007AFF"));
        waitPayButton.setTextColor(Color.parseColor("#007AFF"));
        finishButton.setTextColor(Color.parseColor("#007AFF"));
    }

    /** 刷新(调用下拉刷新异步任务) */
    private void loadFirstPage() {
        // A running refresh is cancelled before a new one starts; AsyncTask calls onCancelled
        // instead of onPostExecute for a cancelled task, so its reply is never handed to the
        // handler.
        if(refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        refreshTask = new RefreshTask();
        refreshTask.execute();
    }

    /** 加载更多(调用上拉加载更多异步任务) */
    private void loadNextPage() {
        // Same rule for loading more: only the newest load-more task can deliver its reply.
        if(loadMoreTask != null) {
            loadMoreTask.cancel(true);
            loadMoreTask = null;
        }
        loadMoreTask = new LoadMoreTask();
        loadMoreTask.execute();
    }

    /** 下拉刷新异步任务 */
    class RefreshTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... input) {
            // Runs on a background thread; the returned string, or null on failure, reaches
            // onPostExecute on the main thread.
            return fetchFirstPage(input);
        }

        @Override
        protected void onPostExecute(String result) {
            onFirstResult(result);
        }

        /** 访问网络请求首页数据 */
        protected String fetchFirstPage(Void... input) {
            // 初始化页数
            page = 1;
            // The request text is an array holding one object with the account code, the page
            // number as a string and the user name; with page 1 it reads
            // [{accountCode:"…",page:"1",userName:"…"}].
            String params = "[{accountCode:\"" + BaseApplication.userProfile.accountCode + "\",page:\"" + page
                + "\",userName:\"" + BaseApplication.userProfile.userName + "\"}]";
            try {
                // Any exception from the request becomes a null result, which the loadMsg branch
                // of the handler treats as a failed load.
                return BaseApplication.getDataStore().sendInfo("getPaymentHistory",
                    params, BaseApplication.getNetworkType());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /** 处理网络访问结果 */
        protected void onFirstResult(String result) {
            super.onPostExecute(result);
            // Hands loadMsg and the reply to messageHandler, so all list changes happen in the
            // handler on the main thread.
            ToastUtils.sendMessage(messageHandler, loadMsg, result);
        }
    }

    /** 上拉加载更多异步任务 */
    class LoadMoreTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... input) {
            return fetchNextPage(input);
        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

        /** 访问网络请求加载更多数据 */
        protected String fetchNextPage(Void... input) {
            // The page is advanced before the request, so from page 1 this asks for page 2; if
            // that load fails, the handler steps page back to 1 and the next pull asks for page 2
            // again.
            page = page + 1;
            String params = "[{accountCode:\"" + BaseApplication.userProfile.accountCode + "\",page:\"" + page
                + "\",userName:\"" + BaseApplication.userProfile.userName + "\"}]";
            String result = null;
            try {
                result = BaseApplication.getDataStore().sendInfo("getPaymentHistory",
                    params, BaseApplication.getNetworkType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /** 处理网络访问结果 */
        protected void onResult(String result) {
            super.onPostExecute(result);
            // Hands loadMoreMsg and the reply to messageHandler, which appends the new page to the
            // lists.
            ToastUtils.sendMessage(messageHandler, loadMoreMsg, result);
        }
    }

    /** 消息处理器 */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            // Reply to a first-page load: the tabs go back to "All" because both lists are rebuilt
            // from scratch.
            if(message.what == loadMsg) {
                // 状态置为全部 //
                resetTabStyles();
                allButton.setBackgroundResource(R.drawable.left_select_shape);
                allButton.setTextColor(Color.parseColor("#ffffff"));
                // 刷新时网络异常 //
                if(message.obj == null) {
                    // A null reply keeps the records shown before the pull, since the lists are
                    // cleared only after this check.
                    stopLoading();
                    return;
                }

                payRecords.clear();
                allPayRecords.clear();
                String result = message.obj.toString();
                try {
                    // The records sit in the first object's dataList, an array of arrays; each
                    // inner object becomes a PaymentPackage built from its JSON text and goes into
                    // both lists, so payRecords starts equal to allPayRecords.
                    JSONArray jsonArray = new JSONArray(result).getJSONObject(0).getJSONArray("dataList");
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONArray array = (JSONArray) jsonArray.get(i);
                        for(int j = 0; j < array.length(); j++) {
                            JSONObject jsonObject = array.getJSONObject(j);
                            PaymentPackage paymentPackage = new PaymentPackage(jsonObject.toString());
                            payRecords.add(paymentPackage);
                            allPayRecords.add(paymentPackage);
                        }
                    }
                } catch(JSONException ex) {
                    // A reply that is no list ("Timeout" when the server does not answer) ends
                    // the loading; the lists were already cleared above.
                    stopLoading();
                    ex.printStackTrace();
                    return;
                }

                // 若返回数据为空 //
                if(payRecords.size() == 0) {
                    // An empty first page only adds a notice; the empty list is still shown and
                    // the refresh is finished below.
                    ToastUtils.showToast(PayRecordActivity.this, BaseApplication.appResources.getString(
                        R.string.no_pay_data));
                }

                adapter.notifyDataSetChanged();
                refreshListView.onRefreshComplete();
                isRefreshing = false;
                // 刷新标志确保在刷新结束后才允许再次下拉刷新//
                refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                // restoreModeRunnable turns BOTH mode back on one second later; onDestroy removes
                // it if the screen closes first.
                messageHandler.postDelayed(restoreModeRunnable, 1000);
                // 隐藏Loading对话框 //
                hideLoading();
            } else if(message.what == waitPayMsg) {
                // Keeps only records whose status string is "2", the waiting-for-payment tab, in
                // load order.
                payRecords.clear();
                for(int i = 0; i < allPayRecords.size(); i++) {
                    PaymentPackage paymentPackage = allPayRecords.get(i);
                    if(paymentPackage.getStatus().equals("2")) {
                        payRecords.add(paymentPackage);
                    }
                }
                adapter.notifyDataSetChanged();
            } else if(message.what == finishMsg) {
                // The finished tab keeps status "1"; records with any other status appear only
                // under "All".
                payRecords.clear();
                for(int i = 0; i < allPayRecords.size(); i++) {
                    PaymentPackage paymentPackage = allPayRecords.get(i);
                    if(paymentPackage.getStatus().equals("1")) {
                        payRecords.add(paymentPackage);
                    }
                }
                adapter.notifyDataSetChanged();
            } else if(message.what == allMsg) {
                // Restores the full loaded list, in load order.
                payRecords.clear();
                for(int i = 0; i < allPayRecords.size(); i++) {
                    PaymentPackage paymentPackage = allPayRecords.get(i);

                    payRecords.add(paymentPackage);

                }
                adapter.notifyDataSetChanged();
            } else if(message.what == loadMoreMsg) {
                // 状态置为全部 //
                resetTabStyles();
                // The new page is appended to the unfiltered list, so the tabs return to "All" as
                // on a first-page load.
                allButton.setBackgroundResource(R.drawable.left_select_shape);
                allButton.setTextColor(Color.parseColor("#ffffff"));
                // 刷新时网络异常 //
                if(message.obj == null) {
                    // The page that failed is asked again by the next pull.
                    page--;
                    // Ends the pull and leaves the records already shown untouched.
                    stopLoading();
                    return;
                }

                String result = message.obj.toString();
                // The tabs are back on "All", so the next page is added to all loaded records.
                payRecords.clear();
                payRecords.addAll(allPayRecords);
                try {
                    JSONArray jsonArray = new JSONArray(result).getJSONObject(0).getJSONArray("dataList");
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONArray array = (JSONArray) jsonArray.get(i);
                        // An empty inner array means this page has no records: the shown list is
                        // reset to all loaded records, a notice is shown and the remaining inner
                        // arrays are still read; page is not stepped back, so after an empty page
                        // 3 the next pull asks for page 4.
                        if((array == null) || (array.toString().equals("[]"))) {
                            payRecords.clear();
                            for(int j = 0; j < allPayRecords.size(); j++) {
                                payRecords.add(allPayRecords.get(j));
                            }
                            ToastUtils.showToast(PayRecordActivity.this, BaseApplication.appResources.getString(
                                R.string.no_more_data));
                            continue;
                        }
                        for(int j = 0; j < array.length(); j++) {
                            JSONObject jsonObject = array.getJSONObject(j);
                            PaymentPackage paymentPackage = new PaymentPackage(jsonObject.toString());
                            payRecords.add(paymentPackage);
                            allPayRecords.add(paymentPackage);
                        }
                    }
                } catch(JSONException ex) {
                    // A reply that is not the expected JSON counts as a failed page, so page is
                    // stepped back as for a null reply; records added before the exception stay in
                    // allPayRecords.
                    page--;
                    stopLoading();
                    ex.printStackTrace();
                    return;
                }

                // Ends like a first-page load: the rows are refreshed, the pull ends and pulling
                // is blocked for one second.
                adapter.notifyDataSetChanged();
                refreshListView.onRefreshComplete();
                isRefreshing = false;
                refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                messageHandler.postDelayed(restoreModeRunnable, 1000);
                // 隐藏Loading对话框 //
                hideLoading();
            }
        }
    };

    /** Ends a load that failed, with the server's message. */
    private void stopLoading() {
        // Called on each failure path of both handler branches; clearing isRefreshing lets the
        // next pull start a load again.
        refreshListView.onRefreshComplete();
        isRefreshing = false;
        hideLoading();
        ToastUtils.showToast(PayRecordActivity.this, BaseApplication.appResources.getString(
            R.string.server_do_not_response));
    }

    // 恢复刷新模式 //
    Runnable restoreModeRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-enables pulling from both ends after the one-second pause the handler sets once a
            // load ends.
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    };

    /** 页面打开加载时对话框--点击“返回键”要做的操作(跳转至主界面) */
    private BackAwareProgressDialogV2.OnBackPressedCallback dialogCancelListener = new BackAwareProgressDialogV2.OnBackPressedCallback() {

        @Override
        public void onBackPressed() {
            // The dialog is not cancelable, so the back key is handled here: it opens MainActivity
            // and closes this screen instead of leaving it without its first page.
            Intent intent = new Intent(PayRecordActivity.this, MainActivity.class);
            startActivity(intent);
            loadingDialog.cancel();
            finish();
        }
    };

    /** 显示加载中对话框 */
    private void showLoading() {
        // A new dialog is made on each call; hideLoading sets the field to null, so the field also
        // shows whether a dialog is up.
        loadingDialog = new BackAwareProgressDialogV2(this, dialogCancelListener);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(BaseApplication.appResources.getString(R.string.loading));
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /** 隐藏加载中对话框 */
    private void hideLoading() {
        // Once the dialog has been hidden, calling this again does nothing.
        if(loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling both tasks keeps a reply that arrives later from reaching the handler after
        // the screen is gone.
        if(loadMoreTask != null) {
            loadMoreTask.cancel(true);
            loadMoreTask = null;
        }
        if(refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Passing null removes every pending message and the delayed restoreModeRunnable, so none
        // of them runs on the destroyed views.
        messageHandler.removeCallbacksAndMessages(null);
    }
}
