/*
 * Builds the vertex data for a flat grid of lines at z = 0 and draws it with OpenGL ES 1.x. The
 * constructor fills the coordinate arrays first and then copies them into native-order direct
 * buffers. draw() sets the line color and draws the horizontal, then the vertical lines. Each line
 * is drawn on its own, by index, and every fifth line is drawn twice as wide.
 */
package com.jalnolia.view;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 功能描述：坐标网格线实现
 */
public class GridRenderer {
	private FloatBuffer horizontalBuffer;
	private float[] horizontalCoords;

	private FloatBuffer verticalBuffer;
	private float[] verticalCoords;

	private int verticalLineCount;
	private int horizontalLineCount;
	private float gridStep;

	/**
	 * 初始化坐标
	 */
	public GridRenderer() {
		initCoords();
		initBuffers();
	}

	/**
	 * 初始化网格线的坐标点
	 */
	private void initCoords() {
		// 80 vertical steps span 80 × 0.09142857 ≈ 7.3143, from x = -3.6571429 to about 3.6571429;
		// 35 steps span 3.2, from y = -1.6 to 1.6.
		gridStep = 0.09142857f;
		verticalLineCount = 80;
		horizontalLineCount = 35;
		// Each line holds 2 vertices of 3 floats, so 6 floats per line: 81 × 6 = 486 floats
		// vertical and 36 × 6 = 216 floats horizontal.
		verticalCoords = new float[(verticalLineCount + 1) * 6];
		horizontalCoords = new float[(horizontalLineCount + 1) * 6];
		{
			// Each vertical line runs from y = 1.6 down to -1.6 at the same x, with x moving right
			// by gridStep.
			float initX = -3.6571429f;
			for (int i = 0; i < verticalLineCount + 1; i++) {
				verticalCoords[i * 6] = initX;
				verticalCoords[i * 6 + 1] = 1.6f;
				verticalCoords[i * 6 + 2] = (float) 0;
				verticalCoords[i * 6 + 3] = initX;
				verticalCoords[i * 6 + 4] = -1.6f;
				verticalCoords[i * 6 + 5] = (float) 0;
				initX += gridStep;
			}
			// Each horizontal line spans the full width at one y, with y moving up by gridStep
			// from the bottom.
			float initY = -1.6f;
			for (int i = 0; i < horizontalLineCount + 1; i++) {
				horizontalCoords[i * 6] = -3.6571429f;
				horizontalCoords[i * 6 + 1] = initY;
				horizontalCoords[i * 6 + 2] = (float) 0;
				horizontalCoords[i * 6 + 3] = 3.6571429f;
				horizontalCoords[i * 6 + 4] = initY;
				horizontalCoords[i * 6 + 5] = (float) 0;
				initY += gridStep;
			}
		}
	}

	/**
	 * 初始化缓冲实体对象
	 */
	private void initBuffers() {
		// Four bytes per float; native byte order is needed so GL reads the floats correctly from
		// the direct buffer.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(horizontalCoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		horizontalBuffer = byteBuffer.asFloatBuffer();
		horizontalBuffer.put(horizontalCoords);
		// Rewinds after put() so GL reads from the first vertex.
		horizontalBuffer.position(0);

		byteBuffer = ByteBuffer.allocateDirect(verticalCoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		verticalBuffer = byteBuffer.asFloatBuffer();
		verticalBuffer.put(verticalCoords);
		verticalBuffer.position(0);
	}
	
	public void draw(GL10 gl) {
		// Each color part is divided by 256, and alpha 1 makes the lines opaque.
		gl.glColor4f(58f / 256, 56f / 256, 54f / 256, 1f);
		drawHorizontalLines(gl);
		drawVerticalLines(gl);
	}

	/**
	 * 绘制水平线
	 */
	private void drawHorizontalLines(GL10 gl) {
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, horizontalBuffer);
		gl.glLineWidth(1);
		final byte[] pos = new byte[2];
		for (int i = 0; i < horizontalLineCount + 1; i++) {
			// Line i uses vertices 2i and 2i+1; as unsigned bytes these go up to 255, so at most
			// 128 lines per buffer can be indexed (vertical uses up to 161, which is negative as a
			// Java byte but read unsigned by GL).
			pos[0] = (byte) (i * 2);
			pos[1] = (byte) (i * 2 + 1);
			if (i % 5 == 0) {
				gl.glLineWidth(2);
			} else {
				gl.glLineWidth(1);
			}
			gl.glDrawElements(GL10.GL_LINES, pos.length, GL10.GL_UNSIGNED_BYTE,
					ByteBuffer.wrap(pos));
		}
	}

	/**
	 * 绘制垂直线
	 */
	private void drawVerticalLines(GL10 gl) {
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticalBuffer);
		gl.glLineWidth(1);
		final byte[] pos = new byte[2];
		for (int i = 0; i < verticalLineCount + 1; i++) {
			pos[0] = (byte) (i * 2);
			pos[1] = (byte) (i * 2 + 1);
			if (i % 5 == 0) {
				gl.glLineWidth(2);
			} else {
				gl.glLineWidth(1);
			}
			gl.glDrawElements(GL10.GL_LINES, pos.length, GL10.GL_UNSIGNED_BYTE,
					ByteBuffer.wrap(pos));
		}
	}
}
