/*
 * Encodes a text string as a QR code with high error correction, paints it into a black-on-white
 * bitmap, and writes the result as a PNG. It can also overlay a logo, scaled to a fifth of the
 * code's width, at the centre. saveQrCode drives the whole path and reports success as a boolean.
 * addLogo only composites the two images and returns null when it cannot.
 */
package com.jalnolia.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码工具类
 */

public class QrCodeUtil {
	
	/**
	 * 生成二维码并保存为PNG图片
	 * 
	 * @param context 具体内容
	 * @param width 二维码图片的宽（px）
	 * @param height 二维码图片的高（px）
	 * @param logo 二维码图片中的logo
	 * @param filePath 图片保存路径
	 */
	public static boolean saveQrCode(String context, int width, int height,
			Bitmap logo, String filePath) {
		try {
			// 内容为空则不生成
			if (context == null || "".equals(context)) {
				return false;
			}
			Map<EncodeHintType, Object> hst = new HashMap<EncodeHintType, Object>();//要使用中文的时候一定要先将中文设置进map中
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			//二维码内容的纠错级别
			hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			// 生成矩阵
			BitMatrix bitMatrix = new QRCodeWriter().encode(context, BarcodeFormat.QR_CODE, width, height, hst);
			// Pixels are read by (x, y) from the matrix into a row-major array, where index y *
			// width + x holds one ARGB value.
			int[] pixels = new int[width * height];
			// 二维码颜色（这里除【0,0,0】即黑色，此处可以进行更改）
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Set modules become opaque black and unset ones opaque white.
					if (bitMatrix.get(x, y)) {
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xFFFFFFFF;
					}
				}
			}
			// 生成二维码图片，格式为 Bitmap.Config.ARGB_8888
			Bitmap qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			
			//二维码添加logo
			if (logo != null) {
				qrBitmap = addLogo(qrBitmap, logo);
			}
			//生成二维码图片并保存至本地
			if (qrBitmap == null) {
				return false;
			}
			// try-with-resources closes the stream even when compress throws, and the caller
			// receives the boolean result of compress.
			try (FileOutputStream out = new FileOutputStream(filePath)) {
				return qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);// 将其保存到指定目录
			}
		} catch (Exception e) {
			// Any failure in encoding, drawing or writing ends here, and the method then returns
			// false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 向制作好的二维码中间添加logo图（注意二维码的纠错级别，排错率会影响logo的显示与隐藏）
	 * 
	 * @param qrBitmap 二维码图片
	 * @param logoBitmap logo图片
	 * @return 添加logo后的图片，失败时为null
	 */
	private static Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBitmap) {
		if (qrBitmap == null) {
			return null;
		}
		if (logoBitmap == null) {
			return qrBitmap;
		}
		int qrBitmapWidth = qrBitmap.getWidth();
		int qrBitmapheight = qrBitmap.getHeight();
		int logoBitmapWidth = logoBitmap.getWidth();
		int logoBitmapheight = logoBitmap.getHeight();
		// 宽高任一为0,则退出
		if (qrBitmapWidth == 0 || qrBitmapheight == 0) {
			return null;
		}
		// A zero-sized logo leaves the code unchanged, while a zero-sized code yields null, which
		// saveQrCode treats as failure.
		if (logoBitmapWidth == 0 || logoBitmapheight == 0) {
			return qrBitmap;
		}
		// logo大小为二维码整体大小的1/5
		float scaleFactor = qrBitmapWidth * 1.0f / 5 / logoBitmapWidth;
		Bitmap bitmap = Bitmap.createBitmap(qrBitmapWidth, qrBitmapheight, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(bitmap);
			// The code is drawn first and unscaled, so the logo is painted on top of it.
			canvas.drawBitmap(qrBitmap, 0, 0, null);
			// The logo is drawn centred at its natural size, and scaling about the code's centre
			// shrinks it to a fifth of the code's width while keeping it centred. For example, a
			// 500 px code and a 200 px logo give 500 / 5 / 200 = 0.625, so the logo ends up 125 px
			// wide.
			canvas.scale(scaleFactor, scaleFactor, qrBitmapWidth / 2, qrBitmapheight / 2);
			canvas.drawBitmap(logoBitmap, (qrBitmapWidth - logoBitmapWidth) / 2, (qrBitmapheight - logoBitmapheight) / 2, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		} catch (Exception e) {
			// A drawing failure returns null rather than a partly drawn bitmap.
			bitmap = null;
			e.getStackTrace();
		}
		return bitmap;
	}
}
