package com.jalnolia.codescan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The viewfinder over the camera picture: a frame to hold the code in, and the points of a code
 * that the decoder has found so far.
 */
public final class ViewfinderView extends View {

	/**
	 * Points are only added, never cleared; synchronized with onDraw so the list does not change
	 * mid-draw.
	 */
	private final List<ResultPoint> points = new ArrayList<ResultPoint>();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(4);
	}

	public synchronized void addPossibleResultPoint(ResultPoint point) {
		points.add(point);
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// The frame is a centred square of two thirds of the shorter side. For example, at
		// 1080x1920 the side is 720, left 180 and top 600.
		int side = Math.min(getWidth(), getHeight()) * 2 / 3;
		int left = (getWidth() - side) / 2;
		int top = (getHeight() - side) / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		canvas.drawRect(left, top, left + side, top + side, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.YELLOW);
		for (ResultPoint point : points) {
			canvas.drawCircle(point.getX(), point.getY(), 6, paint);
		}
	}
}
