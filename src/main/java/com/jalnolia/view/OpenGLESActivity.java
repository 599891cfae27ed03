/*
 * Full-screen activity hosting a GLSurfaceView whose renderer, SceneGLRenderer, receives this
 * activity as its SceneDrawer. DrawScene clears the colour and depth buffers, and subclasses can
 * override it.
 */
package com.jalnolia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import javax.microedition.khronos.opengles.GL10;

public class OpenGLESActivity extends Activity implements SceneDrawer {
	protected GLSurfaceView glSurfaceView;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which runs below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		glSurfaceView = new GLSurfaceView(this);
		glSurfaceView.setRenderer(new SceneGLRenderer(this));
		this.setContentView(glSurfaceView);
		// The view renders only on request, so this requestRender draws one frame; any later frame
		// needs another request.
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glSurfaceView.requestRender();
	}

	@Override
	public void DrawScene(GL10 gl) {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL view follows the activity lifecycle, so its render thread pauses and resumes with
		// it.
		glSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		glSurfaceView.onPause();
	}
}
