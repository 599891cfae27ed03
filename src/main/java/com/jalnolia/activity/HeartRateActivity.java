/*
 * Shows a live ECG trace with heart rate, SpO2, blood pressure, signal and battery readings, and
 * lets the user change trace speed and gain, share a composite screenshot, record the screen and
 * open an exception analysis. Points reach the shared ecgQueue by two routes chosen in onResume.
 * For non-guardian roles, a broadcast receiver baseline-filters device samples through
 * NativeECGAnalysis and a 40 ms loop thread draws them. For guardians, timers download per-minute
 * files, and loader threads fill the ECG, heart-rate, SpO2 and blood-pressure queues, which
 * scheduled tasks drain. Both drawing paths shift 10-point batches into the newest-first ecgData
 * buffer and hand it to the GL view, while timers and worker threads post most visible updates
 * through uiHandler message codes.
 */
package com.jalnolia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.langlang.cutils.NativeECGAnalysis;
import com.jalnolia.analysis.EcgAnalyzer;
import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.AccountChecker;
import com.jalnolia.config.AppConfig;
import com.jalnolia.data.EcgDataStore;
import com.jalnolia.dialog.BackAwareProgressDialog;
import com.jalnolia.dialog.BackAwareProgressDialogV2;
import com.jalnolia.dialog.PraiseHistoryDialog;
import com.jalnolia.dialog.PraiseTimeRangeDialog;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.model.SensorSample;
import com.jalnolia.model.TextTriple;
import com.jalnolia.service.GlobalStatus;
import com.jalnolia.service.RecordService;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.EdxFileDownloader;
import com.jalnolia.util.FirFilter;
import com.jalnolia.util.NetworkUtils;
import com.jalnolia.util.PacketParser;
import com.jalnolia.util.ScreenshotUtil;
import com.jalnolia.util.StoragePaths;
import com.jalnolia.util.ToastUtils;
import com.jalnolia.view.ECGGLSurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the view references, timers, queues and drawing buffers for the screen. Most state is
 * touched both on the main thread and on timer or worker threads; the lock objects declared here
 * guard the point queue, the capture state and some handler text updates.
 */
public class HeartRateActivity extends BaseActivity {

	// ECG绘制控件
	ECGGLSurfaceView ecgView;
	// 心率
	TextView heartRateText;
	// 血氧
	TextView spo2Text;
	// 高压
	TextView hpText;
	// 低压
	TextView lpText;
	// 姓名
	TextView nameText;
	// 床位信息
	TextView bedInfoText;
	/**当前波速*/
	TextView mmsText;
	/**当前幅度*/
	TextView mmmvText;

	/**
	 * Kept disabled until the recording service connects, because its click handler calls into
	 * recordService; its label follows whether the service is recording.
	 */
	Button recordButton;
	private MediaProjectionManager projectionManager;
	private MediaProjection mediaProjection;
	private RecordService recordService;

	/**
	 * Held by the handler while it compares and rewrites the electrode status, SpO2 and blood
	 * pressure texts.
	 */
	private Object textLock = new Object();

	/**无新数据消息*/
	private final int msgNoNewData = 1115;
	/**血氧显示消息*/
	private final int msgSpo2Text = 5642;
	/**血压显示消息*/
	private final int msgBpValues = 9987;
	/**显示状态消息*/
	private final int msgStatusText = 1674;
	/**显示进度条消息*/
	private final int msgProgressShow = 4894;
	/**建议、评价、知识显示消息*/
	private final int msgTripleInfo = 8;
	/**网络错误消息*/
	private final int msgNetworkError = 11;
	/** 离线模式消息 */
	private final int msgOfflineMode = 16347;
	/**显示只能在无线网络消息*/
	private int msgOnlyWifi = 7436;

	// ECG接收器
	FirFilter ecgReceiver = null;
	// ECG数据队列, 接收和绘制用
	Queue<Integer> ecgQueue = new ConcurrentLinkedQueue<Integer>();
	// ECG绘制缓冲区中的有效点数
	int ecgCount = 0;
	// ECG绘制缓冲区
	float[] ecgData = new float[15750];
	/**
	 * Colour ints read from resources in onCreate before any handler update uses them: green for
	 * in-range values, red for out-of-range values and dark blue for status text.
	 */
	int greenColor = 0, redColor = 0, darkBlueColor = 0;

	// ECG绘制放大系数
	private int displayScale = 0;
	// ECG波速档位
	private int ecgMode = 4;
	// ECG绘图区域界限
	private int ecgWindowSize = ecgMode * 200;

	// 初始化等待对话框
	BackAwareProgressDialog ecgProgressDialog = null;
	private PraiseHistoryDialog progressDialog;

	// 心电绘制就绪标志
	boolean captureReady = false;

	/**隐藏进度条消息*/
	private final int msgHideProgress = 4542;

	int idleCounter = 0;

	int ecgCounters[] = new int[] { 0, 0, 0, 0, 0 };

	private int frameIndex = 0, frameCount = 0;

	// 心率查询周期
	private Timer rssiTimer = new Timer();
	// 分析结果请求周期
	private Timer reportTimer = new Timer();
	private Object stateLock = new Object();
	private Timer refreshTimer = new Timer();
	private Timer voltageSampleTimer = new Timer();
	// 上一个数据值, 用于无效数据填充
	private int lastSample = 0;

	/**文件时间消息*/
	private final int msgFileTime = 54416;
	/**状态文字消息*/
	private final int msgStatusLabel = 8597;

	/** ECG绘制区域截图 */
	private Bitmap captureBitmap = null;
	/** ECG绘制区域截图偏移量 */
	private int captureOffsetX, captureOffsetY;
	/** 截图位置 */
	int captureLeft, captureTop;

	/** ECG数据分析器 */
	private EcgAnalyzer ecgAnalyzer = new EcgAnalyzer(this);
	private ArrayList<SensorSample> sensorSamples = new ArrayList<>();
	/** 蓝牙连接状态, 0:未连接, 1:连接中, 2:已连接, 3:扫描中 */
	private int connectionState = 0;
	/**数据存储*/
	EcgDataStore ecgStore = new EcgDataStore(this);
	/**保存图片对象锁*/
	private Object captureLock = new Object();
	/**捕捉标志*/
	private volatile boolean captureActive = false;
	/**捕捉标志锁*/
	private Object captureFlagLock = new Object();
	/**暂停绘制*/
	private boolean drawPaused = false;
	/**信号弱计数*/
	private int weakSignalCount = 0;
	/**
	 * Guards the trace resets in onResume, in the connect broadcast and in resetEcgBuffers. The
	 * receiver reaches resetEcgBuffers while already holding ecgQueue, so that path takes ecgQueue
	 * first and bufferMonitor second; code that needs both locks should keep that order.
	 */
	private Object bufferMonitor = new Object();
	/**
	 * Limits the message 60 posted from the view's offset callback to one per reset; a tap that
	 * resumes drawing clears it again.
	 */
	private boolean ecgErrorShown = false;
	/**心率值队列*/
	private ArrayList<Integer> heartRateQueue = new ArrayList<Integer>();

	private final int msgNoNewDataA = 4855;
	private final int msgNoNewDataB = 4856;
	/**离线消息*/
	private final int msgOfflineMsg = 1114;

	/** 分享所用的ECG控件截图 */
	private Bitmap shareBitmap = null;
	/** 更多面板打开标志 */
	private boolean moreMenuOpen = false;
	/** 分析结果加载完成后是否弹出对话框 */
	private Boolean analysisPending = false;
	/** 电极告警标记 */
	private boolean electrodeWarnActive = true;
	/** 心电纸速设定文字 */
	private String speedLabel = BaseApplication.appResources.getString(R.string.speed_twenty);
	/** 电压档位文字 */
	private String frequencyLabel = BaseApplication.appResources.getString(R.string.voltage_two_tenth);
	/** 是否显示 1mm/s 档位 */
	private boolean showExtraLeads = false;

	/**血氧队列*/
	private Queue<Integer> spo2Queue = new LinkedList<>();

	/** 电压档位 */
	private int voltageMode = 1;
	/** 波速档位序号 */
	private int ecgModeIndex = 1;
	private ArrayList<Double> sampleHistory = new ArrayList<Double>();
	// 心率查询结果延迟显示时间
	long rssiPollDelay = 6000;
	/** 上一次接收到的数据值, 无效数据赋值为此值, 避免画面跳变 */
	private int lastRawValue = 0;
	private int baselineIndex = 0;
	double[] filterA = { 1.00, -3.713042976750370, 5.179586033584480, -3.216781138433130, 0.750364681052118 };
	double[] filterB = { 0.00000791246581843915, 0.00003164986327375660, 0.00004747479491063490, 0.00003164986327375660, 0.00000791246581843915 };
	private int sampleRate = 1250;
	boolean ecgFlag = true;
	private int minEcgGap = Integer.MAX_VALUE, minSpo2Gap = Integer.MAX_VALUE;
	private int reportCounter = 0;
	private int reportIndex = 0;
	private boolean filterReady = false;
	private EdxFileDownloader fileDownloader;
	/**等待分析完成消息*/
	private final int msgAnalysisDone = 43266;
	/** 分享所用截图 */
	private Bitmap ecgBackground = null;
	/**
	 * Frame hosting ecgView at child index 0. saveCaptureBitmap captures it as a view, and its
	 * screen position supplies the overlay offset for the shared image.
	 */
	private FrameLayout ecgContainer;
	/**
	 * Counts consecutive heart-rate messages carrying 0 or -1; the display is blanked only once
	 * this passes 5, and any real value sets it back to 0.
	 */
	private int heartZeroCount = 0;
	/**
	 * Input to the baseline filter. The receiver adds each scaled sample twice, and the buffer
	 * grows to 1500 points, then keeps its last 1000 after each filter run.
	 */
	private ArrayList<Double> ecgDoubleBuffer = new ArrayList<Double>();
	private double ecgScaleA = 0.0, ecgScaleB = 0;
	/**
	 * Built by the first awaited analysis result and refreshed by later ones. The warning tap sets
	 * it to null so that its result builds a fresh dialog, while a range broadcast leaves it set
	 * so the open dialog is refreshed.
	 */
	private PraiseTimeRangeDialog analysisDialog;
	/** 分析时间段开始时间 */
	private String analysisStartTime;
	/** 分析时间段结束时间 */
	private String analysisEndTime;
	/** 检测异常开始时间 */
	private String exceptionStart;
	/** 检测异常结束时间 */
	private String exceptionEnd;
	private List<byte[]> recordedChunks = new ArrayList<byte[]>();
	/**加载超时消息*/
	private final int msgLoadTimeout = 1004;
	private boolean drawReady = false;
	/**绘制循环运行标志*/
	private boolean drawLoopRunning = false;

	// 脉率设置
	private TextView setTextView;
	private TextView setLeftText;
	private LinearLayout backLayout;
	// 日期
	private TextView currentDateText;
	private TextView currentDateValueText;
	// 时间
	private TextView currentTimeText;
	private TextView currentTimeValueText;
	// 波速
	private TextView speedText;
	private TextView speedValueText;
	// 设备ID
	private TextView deviceText;
	private TextView deviceValueText;
	private LinearLayout heartLayout;
	// 预警结果
	private FrameLayout warningLayout;
	private TextView warningCountText;
	private ImageView warningIcon;
	// 分享
	private TextView shareButtonText;
	// 心率
	private TextView heartCountText;
	private RelativeLayout heartCountLayout;
	// 预警数
	private TextView warningValueText;
	private RelativeLayout noticeLayout;
	private TextView fileTimeText;
	private String knowledgeContent;
	private TextView statusText;
	private ProgressBar progressBar;
	/** 分享图像保存路径 */
	private String shareImagePath;
	/** 分享截图后台保存线程 */
	private SaveCaptureThread saveThread;

	// 波速和电压设置面板
	private LinearLayout moreLayout;
	private LinearLayout speed10Layout;
	private LinearLayout speed20Layout;
	private LinearLayout speed25Layout;
	private LinearLayout speed1Layout;
	private TextView speed10Text;
	private TextView speed20Text;
	private TextView speed25Text;
	private TextView speed1Text;
	// 分享
	private LinearLayout shareLayout;
	// 提示
	private LinearLayout promptLayout;
	// 实时标准
	private TextView ecgStandardText;
	private TextView shareText;
	private TextView promptText;

	// 头部信息
	private TextView userImageText;
	private TextView userNameText;

	// 建议
	private TextView suggestText;
	// 评价
	private TextView evaluateText;
	// 知识库
	private TextView knowledgeText;

	private Button changeMode0Button;
	private Button changeMode1Button;
	private Button changeMode2Button;
	private Button changeMode3Button;

	private RelativeLayout titleLayout;
	private ImageView rssiIcon;
	private TextView rssiText;
	private TextView bleRssiText;
	private TextView bleVoltageText;
	private TextView voltageText;

	/** SharedPreference, 皮肤配置 */
	private SharedPreferences skinPrefs;
	/** SharedPreference, 知识库配置 */
	private SharedPreferences knowledgePrefs;
	private AccountChecker accountChecker;
	// 心率定时刷新
	private Timer feedTimer;
	// 血氧更新计时器
	private Timer spo2Timer;
	// 波形刷新定时
	private Timer drawTimer;
	// 文件定时载入
	public Timer scanTimer;
	/** 电池电压读取周期 */
	private Timer voltageTimer = new Timer();
	/**用户角色*/
	private String userRole = BaseApplication.userProfile.role;
	/**电压值*/
	private float voltageValue;
	/**心电数据缓冲区是否不足*/
	private boolean bufferHealthy = false;

	/**
	 * Spinner shown during analysis requests. hideLoadingDialog and dismissDialogTask null it
	 * after cancelling, so the next showDataLoadingDialog builds a new instance.
	 */
	private BackAwareProgressDialogV2 loadingDialog = null;

	// 初始化等待对话框返回回调
	BackAwareProgressDialog.OnBackListener progressListener = new BackAwareProgressDialog.OnBackListener() {
		@Override
		public void onBack() {
			// Back on the initialisation dialog posts message 5, whose handler calls exitActivity
			// and finishes the screen.
			ToastUtils.sendMessage(uiHandler, 5);
		}
	};

	// 加载对话框取消回调
	private BackAwareProgressDialogV2.OnBackPressedCallback loadingCancelListener = new BackAwareProgressDialogV2.OnBackPressedCallback() {
		@Override
		public void onBackPressed() {
			// Back on the loading dialog only closes it; a request thread already running is not
			// stopped, and its result messages still arrive.
			hideLoadingDialog();
		}
	};

	/** 录屏服务连接 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Gives the service the default display's width, height and density before enabling
			// the button. The label shows whether the service was already recording when it
			// connected.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			RecordService.RecordBinder binder = (RecordService.RecordBinder) service;
			recordService = binder.getService();
			recordService.setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
			recordButton.setEnabled(true);
			recordButton.setText(recordService.isRunning() ? "停止记录" : "开始记录");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Looks up every view and sets the first values. It needs ecgView already constructed,
	 * skinPrefs loaded because initRssiViews reads them, and showExtraLeads decided because it
	 * controls the 1 mm/s option; onCreate prepares all three before calling this.
	 */
	private void initViews() {
		ecgContainer = (FrameLayout) findViewById(R.id.real_time_ecg_view_frame);
		// Index 0 puts the GL trace beneath the frame's other children.
		ecgContainer.addView(ecgView, 0);
		warningLayout = (FrameLayout) findViewById(R.id.heart_warnin_layout);
		warningCountText = (TextView) findViewById(R.id.heart_waringcoutn_tw);
		warningIcon = (ImageView) findViewById(R.id.warning_iv);
		shareButtonText = (TextView) findViewById(R.id.heart_share_textview);
		heartCountText = (TextView) findViewById(R.id.heart_hcount_tw);
		warningValueText = (TextView) findViewById(R.id.heart_whearcount_tw);
		fileTimeText = (TextView) findViewById(R.id.file_time_tv);
		statusText = (TextView) findViewById(R.id.status_tv);
		progressBar = (ProgressBar) findViewById(R.id.progress_pb);
		heartCountLayout = (RelativeLayout) findViewById(R.id.heart_hcount_rl);
		heartLayout = (LinearLayout) findViewById(R.id.heart_layout);
		noticeLayout = (RelativeLayout) findViewById(R.id.heart_notiva_layout);
		setTextView = (TextView) findViewById(R.id.heart_set_textview);
		userImageText = (TextView) findViewById(R.id.heart_userimage_tw);
		userNameText = (TextView) findViewById(R.id.heart_userimage_text);
		suggestText = (TextView) findViewById(R.id.heart_suggest_textview);
		evaluateText = (TextView) findViewById(R.id.heart_evaluate_textview);
		knowledgeText = (TextView) findViewById(R.id.heart_knowledge_textview);

		initRssiViews();

		moreLayout = (LinearLayout) findViewById(R.id.heart_more_lly);
		speed10Layout = (LinearLayout) findViewById(R.id.heart_10mms_lly);
		speed20Layout = (LinearLayout) findViewById(R.id.heart_20mms_lly);

		speed10Text = (TextView) findViewById(R.id.heart_10mms_tv);
		speed20Text = (TextView) findViewById(R.id.heart_20mms_tv);

		shareLayout = (LinearLayout) findViewById(R.id.heart_share_lly);
		// The share panel starts hidden.
		shareLayout.setVisibility(View.GONE);
		shareText = (TextView) findViewById(R.id.heart_share_tv);
		promptLayout = (LinearLayout) findViewById(R.id.heart_prompt_lly);
		promptText = (TextView) findViewById(R.id.heart_prompt_tv);

		setLeftText = (TextView) findViewById(R.id.heart_set_left_tv);

		backLayout = (LinearLayout) findViewById(R.id.heart_back_lly);
		currentDateText = (TextView) findViewById(R.id.heart_current_date_tv);
		currentDateValueText = (TextView) findViewById(R.id.heart_current_date_ip_tv);
		currentTimeText = (TextView) findViewById(R.id.heart_current_time_tv);
		currentTimeValueText = (TextView) findViewById(R.id.heart_current_time_ip_tv);
		speedText = (TextView) findViewById(R.id.heart_speed_tv);
		speedValueText = (TextView) findViewById(R.id.heart_speed_ip_tv);
		deviceText = (TextView) findViewById(R.id.heart_device_tv);
		deviceValueText = (TextView) findViewById(R.id.heart_device_ip_tv);
		changeMode0Button = (Button) findViewById(R.id.heart_change_mode_btn);
		changeMode1Button = (Button) findViewById(R.id.heart_change_mode_1_btn);
		changeMode2Button = (Button) findViewById(R.id.heart_change_mode_2_btn);
		changeMode3Button = (Button) findViewById(R.id.heart_change_mode_3_btn);
		ecgStandardText = (TextView) findViewById(R.id.ecg_paint_standard);
		heartRateText = (TextView) findViewById(R.id.real_time_ecg1_view_hr);
		hpText = (TextView) findViewById(R.id.real_time_ecg1_hp);
		lpText = (TextView) findViewById(R.id.real_time_ecg1_lp);
		spo2Text = (TextView) findViewById(R.id.real_time_ecg1_spo);
		nameText = (TextView) findViewById(R.id.real_time_ecg_view_name);
		bedInfoText = (TextView) findViewById(R.id.real_time_ecg_view_bedinfo);

		speed1Text = (TextView) findViewById(R.id.heart_1mms_tv);
		speed25Text = (TextView) findViewById(R.id.heart_25mms_tv);

		speed1Layout = (LinearLayout) findViewById(R.id.heart_1mms_lly);
		speed25Layout = (LinearLayout) findViewById(R.id.heart_25mms_lly);

		speed1Layout.setOnClickListener(clickListener);
		speed25Layout.setOnClickListener(clickListener);

		shareLayout.setOnClickListener(clickListener);

		mmsText = (TextView) findViewById(R.id.real_time_ecg1_view_mms);
		mmmvText = (TextView) findViewById(R.id.real_time_ecg1_view_mmmv);

		// The 25 mm/s entry is always visible; the 1 mm/s entry only when showExtraLeads is true,
		// which onCreate sets for a power type of 0.
		if (showExtraLeads) {
			speed1Text.setVisibility(View.VISIBLE);
			speed25Text.setVisibility(View.VISIBLE);
			speed1Layout.setVisibility(View.VISIBLE);
			speed25Layout.setVisibility(View.VISIBLE);
		} else {
			speed1Text.setVisibility(View.GONE);
			speed25Text.setVisibility(View.VISIBLE);
			speed1Layout.setVisibility(View.GONE);
			speed25Layout.setVisibility(View.VISIBLE);
		}

		speedValueText.setText(speedLabel);
		heartCountText.setText("-");
		// A guardian sees only the name. Other roles also see a gender word and the age: a
		// speedLimit of 1 selects the male string, and any other value selects the female one.
		if (BaseApplication.userProfile.role.equals("guardian")) {

			nameText.setText(BaseApplication.userProfile.name);
		}else
			nameText.setText(BaseApplication.userProfile.name + "  "
					+ (BaseApplication.userProfile.speedLimit == 1 ? BaseApplication.appResources.getString(R.string.male) : BaseApplication.appResources.getString(R.string.woman)) + "  "
					+ BaseApplication.userProfile.age + BaseApplication.appResources.getString(R.string.old));
		// Starting blood pressure comes from GlobalStatus, where 0 means no reading and shows
		// dashes. A high value outside 90–140 or a low value outside 60–90 turns red; for example,
		// 150 over 85 shows the high value in red and the low value in green.
		int high = GlobalStatus.getInstance().getHighPressure();
		int low = GlobalStatus.getInstance().getLowPressure();
		hpText.setTextColor(getResources().getColor(R.color.light_green));
		lpText.setTextColor(getResources().getColor(R.color.light_green));
		if (high != 0) {
			if (high > 140 || high < 90)
				hpText.setTextColor(getResources().getColor(R.color.red));
			hpText.setText("" + high);
		} else
			hpText.setText("— —");
		if (low != 0) {
			if (low > 90 || low < 60)
				lpText.setTextColor(getResources().getColor(R.color.red));
			lpText.setText("" + low);
		} else
			lpText.setText("— —");
		// The trace starts at mode 4, which setEcgMode gives an 800-point window; this matches the
		// field's initial ecgMode × 200 = 4 × 200.
		setEcgMode(4);
		speedLabel = BaseApplication.appResources.getString(R.string.speed_twentyfive);
		mmsText.setText(BaseApplication.appResources.getString(R.string.current_speed_text) + speedLabel);
		mmmvText.setText(BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);
		ecgStandardText.setText(BaseApplication.appResources.getString(R.string.current_speed) + speedLabel + ","
				+ BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);

		recordButton = (Button) findViewById(R.id.start_record);
		recordButton.setEnabled(false);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running recording is stopped and its file offered through the share chooser.
				// Otherwise the system screen-capture consent is requested, and onActivityResult
				// starts the recording; capture needs API 21 or later.
				if (recordService.isRunning()) {
					recordService.stopRecord();
					shareFile(recordService.filePath, "video/*");
					recordButton.setText("开始记录");
				} else {
					if (Build.VERSION.SDK_INT >= 21) {
						Intent captureIntent = projectionManager.createScreenCaptureIntent();
						startActivityForResult(captureIntent, REQUEST_CODE);
					} else {
						ToastUtils.showToast(HeartRateActivity.this, "您的手机暂不支持录屏");
					}
				}
			}
		});

	}

	/**录屏请求码*/
	private static final int REQUEST_CODE = 101;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a consented result for REQUEST_CODE builds the MediaProjection and starts
		// recording; a refusal leaves the service idle and the label unchanged.
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (Build.VERSION.SDK_INT >= 21) {
					mediaProjection = projectionManager.getMediaProjection(resultCode, data);
					recordService.setMediaProjection(mediaProjection);
					recordService.startRecord();
					recordButton.setText("停止录屏");
				} else {
					ToastUtils.showToast(HeartRateActivity.this, "您的手机暂不支持录屏");
					return;
				}

			}


		}
	}

	/**设置幅度*/
	private void setVoltageMode(int mode) {
		// Choosing the gain already in use only shows an already-set toast and keeps the trace. A
		// new gain is passed to the view, the drawn point count and view are cleared under the
		// ecgQueue lock, and drawing resumes with the pause prompt hidden.
		if (voltageMode == mode) {
			String modeString = voltageModeName(mode);

			ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.already_done) + modeString + BaseApplication.appResources.getString(R.string.mode));
			return;
		}

		voltageMode = mode;
		ecgView.setVoltageMode(voltageMode);

		synchronized (ecgQueue) {
			ecgCount = 0;
			ecgView.reset();
			captureReady = false;
		}

		drawPaused = false;
		ToastUtils.sendMessage(uiHandler, 52, false);
		ToastUtils.sendMessage(uiHandler, 60, false);
		ToastUtils.sendMessage(uiHandler, 1026);
	}
	
	/**幅度档位文字*/
	private String voltageModeName(int mode) {
		// Gain modes 0 to 3 map to their label strings; any other value gives an empty string, so
		// the toast then names no mode.
		if (mode == 0)
			return BaseApplication.appResources.getString(R.string.voltage_one_tenth);
		if (mode == 1)
			return BaseApplication.appResources.getString(R.string.voltage_two_tenth);
		if (mode == 2)
			return BaseApplication.appResources.getString(R.string.voltage_five_tenth);
		if (mode == 3)
			return BaseApplication.appResources.getString(R.string.voltage_one);
		return "";
	}
	
	/**
	 * Flips the speed and gain panel. The speed and share entries call this, so picking an entry
	 * from the open panel also closes it.
	 */
	private void toggleMoreMenu() {
		moreMenuOpen = !moreMenuOpen;
		if (moreMenuOpen)
			moreLayout.setVisibility(View.VISIBLE);
		else
			moreLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Closes the panel whatever its state; used when the trace is tapped.
	 */
	private void hideMoreMenu() {
		moreMenuOpen = false;
		moreLayout.setVisibility(View.GONE);
	}

	/** 视图点击统一回调 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Speed entries close the panel, call setEcgMode and rewrite the speed labels; the ids
			// heart_10mms, heart_20mms, heart_1mms and heart_25mms select modes 1, 2, 3 and 4.
			// Gain buttons call setVoltageMode and then rewrite the gain labels, even when the
			// mode was already active.
			switch (v.getId()) {
			case R.id.heart_10mms_lly:// 设置波速10mm/s
				toggleMoreMenu();
				setEcgMode(1);
				speedLabel = BaseApplication.appResources.getString(R.string.speed_ten);
				mmsText.setText(BaseApplication.appResources.getString(R.string.current_speed_text) + speedLabel);
				ecgStandardText.setText(BaseApplication.appResources.getString(R.string.current_speed) + speedLabel
						+ BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);
				break;
			case R.id.heart_1mms_lly:// 设置波速1mm/s
				toggleMoreMenu();
				setEcgMode(3);
				speedLabel = BaseApplication.appResources.getString(R.string.speed_one);
				mmsText.setText(BaseApplication.appResources.getString(R.string.current_speed_text) + speedLabel);
				ecgStandardText.setText(BaseApplication.appResources.getString(R.string.current_speed) + speedLabel
						+ BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);
				break;
			case R.id.heart_20mms_lly:// 设置波速20mm/s
				toggleMoreMenu();
				setEcgMode(2);
				speedLabel = BaseApplication.appResources.getString(R.string.speed_twenty);
				mmsText.setText(BaseApplication.appResources.getString(R.string.current_speed_text) + speedLabel);
				ecgStandardText.setText(BaseApplication.appResources.getString(R.string.current_speed) + speedLabel
						+ BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);
				break;
			case R.id.heart_25mms_lly:// 设置波速25mm/s
				toggleMoreMenu();
				setEcgMode(4);
				speedLabel = BaseApplication.appResources.getString(R.string.speed_twentyfive);
				mmsText.setText(BaseApplication.appResources.getString(R.string.current_speed_text) + speedLabel);
				ecgStandardText.setText(BaseApplication.appResources.getString(R.string.current_speed) + speedLabel
						+ BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);
				break;
			case R.id.heart_back_lly:// 退出
				finish();
				break;
			case R.id.heart_change_mode_1_btn: {// 设置幅度档位1
				setVoltageMode(1);
				frequencyLabel = BaseApplication.appResources.getString(R.string.voltage_two_tenth);
				ecgStandardText.setText(BaseApplication.appResources.getString(R.string.current_speed) + speedLabel
						+ BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);

				mmmvText.setText(BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);
			}
			break;
			case R.id.heart_change_mode_2_btn: {// 设置幅度档位2
				setVoltageMode(2);
				frequencyLabel = BaseApplication.appResources.getString(R.string.voltage_five_tenth);
				ecgStandardText.setText(BaseApplication.appResources.getString(R.string.current_speed) + speedLabel
						+ BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);

				mmmvText.setText(BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);
			}
			break;
			case R.id.heart_change_mode_3_btn: {// 设置幅度档位3
				setVoltageMode(3);
				frequencyLabel = BaseApplication.appResources.getString(R.string.voltage_one);
				ecgStandardText.setText(BaseApplication.appResources.getString(R.string.current_speed) + speedLabel
						+ BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);

				mmmvText.setText(BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);
			}
			break;
			case R.id.heart_change_mode_btn: {// 设置幅度档位0
				setVoltageMode(0);
				frequencyLabel = BaseApplication.appResources.getString(R.string.voltage_one_tenth);
				ecgStandardText.setText(BaseApplication.appResources.getString(R.string.current_speed) + speedLabel
						+ BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);

				mmmvText.setText(BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);
			}
			break;
			case R.id.heart_share_lly:// 分享
				toggleMoreMenu();
				// Runs off the main thread. It captures the whole screen as the background, names
				// the output and calls prepareCapture(true); the view's onCaptured callback
				// continues in saveCaptureBitmap. A failed screen capture posts message 50 with
				// false.
				new Thread(new Runnable() {
					@Override
					public void run() {
				
						ecgBackground = ScreenshotUtil.captureScreen(HeartRateActivity.this);
						if (ecgBackground == null) {
							ToastUtils.sendMessage(uiHandler, 50, false);
							return;
						}
						// The file name carries the current time to the second, as heartImg_
						// followed by yyyyMMddHHmmss and .png, under the image directory.
						shareImagePath = PacketParser.getImageDir() + "/heartImg_" + DateFormatCache.formatDate(new Date(), "yyyyMMddHHmmss") + ".png";
						prepareCapture(true);
					}
				}).start();
				break;
			case R.id.heart_share_textview:
				toggleMoreMenu();
				break;
			case R.id.heart_warnin_layout:// 分析
				// Needs a network; otherwise only a toast appears. Nulling analysisDialog makes
				// the result build a new time-range dialog, and analysisPending tells message 1001
				// to open it.
				if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.check_network));
					return;
				}

				analysisDialog = null;
				showDataLoadingDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						requestAnalysisReport(1, null, null);
					}
				}).start();
				analysisPending = true;
				break;
			default:
				break;
			}
		}
	};

	public HeartRateActivity() {
	}

	@Override
	public boolean isOnline() {
		// True only when the account's upload mode is 1. requestServer uses it to refuse requests
		// on network types other than 0 and 1.
		AccountChecker ac = new AccountChecker(this, BaseApplication.userProfile.account);
		return (ac.getUploadMode() == 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: ecgView must exist before initViews adds it, skinPrefs must load
		// before initViews reads them, and computeDisplayScale must run before adjustEcgViewSize
		// uses displayScale.
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the trace is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_heart_rate);

		ecgView = new ECGGLSurfaceView(this);
		fileDownloader = new EdxFileDownloader(this);
		AccountChecker ac = new AccountChecker(this, BaseApplication.userProfile.account);
		// A power type of 0 turns on the extra 1 mm/s speed entry that initViews shows.
		showExtraLeads = ac.getPowerType() == 0;

		redColor = getResources().getColor(R.color.red);
		darkBlueColor = getResources().getColor(R.color.dark_blue);
		greenColor = getResources().getColor(R.color.green);
		skinPrefs = getSharedPreferences("app_skin_special", Context.MODE_PRIVATE);
		knowledgePrefs = getSharedPreferences("heatknowledge_special", Context.MODE_PRIVATE);

		initViews();
		applySkin();
		bindClickListeners();

		// 初始化界面信息
		voltageMode = 1;
		ecgStandardText.setText(BaseApplication.appResources.getString(R.string.current_speed) + speedLabel + BaseApplication.appResources.getString(R.string.current_frequency) + frequencyLabel);
		

		accountChecker = new AccountChecker(getApplicationContext(), BaseApplication.userProfile.account);

		drawPaused = false;

		// Asks the device side, by broadcast, to switch ECG mode on entry; onDestroy sends policy
		// 3 with sub-policy 31 on exit.
		sendEcgPolicy(1, 0);
		ecgView.setCallback(new ECGGLSurfaceView.OnEcgCallback() {
			/**绘制数据开始*/
			@Override
			public void onNormalizeStart() {
				// Called by the view when it starts normalising drawn data. It marks the trace
				// ready and cancels the initialisation dialog through message 4.
				captureReady = true;
				onEcgReady();
			}

			/**当前是否在截图*/
			@Override
			public boolean shouldCapture() {
				// The view reads this flag to decide whether the next frame is a capture;
				// prepareCapture sets and clears it under the same lock.
				synchronized (captureFlagLock) {
					return captureActive;
				}
			}

			/**截图完成*/
			@Override
			public void onCaptured(Bitmap bitmap) {
				// The flag is cleared first so that later frames draw normally; then the snapshot
				// is stored and the composite save starts.
				prepareCapture(false);
				saveCaptureBitmap(bitmap);
			}

			/**是否暂停绘图*/
			@Override
			public boolean isBusy() {
				// Reports the tap-to-pause state to the view.
				return drawPaused;
			}

			@Override
			public void onOffsetChanged(float offset) {
				// Only the first offset change after a reset or resume posts message 60 with true.
				if (!ecgErrorShown) {
					ToastUtils.sendMessage(uiHandler, 60, true);
					ecgErrorShown = true;
				}
			}
		});
		ecgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the trace toggles pause. Resuming hides the prompt, posts message 60
				// with false and re-arms the offset notice; pausing shows the prompt.
				if (drawPaused) {
					drawPaused = false;
					ToastUtils.sendMessage(uiHandler, 52, false);
					ToastUtils.sendMessage(uiHandler, 60, false);
					ecgErrorShown = false;
				} else {
					drawPaused = true;
					ToastUtils.sendMessage(uiHandler, 52, true);
				}
				hideMoreMenu();
			}
		});
		// displayScale must be set before adjustEcgViewSize, whose fallback branch sizes the view
		// from it.
		computeDisplayScale();
		adjustEcgViewSize();
		ecgModeIndex = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume starts from an empty trace: the receiver filter, queue, point count and
		// view are reset under bufferMonitor before the GL view resumes.
		refreshUserState();
		synchronized (bufferMonitor) {
			if (ecgReceiver != null)
				ecgReceiver.reset();
			ecgCount = 0;
			ecgQueue.clear();
			ecgView.reset();
			captureReady = false;
		}
		ecgView.onResume();
		// Message 1025 formats the device address, and 1026 shows the speed label.
		ToastUtils.sendMessage(uiHandler, 1025);
		ToastUtils.sendMessage(uiHandler, 1026);
		
		// 启动心电绘制刷新线程
		drawLoopRunning = true;
		// Message 1 starts the 40 ms queue-drawing thread. drawLoopRunning must be true before the
		// message is sent. A guardian's queue is drawn by the scheduled ecgDrawTask instead.
		if (!BaseApplication.userProfile.role.equals("guardian"))
			uiHandler.sendEmptyMessage(1);
		if (BaseApplication.userProfile.role.equals("guardian")) {
			currentDateText.setVisibility(View.GONE);
			currentDateValueText.setVisibility(View.GONE);
			currentTimeText.setVisibility(View.GONE);
			currentTimeValueText.setVisibility(View.GONE);
			speedText.setVisibility(View.GONE);
			speedValueText.setVisibility(View.GONE);
			deviceText.setVisibility(View.GONE);
			deviceValueText.setVisibility(View.GONE);
			// Guardian route: periodic analysis, 40 ms scheduled drawing, SpO2 and heart-rate
			// feeds, minute-file downloads, and a receiver that listens only for analysis-range
			// broadcasts.
			startPeriodicReport();
			scheduleEcgDraw();

			scheduleSpo2Feed();
			
			scheduleHeartRateFeed();
			// 定时更新文件
			scheduleFileReload();
			registerAppReceiver(bleReceiver, buildAnalysisFilter());
		} else {

			progressBar.setVisibility(View.GONE);
			fileTimeText.setVisibility(View.GONE);

			currentDateText.setVisibility(View.VISIBLE);
			currentDateValueText.setVisibility(View.VISIBLE);
			currentTimeText.setVisibility(View.VISIBLE);
			currentTimeValueText.setVisibility(View.VISIBLE);
			speedText.setVisibility(View.VISIBLE);
			speedValueText.setVisibility(View.VISIBLE);
			deviceText.setVisibility(View.VISIBLE);
			deviceValueText.setVisibility(View.VISIBLE);
			// Device route: periodic analysis, heart-rate polling, the current BLE state and the
			// full device broadcast set; message 71 shows the stored exception count.
			startPeriodicReport();
			startRssiPolling();
			refreshBleState();
			registerAppReceiver(bleReceiver, buildEcgFilter());
			ToastUtils.sendMessage(uiHandler, 71);
		}
	}

	private void startPeriodicReport() {
		// Always creates a new timer, because cancelTimers nulls and cancels the old one. The
		// first request runs after 500 ms and then every 60 s with moduleId 0, so its failures
		// show no toast.
		reportTimer = new Timer();
		reportTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				requestAnalysisReport(0, null, null);
			}
		}, 500, 60000);
	}

	/** 请求分析结果 */
	private void requestAnalysisReport(int moduleId, String startTime, String endTime) {
		// moduleId 1 marks a request started by the user, and 0 marks the periodic one. A user
		// request without a range first asks getOrganReportTime for the report period. A null
		// reply, outFlag 0, an empty list or any parse error posts msgLoadTimeout and stops before
		// the analysis call. This runs on worker or timer threads, so results reach the UI through
		// uiHandler.
		if (moduleId == 1 && startTime == null && endTime == null) {
			String reportTimeCondition = "";
			// The organ id goes into the lookup only when the logged-in account is the monitored
			// username itself; otherwise the field is sent empty.
			if (!BaseApplication.userProfile.account.equals(BaseApplication.userProfile.username)) {
				reportTimeCondition = "[{username:\"" + BaseApplication.userProfile.username + "\",reportId:\"oxygenReport\",date:\"\",organId:\"\"}]";
			} else {
				reportTimeCondition = "[{username:\"" + BaseApplication.userProfile.username + "\",reportId:\"oxygenReport\",date:\"\",organId:\"" + BaseApplication.userProfile.organId + "\"}]";
			}
			try {
				String reportTimeReply = BaseApplication.getDataStore().sendInfo("getOrganReportTime", reportTimeCondition, BaseApplication.getNetworkType());
				
				// A null reply or the text null counts as a failed lookup.
				if (reportTimeReply == null || "null".equals(reportTimeReply)) {
					ToastUtils.sendMessage(uiHandler, msgLoadTimeout, moduleId);
					return;
				}
				JSONArray reportTimeArray = new JSONArray(reportTimeReply);
				if (reportTimeArray.length() > 0) {
					JSONObject reportTimeResult = reportTimeArray.getJSONObject(0);
					if (reportTimeResult == null || reportTimeResult.getString("outFlag").equals("0")) {
						ToastUtils.sendMessage(uiHandler, msgLoadTimeout, moduleId);
						return;
					}
					JSONArray reportTimeList = new JSONArray(reportTimeResult.getString("dataList"));
					if (reportTimeList.length() <= 0) {
						ToastUtils.sendMessage(uiHandler, msgLoadTimeout, moduleId);
						return;
					}
					JSONObject reportTime = (JSONObject) reportTimeList.get(0);
					String beginTime = reportTime.optString("beginTime", "2017-09-13 00:00:00.000");
					String reportEndTime = reportTime.optString("endTime", "2017-09-13 23:59:59.999");
					// The first 19 characters of a "yyyy-MM-dd HH:mm:ss.SSS" value. A value
					// shorter than 19 characters throws and is reported as a load failure.
					analysisStartTime = beginTime.substring(0, 19);
					analysisEndTime = reportEndTime.substring(0, 19);
				}
			} catch (Exception e) {
				ToastUtils.sendMessage(uiHandler, msgLoadTimeout, moduleId);
				return;
			}
		}
		
		// A null startTime or endTime is concatenated into the condition as the text null; the
		// periodic and warning-tap requests send it that way.
		String condition = "[{username:\"" + BaseApplication.userProfile.username + "\",language:\"" + MainActivity.languageCode + "\""
				+ ",beginTime:\"" + startTime + "\",endTime:\"" + endTime + "\",organId:\"" + BaseApplication.userProfile.organId + "\"}]";
		String resJson = null;
		try {
			resJson = requestServer("getAnalyzeExceptionNew", condition);
			// Posted whatever the reply, so the spinner closes as soon as the server call returns.
			ToastUtils.sendMessage(uiHandler, msgAnalysisDone);
			if (resJson != null && !"null".equals(resJson)) {
				JSONArray arrJson = new JSONArray(resJson);

				if (arrJson.length() > 0) {
					JSONObject json = arrJson.getJSONObject(0);
					if (json != null && !json.getString("outFlag").equals("0")) {
						JSONArray arrJson2 = new JSONArray(json.getString("dataList"));

						if (arrJson2.length() > 0) {
							// Without a range, the first record's beginTime and endTime replace
							// the analysis period, and the list goes to updateRecordList; with a
							// range, the list goes to updateSecondRecordList. Either way, message
							// 1001 refreshes the warning display and may open the dialog.
							if (startTime == null || endTime == null) {
								JSONArray arrJson3 = (JSONArray) arrJson2.get(0);
								if (arrJson3.length() > 0) {
									JSONObject json3 = (JSONObject) arrJson3.get(0);
									analysisStartTime = json3.optString("beginTime");
									analysisEndTime = json3.optString("endTime");
								}

								BaseApplication.updateRecordList(arrJson2.get(0).toString());
							} else {
								BaseApplication.updateSecondRecordList(arrJson2.get(0).toString());
							}
							ToastUtils.sendMessage(uiHandler, 1001);
						} else {
							// An empty data list zeroes the exception count and engine without
							// posting any message.
							BaseApplication.userProfile.exceptionCount = "0";
							BaseApplication.userProfile.engine = "0";
						}
					} else {
						// outFlag 0 zeroes the same fields and posts 1003, which redraws the
						// warning icon and, for moduleId 1, reports that there is no alarm data.
						BaseApplication.userProfile.exceptionCount = "0";
						BaseApplication.userProfile.engine = "0";
						ToastUtils.sendMessage(uiHandler, 1003, moduleId);
					}
				}
			} else {
				// No reply, including one that requestServer declined to send, posts 1002; only
				// moduleId 1 shows the timeout toast.
				ToastUtils.sendMessage(uiHandler, 1002, moduleId);
			}
		} catch (Exception e) {
		}
	}

	/** 请求服务器 */
	private String requestServer(String requestMethod, String condition) {
		String resJson = null;
		// Sends only when offlineMode is 0; any other mode returns null. Network type 1 sends and
		// type 0 returns null. Other types send only when isOnline is false; with upload mode 1
		// they post the only-wifi toast and close the spinner after 2 s.
		switch (BaseApplication.userProfile.offlineMode) {
		case 0:
			int net = BaseApplication.getNetworkType();
			if (net == 0 || net == 1) {
				if (net == 1) {
					resJson = BaseApplication.getDataStore().sendInfo(requestMethod, condition, BaseApplication.getNetworkType());
				}
			} else {
				if (!isOnline()) {
					resJson = BaseApplication.getDataStore().sendInfo(requestMethod, condition, BaseApplication.getNetworkType());
				}else{
					uiHandler.sendEmptyMessage(msgOnlyWifi);
					uiHandler.postDelayed(dismissDialogTask, 2000);
				}
			}
			break;
		}
		return resJson;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the role's timers and unregisters the receiver, ignoring the error if it was not
		// registered. It then cancels every timer and dialog in cancelTimers, empties the queues,
		// and sets drawLoopRunning false so the 40 ms draw thread ends after its current sleep.
		if (BaseApplication.userProfile.role.equals("guardian"))
			stopPeriodicReport();
		else
			stopRssiPolling();
		try {
			unregisterReceiver(bleReceiver);
		} catch (Exception e) {
		}
		idleCounter = 0;
		heartCountText.setText("-");
		ecgView.onPause();
		cancelTimers();
		heartRateQueue.clear();
		ecgQueue.clear();
		spo2Queue.clear();
		// An emptied queue is below the 3750-point mark, so bufferHealthy is set to match.
		// electrodeWarnActive is set so that the first real sample after resuming clears any
		// status text.
		bufferHealthy = true;
		electrodeWarnActive = true;
		// 关闭心电绘制刷新线程
		drawLoopRunning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 清空文件
		PacketParser.clearFilteredFiles(PacketParser.getDataDir() + File.separator + BaseApplication.userProfile.username);
		PacketParser.clearScreenRecords();
		sendEcgPolicy(3, 31);
		cancelTimers();
	}
	
	private void cancelTimers() {
		// Cancels and nulls each dialog, timer and save thread, and recycles pending bitmaps.
		// Nulling the timers matters because the schedule methods create a new Timer only when the
		// field is null, and a cancelled java.util.Timer rejects new tasks.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		if (ecgProgressDialog != null) {
			ecgProgressDialog.cancel();
			ecgProgressDialog = null;
		}
		if (loadingDialog != null) {
			loadingDialog.cancel();
			loadingDialog = null;
		}
		if (feedTimer != null) {
			feedTimer.cancel();
			feedTimer = null;
		}
		if (voltageTimer != null) {
			voltageTimer.cancel();
			voltageTimer = null;
		}
		if (reportTimer != null) {
			reportTimer.cancel();
			reportTimer = null;
		}
		if (rssiTimer != null) {
			rssiTimer.cancel();
			rssiTimer = null;
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (voltageSampleTimer != null) {
			voltageSampleTimer.cancel();
			voltageSampleTimer = null;
		}
		if (spo2Timer != null) {
			spo2Timer.cancel();
			spo2Timer = null;
		}
		if (drawTimer != null) {
			drawTimer.cancel();
			drawTimer = null;
		}
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		if (ecgBackground != null)
			ecgBackground.recycle();
		if (saveThread != null) {
			saveThread.interrupt();
			saveThread = null;
		}
		if (shareBitmap != null) {
			shareBitmap.recycle();
			shareBitmap = null;
		}
		if (analysisDialog != null) {
			analysisDialog.cancel();
			analysisDialog = null;
		}
	}

	/**记录截图位置并触发重绘截图*/
	private void prepareCapture(boolean isScreenShot) {
		// With true, it records where the ECG view and its container sit on screen, each made
		// relative to the visible window frame's top so it lines up with the screen capture, then
		// asks the view to redraw for capture. With false, it only clears the flag. Example: a
		// view at screen y 300 under a frame top of 75 is drawn at y 225.
		synchronized (captureFlagLock) {
			captureActive = isScreenShot;
			if (isScreenShot) {
				int[] location = new int[2];
				ecgView.getLocationOnScreen(location);
				captureLeft = location[0];
				captureTop = location[1];

				int frameTop = 0;
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				frameTop = frame.top;
				captureTop -= frameTop;

				ecgContainer.getLocationOnScreen(location);
				captureOffsetX = location[0];
				captureOffsetY = location[1];
				captureOffsetY -= frameTop;

				ecgView.redrawForCapture();
			}
		}
	}

	/**保存截图对象并启动合成线程*/
	private void saveCaptureBitmap(Bitmap snapshot) {
		// Stores the view snapshot and a capture of the container under captureLock, which
		// saveShareImage also holds. It then confirms with message 51 and composes the image on a
		// separate thread.
		synchronized (captureLock) {
			shareBitmap = snapshot;
			captureBitmap = ScreenshotUtil.captureView(ecgContainer);
		}
		ToastUtils.sendMessage(uiHandler, 51);
		saveThread = new SaveCaptureThread();
		saveThread.start();
	}
	
	/**分享截图保存线程 */
	class SaveCaptureThread extends Thread {
		@Override
		public void run() {
			// Posts message 50 with the result; the handler then shares the file or shows the
			// failure toast.
			boolean saved = saveShareImage();
			ToastUtils.sendMessage(uiHandler, 50, saved);
		}
	}
	
	/**分享图像合成, 依次绘制背景和ECG截图*/
	public synchronized boolean saveShareImage() {
		// Builds two bitmaps the size of the screen capture. It draws the screen, then the ECG
		// snapshot at captureLeft and captureTop, then copies that result and adds the container
		// capture at captureOffsetX and captureOffsetY before saving to shareImagePath. Each input
		// is recycled and nulled once drawn, so a second call returns false until a new share
		// captures them again; any missing input also returns false.
		synchronized (captureLock) {
			if (ecgBackground == null || shareBitmap == null || captureBitmap == null)
				return false;
			Bitmap canvasBitmap1 = null, canvasBitmap2 = null;
			int width = ecgBackground.getWidth(), height = ecgBackground.getHeight();
			canvasBitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvasBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas1 = new Canvas(canvasBitmap1), canvas2 = new Canvas(canvasBitmap2);
			canvas1.drawBitmap(ecgBackground, 0, 0, null);
			ecgBackground.recycle();
			ecgBackground = null;
			canvas1.drawBitmap(shareBitmap, captureLeft, captureTop, null);
			shareBitmap.recycle();
			shareBitmap = null;
			canvas1.save(Canvas.ALL_SAVE_FLAG);
			canvas1.restore();
			canvas2.drawBitmap(canvasBitmap1, 0, 0, null);
			canvas2.drawBitmap(captureBitmap, captureOffsetX, captureOffsetY, null);
			captureBitmap.recycle();
			captureBitmap = null;
			canvas2.save(Canvas.ALL_SAVE_FLAG);
			canvas2.restore();
			boolean saved = ScreenshotUtil.saveBitmap(canvasBitmap2, shareImagePath);
			if (canvasBitmap1 != null)
				canvasBitmap1.recycle();
			if (canvasBitmap2 != null)
				canvasBitmap2.recycle();
			return saved;
		}
	}

	/**显示加载对话框*/
	private void showDataLoadingDialog() {
		// Builds the spinner only when none exists, so repeated calls re-show the same instance;
		// back closes it through loadingCancelListener.
		if (loadingDialog == null) {
			loadingDialog = new BackAwareProgressDialogV2(this, loadingCancelListener);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.setMessage(BaseApplication.appResources.getString(R.string.load_data_wait));
			loadingDialog.setIndeterminate(false);
			loadingDialog.setCancelable(true);
		}
		loadingDialog.show();
	}

	/**取消加载对话框*/
	private void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.cancel();
			loadingDialog = null;
		}
	}

	/** 通知设备改变心电模式 */
	private void sendEcgPolicy(int policy, int subPolicy) {
		// Only connect type 0 sends the request, as an ACTION_SET_ECG_MODE broadcast carrying the
		// policy, the sub-policy and FROM 1.
		if (accountChecker.getConnectType() == 0) {
			Intent bleIntent = new Intent("ACTION_SET_ECG_MODE");
			bleIntent.putExtra("POLICY", policy);
			bleIntent.putExtra("SUB_POLICY", subPolicy);
			bleIntent.putExtra("FROM", 1);
			sendBroadcast(bleIntent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and still passes the key to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Main-thread dispatcher for UI updates posted by timers, worker threads and the receiver.
	 * msg.what picks the branch, and several branches expect a specific msg.obj type: String,
	 * Integer, Boolean or Map.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			/**加载时间失败*/
			if (msg.what == msgLoadTimeout) {
				// A failed period lookup cancels the spinner and drops the pending dialog request
				// but leaves loadingDialog set, so the next showDataLoadingDialog re-shows that
				// same instance.
				if (loadingDialog != null) {
					loadingDialog.cancel();
					analysisPending = false;
				}
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.fail_to_load_time));
			} else if (msg.what == msgAnalysisDone) {
				hideLoadingDialog();
			} else if (msg.what == 1) {
				// Every 40 ms the loop takes 10 points once at least 10 are queued, so it drains
				// at most 250 points a second (1000 / 40 × 10).
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						int dataCount = 10;
						boolean moreData;
						int[] samples = new int[dataCount];
						while (drawLoopRunning) {
							try {
								Thread.sleep(40);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							moreData = ecgQueue.size() >= dataCount;
							if (moreData) {
								for (int i = 0; i < dataCount; ++i)
									samples[i] = ecgQueue.poll();
							}
							if (moreData) {
								float[] points = new float[samples.length];
								if (samples != null && samples.length >= dataCount) {
									
									for (int i = 0; i < dataCount; ++i)
										points[i] = (float) (samples[i] * 1.0);
									// ecgData keeps the newest point at index 0. While the window
									// is not full, the whole content moves up 10 places; once it
									// is full, the oldest 10 fall off. Example with an 800-point
									// window: at ecgCount 300, points 0–299 move to 10–309 and the
									// count becomes 310; at 800, points 0–789 move to 10–799.
									if (ecgCount <= ecgWindowSize - dataCount) {// 绘制区域未填满
										if (ecgCount != 0) {
											for (int i = ecgCount - 1; i >= 0; --i)
												ecgData[i + dataCount] = ecgData[i];
										}
									} else {// 绘制区域已填满
										for (int i = ecgCount - dataCount - 1; i >= 0; --i)
											ecgData[i + dataCount] = ecgData[i];
									}
									// The batch is written reversed, so its last point lands at
									// index 0.
									for (int i = 0; i < dataCount; ++i)
										ecgData[dataCount - i - 1] = points[i];
									ecgCount += dataCount;
									// The count is capped at the window size, which setEcgMode
									// sets between 800 and 15000 points; ecgData's 15750 slots
									// cover the largest window plus one batch.
									if (ecgCount >= ecgWindowSize) {
										ecgCount = ecgWindowSize;
									}
									ecgView.drawECG(ecgData, ecgCount);
								}
							}
							
							// Posted on every pass, even without data, so the shown date and time
							// keep running.
							ToastUtils.sendMessage(uiHandler, 1027);
						}
					}

				}).start();
			}
			else if (msg.what == msgHideProgress) {
				if (progressBar.getVisibility() == View.VISIBLE)
					progressBar.setVisibility(View.GONE);
			} else if (msg.what == msgProgressShow) {
				if (progressBar.getVisibility() == View.GONE)
					progressBar.setVisibility(View.VISIBLE);
			} else if (msg.what == msgFileTime) {
				String timeStr = (String) msg.obj;
				// timeStr is a yyyyMMddHHmm file name: characters 8–9 are the hour and the rest
				// are the minute, so a name ending in 1405 shows 14:05 after the time label.
				fileTimeText.setText(BaseApplication.appResources.getString(R.string.time) + timeStr.substring(8, 10) + ":" + timeStr.substring(10));
			} else if (msg.what == msgStatusText) {
				String statusStr = (String) msg.obj;
				// An error status already on screen is kept; a file-load status does not overwrite
				// it.
				if (StoragePaths.isErrorStatus(statusText.getText().toString()))
					return;
				statusText.setText(statusStr);
			} else if (msg.what == msgStatusLabel) {// 电极状态
				synchronized (textLock) {
					String statusStr = (String) msg.obj;
					String currentStatus = statusText.getText().toString();
					if (currentStatus.equals(statusStr))
						return;
					// An error status stays on screen until real samples clear it with "". Only a
					// non-error new status is written unconditionally. An error status is written
					// only while the progress bar is hidden, and then the heart rate is also blanked.
					if (StoragePaths.isErrorStatus(currentStatus) && !statusStr.isEmpty())
						return;
					if (!StoragePaths.isNotErrorStatus(statusStr)) {
						if (progressBar.getVisibility() == View.GONE) {
							statusText.setTextColor(darkBlueColor);
							statusText.setText(statusStr);
							heartRateText.setTextColor(greenColor);
							heartRateText.setText(getResources().getString(R.string.double_none));
						}
					} else {
						statusText.setTextColor(darkBlueColor);
						statusText.setText(statusStr);
					}
				}
			} else if (msg.what == msgSpo2Text) {
				synchronized (textLock) {
					// Values come from scheduleSpo2Feed as text, and an empty queue arrives as
					// "null". An unchanged value or "0" is ignored, an empty, missing or null
					// value shows green dashes, and a number below 95 turns red; for example, 93
					// is red and 97 is green.
					String spo2Str = (String) msg.obj;
					String currentSpo2 = spo2Text.getText().toString();
					if (currentSpo2.equals(spo2Str))
						return;
					if (!"0".equals(spo2Str)) {
						if (spo2Str != null && !"null".equals(spo2Str) && !"".equals(spo2Str)) {
							if (Integer.parseInt(spo2Str) < 95) {
								spo2Text.setTextColor(redColor);
							} else {
								spo2Text.setTextColor(greenColor);
							}
						} else {
							spo2Text.setTextColor(greenColor);
						}
						if (spo2Str == null || "null".equals(spo2Str) || "".equals(spo2Str)) {
							spo2Text.setTextColor(greenColor);
							spo2Text.setText("— —");
						} else {
							spo2Text.setText(spo2Str);
						}
					}
				}
			} else if (msg.what == msgBpValues) {
				synchronized (textLock) {
					@SuppressWarnings("unchecked")
					Map<String, String> values = (Map<String, String>) msg.obj;
					String hpStr = values.get("hp");
					String lpStr = values.get("lp");
					
					if (Integer.parseInt(hpStr) <= 140 && Integer.parseInt(hpStr) >= 90) {
						hpText.setTextColor(greenColor);
					} else {
						hpText.setTextColor(redColor);
					}
					if (Integer.parseInt(lpStr) <= 90 && Integer.parseInt(lpStr) >= 60) {
						lpText.setTextColor(greenColor);
					} else {
						lpText.setTextColor(redColor);
					}
					hpText.setText(hpStr);
					lpText.setText(lpStr);
					SharedPreferences sp = getSharedPreferences("BPSP", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					String dateStr = DateFormatCache.formatDate(new Date(), "yyyyMMdd");
					editor.putString(BaseApplication.userProfile.username + "_HP", dateStr + hpStr);
					editor.putString(BaseApplication.userProfile.username + "_LP", dateStr + lpStr);
					editor.commit();
				}
			} else if (msg.what == msgOfflineMsg) {
				hideLoadingDialog();
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.userProfile.name + BaseApplication.appResources.getString(R.string.offline));
				evaluateText.setText("");
				suggestText.setText("");
				if (knowledgeContent != null)
					knowledgeText.setText(knowledgeContent);
				else
					knowledgeText.setText("");
			} else if (msg.what == msgNoNewDataA) {
				hideLoadingDialog();
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.none_new_data));
			} else if (msg.what == msgNoNewDataB) {
				hideLoadingDialog();
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.none_new_data));
			} else if (msg.what == msgOfflineMode) {
				if (loadingDialog != null) {
					loadingDialog.cancel();
					loadingDialog = null;
				}
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.in_offline_mode));
			} else if (msg.what == msgOnlyWifi) {
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.only_wifi));
				hideLoadingDialog();
			} else if (msg.what == msgTripleInfo) {
				// In offline mode 1, only the evaluation (second) and knowledge (third) texts
				// change; otherwise the suggestion (first) is written too.
				TextTriple triple = (TextTriple) msg.obj;
				if (BaseApplication.userProfile.offlineMode == 1) {
					evaluateText.setText(triple.second);
					knowledgeText.setText(triple.third);
				} else {
					evaluateText.setText(triple.second);
					suggestText.setText(triple.first);
					knowledgeText.setText(triple.third);
				}
			} else if (msg.what == 3) {
				// Shows the non-cancellable initialisation dialog, creating it on first use; back
				// presses reach progressListener, which exits.
				if (ecgProgressDialog == null) {
					ecgProgressDialog = new BackAwareProgressDialog(HeartRateActivity.this, progressListener);
					ecgProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					ecgProgressDialog.setMessage(BaseApplication.appResources.getString(R.string.init_wait));
					ecgProgressDialog.setIndeterminate(false);
					ecgProgressDialog.setCancelable(false);
					ecgProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							boolean canceled = captureReady;
						}
					});
					ecgProgressDialog.show();
				} else
					ecgProgressDialog.show();
			} else if (msg.what == 4) {
				// onEcgReady sends this when the view starts drawing data.
				if (ecgProgressDialog != null)
					ecgProgressDialog.cancel();
			} else if (msg.what == 5) {
				exitActivity();
			} else if (msg.what == 113) {
				if (loadingDialog != null)
					loadingDialog.cancel();
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.server_do_not_response));
			} else if (msg.what == 6) {
				// The heart rate arrives as an Integer from polling or as text from the file feed,
				// and toString handles both. A 0 or -1 counts toward heartZeroCount, and only the
				// sixth in a row blanks the display, which is about 30 s of an empty file feed at
				// its 5 s period.
				if ("0".equals(msg.obj.toString()) || "-1".equals(msg.obj.toString())) {
					heartZeroCount++;
					if (heartZeroCount > 5) {
						heartCountText.setText("-");
						heartRateText.setText(getResources().getString(R.string.double_none));
						// The low-data toast appears only when address2 is not guardian and the
						// connection state is 2 or 7, and it repeats on each further zero value.
						if (!"guardian".equals(BaseApplication.userProfile.address2) && (connectionState == 2 || connectionState == 7))
							ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.not_have_much_ecg));
						}
				} else {
					heartZeroCount = 0;
					heartCountText.setText(msg.obj.toString());
					heartRateText.setText(msg.obj.toString());
				}
			} else if (msg.what == msgNetworkError) {
				hideLoadingDialog();
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.network_err));
			} else if (msg.what == 51) {
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.take_photo_success));
			} else if (msg.what == 50) {// 分享截图是否成功
				// msg.obj must be a Boolean here; the share button is made clickable again either
				// way.
				boolean saved = (Boolean) msg.obj;
				if (saved)
					shareFile(shareImagePath, "image/*");
				else
					ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.can_not_take_photo));
				shareButtonText.setClickable(true);
			} else if (msg.what == msgOfflineMsg) {
				hideLoadingDialog();
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.userProfile.name + BaseApplication.appResources.getString(R.string.offline));
			} else if (msg.what == 111) {
				hideLoadingDialog();
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.userProfile.name + BaseApplication.appResources.getString(R.string.device_disconnect_text));
			} else if (msg.what == msgNoNewData) {
				hideLoadingDialog();
				ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.none_new_data));
			} else if (msg.what == 52) { // 暂停提示
				// Shows or hides the paused-trace prompt.
				boolean show = (Boolean) msg.obj;
				if (show) {
					promptLayout.setVisibility(View.VISIBLE);
				} else {
					promptLayout.setVisibility(View.GONE);
				}
			} else if (msg.what == 1001) {
				// Closes the spinner and opens or refreshes the time-range dialog only when a
				// request asked for it. It then shows the exception count, with the warning icon
				// for any value other than "0".
				if (loadingDialog != null) {
					loadingDialog.cancel();
					loadingDialog = null;
				}
				if (analysisPending) {
					showAnalysisDialog();
					analysisPending = false;
				}
				String risk = BaseApplication.userProfile.exceptionCount;
				if (!risk.equals("0")) {
					warningIcon.setImageResource(R.drawable.warning);
				} else {
					warningIcon.setImageResource(R.drawable.warning_none);
				}
				warningValueText.setText(risk);
			} else if (msg.what == 1002) {
				if (loadingDialog != null) {
					loadingDialog.cancel();
					analysisPending = false;
				}
				// msg.obj is the moduleId Integer from requestAnalysisReport; only user requests
				// (1) get the toast.
				int moduleId = (Integer) msg.obj;
				if (moduleId == 1) {
					ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.connect_timeout));
				}
			} else if (msg.what == 1003) {
				if (loadingDialog != null) {
					loadingDialog.cancel();
					analysisPending = false;
				}
				int moduleId = (Integer) msg.obj;
				if (moduleId == 1) {
					ToastUtils.showToast(HeartRateActivity.this, BaseApplication.appResources.getString(R.string.no_alarm_data));
				}
				String risk = BaseApplication.userProfile.exceptionCount;
				if (!risk.equals("0")) {
					warningIcon.setImageResource(R.drawable.warning);
				} else {
					warningIcon.setImageResource(R.drawable.warning_none);
				}
				warningValueText.setText(risk);
			} else if (msg.what == 21) {
				// Ignored for guardians. Bands: below -80 is low, -80 to -56 is normal, any other
				// non-zero value is high, and 0 is zero; for example, -60 is normal and -50 is
				// high. The _item drawables apply unless the stored skin is exactly "defal"; with
				// nothing stored, the fallback "defaul" does not match, so the _item set is used.
				if (!BaseApplication.userProfile.role.equals("guardian")) {
					rssiIcon.setVisibility(View.VISIBLE);
					rssiText.setVisibility(View.GONE);
					int rssiInt = Integer.valueOf(msg.obj.toString());
					if (!"defal".equals(skinPrefs.getString("skin", "defaul"))) {
						if (rssiInt < -80) {
							rssiIcon.setBackgroundResource(R.drawable.main_wave_low_item);
						} else if (rssiInt > -81 && rssiInt < -55) {
							rssiIcon.setBackgroundResource(R.drawable.main_wave_nomal_item);
						} else if (rssiInt != 0) {
							rssiIcon.setBackgroundResource(R.drawable.main_wave_high_item);
						} else {
							rssiIcon.setBackgroundResource(R.drawable.main_wave_zero_item);
						}
					} else {
						if (rssiInt < -80) {
							rssiIcon.setBackgroundResource(R.drawable.main_wave_low);
						} else if (rssiInt > -81 && rssiInt < -55) {
							rssiIcon.setBackgroundResource(R.drawable.main_wave_nomal);
						} else if (rssiInt != 0) {
							rssiIcon.setBackgroundResource(R.drawable.main_wave_high);
						} else {
							rssiIcon.setBackgroundResource(R.drawable.main_wave_zero);
						}
					}
				}
			} else if (msg.what == 301) {// 连接状态改变
				// States 2 and 6 show the signal icon. Other states hide it and show text for 0
				// (disconnected, which also clears the heart count), 1 (connecting), 3 (scanning)
				// or an unknown state.
				if (connectionState != 2 && connectionState != 6) {
					rssiIcon.setVisibility(View.GONE);
					rssiText.setVisibility(View.VISIBLE);
					if (connectionState == 0) {
						rssiText.setText(BaseApplication.appResources.getString(R.string.device_disconnect));
						heartCountText.setText("-");
					} else if (connectionState == 1) {
						rssiText.setText(BaseApplication.appResources.getString(R.string.device_connecting));
					} else if (connectionState == 3) {
						rssiText.setText(BaseApplication.appResources.getString(R.string.device_scaning));
					} else {
						rssiText.setText(BaseApplication.appResources.getString(R.string.device_unknown));
					}
				} else {
					rssiText.setVisibility(View.GONE);
					rssiIcon.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 20) {// 电压显示方式按机型区分
				// A reading of 0 shows a dash. Device types 3, 4, 6, 8 and 11 show the value as a
				// percentage. Others use bands: below 2.65 is low, 2.65 up to 2.7 is middle, and
				// anything higher is high, so 2.68 is middle.
				if (voltageValue == 0) {
					voltageText.setText("-");
					return;
				}
				if (BaseApplication.userProfile.deviceType == 3 || BaseApplication.userProfile.deviceType == 6 || BaseApplication.userProfile.deviceType == 8 || BaseApplication.userProfile.deviceType == 11)
					voltageText.setText(voltageValue + "%");
				else if (BaseApplication.userProfile.deviceType == 4)
					voltageText.setText(voltageValue + "%");
				else {
					if (voltageValue < 2.65)
						voltageText.setText(BaseApplication.appResources.getString(R.string.low));
					else if (voltageValue >= 2.65 && voltageValue < 2.7)
						voltageText.setText(BaseApplication.appResources.getString(R.string.middle));
					else
						voltageText.setText(BaseApplication.appResources.getString(R.string.high));
				}
			} else if (msg.what == 71) {
				warningValueText.setText(BaseApplication.userProfile.exceptionCount);
			} else if (msg.what == 1025) {
				// Needs at least 12 characters and shows the first 12 as six colon-separated
				// pairs; a shorter or missing address leaves the text unchanged.
				String deviceId = BaseApplication.userProfile.deviceAddress;
				if (deviceId == null || deviceId.length() < 12)
					return;
				deviceId = deviceId.substring(0, 2) + ":" + deviceId.substring(2, 4) + ":" + deviceId.substring(4, 6) + ":" + deviceId.substring(6, 8) + ":" + deviceId.substring(8, 10) + ":"
						+ deviceId.substring(10, 12);
				deviceValueText.setText(deviceId);
			} else if (msg.what == 1026) {
				speedValueText.setText(speedLabel);
			} else if (msg.what == 1027) {
				// Skipped while paused, so the shown date and time freeze along with the trace.
				if (drawPaused)
					return;
				String time = DateFormatCache.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
				String[] datetime = time.split(" ");
				if (datetime.length >= 2) {
					currentDateValueText.setText(datetime[0]);
					currentTimeValueText.setText(datetime[1]);
				}
			}
		};
	};

	public void exitActivity() {
		finish();
	}

	private void onEcgReady() {
		ToastUtils.sendMessage(uiHandler, 4);
	}
	
	/** 注册仅接收本应用广播的接收器 */
	private Intent registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On API 33 and later the receiver is registered as not exported, so only broadcasts sent
		// by this app reach it; earlier versions use the plain registration.
		if (Build.VERSION.SDK_INT >= 33)
			return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		return registerReceiver(receiver, filter);
	}

	private static IntentFilter buildAnalysisFilter() {
		// Guardians need only the analysis-range broadcast.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalnolia.UPDATE_ANALY_EXCEPTION");
		return intentFilter;
	}

	private static IntentFilter buildEcgFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_GATT_CONNECTED");
		filter.addAction("ACTION_GATT_DISCONNECTED");
		filter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("ACTION_ECG_DATA_AVAILABLE");
		filter.addAction("ACTION_ALERT_SD_STATUS");
		filter.addAction("ACTION_RESPONSE_BLE_STATE");
		filter.addAction("ACTION_GATT_RSSI");
		filter.addAction("02_DATA_AVALIABLE");
		filter.addAction("DATA_AVALIABLE");
		filter.addAction("UPDATE_SPO2");
		// The priority affects only ordered broadcasts; the analysis-range action is added after
		// it and shares the same filter.
		filter.setPriority(1000);
		filter.addAction("com.jalnolia.UPDATE_ANALY_EXCEPTION");
		return filter;
	}

	/** 定时读取心率并延迟显示 */
	private void startRssiPolling() {
		// Reads the heart count from GlobalStatus every second and shows each reading
		// rssiPollDelay (6 s) later, so the display lags the stored value by about 6 s. An
		// existing timer is reused; stopRssiPolling nulls it so the next resume builds a new one.
		if (rssiTimer == null)
			rssiTimer = new Timer();
		rssiTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				final int heartCount = GlobalStatus.getInstance().getHeartCount();
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						postHeartCount(heartCount);
					}
				}, rssiPollDelay);
			}
		}, 0, 1000);
	}

	private void stopPeriodicReport() {
		// Cancels without nulling; cancelTimers runs right after in onPause and nulls it, and
		// startPeriodicReport always builds a new timer anyway.
		reportTimer.cancel();
	}

	private void stopRssiPolling() {
		// Also stops voltageSampleTimer; both timers are nulled so that later starts create new
		// ones.
		if (rssiTimer != null) {
			rssiTimer.cancel();
			rssiTimer = null;
		}
		if (voltageSampleTimer != null) {
			voltageSampleTimer.cancel();
			voltageSampleTimer = null;
		}
	}

	private void refreshBleState() {
		// A stored state of 2 is not applied here; any other stored state updates connectionState
		// and the signal area.
		if (GlobalStatus.getInstance().getBleState() != 2) {
			setConnectionState(GlobalStatus.getInstance().getBleState());
		}
	}

	private int toDisplayPixels(double size) {
		// Takes a dpi value, divides it by 2.54 and multiplies by 0.938, truncating the result.
		// Example: 240 dpi gives 240 / 2.54 ≈ 94.49, and × 0.938 ≈ 88.6, so 88.
		double sizeCM = size / 2.54F;
		int pixels = (int) ((sizeCM) * 0.938f);
		return pixels;
	}

	private void postHeartCount(int heartCount) {
		// Passes the Integer count to message 6 on the main thread.
		ToastUtils.sendMessage(uiHandler, 6, heartCount);
	}

	private void showUserName() {
		userNameText.setText(BaseApplication.userProfile.name);
	}
	
	/** 更新连接状态 */
	private void setConnectionState(int state) {
		// Stores the state and posts 40 and 301; 301 redraws the signal icon or the state text
		// from connectionState.
		connectionState = state;
		ToastUtils.sendMessage(uiHandler, 40);
		ToastUtils.sendMessage(uiHandler, 301);
	}

	/**显示分析时间段对话框*/
	private void showAnalysisDialog() {
		// Builds the dialog from the current analysis period on first use, otherwise refreshes the
		// open one; any exception is swallowed, so a failure shows nothing.
		try {
			if (analysisDialog == null) {
				analysisDialog = new PraiseTimeRangeDialog(this,analysisStartTime,analysisEndTime);
				analysisDialog.show();
			} else {
				analysisDialog.refreshAlternateList();
			}
		} catch (Exception e) {
		}
	}
	
	private void shareFile(String imagePath, String fileType) {
		// Offers the file through a chooser with a file Uri and the given MIME type, started as a
		// new task.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(fileType);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
		Uri fileUri = Uri.fromFile(new File(imagePath));
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getTitle()));
	}

	/**头部信号数据*/
	private void initRssiViews() {
		// Called from initViews after skinPrefs is loaded. Any skin other than "defal" switches
		// the title bar to the _item background and its texts to the background colour, and
		// message 21 shows the stored RSSI at once.
		titleLayout = (RelativeLayout) findViewById(R.id.heart_titlebg_layout);
		rssiIcon = (ImageView) findViewById(R.id.item_rssi_image);
		rssiText = (TextView) findViewById(R.id.item_rssi_tw);
		bleRssiText = (TextView) findViewById(R.id.item_blerssi_tw);
		bleVoltageText = (TextView) findViewById(R.id.item_blevoltage_tw);
		voltageText = (TextView) findViewById(R.id.item_voltage_tw);
		if (!"defal".equals(skinPrefs.getString("skin", "defaul"))) {
			titleLayout.setBackgroundResource(R.drawable.main_wave_blackbg_item);
			rssiIcon.setBackgroundResource(R.drawable.main_wave_zero_item);
			rssiText.setTextColor(getResources().getColor(R.color.background));
			bleRssiText.setTextColor(getResources().getColor(R.color.background));
			bleVoltageText.setTextColor(getResources().getColor(R.color.background));
			voltageText.setTextColor(getResources().getColor(R.color.background));
		} else {
			rssiIcon.setBackgroundResource(R.drawable.main_wave_zero);
		}
		ToastUtils.sendMessage(uiHandler, 21, GlobalStatus.getInstance().getRssi());
	}
	
	/** 更新用户状态 */
	private void refreshUserState() {
		// Runs on each resume: it refreshes the cached role, starts the voltage timer, hides the
		// title bar for guardians and shows the user's name.
		userRole = BaseApplication.userProfile.role;
		startVoltageTimer();
		updateTitleVisibility();
		showUserName();
	}
	
	/** 根据是否是监护者显示或隐藏标题栏 */
	private void updateTitleVisibility() {
		if (BaseApplication.userProfile.role.equals("guardian"))
			titleLayout.setVisibility(View.GONE);
		else
			titleLayout.setVisibility(View.VISIBLE);
	}
	
	/** 定时采样电池电压数据 */
	private void startVoltageTimer() {
		// Only the user and dualRole roles sample voltage. Each call creates a new timer that
		// reads GlobalStatus every second and posts message 20.
		if (userRole.equals("user") || userRole.equals("dualRole")) {
			voltageTimer = new Timer();
			voltageTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					voltageValue = GlobalStatus.getInstance().getVoltage();
					ToastUtils.sendMessage(uiHandler, 20);
				}
			}, 0, 1000);
		}
	}

	/**根据屏幕密度计算ECG绘制放大系数*/
	@SuppressWarnings("deprecation")
	private void computeDisplayScale() {
		// Only densityDpi affects the result: displayScale is toDisplayPixels(densityDpi) divided
		// by 10 and truncated, so 240 dpi gives 88 and then 8.
		DisplayMetrics dm = new DisplayMetrics();
		Display defaultDisplay = getWindowManager().getDefaultDisplay();
		defaultDisplay.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		float density = dm.density;
		int densityDpi = dm.densityDpi;
		double diagonal = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
		displayScale = (int) (toDisplayPixels(dm.densityDpi) * 1.0f / 10);
	}

	/** 按屏幕密度设置ECG绘制控件大小 */
	private void adjustEcgViewSize() {
		Point testPoint = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(testPoint);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		ViewGroup.LayoutParams layout = ecgView.getLayoutParams();
		// At 480 and 320 dpi the view is sized in physical units. heightPixels × 3.5 /
		// (heightPixels / (dpi / 2.54)) reduces to 3.5 × dpi / 2.54, so a ydpi of 480 gives about
		// 661 px, and × 1.05 about 694 px high; the width uses 6.0 the same way. 480 dpi uses
		// xdpi, ydpi and 1.05; 320 uses densityDpi and 0.9. Other densities use 35 and 60 ×
		// displayScale, e.g. 280 by 480 at scale 8.
		if (metric.densityDpi == 480) {
			double ypsi = 3.5 / (metric.heightPixels / (metric.ydpi / 2.54));
			double xpsi = 6.0 / (metric.widthPixels / (metric.xdpi / 2.54));
			layout.height = (int) (metric.heightPixels * ypsi * 1.05);
			layout.width = (int) (metric.widthPixels * xpsi * 1.05);
		} else if (metric.densityDpi == 320) {
			double ypsi = 3.5 / (metric.heightPixels / (metric.densityDpi / 2.54));
			double xpsi = 6.0 / (metric.widthPixels / (metric.densityDpi / 2.54));
			layout.height = (int) (metric.heightPixels * ypsi * 0.9);
			layout.width = (int) (metric.widthPixels * xpsi * 0.9);
		} else {
			layout.height = 35 * displayScale;
			layout.width = 60 * displayScale;
		}
		ecgView.setLayoutParams(layout);
	}

	/** 设置ECG波速档位 */
	private void setEcgMode(int mode) {
		// Applies the speed to the view and clears the trace under the ecgQueue lock, then sets
		// the window length in points: mode 1 is 2000, 2 is 1000, 3 is 15000 and 4 is 800. Any
		// other mode keeps the previous window and index. Like a gain change, it also resumes
		// paused drawing.
		ecgMode = mode;
		ecgView.setEcgMode(ecgMode);
		synchronized (ecgQueue) {
			ecgCount = 0;
			ecgView.reset();
			captureReady = false;
		}

		if (1 == ecgMode) {
			ecgWindowSize = 2000;
			ecgModeIndex = 0;
		} else if (2 == ecgMode) {
			ecgWindowSize = 1000;
			ecgModeIndex = 1;
		} else if (3 == ecgMode) {
			ecgWindowSize = 15000;
			ecgModeIndex = 2;
		} else if (4 == ecgMode) {
			ecgWindowSize = 800;
			ecgModeIndex = 3;
		}

		drawPaused = false;
		ToastUtils.sendMessage(uiHandler, 52, false);
		ToastUtils.sendMessage(uiHandler, 60, false);
		ToastUtils.sendMessage(uiHandler, 1026);
	}

	/**蓝牙与分析广播接收器*/
	private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread for every registered action; for guardians only the
			// analysis-range action is registered.
			String action = intent.getAction();
			if ("ACTION_GATT_CONNECTED".equals(action)) {
				setConnectionState(2);
				// A new connection drops every buffered point, so the trace restarts from fresh
				// data.
				synchronized (bufferMonitor) {
					if (ecgReceiver != null)
						ecgReceiver.reset();
					ecgCount = 0;
					ecgQueue.clear();
					captureReady = false;
				}
			} else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
				setConnectionState(0);
			} else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
			} else if ("ACTION_ECG_DATA_AVAILABLE".equals(action)) {
				// 防止数据堆积
				synchronized (ecgQueue) {
					// With 1800 or more points queued, the trace and heart-rate queue are reset
					// and this batch is dropped; resetEcgBuffers then takes bufferMonitor while
					// ecgQueue is still held.
					if (ecgQueue.size() >=1800) {
						resetEcgBuffers();
						return;
					}
					int[] sample = intent.getIntArrayExtra("ECGData");
					if (sample != null) {
						for (int i = 0; i < sample.length; i++) {
							// 40000 and 50000 are replaced by the previous sample so they never
							// reach the filter; 60000 passes through unchanged.
							if (sample[i] == 40000 || sample[i] == 50000) {
								sample[i] = lastRawValue;
							}
							lastRawValue = sample[i];
							double curData = sample[i];

							// 按设备类型换算真实幅度
							if (BaseApplication.userProfile.deviceType == 4)
								curData = sample[i] * 2.2;
							else if (BaseApplication.userProfile.deviceType == 0 || BaseApplication.userProfile.deviceType == 1)
								curData = sample[i] * 1.84;
							else if (BaseApplication.userProfile.deviceType == 2)
								curData = sample[i] * 1.793;
							else if (BaseApplication.userProfile.deviceType == 3)
								curData = sample[i] * 1;
							
							// Each sample is added twice, so 1500 buffered points stand for 750
							// received samples.
							ecgDoubleBuffer.add(curData);
							ecgDoubleBuffer.add(curData);
							// At 1500 points, a copy is filtered on its own thread, and only
							// result points 500–999 are queued. The first 500 buffered points are
							// then dropped, so the next run comes after 250 more samples and
							// consecutive windows overlap by 1000 points. Each run thus queues 500
							// points per 250 samples received.
							if (ecgDoubleBuffer.size() >= 1500) {
								final double[] sampleArray = new double[ecgDoubleBuffer.size()];
								for (int ind = 0; ind < ecgDoubleBuffer.size(); ++ind)
									sampleArray[ind] = ecgDoubleBuffer.get(ind);
								// 新线程用于基线抑制算法处理
								new Thread(new Runnable() {
									@Override
									public void run() {
										double[] resultArray = NativeECGAnalysis.filterBaseline(sampleArray);
										// 确保处理结果有效
										if (resultArray != null && resultArray.length >= 1500) {
											// 只取中间的 500 个点放入绘图队列
											for (int jnd = 500; jnd < 1000; ++jnd) {
												ecgQueue.offer((int)resultArray[jnd]);
											}
										}
									}

								}).start();
								for (int ind = 0; ind < 500; ++ind)
									ecgDoubleBuffer.remove(0);
							}
						}
					}
				}
			} else if ("ACTION_ALERT_SD_STATUS".equals(action)) {
			} else if ("ACTION_RESPONSE_BLE_STATE".equals(action)) {
				// The reported state is stored in GlobalStatus before being applied, so
				// refreshBleState sees it on the next resume.
				GlobalStatus.getInstance().setBleState(intent.getIntExtra("data", 0));
				int s = GlobalStatus.getInstance().getBleState();
				setConnectionState(s);
			} else if ("ACTION_GATT_RSSI".equals(action)) {
				// A zero reading does not overwrite the stored RSSI; message 21 shows the stored
				// value either way.
				int rssi = intent.getIntExtra("data", 0);
				if (rssi != 0)
					GlobalStatus.getInstance().setRssi(rssi);
				ToastUtils.sendMessage(uiHandler, 21, GlobalStatus.getInstance().getRssi());
			} else if ("02_DATA_AVALIABLE".equals(action)) {
				// Readings are ignored when SpO2 or pulse is 0, SpO2 is above 100, or pulse is
				// above 220; an SpO2 of 95 or more shows green.
				int spo2 = intent.getIntExtra("SpO2", 0);
				int pr = intent.getIntExtra("PR", 0);
				if (spo2 == 0 || pr == 0)
					return;
				if (spo2 > 100 || pr > 220)
					return;
				if (spo2 >= 95) {
					spo2Text.setTextColor(getResources().getColor(R.color.light_green));
				} else {
					spo2Text.setTextColor(getResources().getColor(R.color.red));
				}
				spo2Text.setText("" + spo2);
			} else if ("DATA_AVALIABLE".equals(action)) {
				Date today = new Date();
				// Only an entry with BpErr 10 is shown. A high value of 0x7fff or above 250, or a
				// low value below 30, is ignored; colouring uses the same 90–140 and 60–90 ranges
				// as initViews.
				if (intent.getIntExtra("BpErr", 0) == 10) {
					int hpInt = intent.getIntExtra("hp", 0);
					int lpInt = intent.getIntExtra("lp", 0);
					if (hpInt == 0x7fff)
						return;
					if (hpInt > 250 || lpInt < 30)
						return;
					hpText.setTextColor(getResources().getColor(R.color.light_green));
					lpText.setTextColor(getResources().getColor(R.color.light_green));
					if (hpInt != 0) {
						if (hpInt > 140 || hpInt < 90) {
							hpText.setTextColor(getResources().getColor(R.color.red));
						}
						hpText.setText("" + hpInt);
					} else
						hpText.setText("-");
					if (lpInt != 0) {
						if (lpInt > 90 || lpInt < 60) {
							lpText.setTextColor(getResources().getColor(R.color.red));
						}
						lpText.setText("" + lpInt);
					} else
						lpText.setText("-");
				}
			} else if ("UPDATE_SPO2".equals(action)) {
				// Resets the SpO2 display to green dashes.
				spo2Text.setTextColor(getResources().getColor(R.color.light_green));
				spo2Text.setText("— —");
			} else if ("com.jalnolia.UPDATE_ANALY_EXCEPTION".equals(action)) {
				// A range chosen elsewhere in the app starts a ranged analysis request. Its list
				// goes to updateSecondRecordList, and because analysisDialog is not nulled here,
				// message 1001 refreshes an open dialog instead of building a new one.
				exceptionStart = intent.getStringExtra("startTime");
				exceptionEnd = intent.getStringExtra("endTime");
				showDataLoadingDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						requestAnalysisReport(1, exceptionStart, exceptionEnd);
					}
				}).start();
				analysisPending = true;
			}
		}
	};

	/**从队列取数据绘制心电*/
	public Runnable ecgDrawTask = new Runnable() {
		@Override
		public void run() {
			// Guardian draw step, run on a new thread every 40 ms by scheduleEcgDraw. Under the
			// ecgQueue lock it sets bufferHealthy when fewer than 3750 points wait, which lets
			// file downloads run. With more than 10 queued, it takes 10.
			try {
				boolean moreData = false;
				int readCount = 10;
				int[] samples = new int[readCount];
				synchronized (ecgQueue) {
					int queueSize = ecgQueue.size();
					if (queueSize < 3750) {
						bufferHealthy = true;
					} else {
						bufferHealthy = false;
					}
					if (ecgQueue.size() > readCount) {
						for (int i = 0; i < readCount; ++i) {
							if (ecgQueue.size() > 1) {
								int ecgSample = ecgQueue.poll();
								// Marker values are drawn as the previous sample. 40000 counts
								// toward the weak-signal notice, shown once more than 250 have
								// arrived since the last reset. 50000 and 60000 show their
								// electrode messages unless already on screen and reset the count.
								// Each marker sets electrodeWarnActive, so the next real sample
								// posts an empty status, which the handler uses to clear the
								// error.
								if (ecgSample == 40000) {
									++weakSignalCount;
									if (weakSignalCount > 250)
										ToastUtils.sendMessage(uiHandler, msgStatusLabel, BaseApplication.appResources.getString(R.string.ble_rssi_weak));
									electrodeWarnActive = true;
									ecgSample = lastSample;
								} else if (ecgSample == 50000) {
									if (!BaseApplication.appResources.getString(R.string.electrode_drop_down).equals(statusText.getText().toString()))
										ToastUtils.sendMessage(uiHandler, msgStatusLabel, BaseApplication.appResources.getString(R.string.electrode_drop_down));
									electrodeWarnActive = true;
									weakSignalCount = 0;
									ecgSample = lastSample;
								} else if (ecgSample == 60000) {
									if (!BaseApplication.appResources.getString(R.string.check_electrode).equals(statusText.getText().toString()))
										ToastUtils.sendMessage(uiHandler, msgStatusLabel, BaseApplication.appResources.getString(R.string.check_electrode));
									electrodeWarnActive = true;
									weakSignalCount = 0;
									ecgSample = lastSample;
								} else {
									if (electrodeWarnActive) {
										ToastUtils.sendMessage(uiHandler, msgStatusLabel, "");
										electrodeWarnActive = false;
										weakSignalCount = 0;
									}
								}
								lastSample = ecgSample;
								samples[i] = ecgSample;
								moreData = true;
							}
						}
					} else {
						// With too few points, the progress bar is shown; it is hidden again as
						// soon as a batch is drawn.
						if (progressBar.getVisibility() == View.GONE)
							ToastUtils.sendMessage(uiHandler, msgProgressShow, 0);
					}
				}
				if (moreData) {
					if (progressBar.getVisibility() == View.VISIBLE)
						ToastUtils.sendMessage(uiHandler, msgHideProgress, 0);
					
					float[] points = new float[samples.length];
					if (samples != null && samples.length >= readCount) {
						
						for (int i = 0; i < readCount; ++i) {
							// File points are multiplied by the fixed factor 3.2105262 before
							// drawing; the shift below uses the same newest-first scheme as the
							// message 1 loop.
							points[i] = samples[i] * 3.2105262f;
						}
						if (ecgCount <= ecgWindowSize - readCount) {// 绘制区域未填满
							if (ecgCount != 0) {
								for (int i = ecgCount - 1; i >= 0; --i)
									ecgData[i + readCount] = ecgData[i];
							}
						} else {// 绘制区域已填满
							for (int i = ecgCount - readCount - 1; i >= 0; --i)
								ecgData[i + readCount] = ecgData[i];
						}
						for (int i = 0; i < readCount; ++i)
							ecgData[readCount - i - 1] = points[i];
						ecgCount += readCount;
						if (ecgCount >= ecgWindowSize) {
							ecgCount = ecgWindowSize;
						}
						ecgView.drawECG(ecgData, ecgCount);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**关闭等待对话框*/
	private Runnable dismissDialogTask = new Runnable() {
		@Override
		public void run() {
			// Posted 2 s after an only-wifi refusal to close the spinner.
			if (loadingDialog != null) {
				loadingDialog.cancel();
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	};

	private void applySkin() {
		// Any skin other than "defal" switches backgrounds to the _item drawables and texts to
		// white; the 1 mm/s label is recoloured only when that entry is offered.
		if (!"defal".equals(skinPrefs.getString("skin", "defaul"))) {
			heartLayout.setBackgroundResource(R.drawable.bg_item);
			setTextView.setTextColor(getResources().getColor(R.color.white));
			shareButtonText.setBackgroundResource(R.drawable.sleep_more_click_item);
			heartCountLayout.setBackgroundResource(R.drawable.xiabian_03_item);
			heartCountText.setTextColor(getResources().getColor(R.color.blue_text));
			userImageText.setBackgroundResource(R.drawable.user_jin_03_item);
			userNameText.setTextColor(getResources().getColor(R.color.white));
			speed10Text.setTextColor(getResources().getColor(R.color.white));
			speed20Text.setTextColor(getResources().getColor(R.color.white));
			shareText.setTextColor(getResources().getColor(R.color.white));
			promptText.setTextColor(getResources().getColor(R.color.white));
			setLeftText.setBackgroundResource(R.drawable.breath_icon_gotos1);
			currentDateText.setTextColor(getResources().getColor(R.color.white));
			currentDateValueText.setTextColor(getResources().getColor(R.color.white));
			currentTimeText.setTextColor(getResources().getColor(R.color.white));
			currentTimeValueText.setTextColor(getResources().getColor(R.color.white));
			speedText.setTextColor(getResources().getColor(R.color.white));
			speedValueText.setTextColor(getResources().getColor(R.color.white));
			deviceText.setTextColor(getResources().getColor(R.color.white));
			deviceValueText.setTextColor(getResources().getColor(R.color.white));
			speed25Text.setTextColor(getResources().getColor(R.color.white));
			if (showExtraLeads) {
				speed1Text.setTextColor(getResources().getColor(R.color.white));
			}
		}
	}

	private void bindClickListeners() {
		// Binds the remaining clickable views; the 1 mm/s, 25 mm/s and share-panel entries are
		// bound in initViews.
		shareButtonText.setOnClickListener(clickListener);
		warningLayout.setOnClickListener(clickListener);
		speed10Layout.setOnClickListener(clickListener);
		speed20Layout.setOnClickListener(clickListener);
		backLayout.setOnClickListener(clickListener);
		changeMode0Button.setOnClickListener(clickListener);
		changeMode1Button.setOnClickListener(clickListener);
		changeMode2Button.setOnClickListener(clickListener);
		changeMode3Button.setOnClickListener(clickListener);
	}

	/**清空绘制缓冲区和心率队列*/
	private void resetEcgBuffers() {
		// Clears the trace, the point queue and the heart-rate queue, and hides the offset notice
		// with message 60 false.
		synchronized (bufferMonitor) {
			ToastUtils.sendMessage(uiHandler, 60, false);
			ecgCount = 0;
			ecgQueue.clear();
			ecgView.reset();
			captureReady = false;
		}
		synchronized (heartRateQueue) {
			heartRateQueue.clear();
		}
		
	}

	public void scheduleHeartRateFeed() {
		// Starts 10 s after resume, then every 5 s sends the oldest file heart rate, or "-1" when
		// none waits, which message 6 counts toward blanking. One file gives at most 12 values, so
		// it lasts about a minute at this pace.
		if (feedTimer == null)
			feedTimer = new Timer();
		feedTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try { // 心率（用于刷新心率值）
					if (heartRateQueue.size() > 0) {
						int newHeartRate = heartRateQueue.get(0);
						ToastUtils.sendMessage(uiHandler, 6, "" + newHeartRate);
						heartRateQueue.remove(0);
					} else {
						ToastUtils.sendMessage(uiHandler, 6, "-1");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 10000, 5000);
	}
	
	public void scheduleSpo2Feed() {
		// Each second sends the head of spo2Queue as text; an empty queue polls null, which
		// becomes "null" and shows dashes.
		if (spo2Timer == null)
			spo2Timer = new Timer();
		spo2Timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (spo2Queue) {
					try { // 血氧更新
						ToastUtils.sendMessage(uiHandler, msgSpo2Text, "" + spo2Queue.poll());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, 0, 1000);
	}

	
	/**  
	 * @desc:按照文件名定时载入数据，模拟实时  
	 */
	public void scheduleFileReload() {
		// Every 15 s after a 3 s delay, a worker thread handles the minute two minutes back, while
		// bufferHealthy is true; at 5 min 30 s past the hour it asks for minute 03. Names change
		// once a minute, so about four runs see each name, and a file already on disk is not
		// fetched again.
		if (scanTimer == null)
			scanTimer = new Timer();
		scanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Date date = new Date();
							String fileName = DateFormatCache.formatDate(new Date(date.getTime() - 120000), "yyyyMMddHHmm");
							if (bufferHealthy) { // 曲线缓冲区处于不足状态再查询文件
								String userName = BaseApplication.userProfile.username;
								if (userName == null)
									return;
								File filterFile = new File(StoragePaths.getDataPath() + userName + "/Filter_" + fileName + ".csv");
								File heartFile = new File(StoragePaths.getDataPath() + userName + "/HeartRate_" + fileName + ".csv");
								// The ECG and heart-rate files are fetched as a pair; unless both
								// succeed, both local files are deleted so the next run tries
								// again. On success, both loaders start, the file time is shown
								// and the status is cleared.
								if (!filterFile.exists()) {
									boolean downloadFilter = fileDownloader.fetchAndStore(AppConfig.getInstance().getServerUrl(), AppConfig.getInstance().getRemoteRoot() + userName + "/Filter_" + fileName + ".edx");
									boolean downloadHeart = fileDownloader.fetchRaw(AppConfig.getInstance().getServerUrl(), AppConfig.getInstance().getRemoteRoot() + userName + "/HeartRate_" + fileName + ".csv");
									boolean allMatched = downloadFilter && downloadHeart;
									if (!allMatched) {
										filterFile.delete();
										heartFile.delete();
									}
									if (allMatched) {
										new FilterFileLoader(fileName).start();
										new HeartRateFileLoader(fileName).start();
										ToastUtils.sendMessage(uiHandler, msgFileTime, "" + fileName);
										ToastUtils.sendMessage(uiHandler, msgStatusText, "");
									}
								}
								// 载入血氧
								File spo2File = new File(StoragePaths.getDataPath() + userName + "/SPO2_" + fileName + ".csv");
								// SpO2 is fetched on its own and loaded on success.
								if (!spo2File.exists()) {
									if (fileDownloader.fetchAndStore(AppConfig.getInstance().getServerUrl(), AppConfig.getInstance().getRemoteRoot() + userName + "/SPO2_" + fileName + ".edx"))
										new Spo2FileLoader(fileName).start();
								}
								// 载入血压
								File bpFile1 = new File(StoragePaths.getDataPath() + userName + "/BP_" + fileName + ".csv");
								// Blood pressure falls back on failure: it recomputes a name and
								// tries again, then tries the name three minutes back, and loads
								// the first file that arrives.
								if (!bpFile1.exists()) {
									if (fileDownloader.fetchAndStore(AppConfig.getInstance().getServerUrl(), AppConfig.getInstance().getRemoteRoot() + userName + "/BP_" + fileName + ".edx")) {
										new BpFileLoader(fileName).start();
									} else {
										fileName = DateFormatCache.formatDate(new Date(date.getTime() - 120000), "yyyyMMddHHmm");
										File bpFile2 = new File(StoragePaths.getDataPath() + userName + "/BP_" + fileName + ".csv");
										if (!bpFile2.exists()) {
											if (fileDownloader.fetchAndStore(AppConfig.getInstance().getServerUrl(), AppConfig.getInstance().getRemoteRoot() + userName + "/BP_" + fileName + ".edx")) {
												new BpFileLoader(fileName).start();
											} else {
												fileName = DateFormatCache.formatDate(new Date(date.getTime() - 180000), "yyyyMMddHHmm");
												File bpFile3 = new File(StoragePaths.getDataPath() + userName + "/BP_" + fileName + ".csv");
												if (!bpFile3.exists()) {
													if (fileDownloader.fetchAndStore(AppConfig.getInstance().getServerUrl(), AppConfig.getInstance().getRemoteRoot() + userName + "/BP_" + fileName + ".edx"))
														new BpFileLoader(fileName).start();
												}
											}
										}
									}
								}
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}).start();
			}
		}, 3000, 15000);
	}

	/**1.5秒后每40毫秒绘制一次*/
	public void scheduleEcgDraw() {
		// Each tick runs ecgDrawTask on a new thread, drawing 10 points, which is 250 points a
		// second.
		if (drawTimer == null)
			drawTimer = new Timer();
		drawTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				new Thread(ecgDrawTask).start();
			}
		}, 1500, 40);
	}
	
	/**从滤波文件读取心电数据到缓冲区*/
	class FilterFileLoader extends Thread {
		/**
		 * The minute, in yyyyMMddHHmm form, whose Filter_ file is read from the user's data
		 * directory.
		 */
		String fileName;

		public FilterFileLoader(String name) {
			this.fileName = name;
		}

		@Override
		public void run() {
			super.run();
			String fileString;
			try {
				fileString = StoragePaths.getDataPath() + BaseApplication.userProfile.username + "/Filter_" + fileName + ".csv";
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
			File file = new File(fileString);
			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				String ecgLine;
				int ecgNumber;
				// Holds the ecgQueue lock for the whole file, so the draw task and the receiver
				// wait until every point is queued. Each value is the text after the line's first
				// tab; the loop ends when readLine returns null or a line fails to parse.
				synchronized (ecgQueue) {
					try {
						while (true) {
							ecgLine = br.readLine();
							ecgNumber = Integer.parseInt(ecgLine.substring(ecgLine.indexOf("\t") + 1));
							ecgQueue.offer(ecgNumber);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (isr != null)
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			try {
				// After reading, the file for the minute before is deleted; reading minute 1003
				// removes the 1002 file.
				String deleteString = StoragePaths.getDataPath() + BaseApplication.userProfile.username + "/Filter_"
						+ DateFormatCache.formatDate(new Date(DateFormatCache.parseDate(fileName, "yyyyMMddHHmm").getTime() - 60000), "yyyyMMddHHmm") + ".csv";
				file = new File(deleteString);
				file.delete();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**从心率文件读取心率值*/
	class HeartRateFileLoader extends Thread {
		String fileName;

		public HeartRateFileLoader(String name) {
			this.fileName = name;
		}

		@Override
		public void run() {
			super.run();
			String fileString;
			try {
				fileString = StoragePaths.getDataPath() + BaseApplication.userProfile.username + "/HeartRate_" + fileName + ".csv";
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
			File file = new File(fileString);
			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				String ecgLine;
				int ecgNumber;
				int lineCount = 0;
				// Reads at most 12 lines, and only lines containing HeartRate give a value, taken
				// after the last tab; a read or parse error ends the loop early.
				while (lineCount < 12) {
					try {
						ecgLine = br.readLine();
						if (ecgLine.contains("HeartRate")) {
							ecgNumber = Integer.parseInt(ecgLine.substring(ecgLine.lastIndexOf("\t") + 1));
							heartRateQueue.add(ecgNumber);
						}
						lineCount++;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (isr != null)
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			try {
				// Deletes the previous minute's heart-rate file in the same way as the ECG loader.
				String deleteString = StoragePaths.getDataPath() + BaseApplication.userProfile.username + "/HeartRate_"
						+ DateFormatCache.formatDate(new Date(DateFormatCache.parseDate(fileName, "yyyyMMddHHmm").getTime() - 60000), "yyyyMMddHHmm") + ".csv";
				file = new File(deleteString);
				file.delete();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**血压文件读取线程*/
	class BpFileLoader extends Thread {
		String fileName;

		public BpFileLoader(String name) {
			this.fileName = name;
		}

		@Override
		public void run() {
			super.run();
			String fileString;
			try {
				fileString = StoragePaths.getDataPath() + BaseApplication.userProfile.username + "/BP_" + fileName + ".csv";
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
			File file = new File(fileString);
			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				String fileContent;
				List<Integer> valueTemp = new ArrayList<Integer>();
				try {
					// Collects the value after the last tab of each line until end of file or a
					// bad line. The catch then sends the first value as hp and the second as lp,
					// only when both were read.
					while (true) {
						fileContent = br.readLine();
						int lpStr = Integer.parseInt(fileContent.substring(fileContent.lastIndexOf("\t") + 1));
						valueTemp.add(lpStr);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 高压和低压两个值都读到才显示
					if (valueTemp.size() > 1) {
						Map<String, String> mapTemp = new HashMap<String, String>();
						mapTemp.put("hp", "" + valueTemp.get(0));
						mapTemp.put("lp", "" + valueTemp.get(1));
						ToastUtils.sendMessage(uiHandler, msgBpValues, mapTemp);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (isr != null)
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

	}

	/**血氧文件读取线程*/
	class Spo2FileLoader extends Thread {
		String fileName;

		public Spo2FileLoader(String name) {
			this.fileName = name;
		}

		@Override
		public void run() {
			super.run();
			String fileString;
			try {
				fileString = StoragePaths.getDataPath() + BaseApplication.userProfile.username + "/SPO2_" + fileName + ".csv";
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
			File file = new File(fileString);
			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				String fileContent, lineString;

				try {
					while (true) {
						// Queues the value after the last tab of every line under the spo2Queue
						// lock until end of file or a bad line; unlike the ECG and heart-rate
						// loaders, it deletes no file.
						fileContent = br.readLine();
						lineString = fileContent.substring(fileContent.lastIndexOf("\t") + 1);
						synchronized (spo2Queue) {
							spo2Queue.offer(Integer.parseInt(lineString));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (isr != null)
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

	}
}
