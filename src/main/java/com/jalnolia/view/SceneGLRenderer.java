/*
 * Bridges GLSurfaceView to a SceneDrawer: it sets the GL state once, resets the projection on each
 * size change, and passes every frame to the drawer. Clearing the buffers and all drawing are left
 * to the drawer.
 */
package com.jalnolia.view;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 功能描述：实现GLSurfaceView.Renderer接口，用来绘制场景
 */
@SuppressLint("NewApi")
public class SceneGLRenderer implements GLSurfaceView.Renderer {
	private final SceneDrawer scene;

	/** 绑定场景绘制对象 */
	public SceneGLRenderer(SceneDrawer scene) {
		this.scene = scene;
	}

	/** 设置Surface的各种属性 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Clears to black with alpha 0.5 whenever the drawer calls glClear.
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);
		// With LEQUAL, a fragment at the same depth as one already drawn still passes, so later
		// draws at equal depth show on top.
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	}

	/** 绘制组件 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// With a null scene nothing is drawn.
		if (scene != null) {
			scene.DrawScene(gl);
		}
	}

	/** 设置视口与投影矩阵 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		float ratio = (float) width / height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// 45 degree vertical field of view with the surface's aspect ratio; only depths between
		// 0.1 and 100 are drawn.
		GLU.gluPerspective(gl, 45.0f, ratio, 0.1f, 100f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
}
