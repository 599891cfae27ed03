/*
 * Shows a live, filtered ECG trace for the one channel passed in the "currentChannel" extra.
 * Channel broadcasts carry raw samples. These gather in an 800-sample window, and each full window
 * goes through the native zero-phase filter; its central 400 outputs join a queue. A Timer
 * broadcasts timerAction every 35 ms, and each tick moves 10 queued samples through the Handler
 * into a newest-first frame buffer that is redrawn on the view. The speed and sensitivity buttons,
 * and taps on the trace, change frame length, view mode and the frozen flag. The receiver and the
 * Handler run on the main thread, so the queue, window and buffer are touched from one thread
 * only.
 */
package com.jalnolia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.langlang.cutils.FilterNative;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.ToastUtils;
import com.jalnolia.view.ECGGLSurfaceView2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class SingalChannelActivity extends Activity {
	private final int ecgMessageWhat = 0x482;
	private int sampleCount = 0; // 采样点
	/**
	 * Starts at 1000 to match speedMode 2, which initViews selects without calling setSpeedMode.
	 */
	private int maxSampleCount = 1000; // 一帧最大采样点
	/**
	 * Holds the newest sample at index 0. Its size of 2000 equals the largest maxSampleCount
	 * (speed mode 1), so the shifts in the Handler stay in bounds.
	 */
	private float ecgBuffer[] = new float[2000];

	/**
	 * Serves both as the action the Timer broadcasts and as one of the actions the receiver
	 * listens for.
	 */
	private String timerAction = "SINGAL_ACTION_ALARM";
	private Timer timer;

	private ECGGLSurfaceView2 ecgView;

	// 更新方式 走纸速度
	private int speedMode = -1;

	// 电压模式 灵敏度
	private int voltageMode = -1;

	// 电压与走纸速度按钮
	private TextView voltage10Button;
	private TextView voltage5Button;
	private TextView voltage2Button;
	private TextView voltage1Button;
	private TextView speed10Button;
	private TextView speed20Button;
	private TextView speed25Button;

	/**
	 * Toggled by tapping the trace and cleared by any mode change; the view reads it through the
	 * callback's isBusy.
	 */
	private boolean frozen = false;

	private int transparentColor = -1;
	private int blackColor = -1;
	private int whiteColor = -1;
	private int highlightColor = -1;

	// 零相位滤波系数
	private double filter_den[] = { 1.,   -4.31019385334637,   9.73119605505870,  -14.4059991788863,   15.3135465950879,
            -12.1614453949702,   7.34252523517548,  -3.37569181534395,   1.16778351189143,  -0.295401840929652,
            0.0517189974080099,  -0.00561369417922272,  0.000285107028796207};
	/**
	 * This array and filter_den each hold 13 coefficients, matching the offset of 13 passed with
	 * them to FilterNative.ZeroPhaseFilter; the numerator is symmetric.
	 */
	private double filter_num[] = { 1.28685849596333e-05,  0.000154423019515600,  0.000849326607335797,   0.00283108869111932,
          0.00636994955501848,   0.0101919192880296,   0.0118905725027012,   0.0101919192880296,  0.00636994955501848,
          0.00283108869111932,  0.000849326607335797,  0.000154423019515600,  1.28685849596333e-05};

	// 备用滤波系数(未使用)
	private double filter2_den[] = { 1.0, -3.71304297675037, 5.17958603358448, -3.21678113843313, 0.750364681052118 };
	private double filter2_num[] = { 7.91246581843915e-06, 3.16498632737566e-05, 4.74747949106349e-05, 3.16498632737566e-05,
			7.91246581843915e-06 };

	/**
	 * Stands in for the marker values 40000 and 50000. It starts at 0 and is shared by all three
	 * channel branches.
	 */
	private int last_ecg_value = 0;
	
	
	/**
	 * At 10 samples drained per 35 ms tick, 2100 queued samples is about 7.35 s of backlog; past
	 * that the receiver clears the queue.
	 */
	private final int maxQueueSize = 2100;
	private Queue<Integer> queue = new LinkedList<Integer>();
	
	/**
	 * Raw samples not yet filtered. After each filter run only the newest 400 stay, so consecutive
	 * windows overlap by half.
	 */
	private ArrayList<Double> window = new ArrayList<Double>();
	
	private int windowSize = 800;
	
	/**
	 * Defaults to -1, which matches none of the channel actions, so without the extra nothing is
	 * queued or drawn.
	 */
	private int currentChannel = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentChannel  = this.getIntent().getIntExtra("currentChannel", -1);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow();
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_singal_channel);
		
		// The colours are read before initViews because the highlight methods it calls use them.
		transparentColor = this.getResources().getColor(android.R.color.transparent);
		blackColor = this.getResources().getColor(android.R.color.black);
		whiteColor = this.getResources().getColor(android.R.color.white);
		highlightColor = this.getResources().getColor(android.R.color.holo_blue_light);

		// Views come first because the Handler and receiver both call ecgView; the timer and
		// receiver only start data flowing after that.
		initViews();
		startTimer();
		
		 registerEcgReceiver();
	}

	private void initViews() {
		voltage10Button = (TextView) findViewById(R.id.mmmv_10_tv);
		voltage5Button = (TextView) findViewById(R.id.mmmv_5_tv);
		voltage2Button = (TextView) findViewById(R.id.mmmv_2_tv);
		voltage1Button = (TextView) findViewById(R.id.mmmv_1_tv);
		speed10Button = (TextView) findViewById(R.id.mmms_10_tv);
		speed20Button = (TextView) findViewById(R.id.mmms_20_tv);
		speed25Button = (TextView) findViewById(R.id.mmms_25_tv);

		voltage10Button.setOnClickListener(clickListener);
		voltage5Button.setOnClickListener(clickListener);
		voltage2Button.setOnClickListener(clickListener);
		voltage1Button.setOnClickListener(clickListener);
		speed10Button.setOnClickListener(clickListener);
		speed20Button.setOnClickListener(clickListener);
		speed25Button.setOnClickListener(clickListener);

		ecgView = (ECGGLSurfaceView2) findViewById(R.id.singal_heart_ecg_ecgview);
		// Fixes the trace at 1350 by 600 pixels, centred horizontally.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1350, 600);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ecgView.setLayoutParams(params);

		// 设置监听
		ecgView.setCallback(new ECGGLSurfaceView2.EcgCallback() {

			@Override
			public void onCapture(Bitmap bitmap) {
			}

			@Override
			public boolean isBusy() {
				return frozen;
			}

			@Override
			public void onNormalizeStart() {

			}

			@Override
			public boolean wantsCapture() {
				return false;
			}

			@Override
			public void onProgress(float mv) {
			}
		});
		
		// 初始化
		highlightSpeedButton(speed20Button);
		// Assigned directly, so the view's setEcgMode and setVoltageMode are not called at
		// startup, and a first tap on the already highlighted button only shows a toast.
		speedMode = 2;

		highlightVoltageButton(voltage5Button);
		voltageMode = 1;
		
		ecgView.setOnClickListener(clickListener);

	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Tapping the trace flips frozen; setSpeedMode and setVoltageMode also set it back to
			// false.
			case R.id.singal_heart_ecg_ecgview:
				if(frozen){
					frozen = false;
				}else{
					frozen = true;
				}
				break;
			// 走纸速度
			case R.id.mmms_10_tv:
				setSpeedMode(1);
				highlightSpeedButton(speed10Button);
				break;
			case R.id.mmms_20_tv:
				setSpeedMode(2);
				highlightSpeedButton(speed20Button);
				break;
			case R.id.mmms_25_tv:
				setSpeedMode(3);
				highlightSpeedButton(speed25Button);
				break;
			// 灵敏度
			case R.id.mmmv_10_tv:
				setVoltageMode(0);
				highlightVoltageButton(voltage10Button);
				break;
			case R.id.mmmv_5_tv:
				setVoltageMode(1);
				highlightVoltageButton(voltage5Button);
				break;
			case R.id.mmmv_2_tv:
				setVoltageMode(2);
				highlightVoltageButton(voltage2Button);
				break;
			case R.id.mmmv_1_tv:
				setVoltageMode(3);
				highlightVoltageButton(voltage1Button);
				break;

			default:
				break;
			}
		}

	};
	
	
	private void setSpeedMode(int mode) {
		// Choosing the mode already in effect only shows a toast naming it and changes nothing
		// else.
		if (speedMode == mode) {
			String modeName = null;
			if (mode == 1) {
				modeName = BaseApplication.appResources.getString(R.string.speed_ten);
			} else if (mode == 2) {
				modeName = BaseApplication.appResources.getString(R.string.speed_twenty);
			} else if (mode == 3) {
				modeName = BaseApplication.appResources.getString(R.string.speed_twentyfive);
			} else if (mode == 4) {
				modeName = BaseApplication.appResources.getString(R.string.speed_one);
			}
			ToastUtils.showToast(SingalChannelActivity.this, BaseApplication.appResources.getString(R.string.already_done) + modeName
			        + BaseApplication.appResources.getString(R.string.mode));
			return;
		}
		// 设置
		speedMode = mode;
		ecgView.setEcgMode(speedMode);

		// The next Handler message starts a new frame, since the shift loops only move the first
		// sampleCount entries.
		sampleCount = 0; // 清空以便重新计算

		ecgView.reset();

		// Frame length in samples. At the drain rate of 10 samples per 35 ms, mode 1 (2000) spans
		// about 7 s, mode 2 (1000) about 3.5 s and mode 3 (800) about 2.8 s.
		if (1 == speedMode) { // speed10
			maxSampleCount = 2000;
		} else if (2 == speedMode) { // speed20
			maxSampleCount = 1000;
		} else if (3 == speedMode) { // speed25
			maxSampleCount = 800;
		} else if (4 == speedMode) { // speed50
			maxSampleCount = 600;
		}
		frozen = false;
	}

	/**
	 * 设置灵敏度(电压)
	 */
	private void setVoltageMode(int mode) {
		// As with speed, repeating the current sensitivity only shows a toast.
		if (voltageMode == mode) {
			String modeName = null;
			if (mode == 0) {
				modeName = BaseApplication.appResources.getString(R.string.voltage_one_tenth);
			} else if (mode == 1) {
				modeName = BaseApplication.appResources.getString(R.string.voltage_two_tenth);
			} else if (mode == 2) {
				modeName = BaseApplication.appResources.getString(R.string.voltage_five_tenth);
			} else if (mode == 3) {
				modeName = BaseApplication.appResources.getString(R.string.voltage_one);
			}
			ToastUtils.showToast(SingalChannelActivity.this, BaseApplication.appResources.getString(R.string.already_done) + modeName
			        + BaseApplication.appResources.getString(R.string.mode));
			return;
		}

		// 设置
		voltageMode = mode;
		ecgView.setVoltageMode(voltageMode);

		sampleCount = 0;

		ecgView.reset();

		frozen = false;

	}

	/**
	 * Clears all three speed buttons, then marks the given one, so exactly one of them looks
	 * selected.
	 */
	private void highlightSpeedButton(TextView button) {
		speed10Button.setBackgroundColor(transparentColor);
		speed20Button.setBackgroundColor(transparentColor);
		speed25Button.setBackgroundColor(transparentColor);

		speed10Button.setTextColor(blackColor);
		speed20Button.setTextColor(blackColor);
		speed25Button.setTextColor(blackColor);

		button.setBackgroundColor(highlightColor);
		button.setTextColor(whiteColor);
	}

	private void highlightVoltageButton(TextView button) {
		voltage10Button.setBackgroundColor(transparentColor);
		voltage1Button.setBackgroundColor(transparentColor);
		voltage2Button.setBackgroundColor(transparentColor);
		voltage5Button.setBackgroundColor(transparentColor);

		voltage10Button.setTextColor(blackColor);
		voltage1Button.setTextColor(blackColor);
		voltage2Button.setTextColor(blackColor);
		voltage5Button.setTextColor(blackColor);

		button.setBackgroundColor(highlightColor);
		button.setTextColor(whiteColor);
	}

	
	 // 注册心电数据与定时器广播
    private void registerEcgReceiver() {
        // The receiver gets all three channel actions but drops every one except the one matching
        // currentChannel.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ECG_DATA_AVAILABLE");
        filter.addAction("ACTION_ECG_DATA_AVAILABLE_T2");
        filter.addAction("ACTION_ECG_DATA_AVAILABLE_T3");
        filter.addAction(timerAction);
        registerReceiver(receiver, filter);
    }
    
    
    /**
     * Created in a field initializer while the Activity is built on the main thread, so
     * handleMessage runs there, alongside the receiver.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ecgMessageWhat) {
            	float[] buf = new float[10];
            	int[] mSampleGroup = (int[]) msg.obj;
            	// The message obj must be an int array of at least 10 samples, as the receiver's
            	// timer branch sends; anything shorter is ignored.
            	if (mSampleGroup == null || mSampleGroup.length < 10) {
                    return;
                }
            	for (int i = 0; i < 10; i++) {
            		buf[i] = mSampleGroup[i] * 1.0f;
            	}
            	
        		// While the frame still has room for 10 more, every stored sample moves up by 10;
        		// for example, with sampleCount 990 and max 1000, indices 0..989 move to 10..999.
        		if (sampleCount <= maxSampleCount - 10) {
        			if(sampleCount != 0)
        			{
        				for (int i = sampleCount - 1; i >= 0; i-=1) { // 从最后一个数据开始逐个后移(不包括i至i+10)
        					ecgBuffer[i + 10] = ecgBuffer[i];
     					}
        			}
					
				} else {
					// Once the frame is full, only sampleCount - 10 entries move, so the oldest 10
					// fall off the end; with max 1000 and count 1000, indices 0..989 move to
					// 10..999.
					for (int i = sampleCount - 10 - 1; i >= 0; i-=1) { // 从最后一个数据开始逐个后移(不包括i至i+10)
						ecgBuffer[i + 10] = ecgBuffer[i];
					}
				}

        		// Reverses the group so the buffer stays newest-first: buf[0] goes to index 9 and
        		// buf[9], the newest, to index 0.
        		for (int i = 0; i < 10; i++) {
        			ecgBuffer[(10 -1) -i] = buf[i];
				}
        		
        		// sampleCount starts at 0, grows by 10, and every maxSampleCount is a multiple of
        		// 10, so the cap keeps it exactly at the frame length.
        		sampleCount += 10;
                if(sampleCount  >= maxSampleCount)
                {
                	sampleCount = maxSampleCount;
                }
                // Passes the whole buffer plus the count of valid leading entries.
                ecgView.drawECG(ecgBuffer, sampleCount);
            }
        }
    };
    
    // 接收定时器与心电数据广播
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (timerAction.equals(action)) {
                // 队列中有10个点时送去绘制
            	int[] buf = new int[10];
            	boolean is_enough_data = false;
            	// With fewer than 10 queued samples the tick sends nothing, and the trace simply
            	// waits for the next tick.
            	if(queue.size() >= 10)
            	{
            		is_enough_data = true;
            		for (int i = 0; i < 10; i++) {
            			buf[i] = queue.poll();
    				}
            	}
            	
            	if(is_enough_data)
            	{
            		// Sent under ecgMessageWhat with the 10 samples, which is what the Handler
            		// above checks for.
            		ToastUtils.sendMessage(handler, ecgMessageWhat, buf);
            		
            	}
            } else if ("ACTION_ECG_DATA_AVAILABLE".equals(action)) {
                // 通道1数据
            	if(currentChannel != 1)
            	{
            		return;
            	}
            	// On overflow the queue and current frame are cleared and this packet is dropped;
            	// the partly filled window is kept.
            	if(queue.size() >= maxQueueSize)
            	{
            		clearEcgData();
            		return;
            	}
                final int[] ecgData = intent.getIntArrayExtra("ECGData");
                if (ecgData != null) {
                	for (int i = 0; i < ecgData.length; i++) 
					{
                		// The two marker values are replaced in place by the last sample that was
                		// neither of them, so they never reach the filter.
                		if(ecgData[i] == 40000 || ecgData[i] == 50000)
                		{
                			ecgData[i] = last_ecg_value;
                		}
                		else
                		{
                			last_ecg_value = ecgData[i];
                		}
                		window.add((double) ecgData[i]);
                		if(window.size() == windowSize)
                		{
                			// Unboxes the Double list into the primitive array the native filter
                			// takes.
                			double[] input = new double[windowSize];
                			Double[] t = new Double[windowSize];
                			window.toArray(t);
                			for (int j = 0; j < windowSize; j++) {
								input[j] = t[j];
							}

                			int offset = 13;
							double[] output = FilterNative.ZeroPhaseFilter(input, windowSize, filter_den, filter_num, offset);
							// Keeps indices 200..599 of the 800 outputs, dropping 200 at each
							// edge. Window 1 (samples 0..799) gives 200..599 and window 2
							// (400..1199) gives 600..999, so each sample after the first 200 is
							// queued exactly once.
							for (int j = windowSize/4; j < windowSize - windowSize/4; j++) {
								queue.add((int) output[j]);
							}
							
							
							 // 窗口向后移动
                            for (int i1 = 0; i1 < windowSize/2; i1++) {
                                // Removes the oldest 400, leaving the newest 400 to begin the next
                                // window.
                                window.remove(0);
                            }
                		}
                			
					}
                }
            } else if ("ACTION_ECG_DATA_AVAILABLE_T2".equals(action)) {
            	// Channel 2 branch; it processes samples the same way as the channel 1 branch.
            	if(currentChannel != 2)
            	{
            		return;
            	}
            	if(queue.size() >= maxQueueSize)
            	{
            		clearEcgData();
            		return;
            	}
                // 通道2数据
                final int[] ecgData = intent.getIntArrayExtra("ECGData");
                if (ecgData != null) {
                	for (int i = 0; i < ecgData.length; i++) 
					{
                		if(ecgData[i] == 40000 || ecgData[i] == 50000)
                		{
                			ecgData[i] = last_ecg_value;
                		}
                		else
                		{
                			last_ecg_value = ecgData[i];
                		}
                		window.add((double) ecgData[i]);
                		if(window.size() == windowSize)
                		{
                			double[] input = new double[windowSize];
                			Double[] t = new Double[windowSize];
                			window.toArray(t);
                			for (int j = 0; j < windowSize; j++) {
								input[j] = t[j];
							}

                			int offset = 13;
							double[] output = FilterNative.ZeroPhaseFilter(input, windowSize, filter_den, filter_num, offset);
							for (int j = windowSize/4; j < windowSize - windowSize/4; j++) {
								queue.add((int) output[j]);
							}
							
							
							 // 窗口向后移动
                            for (int i1 = 0; i1 < windowSize/2; i1++) {
                                window.remove(0);
                            }
                		}
                			
					}
                }
            } else if ("ACTION_ECG_DATA_AVAILABLE_T3".equals(action)) {
            	// Channel 3 branch; it processes samples the same way as the channel 1 branch.
            	if(currentChannel != 3)
            	{
            		return;
            	}
            	if(queue.size() >= maxQueueSize)
            	{
            		clearEcgData();
            		return;
            	}
                // 通道3数据
                final int[] ecgData = intent.getIntArrayExtra("ECGData");
                if (ecgData != null) {
                	for (int i = 0; i < ecgData.length; i++) 
					{
                		if(ecgData[i] == 40000 || ecgData[i] == 50000)
                		{
                			ecgData[i] = last_ecg_value;
                		}
                		else
                		{
                			last_ecg_value = ecgData[i];
                		}
                		window.add((double) ecgData[i]);
                		if(window.size() == windowSize)
                		{
                			double[] input = new double[windowSize];
                			Double[] t = new Double[windowSize];
                			window.toArray(t);
                			for (int j = 0; j < windowSize; j++) {
								input[j] = t[j];
							}

                			int offset = 13;
							double[] output = FilterNative.ZeroPhaseFilter(input, windowSize, filter_den, filter_num, offset);
							for (int j = windowSize/4; j < windowSize - windowSize/4; j++) {
								queue.add((int) output[j]);
							}
							
							
							 // 窗口向后移动
                            for (int i1 = 0; i1 < windowSize/2; i1++) {
                                window.remove(0);
                            }
                		}
	
					}
                }
            }
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(timer != null)
        {
        	// Stops further timer broadcasts before the receiver is removed.
        	timer.cancel();
            timer = null;
        }
        // Pairs with the registerReceiver call made in onCreate.
        unregisterReceiver(receiver);

        // Clears the static keepServicesAlive flag on MainActivity when this screen closes.
        MainActivity.keepServicesAlive = false;
    }

    /**
     * Empties the queue and frame and resets the view; the filter window and last_ecg_value are
     * left as they are.
     */
    private void clearEcgData() {
		sampleCount = 0;
		
		queue.clear();
        ecgView.reset();
    }
    
    private void startTimer() {
        // Any earlier timer is cancelled so only one ever sends ticks.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        // The task runs on the Timer's own thread and only sends a broadcast, leaving all queue
        // and buffer work to the main thread. The first tick comes after 200 ms, then one every 35
        // ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(timerAction);
                sendBroadcast(intent);
            }
        },
        		200,
        		35);
    }
}
