/*
 * Wraps one Baidu LocationClient: the constructor creates it with the default option, listeners
 * are added or removed, and start and stop toggle location requests. setOption stops a running
 * client before applying the new option, so start must be called again afterwards.
 */
package com.jalnolia.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {
	private LocationClient client = null;
	private LocationClientOption defaultOption, currentOption;
	private Object lock = new Object();

	public LocationHelper(Context context) {
		synchronized (lock) {
			if (client == null) {
				client = new LocationClient(context);
				client.setLocOption(getDefaultOption());
			}
		}
	}

	/**
	 * Returns true only when a non-null listener was registered; a null listener is ignored.
	 */
	public boolean registerListener(BDAbstractLocationListener listener) {
		boolean isSuccess = false;
		if (listener != null) {
			client.registerLocationListener(listener);
			isSuccess = true;
		}
		return isSuccess;
	}

	public void unregisterListener(BDAbstractLocationListener listener) {
		if (listener != null) {
			client.unRegisterLocationListener(listener);
		}
	}

	public boolean setOption(LocationClientOption option) {
		boolean isSuccess = false;
		if (option != null) {
			if (client.isStarted())
				client.stop();
			currentOption = option;
			client.setLocOption(option);
		}
		return isSuccess;
	}

	/**
	 * The option is built on the first call and the same instance is returned afterwards, so a
	 * caller that changes it also changes the default. It requests high-accuracy fixes every 3000
	 * ms with address, description, POI list and GPS.
	 */
	public LocationClientOption getDefaultOption() {
		if (defaultOption == null) {
			defaultOption = new LocationClientOption();
			defaultOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式为高精度
			defaultOption.setCoorType("bd09ll"); // 设置返回的定位结果坐标系
			defaultOption.setScanSpan(3000); // 设置发起定位请求的间隔
			defaultOption.setIsNeedAddress(true); // 设置需要地址信息
			defaultOption.setIsNeedLocationDescribe(true); // 设置需要地址描述
			defaultOption.setNeedDeviceDirect(false); // 设置不需要设备方向结果
			defaultOption.setLocationNotify(false);
			defaultOption.setIgnoreKillProcess(true);
			defaultOption.setIsNeedLocationDescribe(true);
			defaultOption.setIsNeedLocationPoiList(true); // 设置需要POI结果
			defaultOption.SetIgnoreCacheException(false);
			defaultOption.setOpenGps(true); // 设置使用gps
			defaultOption.setIsNeedAltitude(false); // 设置不需要海拔信息
		}
		return defaultOption;
	}

	/**
	 * Checking isStarted makes repeated start or stop calls no-ops.
	 */
	public void start() {
		synchronized (lock) {
			if (client != null && !client.isStarted()) {
				client.start();
			}
		}
	}

	public void stop() {
		synchronized (lock) {
			if (client != null && client.isStarted()) {
				client.stop();
			}
		}
	}
}
