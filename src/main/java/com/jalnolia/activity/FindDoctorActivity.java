/*
 * Lists doctors fetched from the server one page at a time. A worker thread running loadRunnable
 * sends the request and posts the reply text to handler. On the UI thread, handler parses that
 * text, replaces or extends doctors, and refreshes the adapter. A pull from the start or end of
 * the list picks page 0 or the next page. A loading dialog shown from onCreate is dismissed by
 * either thread under a shared lock, and tapping a row opens DoctorDetailActivity with that
 * doctor.
 */
package com.jalnolia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolia.adapter.DocInfoAdapter;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.model.DoctorInfo;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.NetworkUtils;
import com.jalnolia.util.ToastUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FindDoctorActivity extends Activity{

	private PullToRefreshListView listView;
	private DocInfoAdapter adapter;
	private TextView introduceView;
	private Thread loadThread;
	/**
	 * The what-code that loadRunnable's messages carry and the handler matches; messages with
	 * other codes are ignored.
	 */
	public final int loadMessage = 1513;
	/**
	 * Zero-based page index sent with each request. A pull from the start resets it to 0 and a
	 * pull from the end advances it, while the handler steps it back when a later page comes back
	 * empty or unreadable.
	 */
	private int page = 0;
	/**
	 * Set when a pull starts a request, and cleared by the handler's reply or by a further pull
	 * that arrives during the load.
	 */
	private boolean loading = false;
	
	public Field flingRunnableField = null;
	private Method endFlingMethod = null;
	
	List<DoctorInfo> doctors;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_find_doc);
		
		// Reflective access to the list's fling runnable so an ongoing fling can be stopped before loading
		try {
			flingRunnableField = AbsListView.class
					.getDeclaredField("mFlingRunnable");
			flingRunnableField.setAccessible(true);
			endFlingMethod = flingRunnableField.getType().getDeclaredMethod(
					"endFling");
			endFlingMethod.setAccessible(true);
		} catch (Exception e) {
			endFlingMethod = null;
		}
		
		doctors = new ArrayList<DoctorInfo>();
		adapter = new DocInfoAdapter(getApplicationContext(),doctors);
		
		showLoadingDialog();
		initListView();
	}
	
	private void startLoad(){
		// Stops any fling still running on the inner list before the request starts. The step is
		// skipped if the reflective lookup failed in onCreate, and an error during the call is
		// only printed.
		if (endFlingMethod != null) {
			try {
				endFlingMethod.invoke(flingRunnableField.get(listView
						.getRefreshableView()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loadThread = new Thread(loadRunnable);
		loadThread.start();
	}
	
	Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {
			// Tries at most three requests and stops early on the first answer or when the network
			// is gone; a third "Timeout" is handed on as the answer, to be reported, as is no
			// answer at all.
			int count = 0;
			boolean answered = false;
			String jsonResult;
			while (BaseApplication.getNetworkType() != 0
					&& NetworkUtils.isNetworkAvailable(FindDoctorActivity.this)) {
				// The request is a one-element array holding page, empty dempId and organId, a
				// page size of 10 and the current language code, and it is rebuilt on each
				// attempt.
				jsonResult = "[{" + "page:\"" + page + "\"" + ",dempId:\"\""
						+ ",organId:\"\"" + ",pageSize:\"" + 10 + "\""
						+ ",language:\"" + MainActivity.languageCode + "\"}]";
				
				try {
					jsonResult = BaseApplication.getDataStore().sendInfo(
							"getDoctorInformation", jsonResult, BaseApplication.getNetworkType());
				} catch (Exception e) {
					e.printStackTrace();
					jsonResult = null;
				}
				// Worked trace: for replies "Timeout", "Timeout", "Timeout", the first two are
				// rejected at count 0 and 1, and the third is passed on at count 2. Three null
				// replies raise count to 3 and end the loop unanswered.
				if (jsonResult != null && (!"Timeout".equals(jsonResult) || count >= 2)) {
					ToastUtils.sendMessage(handler, loadMessage,
							jsonResult);
					answered = true;
					break;
				}
				count++;
				if (count >= 3)
					break;
			}
			// When there is no answer, including when the network is unavailable before the first
			// try, "Timeout" is still sent so that the handler ends the refresh.
			if (!answered)
				ToastUtils.sendMessage(handler, loadMessage, "Timeout");
			// This runs on the worker thread. The lock in dismissLoadingDialog makes its
			// check-and-clear atomic, so this call and the handler's call cannot both close the
			// same dialog.
			dismissLoadingDialog();
		}
	};
	
	BackAwareProgressDialogV2 loadingDialog;
	/**
	 * Pressing back while the loading dialog shows goes to MainActivity, closes the dialog and
	 * finishes this screen.
	 */
	private BackAwareProgressDialogV2.OnBackPressedCallback dismissListener = new BackAwareProgressDialogV2.OnBackPressedCallback() {
		
		@Override
		public void onBackPressed() {
			startActivity(new Intent(FindDoctorActivity.this, MainActivity.class));
			dismissLoadingDialog();
			finish();
		}
	};
	
	private void showLoadingDialog() {
		loadingDialog = new BackAwareProgressDialogV2(FindDoctorActivity.this, dismissListener);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage(BaseApplication.appResources.getString(R.string.loading));
		loadingDialog.setIndeterminate(false);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	private Object lock = new Object();
	
	private void dismissLoadingDialog() {
		synchronized (lock) {
			if (loadingDialog != null) {
				loadingDialog.cancel();
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}
	
	private void initListView() {
		listView = (PullToRefreshListView) findViewById(R.id.find_doc_infomation_lv);
		listView.getRefreshableView().setAdapter(adapter);
		
		// BOTH lets a pull at the top reload page 0 and a pull at the bottom fetch the next page.
		// The labels set below apply to the bottom end only.
		listView.setMode(Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel(
				BaseApplication.appResources.getString(R.string.pull_up_to_load));
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				BaseApplication.appResources.getString(R.string.in_load));
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				BaseApplication.appResources.getString(R.string.to_load));
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				// A pull made while a request is running starts no new one; instead it clears the
				// flag and closes the refresh indicator.
				if (!loading) {
					String sdate = DateFormatCache.formatDate(new Date(),
							"yyyy-MM-dd HH:mm:ss.SSS");
					listView.getLoadingLayoutProxy()
							.setLastUpdatedLabel(
									BaseApplication.appResources
											.getString(R.string.last_refresh_time)
											+ sdate);
					loading = true;
					if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
						page = 0;
					} else if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
						page++;
					}
					startLoad();
				} else {
					loading = false;
					listView.onRefreshComplete();
				}
				
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions are one higher than indexes into doctors, so the row at position 1
				// opens doctors.get(0).
				startActivity(new Intent(FindDoctorActivity.this, DoctorDetailActivity.class)
					.putExtra("data", doctors.get(position - 1)));
				
			}
		});
		
		introduceView = (TextView) findViewById(R.id.find_doc_server_introduce);
		introduceView.setOnClickListener(introduceClickListener);
		
		startLoad();
	}
	
	private void showIntroduce(){
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting the worker and removing queued messages and runnables keeps late replies
		// and the delayed mode reset from touching the views after destroy.
		stopLoad();
		handler.removeCallbacksAndMessages(null);
	}
	
	private void stopLoad() {
		if (loadThread != null) {
			loadThread.interrupt();
			loadThread = null;
		}
	}
	
	private View.OnClickListener introduceClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.find_doc_server_introduce) {
				showIntroduce();
			}
		}
	};
	
	Runnable setBothModeRunnable = new Runnable(){

		@Override
		public void run() {
			listView.setMode(Mode.BOTH);
		}};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == loadMessage) {
				if (msg.obj != null) {
					listView.onRefreshComplete();
					loading = false;
					// Pulls are disabled for one second after each reply, and then
					// setBothModeRunnable restores both directions.
					listView.setMode(Mode.DISABLED);
					handler.postDelayed(setBothModeRunnable, 1000);
					// A reply for page 0 replaces the list, so the old rows are removed before
					// parsing, even if the reply then fails to parse.
					if (page == 0) {
						doctors.clear();
					}
					String reply = msg.obj.toString();
					try {
						// The reply must be an array whose first object holds a "dataList" array.
						// Anything else, such as the text "Timeout", throws and takes the catch
						// branch.
						JSONArray jsonArray = (new JSONArray(reply)).getJSONObject(0).getJSONArray("dataList");
						// An empty later page means there is no more data, so page is stepped back
						// and the next pull from the end asks for the same page again.
						if (page > 0 && jsonArray.length() == 0) {
							page--;
							ToastUtils.showToast(FindDoctorActivity.this, getString(R.string.no_more_data));
						}
						DoctorInfo entity;
						for (int i = 0; i < jsonArray.length(); i++) {
							entity = new DoctorInfo(jsonArray
									.getJSONObject(i).toString());
							doctors.add(entity);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// An answer that is no list (the server's failure) is reported, and a failed
						// next page is asked for again at the next pull; the list shows what it holds.
						adapter.notifyDataSetChanged();
						ToastUtils.showToast(FindDoctorActivity.this, getString(R.string.server_do_not_response));
						if (page > 0) {
							page--;
						}
						return;
					}
					adapter.notifyDataSetChanged();
					dismissLoadingDialog();
				}
			}
		}
	};
}
