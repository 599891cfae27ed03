package com.jalnolia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.jalnolia.model.VitalSigns;

import java.util.List;

/**
 * The chart of the SpO2 readings in the list it is given, in its order: SpO2 (blue) and pulse
 * rate (red) against a scale of 40 to 120, with the 95 % line.
 */
public class HistoryBloodO2DataView extends View {

	private static final int MIN = 40;

	private static final int MAX = 120;

	private final List<VitalSigns> records;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HistoryBloodO2DataView(Context context, List<VitalSigns> records) {
		super(context);
		this.records = records;
		paint.setStrokeWidth(4);
		paint.setTextSize(24);
	}

	/** The chart reads the list at each draw, so it keeps nothing to reset. */
	public void reset() {
	}

	private float y(int value) {
		// This maps MIN to the bottom and MAX to the top. With a height of 400, 95 gives 400 -
		// 55*400/80 = 125. Values outside 40 to 120 fall outside the view.
		return getHeight() - (value - MIN) * getHeight() / (float) (MAX - MIN);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(0, y(95), getWidth(), y(95), paint);
		canvas.drawText("95", 4, y(95) - 4, paint);
		// n records make n + 1 gaps, so no point lies on an edge. An empty list draws only the 95
		// line.
		float step = getWidth() / (float) (records.size() + 1);
		for (int i = 0; i < records.size(); i++) {
			float x = step * (i + 1);
			paint.setColor(Color.BLUE);
			canvas.drawCircle(x, y(records.get(i).getMinValue()), 6, paint);
			paint.setColor(Color.RED);
			canvas.drawCircle(x, y(records.get(i).getHeart()), 6, paint);
		}
	}
}
