/*
 * Builds a pull-to-refresh list of blood oxygen records for one date and time window, and loads
 * its pages on a worker thread. The constructor inflates the list and binds an adapter over
 * records. A pull from the top resets page to 1, a pull from the bottom advances it, and then
 * loadData starts loadDataTask. That task posts the server answer or a failure to handler, which
 * fills or trims records and ends the pull. Callers set the date and times before any load, and
 * call release when the view goes away.
 */
package com.jalnolia.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolia.adapter.HistoryBloodO2DataAdapter;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.VitalSigns;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.NetworkUtils;
import com.jalnolia.util.ToastUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史测量数据布局
 * 
 */
public class HistoryBloodO2Controller {
	Context context;
	PullToRefreshListView refreshListView;
	HistoryBloodO2DataAdapter adapter;
	// 分页参数
	public int page = 1;

	private View rootView;

	/**
	 * True from a pull until handler receives an answer or a failure; a pull that arrives while it
	 * is true only ends the pull indicator and clears it.
	 */
	private boolean loading = false;

	/**
	 * Reflected handle to AbsListView's private mFlingRunnable; together with endFlingMethod it
	 * lets loadData stop a fling in progress.
	 */
	public Field flingRunnableField = null;
	private Method endFlingMethod = null;

	String beginDate;

	/**
	 * Times of day appended to beginDate and to the computed end date in the query; loadDataTask
	 * shows how they decide the end date.
	 */
	private String beginTime, endTime;

	private Thread loadThread;

	/**
	 * Backing list handed to the adapter; a page 1 answer replaces its contents and later pages
	 * are appended.
	 */
	List<VitalSigns> records = new ArrayList<VitalSigns>();

	private Runnable refreshCompleteTask = new Runnable() {

		@Override
		public void run() {
			refreshListView.onRefreshComplete();
		}
	};

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	/**
	 * Copies the items into the existing list instead of replacing the reference, so the list
	 * object given to the adapter in initView stays the same one.
	 */
	public void setRecords(List<VitalSigns> result) {
		records.clear();
		for (VitalSigns record : result) {
			records.add(record);
		}
	}

	public List<VitalSigns> getRecords() {
		return records;
	}

	public void setTimeRange(String beginTime, String endTime) {
		this.beginTime = beginTime;
		this.endTime = endTime;
	}

	public HistoryBloodO2Controller(Context context) {
		this.context = context;
		initView();
	}

	/**
	 * Called once by the constructor; the returned view is also kept as rootView. Only the end
	 * (pull-up) loading labels are customised here.
	 */
	public View initView() {
		adapter = new HistoryBloodO2DataAdapter(context, records);

		/** 以下代码是利用反射获取Fling对象 */
		Class<AbsListView> absListViewClass = (Class<AbsListView>) AbsListView.class;
		try {
			flingRunnableField = absListViewClass.getDeclaredField("mFlingRunnable");
			flingRunnableField.setAccessible(true);
			endFlingMethod = flingRunnableField.getType().getDeclaredMethod("endFling");
			endFlingMethod.setAccessible(true);
		} catch (Exception e) {
			endFlingMethod = null;
		}

		View v = LayoutInflater.from(context).inflate(R.layout.history_blood_o2_data_list, null, false);
		refreshListView = (PullToRefreshListView) v.findViewById(R.id.history_blood_o2_data_lv);
		refreshListView.getRefreshableView().setAdapter(adapter);
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				BaseApplication.appResources.getString(R.string.pull_up_to_load));
		refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				BaseApplication.appResources.getString(R.string.in_load));
		refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				BaseApplication.appResources.getString(R.string.to_load));
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!loading) {
					// 提前更新最后更新刷新列表的时间
					String now = DateFormatCache.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
					refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
							BaseApplication.appResources.getString(R.string.last_refresh_time) + now);
					loading = true;

					// page is set before loadData so the worker reads the intended page: a top
					// pull gives 1, and three bottom pulls from page 1 give 4 unless a failure
					// rolls one back.
					if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
						// 下拉刷新
						page = 1;
					} else if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
						// 上拉加载更多
						page++;
					}
					loadData();
				} else {
					// A pull during a load only ends the indicator and clears loading; the running
					// load still posts its answer to handler.
					loading = false;
					refreshListView.onRefreshComplete();
				}

			}
		});
		adapter.notifyDataSetChanged();

		rootView = v;
		return v;
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * Receives 104 (answer text in msg.obj) and 103 (no answer) from loadDataTask. It is built
	 * without a looper argument, so it runs on the thread that constructed the controller.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 104) {
				if (msg.obj != null) {
					// 更新完成,关闭状态栏
					refreshListView.onRefreshComplete();

					loading = false;

					// Pulls are disabled for one second after an answer, and then restoreModeTask
					// turns both directions back on.
					refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
					handler.postDelayed(restoreModeTask, 1000);

					// 如果是刷新要清除原有数据
					if (page == 1 && records != null) {
						records.clear();
					}

					String dataString = msg.obj.toString();
					JSONArray outInfo;
					try {
						outInfo = new JSONArray(dataString);
						// Expected shape: an array whose first object holds dataList, whose first
						// element is itself the array of record objects; any other array shape
						// adds nothing. On page 1 records were cleared above, so a malformed
						// answer leaves the list empty.
						JSONObject jsonObj = outInfo.getJSONObject(0);
						JSONArray listjson = jsonObj.getJSONArray("dataList");
						if (listjson.length() > 0 && listjson.get(0) instanceof JSONArray) {
							JSONArray datajson = (JSONArray) listjson.get(0);
							for (int i = 0; i < datajson.length(); i++) {
								VitalSigns reco = new VitalSigns(datajson.getJSONObject(i).toString());
								records.add(reco);
							}
						}
					} catch (JSONException e1) {
						// On a parse failure the list shows what it holds now; the loading thread
						// sends the broadcast.
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					if (rootView != null) {
						rootView.invalidate();
					}

					context.sendBroadcast(new Intent("com.jalnolia.CANCEL_LOAD_DIALOG"));
				}
			} else if (msg.what == 103) {
				// The load ended without an answer: the pull ends, and a failed next page is
				// asked for again by the next pull.
				refreshListView.onRefreshComplete();
				loading = false;
				if (page > 1)
					page--;
				ToastUtils.showToast(context, BaseApplication.appResources.getString(R.string.network_err));
			}
		};
	};

	Runnable restoreModeTask = new Runnable() {

		@Override
		public void run() {
			refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		}
	};

	/**
	 * Stops a running fling so the list is not still scrolling when rows change, then runs one
	 * load on a new thread. The loading flag is checked only in onRefresh, not here.
	 */
	public void loadData() {
		if (endFlingMethod != null) {
			try {
				endFlingMethod.invoke(flingRunnableField.get(refreshListView.getRefreshableView()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loadThread = new Thread(loadDataTask);
		loadThread.start();
	}

	/**
	 * Interrupts the load thread and drops every pending handler message and callback, including a
	 * queued answer and the mode restore.
	 */
	public void release() {
		stopLoadThread();
		handler.removeCallbacksAndMessages(null);
		rootView = null;
	}

	private void stopLoadThread() {
		if (loadThread != null) {
			loadThread.interrupt();
			loadThread = null;
		}
	}

	Runnable loadDataTask = new Runnable() {
		public void run() {
			boolean succeeded = false;
			int count = 0;
			// Tries up to 3 times, but only while the network is up. A missing network posts 103
			// once and stops, as do three failures.
			do {
				if (BaseApplication.getNetworkType() != 0 && NetworkUtils.isNetworkAvailable(context)) {
					String result = null;
					Date endDay = null;
					try {
						// The end date is the day after beginDate, so the query covers beginDate
						// plus beginTime through the next day plus endTime. For example,
						// 2000-01-01 becomes 2000-01-02. The whole-day window 00:00:00-23:59:59
						// ends on beginDate itself. If parsing fails, endDay stays null.
						endDay = new Date(DateFormatCache.parseDate(beginDate, "yyyy-MM-dd").getTime()
								+ ("00:00:00".equals(beginTime) && "23:59:59".equals(endTime) ? 0 : 86400000L));
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
					String endDate = DateFormatCache.formatDate(endDay, "yyyy-MM-dd");

					// Builds the request by hand, with unquoted keys and every value quoted. For
					// page 2 of 2000-01-01 with the whole-day window it holds page:"2",
					// beginTime:"2000-01-01 00:00:00", endTime:"2000-01-01 23:59:59" and
					// pageSize:"20".
					StringBuilder info = new StringBuilder();
					info.append("[{");
					info.append("page:\"");
					info.append(page);
					info.append("\",");
					info.append("username:\"");
					info.append(BaseApplication.userProfile.userName);
					info.append("\",");
					info.append("beginTime:\"");
					info.append(beginDate).append(" ").append(beginTime);
					info.append("\",");
					info.append("endTime:\"");
					info.append(endDate).append(" ").append(endTime);
					info.append("\",");
					info.append("pageSize:\"");
					info.append("20").append("\"}]");

					try {
						result = BaseApplication.getDataStore().sendInfo("findBloodOxygen", info.toString(),
								BaseApplication.getNetworkType());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A null result (the call threw or returned nothing) or the literal Timeout
					// counts as a failed attempt, and the loop tries again.
					if (result != null && !"Timeout".equals(result)) {
						ToastUtils.sendMessage(handler, 104, result);
						succeeded = true;
						break;
					}
				} else {
					ToastUtils.sendMessage(handler, 103);
					break;
				}
				count++;
			} while (!succeeded && count < 3);
			// count reaches 3 only after three failed attempts. A success breaks before count++,
			// and the no-network branch breaks with count below 3, so 103 is posted at most once.
			if (count >= 3)
				ToastUtils.sendMessage(handler, 103);
			// Sent after every run, whether it succeeded or failed.
			context.sendBroadcast(new Intent("com.jalnolia.CANCEL_LOAD_DIALOG"));
		};
	};
}
