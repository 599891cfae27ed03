/*
 * Draws a three-by-three grid of coloured squares with a white label in each. set_floor_upper
 * stores the top-left origin and an edge length of a third of the given width. On every draw,
 * onDraw recomputes all nine cells from these through initdata, each cell placed from the ones
 * before it. Until set_floor_upper is called every cell has zero size, and set_floor_upper does
 * not request a redraw itself.
 */
package com.jalnolia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** 心态测试9宫格集 */
public class MentalView extends View {

	/**
	 * Set from the width argument; totalHeight copies the same value, so the grid is square.
	 */
	private int totalWidth = 0;// 总宽度
	private int totalHeight = 0;// 总高度

	private float upperLeftX = 0;// 控件左上角的初始x坐标
	private float upperLeftY = 0;// 控件左上角的初始y坐标
	/**
	 * Used both as the paint's text size and as the offset that centres labels in onDraw.
	 */
	private float textsize = 30;// 宫格文字的字体大小
	/**
	 * Column widths, with the row heights below them; set_floor_upper makes all six equal.
	 */
	private float length_width1 = 0;
	private float length_width2 = 0;
	private float length_width3 = 0;
	private float length_height_a = 0;
	private float length_height_b = 0;
	private float length_height_c = 0;
	/** 上层的下标为1的宫格集 */
	private float upperLeftWidth = 0;// 控件左上角正方形1的的结束x坐标
	private float upperLeftHeight = 0;// 控件左上角正方形1的结束y坐标

	/** 上层的下标为2的宫格集 */
	private float upperCenterX = 0;// 下标为2的正方形的初始x坐标(左上角的x坐标)
	private float upperCenterY = 0;// 下标为2的正方形的初始y坐标（左上角的y坐标）
	private float upperCenterWidth = 0;// 下标为2的正方形的结束x坐标
	private float upperCenterHeight = 0;// 下标为2的正方形的结束y坐标

	/** 上层的下标为3的宫格集 */
	private float upperRightX = 0;// 下标为3的正方形的初始x坐标（左上角的x坐标）
	private float upperRightY = 0;// 下标为3的正方形的初始y坐标（左上角的y坐标）
	private float upperRightWidth = 0;// 下标为3的正方形的结束x坐标
	private float upperRightHeight = 0;// 下标为3的正方形的结束的y坐标

	/** 中层的下标为4的宫格集 */
	private float middleLeftX = 0;// 下标为4的正方形的初始x坐标（左上角的x坐标）
	private float middleLeftY = 0;// 下标为4的正方形的初始y坐标（左上角的y坐标）
	private float middleLeftWidth = 0;// 下标为4的正方形的结束x坐标
	private float middleLeftHeight = 0;// 下标为4的正方形的结束y坐标

	/** 中层的下标为5的宫格集 */
	private float middleCenterX = 0;// 下标为5的正方形的初始x坐标（左上角的x坐标）
	private float middleCenterY = 0;// 下标为5的正方形的初始y坐标（左上角的y坐标）
	private float middleCenterWidth = 0;// 下标为5的正方形的结束x坐标
	private float middleCenterHeight = 0;// 下标为5的正方形的结束的y坐标

	/** 中层的下标为6的宫格集 */
	private float middleRightX = 0;// 下标为6的正方形的初始x坐标（左上角的x坐标）
	private float middleRightY = 0;// 下标为6的正方形的初始y坐标（左上角的y坐标）
	private float middleRightWidth = 0;// 下标为6的正方形的结束x坐标
	private float middleRightHeight = 0;// 下标为6的正方形的结束的y坐标

	/** 下层的下标为7的宫格集 */
	private float lowerLeftX = 0;// 下标为7的正方形的初始x坐标（左上角的x坐标）
	private float lowerLeftY = 0;// 下标为7的正方形的初始y坐标（左上角的y坐标）
	private float lowerLeftWidth = 0;// 下标为7的正方形的结束x坐标
	private float lowerLeftHeight = 0;// 下标为7的正方形的结束的y坐标

	/** 下层的下标为8的宫格集 */
	private float lowerCenterX = 0;// 下标为8的正方形的初始x坐标（左上角的x坐标）
	private float lowerCenterY = 0;// 下标为8的正方形的初始y坐标（左上角的y坐标）
	private float lowerCenterWidth = 0;// 下标为8的正方形的结束的x坐标
	private float lowerCenterHeight = 0;// 下标为8的正方形的结束的y坐标

	/** 下层的下标为9的宫格集 */
	private float lowerRightX = 0;// 下标为9的正方形的初始x坐标（左上角的x坐标）
	private float lowerRightY = 0;// 下标为9的正方形的初始y坐标（左上角的y坐标）
	private float lowerRightWidth = 0;// 下标为9的正方形的结束的x坐标
	private float lowerRightHeight = 0;// 下标为9的正方形的结束的y坐标

	/**
	 * Shared paint: its colour changes before each rectangle, and it switches to white text for
	 * the labels.
	 */
	Paint paint = new Paint();

	public MentalView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Coordinates are rebuilt on every draw, so calling set_floor_upper and then redrawing is
		// enough to move or resize the grid.
		initdata();

		// 画上层的下标为1的宫格集,并给宫格集绘制颜色，当前设置为红色
		paint.setColor(Color.RED);
		canvas.drawRect(upperLeftX, upperLeftY, upperLeftWidth, upperLeftHeight, paint); // 画出上层下标为1的宫格集

		paint.setColor(Color.BLUE);
		canvas.drawRect(upperCenterX, upperCenterY, upperCenterWidth, upperCenterHeight, paint);

		paint.setColor(Color.CYAN);
		canvas.drawRect(upperRightX, upperRightY, upperRightWidth, upperRightHeight, paint);

		paint.setColor(Color.DKGRAY);
		canvas.drawRect(middleLeftX, middleLeftY, middleLeftWidth, middleLeftHeight, paint);

		paint.setColor(Color.GRAY);
		canvas.drawRect(middleCenterX, middleCenterY, middleCenterWidth, middleCenterHeight, paint);

		paint.setColor(Color.GREEN);
		canvas.drawRect(middleRightX, middleRightY, middleRightWidth, middleRightHeight, paint);

		paint.setColor(Color.LTGRAY);
		canvas.drawRect(lowerLeftX, lowerLeftY, lowerLeftWidth, lowerLeftHeight, paint);

		paint.setColor(Color.MAGENTA);
		canvas.drawRect(lowerCenterX, lowerCenterY, lowerCenterWidth, lowerCenterHeight, paint);

		paint.setColor(Color.YELLOW);
		canvas.drawRect(lowerRightX, lowerRightY, lowerRightWidth, lowerRightHeight, paint);

		// Each label's x is the cell centre minus textsize, and its y is the cell top plus half of
		// the row height plus textsize. With origin (0,0), width 300 and textsize 30, the first
		// label sits at x 20, y 65.
		paint.setTextSize(textsize);
		paint.setColor(Color.WHITE);
		canvas.drawText("紧张", upperLeftX + length_width1 / 2 - textsize, upperLeftY
				+ (length_height_a + textsize) / 2, paint);
		canvas.drawText("良", upperCenterX + length_width2 / 2 - textsize, upperCenterY
				+ (length_height_a + textsize) / 2, paint);
		canvas.drawText("暴躁", upperRightX + length_width3 / 2 - textsize, upperRightY
				+ (length_height_a + textsize) / 2, paint);
		canvas.drawText("良", middleLeftX + length_width1 / 2 - textsize, middleLeftY
				+ (length_height_b + textsize) / 2, paint);
		// The middle and lower rows reuse the top row's x values. These are equal to their own,
		// because initdata gives each column the same left edge in every row.
		canvas.drawText("优", upperCenterX + length_width2 / 2 - textsize, middleCenterY
				+ (length_height_b + textsize) / 2, paint);
		canvas.drawText("良", upperRightX + length_width3 / 2 - textsize, middleRightY
				+ (length_height_b + textsize) / 2, paint);

		canvas.drawText("抑郁", upperLeftX + length_width1 / 2 - textsize, lowerLeftY
				+ (length_height_c + textsize) / 2, paint);
		canvas.drawText("良", upperCenterX + length_width2 / 2 - textsize, lowerCenterY
				+ (length_height_c + textsize) / 2, paint);
		canvas.drawText("慵懒", upperRightX + length_width3 / 2 - textsize, lowerRightY
				+ (length_height_c + textsize) / 2, paint);

	}

	/** set_floor_upper 设置宫格的大小 */
	public void set_floor_upper(int width, float upperLeftX, float upperLeftY, float upperCenterX, float upperRightX) {
		this.upperLeftX = upperLeftX;
		this.upperLeftY = upperLeftY;
		this.totalWidth = width;
		this.totalHeight = width;

		// 初始化各个小方格的长度和宽度
		length_height_a = (float) (totalWidth / 3);// 初始化第一层方格集的高度，共3层
		length_height_b = length_height_a;// 初始化第二层方格集的高度
		length_height_c = length_height_a;// 初始化第三层方格集的高度

		length_width1 = (float) (totalHeight / 3);// 初始化第一列方格集的宽度，共3列
		length_width2 = length_width1;// 初始化第二列方格集的宽度
		length_width3 = length_width1;// 初始化第三列方格集的宽度
	}

	/**
	 * Chains the cells: each cell's left edge is the previous cell's right edge, and each row's
	 * top is the bottom of the row above. With origin (10,20) and edge 100, the centre cell spans
	 * (110,120) to (210,220).
	 */
	private void initdata() {
		// 初始化顶层的下标为1的宫格集的左上角和右下角的坐标
		upperLeftWidth = upperLeftX + length_width1;// 计算顶层的下标为1的宫格集的结束x坐标
		upperLeftHeight = upperLeftY + length_height_a;// 计算顶层的下标为1的宫格集的结束y坐标

		upperCenterX = upperLeftWidth;// 初始化顶层的下标为2的宫格集的初始x坐标
		upperCenterY = upperLeftY;// 初始化顶层的下标为2的宫格集的初始y坐标
		upperCenterWidth = upperCenterX + length_width2;// 初始化顶层的下标为2的宫格集的结束x坐标
		upperCenterHeight = upperLeftHeight;// 初始化顶层的下标为2的宫格集的结束y坐标

		upperRightX = upperCenterWidth;// 初始化顶层的下标为3的宫格集的初始x坐标
		upperRightY = upperLeftY;// 初始化顶层的下标为3的宫格集的初始y坐标
		upperRightWidth = upperRightX + length_width3;// 初始化顶层的下标为3的宫格集的结束x坐标
		upperRightHeight = upperLeftHeight;// 初始化顶层的下标为3的宫格集的结束y坐标

		middleLeftX = upperLeftX;// 初始化中间层下标为4的宫格集的左上角x坐标
		middleLeftY = upperLeftHeight;// 初始化中间层下标为4的宫格集的左上角y坐标
		middleLeftWidth = upperLeftWidth;// 初始化中间层下标为4的宫格集的右下角x坐标
		middleLeftHeight = middleLeftY + length_height_b;// 初始化中间层的下标为4的宫格集的右下角y坐标

		middleCenterX = middleLeftWidth;// 初始化中间层的下标为5的宫格集的左上角x坐标
		middleCenterY = middleLeftY;// 初始化中间层的下标为5的宫格集的左上角y坐标
		// Right edges in the middle and lower rows are copied from the top row, so every row
		// shares the top row's column boundaries.
		middleCenterWidth = upperCenterWidth;// 初始化中间层的下标为5的宫格集的右下角x坐标
		middleCenterHeight = middleLeftHeight;// 初始化中间层的下标为5的宫格集的右下角y坐标

		middleRightX = middleCenterWidth;// 初始化中间层的下标为6的宫格集的左上角x坐标
		middleRightY = middleLeftY;// 初始化中间层的下标为6的宫格集的左上角y坐标
		middleRightWidth = upperRightWidth;// 初始化中间层的下标为6的宫格集的右下角x坐标
		middleRightHeight = middleLeftHeight;// 初始化中间层的下标为6的宫格集的右下角y坐标

		lowerLeftX = middleLeftX;// 初始化下层的下标为7的宫格集的左上角的x坐标
		lowerLeftY = middleLeftHeight;// 初始化下层的下标为7的宫格集的左上角的y坐标
		lowerLeftWidth = upperLeftWidth;// 初始化下层的下标为7的宫格集的右下角的x坐标
		lowerLeftHeight = lowerLeftY + length_height_c;// 初始化下层的下标为7的宫格集的右下角的y坐标

		lowerCenterX = lowerLeftWidth;// 初始化下层的下标为8的宫格集的左上角的x坐标
		lowerCenterY = lowerLeftY;// 初始化下层的下标为8的宫格集的左上角的y坐标
		lowerCenterWidth = upperCenterWidth;// 初始化下层的下标为8的宫格集的右下角的x坐标
		lowerCenterHeight = lowerLeftHeight;// 初始化下层的下标为8的宫格集的右下角的y坐标

		lowerRightX = lowerCenterWidth;// 初始化下层的下标为9的宫格集的左上角的x坐标
		lowerRightY = lowerLeftY;// 初始化下层的下标为9的宫格集的左上角的y坐标
		lowerRightWidth = upperRightWidth;// 初始化下层的下标为9的宫格集的右下角的x坐标
		lowerRightHeight = lowerLeftHeight;// 初始化下层的下标为9的宫格集的右下角的y坐标

	}
}
