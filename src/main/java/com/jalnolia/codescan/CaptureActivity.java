package com.jalnolia.codescan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalnolia.llxprofessional.special.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code with the camera: each preview frame is decoded; the first code found is sent
 * as broadcast com.jalnolia.GET_SCAN_INFO with its text in SCAN_INFO, and the screen closes.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {

	private Camera camera;

	private final QRCodeReader reader = new QRCodeReader();

	/**
	 * Filled once in onCreate and reused for every frame.
	 */
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// Points the decoder finds are drawn on the viewfinder. TRY_HARDER trades speed for more
		// finds.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
				new ViewfinderResultCallback((ViewfinderView) findViewById(R.id.viewfinder_view)));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opened in onResume and released in onPause, so the camera is held only while visible.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		// The callback is cleared first, so no frame arrives for a released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		super.onPause();
	}

	/** The frame is NV21: its first width * height bytes are the luminance, one a pixel. */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		// Decodes the whole frame, offset 0,0 at full size, without mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			// setPackage keeps the result inside this app.
			sendBroadcast(new Intent("com.jalnolia.GET_SCAN_INFO").setPackage(getPackageName())
					.putExtra("SCAN_INFO", result.getText()));
			finish();
		} catch (NotFoundException e) {
			// no code in this frame: wait for the next one
		} catch (ReaderException e) {
			// Other decode failures, such as checksum or format errors, are logged and the next
			// frame is tried.
			e.printStackTrace();
		}
	}
}
