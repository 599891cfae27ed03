package com.jalnolia.util;

import android.app.Application;

/**
 * Holds the application for code that runs before any screen exists.
 */
public class ServiceManager {

	/**
	 * Created with the class, so getInstance never returns null.
	 */
	private static final ServiceManager instance = new ServiceManager();

	private Application application;

	public static ServiceManager getInstance() {
		return instance;
	}

	/**
	 * A later call replaces the stored application; nothing here checks for null.
	 */
	public void init(Application application) {
		this.application = application;
	}
}
