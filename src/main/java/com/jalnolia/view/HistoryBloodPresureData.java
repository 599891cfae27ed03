/*
 * Draws the guide lines first, then walks the records left to right, plotting each systolic and
 * diastolic value as a dot joined to the previous record's dot. y() maps every value into the
 * view, so the chart rescales with the view's size.
 */
package com.jalnolia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.jalnolia.model.HeartRecord;

import java.util.List;

/**
 * The chart of a day's blood-pressure records, in the order given: systolic (red) and diastolic
 * (blue) against a scale of 40 to 200 mmHg, with the 90 and 140 mmHg lines.
 */
public class HistoryBloodPresureData extends View {

	private static final int MIN = 40;

	private static final int MAX = 200;

	private final List<HeartRecord> records;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HistoryBloodPresureData(Context context, List<HeartRecord> records) {
		super(context);
		this.records = records;
		paint.setStrokeWidth(4);
		paint.setTextSize(24);
	}

	/**
	 * Maps 40 mmHg to the bottom edge and 200 to the top, linearly; for a height of 320, 120 gives
	 * 320 - 80 * 320 / 160 = 160, mid-height. Values outside 40 to 200 land outside the view.
	 */
	private float y(int value) {
		return getHeight() - (value - MIN) * getHeight() / (float) (MAX - MIN);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// One Paint serves all drawing, so the color is set again before each group.
		paint.setColor(Color.LTGRAY);
		for (int line : new int[] { 90, 140 }) {
			canvas.drawLine(0, y(line), getWidth(), y(line), paint);
			canvas.drawText(String.valueOf(line), 4, y(line) - 4, paint);
		}
		// Splits the width into size + 1 gaps, which leaves a margin at both ends; width 400 with
		// 3 records gives points at 100, 200 and 300. With no records, only the guide lines are
		// drawn.
		float step = getWidth() / (float) (records.size() + 1);
		for (int i = 0; i < records.size(); i++) {
			float x = step * (i + 1);
			paint.setColor(Color.RED);
			canvas.drawCircle(x, y(records.get(i).getUpper()), 6, paint);
			// The first record has no predecessor to join.
			if (i > 0) {
				canvas.drawLine(x - step, y(records.get(i - 1).getUpper()), x, y(records.get(i).getUpper()), paint);
			}
			paint.setColor(Color.BLUE);
			canvas.drawCircle(x, y(records.get(i).getFloor()), 6, paint);
			if (i > 0) {
				canvas.drawLine(x - step, y(records.get(i - 1).getFloor()), x, y(records.get(i).getFloor()), paint);
			}
		}
	}
}
