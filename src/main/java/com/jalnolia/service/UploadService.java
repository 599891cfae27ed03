package com.jalnolia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.config.AccountChecker;
import com.jalnolia.config.AppConfig;
import com.jalnolia.model.UploadRecord;
import com.jalnolia.util.EdxFileDownloader;
import com.jalnolia.util.PacketParser;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every 10 s uploads the files that DataStorageService stored (the dated folders under the user's
 * data folder) to the object storage, as <remote root><user name>/<file name>, where the guardian
 * replay finds them, and deletes each file that arrived. An account set to upload only over Wi-Fi
 * waits for Wi-Fi.
 */
public class UploadService extends Service {

	private Timer timer;

	private UploadRecord user;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start with userData creates the timer; later starts, even for another
		// user, change nothing.
		if (timer == null && intent != null && intent.getSerializableExtra("userData") != null) {
			user = (UploadRecord) intent.getSerializableExtra("userData");
			final EdxFileDownloader uploader = new EdxFileDownloader(this);
			timer = new Timer();
			// The first run is immediate, then every 10 s on the timer's own thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Upload mode 1 is Wi-Fi only, and network type 1 is taken as Wi-Fi; otherwise
					// this run is skipped.
					if (new AccountChecker(UploadService.this, user.account).getUploadMode() == 1
							&& BaseApplication.getNetworkType() != 1) {
						return;
					}
					// listFiles returns null when the folder is missing or unreadable, which is
					// treated as no folders.
					File[] days = new File(PacketParser.getDataDir(), user.userName).listFiles(File::isDirectory);
					for (File day : days == null ? new File[0] : days) {
						upload(uploader, day);
					}
				}
			}, 0, 10000);
		}
		return START_STICKY;
	}

	private void upload(EdxFileDownloader uploader, File folder) {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				// Nested folders are walked recursively.
				upload(uploader, file);
			} else if (uploader.isAvailable(AppConfig.getInstance().getRemoteRoot() + user.userName + "/" + file.getName(),
					file.getAbsolutePath(), AppConfig.getInstance().getServerUrl())) {
				// Only files that the upload reports as arrived are deleted; the rest are tried
				// again on the next run.
				file.delete();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
