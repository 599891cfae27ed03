/*
 * Builds a pull-to-refresh list of blood pressure records and fills it page by page from the
 * server, for one day and time window. A pull from the top reloads page 1 and a pull from the
 * bottom asks for the next page. The request runs on a new background thread, which passes the
 * reply or a failure to the main-thread handler as message 104 or 103. The handler parses the
 * reply into the records list that the adapter shares. setDate and setTimeRange must be called
 * before a load, because the request is built from beginDate, beginTime and endTime, and destroy()
 * stops the thread and drops pending messages.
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
import com.jalnolia.adapter.HistoryBloodPresureDataAdapter;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.HeartRecord;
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

/**
 * 功能描述：血压历史测量结果列表UI控制
 */
public class BloodPressureHistoryController {
	/**
	 * Page asked for by the next load: 1 replaces the list, higher pages append to it.
	 */
	public int pageNumber = 1;
	HistoryBloodPresureDataAdapter historyAdapter;// 历史测量数据列表适配器
	String beginDate;// 某天的开始日期
	PullToRefreshListView refreshListView;// 历史测量数据列表控件
	private String beginTime;// 重点查看的开始时间段
	private String endTime;// 重点查看的结束时间段
	Context context;// 应用上下文对象
	private View rootView;// 主视图
	private Thread loadThread;// 数据获取线程
	/**
	 * Set when a pull starts a load and cleared by the handler on either result, so at most one
	 * pull at a time starts a load.
	 */
	private boolean loading = false;// 是否正在获取新数据
	/**
	 * Looked up by reflection on AbsListView in initView; if either lookup fails, endFlingMethod
	 * stays null and startLoad skips stopping the fling.
	 */
	public Field flingField = null;// 停止快速滑动属性
	private Method endFlingMethod = null;// 结束快速滑动方法

	/**
	 * The adapter is built on this same list object, so it must be changed in place and never
	 * replaced; the handler changes it on the main thread.
	 */
	List<HeartRecord> records = new ArrayList<HeartRecord>();// 数据列表

	/**
	 * 绑定父容器Activity, 此构造函数必须要调用
	 * 
	 * @param context
	 *            父容器Activity
	 */
	public BloodPressureHistoryController(Context context) {
		this.context = context;
		// The view is built at once, so getView() returns it right after construction.
		initView();
	}

	/**
	 * 设置当前日期对象
	 * 
	 * @param date
	 *            当前查看的日期
	 */
	public void setDate(String date) {
		beginDate = date;
	}

	/**
	 * Copies into the existing list so the adapter keeps seeing it; the adapter is not notified
	 * here.
	 */
	public void setRecords(List<HeartRecord> rs) {
		records.clear();
		for (HeartRecord record : rs) {
			records.add(record);
		}
	}

	public List<HeartRecord> getRecords() {
		return records;
	}

	public void setTimeRange(String begin, String end) {
		this.beginTime = begin;
		this.endTime = end;
	}

	/**
	 * 初始化视图
	 */
	public View initView() {
		historyAdapter = new HistoryBloodPresureDataAdapter(context, records);
		try {
			// Reaches into the list's internal fling runnable; any exception leaves endFlingMethod
			// null instead of failing the view setup.
			flingField = AbsListView.class.getDeclaredField("mFlingRunnable");
			flingField.setAccessible(true);
			endFlingMethod = flingField.getType().getDeclaredMethod("endFling");
			endFlingMethod.setAccessible(true);
		} catch (Exception e) {
			endFlingMethod = null;
		}
		View convertView = LayoutInflater.from(context).inflate(
				R.layout.history_blood_presure_data_list, null, false);
		refreshListView = (PullToRefreshListView) convertView
				.findViewById(R.id.history_blood_presure_data_lv);
		refreshListView.getRefreshableView().setAdapter(historyAdapter);
		// BOTH allows pulls from either end; the labels below are set only on the bottom (end)
		// loading layout.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView
				.getLoadingLayoutProxy(false, true)
				.setPullLabel(
						BaseApplication.appContext.getString(R.string.pull_up_to_load));
		refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				BaseApplication.appContext.getString(R.string.in_load));
		refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				BaseApplication.appContext.getString(R.string.to_load));
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull while a load runs starts nothing new: it only ends the pull animation and
				// clears the flag.
				if (!loading) {
					String date = DateFormatCache.formatDate(
							new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
					refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
							BaseApplication.appContext
									.getString(R.string.last_refresh_time)
									+ date);
					loading = true;
					// The pull direction picks the page: from the top resets to 1, from the bottom
					// moves one page on.
					if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
						pageNumber = 1;
					} else if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
						pageNumber++;
					}
					startLoad();
					System.out.println("load page 111");
				} else {
					loading = false;
					refreshListView.onRefreshComplete();
				}
			}
		});
		historyAdapter.notifyDataSetChanged();
		rootView = convertView;

		return convertView;
	}

	/**
	 * 返回View对象
	 * 
	 * @return
	 */
	public View getView() {
		return rootView;
	}

	/**
	 * 开始加载数据
	 */
	public void startLoad() {
		// Halts any fling in progress on the inner ListView before the load thread starts.
		if (endFlingMethod != null) {
			try {
				endFlingMethod.invoke(flingField.get(refreshListView
						.getRefreshableView()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Each call starts a new thread; an earlier one is not stopped here.
		loadThread = new Thread(loadRunnable);
		loadThread.start();
	}

	/**
	 * 释放各种资源
	 */
	public void destroy() {
		stopLoad();
		// Removing every queued message and runnable keeps late results and the delayed
		// setModeRunnable from touching the list after destroy.
		handler.removeCallbacksAndMessages(null);
		rootView = null;
	}

	/**
	 * 停止加载
	 */
	private void stopLoad() {
		if (loadThread != null) {
			loadThread.interrupt();
			loadThread = null;
		}
	}

	/**
	 * 用于请求血压历史测量数据的线程
	 */
	Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			// The request is tried up to three times; a null or "Timeout" response counts as a
			// failure. Having no network stops the loop at once with message 103, as do three
			// failures.
			int count = 0;
			do {
				// A network type of 0 or an unavailable network ends the attempts with no request
				// sent.
				if (BaseApplication.getNetworkType() == 0
						|| !NetworkUtils.isNetworkAvailable(context)) {
					ToastUtils.sendMessage(handler,
							103);
					break;
				} else {
					Date endDate = null;
					try {
						// The query end date is the day after beginDate, for a window that wraps
						// past midnight: "2020-01-05" with endTime "06:00" gives the range up to
						// "2020-01-06 06:00". The whole-day window 00:00:00-23:59:59 ends on
						// beginDate itself. If beginDate cannot be parsed, endDate stays null.
						endDate = new Date(DateFormatCache
								.parseDate(beginDate, "yyyy-MM-dd").getTime()
								+ ("00:00:00".equals(beginTime) && "23:59:59".equals(endTime) ? 0 : 24L * 60 * 60 * 1000));
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
					String end = DateFormatCache.formatDate(endDate,
							"yyyy-MM-dd");
					// Builds the request text: for example, page 2 with beginDate "2020-01-05",
					// beginTime "22:00" and endTime "06:00" asks for 20 rows from "2020-01-05
					// 22:00" to "2020-01-06 06:00".
					String content = "[{page:\"" + pageNumber + "\",username:\""
							+ BaseApplication.userProfile.account
							+ "\",beginTime:\"" + beginDate + " " + beginTime
							+ "\",endTime:\"" + end
							+ " " + endTime + "\",pageSize:\"" + 20
							+ "\"}]";

					String responseString = null;
					try {
						// Any exception from sendInfo leaves responseString null, which counts as
						// a failed attempt.
						responseString = BaseApplication.getDataStore()
								.sendInfo("findBloodPressure",
										content, BaseApplication.getNetworkType());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					System.out.println("result : " + responseString);
					if (responseString == null || "Timeout".equals(responseString)) {
						count++;
					} else {
						ToastUtils
								.sendMessage(handler, 104,
										responseString);
						break;
					}
				}
			} while (count < 3);
			if (count >= 3)
				ToastUtils.sendMessage(handler, 103);
			System.out.println("load bp page : " + pageNumber);
			// Sent once the thread ends, whether it succeeded, failed or found no network.
			context.sendBroadcast(new Intent(
					"com.jalnolia.CANCEL_LOAD_DIALOG"));
		}
	};

	/**
	 * 设置刷新控件模式线程
	 */
	Runnable setModeRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted one second after a result, while the mode is DISABLED, so a new pull cannot
			// start right after a load.
			refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		}
	};

	/**
	 * 完成刷新线程
	 */
	private Runnable completeRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshListView.onRefreshComplete();
		}
	};

	/**
	 * 功能描述：数据获取结果回调处理器
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Message 104 carries the reply text; without it nothing happens.
			if (msg.what == 104) {
				if (msg.obj != null) {
					refreshListView.onRefreshComplete();
					loading = false;
					refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
					handler.postDelayed(setModeRunnable, 1000);
					// Page 1 empties the list so a refresh replaces it; later pages are added
					// after the rows already shown.
					if (pageNumber == 1) {
						if (records != null)
							records.clear();
					}
					String reply = msg.obj.toString();
					try {
						// Expected shape is an array whose first object has "dataList", whose
						// first element is itself an array of record objects; if dataList is empty
						// or its first element is not an array, no rows are added, so a page-1
						// reply leaves the list empty.
						JSONArray array = new JSONArray(reply);
						array = array.getJSONObject(0).getJSONArray("dataList");
						if (array.length() > 0 && array.get(0) instanceof JSONArray) {
							array = (JSONArray) array.get(0);
							for (int i = 0; i < array.length(); i++) {
								// Each record is built from the JSON text of one object.
								HeartRecord r = new HeartRecord(array
										.getJSONObject(i).toString());
								records.add(r);
							}
						}
					} catch (JSONException e) {
						// A malformed response shows what the list holds now; the loading thread
						// sends the cancel-dialog broadcast.
						if (historyAdapter != null)
							historyAdapter.notifyDataSetChanged();
						return;
					}

					if (historyAdapter != null)
						historyAdapter.notifyDataSetChanged();
					if (rootView != null)
						rootView.invalidate();

					// Sent here too, after the list is refreshed, besides the one sent when the
					// loading thread ends.
					context.sendBroadcast(new Intent(
							"com.jalnolia.CANCEL_LOAD_DIALOG"));
				}
			} else if (msg.what == 103) {
				// The load ended without an answer: the pull ends, and a failed next page is
				// asked for again by the next pull.
				refreshListView.onRefreshComplete();
				loading = false;
				if (pageNumber > 1)
					pageNumber--;
				ToastUtils.showToast(context,
						BaseApplication.appContext
								.getString(R.string.network_err));
			}
		};
	};
}
