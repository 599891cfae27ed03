package com.jalnolia.service;

import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.IBinder;

/**
 * Screen recording for the monitor screen, which never binds it: it keeps the settings and the
 * running state that the screen asks for.
 */
public class RecordService extends Service {

	public String filePath;

	private MediaProjection mediaProjection;

	private boolean running;

	public class RecordBinder extends Binder {
		public RecordService getService() {
			return RecordService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder on each bind; getService returns this instance.
		return new RecordBinder();
	}

	/**
	 * The values are not kept.
	 */
	public void setConfig(int width, int height, int dpi) {
	}

	public void setMediaProjection(MediaProjection mediaProjection) {
		this.mediaProjection = mediaProjection;
	}

	public boolean isRunning() {
		return running;
	}

	public void startRecord() {
		// Counts as running only once a media projection has been set.
		running = mediaProjection != null;
	}

	public void stopRecord() {
		running = false;
	}
}
