package com.jalnolia.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Suppresses warnings for the deprecated wifi and telephony calls used below.
 */
@SuppressWarnings("deprecation")
public class SignalUtil {

	/**
	 * Shared by every listener and read by getGsmSignal; it stays 0 until the first signal update
	 * arrives.
	 */
	private static int signalDbm = 0;

	/**
	 * 获取wifi信号强度
	 * 
	 * @param context
	 */
	public static int getWifiRssi(Context context) {
		// Fails with an exception if the wifi service or its connection info is unavailable.
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		int mRssi = wifiInfo.getRssi();
		return mRssi;
	}

	/**
	 * 在手机信号强度监听器中重写这两个方法，即可处理手机网络状态和信号强度的变化。
	 * 
	 * @param context
	 */
	public static void startSignalListener(Context context) {
		SignalListener gg = new SignalListener();// 信号强度监听器
		TelephonyManager manger = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int events = PhoneStateListener.LISTEN_SERVICE_STATE
				| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
		// The listener is not kept anywhere, so this class provides no way to stop listening, and
		// each call registers another listener.
		manger.listen(gg, events);// 开始监听
	}

	// 信号强度监听器
	public static class SignalListener extends PhoneStateListener {

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			signalDbm = signalStrength.getGsmSignalStrength();
			// Converts the 0..31 level to dBm, e.g. 10 gives -113 + 20 = -93 dBm; 99 (unknown)
			// gives 0, as before the first update.
			signalDbm = signalDbm == 99 ? 0 : -113 + (2 * signalDbm);// 计算Gsm的信号强度
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			// 更新网络状态
			super.onServiceStateChanged(serviceState);
		}

	}

	/*
	 * 返回值大小的说明 
	 * 数值范围：-113 ~ -51dBm 
	 * 计算公式：signalInfo= -113 + 2 * ss
	 * 
	 * ss取值范围：0~31，其中0~2属于信号非常小，10~31的信号很好 ss对应关系如下：
	 * 0，-113dBm或更小
	 * 1，-111dBm
	 * 2-30，-109dBm到-53dBm
	 * 31，-51dBm或更大
	 */
	public static int getGsmSignal() {
		// Returns 0 until startSignalListener has run and delivered a reading, which is outside
		// the -113 to -51 range.
		return signalDbm;
	}
}
