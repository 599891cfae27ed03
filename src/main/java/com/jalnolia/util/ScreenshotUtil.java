/*
 * Captures the pixels of Android views into bitmaps and saves bitmaps as PNG files. captureScreen
 * crops the activity's window to its visible display frame. captureView renders one view onto a
 * fresh canvas, and saveBitmap writes either result to a path.
 */
package com.jalnolia.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotUtil {
	@SuppressWarnings("deprecation")
	public static Bitmap captureScreen(Activity activity) {
		Bitmap bmp = null;
		try {
			View cv = activity.getWindow().getDecorView();
			cv.setDrawingCacheEnabled(true);
			cv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			cv.buildDrawingCache();
			bmp = cv.getDrawingCache();
			Rect rect = new Rect();
			cv.getWindowVisibleDisplayFrame(rect);
			int statusBarHeight = rect.top;
			int bottomBarHeight = rect.bottom;
			@SuppressWarnings("deprecation")
			int width = activity.getWindowManager().getDefaultDisplay().getWidth();
			@SuppressWarnings("deprecation")
			int height = activity.getWindowManager().getDefaultDisplay().getHeight();
			// The crop starts below the status bar and spans rect.bottom - rect.top rows, because
			// height - top - (height - bottom) reduces to that. With top 72 and bottom 2000, the
			// result is 1928 rows at the full display width.
			bmp = Bitmap.createBitmap(bmp, 0, statusBarHeight, width, height - statusBarHeight - (height - bottomBarHeight));
		} catch (Exception e) {
		}
		// If any step throws, whatever bmp held by then is returned: null, or the uncropped
		// drawing cache.
		return bmp;
	}

	public static boolean saveBitmap(Bitmap bitmap, String fileName) {
		if (bitmap == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			if (null != fos) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 98, fos);
				fos.flush();
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 保存失败时回收图片
		bitmap.recycle();
		// After a false return the bitmap has been recycled and can no longer be drawn.
		return false;
	}

	/**
	 * 获取对象的图像
	 * @param view 要截取的视图
	 * @return Bitmap
	 */
	public static Bitmap captureView(View view) {
		// 创建画布保存view中的图像
		Bitmap backBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// The view must already be laid out, because its current width and height size the bitmap,
		// and createBitmap throws if either is zero.
		Canvas canvas = new Canvas(backBitmap);
		view.draw(canvas);
		canvas.save(Canvas.ALL_SAVE_FLAG);// 保存画布
		canvas.restore();
		return backBitmap;
	}
}
