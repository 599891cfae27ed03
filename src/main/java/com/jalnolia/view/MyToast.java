/*
 * Extends Toast so that showing it also starts a MediaPlayer when soundEnabled is true, right
 * after the toast is queued.
 */
package com.jalnolia.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

/**
 * 加了提示音的Toast
 * 
 */
public class MyToast extends Toast {
	private MediaPlayer player;
	private boolean soundEnabled;

	@Override
	public void show() {
		super.show();
		if (soundEnabled) {
			player.start();
		}
	}

	protected MyToast(Context context) {
		super(context);
	}
}
