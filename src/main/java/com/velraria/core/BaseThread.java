package com.velraria.core;

/**
 * A worker thread of the protocol stack that can be paused and stopped: subclasses check
 * stopped and paused in their loop, and wait() while paused.
 */
public class BaseThread extends Thread {

	protected volatile boolean stopped;

	protected volatile boolean paused;

	/** Stops the loop, waking it if it is paused or waiting for input. */
	public void terminate() {
		stopped = true;
		// paused is cleared so a woken loop does not wait again. The interrupt ends a wait() or
		// poll with InterruptedException.
		paused = false;
		interrupt();
	}
}
