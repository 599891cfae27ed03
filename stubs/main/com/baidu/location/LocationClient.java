package com.baidu.location;

import android.content.Context;

/**
 * Stand-in for the Baidu location client (the real SDK carries native code that does not load
 * here). With no location device on this machine it keeps only its started state and reports
 * no location.
 */
public class LocationClient {

	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	/**
	 * The listener is not kept, unlike Baidu's client, which sends each location to it.
	 */
	public void registerLocationListener(BDAbstractLocationListener listener) {
	}

	public void unRegisterLocationListener(BDAbstractLocationListener listener) {
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}
}
