/*
 * Downloads the package at the URL given to setDownloadUrl, which must be set before
 * showProgressDialog, on a worker thread into the external cache as update.apk. A dialog the user
 * cannot dismiss shows the bytes received. Back on the UI thread, the dialog is dismissed and the
 * file is opened with the package installer, unless the download failed or was stopped.
 */
package com.jalnolia.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the app's new package with a progress dialog, then hands it to the system installer.
 * Setting cancelled stops the download.
 */
public class AppUpdater {

	public boolean cancelled;

	private final Activity activity;

	private String downloadUrl;

	public AppUpdater(Activity activity) {
		this.activity = activity;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void showProgressDialog() {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = new File(activity.getExternalCacheDir(), "update.apk");
				boolean done = false;
				try {
					URLConnection connection = new URL(downloadUrl).openConnection();
					// The bar counts bytes: its maximum is the reported content length, and each
					// chunk adds its size.
					dialog.setMax(connection.getContentLength());
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						// The stop flag is checked before each read, so a stop takes effect after
						// at most one more 8192-byte chunk; read returns -1 at the end of the
						// stream.
						for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
							dialog.incrementProgressBy(n);
						}
					}
					// A stop leaves done false even though the streams closed normally, so a
					// partial file is not installed.
					done = !cancelled;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean install = done;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (install) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW)
									.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					}
				});
			}
		}).start();
	}
}
