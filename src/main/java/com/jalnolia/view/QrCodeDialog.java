/*
 * Shows a QR code image, loaded from a URL with Universal Image Loader when the source is 0, or
 * from a local URI when it is 1. A long press opens a confirm box, and confirming saves what the
 * view currently shows as a PNG in the image directory. The file is then handed to the media
 * scanner so other apps can find it.
 */
package com.jalnolia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.PacketParser;
import com.jalnolia.util.ScreenshotUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Date;

public class QrCodeDialog extends Dialog {
	ImageView qrImageView;
	Context context;
	String qrContent;
	/**
	 * Any other value leaves the image unset and gives no save path.
	 */
	int qrSource = -1; // 0: url    1: local

	public QrCodeDialog(Context context, String qrContent, int source) {
		super(context);
		this.qrContent = qrContent;
		this.context = context;
		this.qrSource = source;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_qrcode);
		
		qrImageView = (ImageView) findViewById(R.id.dialog_qr_code_view);
		qrImageView.setDrawingCacheEnabled(true);
		// Caches in memory and on disk; RGB_565 uses 2 bytes per pixel instead of 4, with no
		// alpha.
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		if (qrSource == 1) {
			qrImageView.setImageURI(Uri.parse(qrContent));
		} else if (qrSource == 0) {
			ImageLoader.getInstance().displayImage(qrContent, qrImageView, options);
		}
		qrImageView
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage(BaseApplication.appContext
								.getString(R.string.save_qrcode));
						builder.setPositiveButton(BaseApplication.appContext
								.getString(R.string.ensure),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										String saveFilePath = null;
										if (qrSource == 0) {
											// Named by the current time down to the second, so
											// saves in different seconds get different files.
											saveFilePath = PacketParser.getImageDir()
													+ "/"
													+ DateFormatCache.formatDate(new Date(),
															"yyyyMMddHHmmss")
													+ ".png";
										} else if (qrSource == 1){
											// One fixed name per user, so a later save replaces
											// the earlier file.
											saveFilePath = PacketParser.getImageDir()
													+ "/qr_" + BaseApplication.userProfile.userName + ".png";
										}
										// The drawing cache is turned on for each save and off after
										// it.
										qrImageView.setDrawingCacheEnabled(true);
										// Saves a snapshot of the view's drawing, as displayed,
										// not the source file.
										ScreenshotUtil.saveBitmap(qrImageView.getDrawingCache(), saveFilePath);
										qrImageView.setDrawingCacheEnabled(false);
										// Asks the media scanner to index the new file.
										MediaScannerConnection.scanFile(context,
										new String[] {saveFilePath}, null, null);
									}
								});
						builder.setNeutralButton(BaseApplication.appContext
								.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
						builder.show();
						// Returning false leaves the long click unconsumed, so other long-click
						// handling can still run.
						return false;
					}
				});
		File file = new File(qrContent);
		// 删除
		file.delete();
	}

}
