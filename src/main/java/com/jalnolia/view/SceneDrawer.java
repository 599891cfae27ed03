/*
 * Contract for code that draws one frame with a given GL context.
 */
package com.jalnolia.view;

import javax.microedition.khronos.opengles.GL10;

public interface SceneDrawer {
	public void DrawScene(GL10 gl);
}
