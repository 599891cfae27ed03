package com.jalnolia.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * The app's settings, read once from app_config.properties, which ships with the app.
 * Serializable, since it is handed to the services as an intent extra.
 */
public class AppConfig implements Serializable {

	/**
	 * Created on first use; getInstance is synchronized so only one is made.
	 */
	private static AppConfig instance;

	/**
	 * Properties is serializable, so the settings travel with the object.
	 */
	private final Properties settings = new Properties();

	private AppConfig() {
		// A missing file gives null here, and load() then throws NullPointerException. Read errors
		// become IllegalStateException.
		try (InputStream in = AppConfig.class.getResourceAsStream("/app_config.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public String getMobileBaseUrl() {
		// Each getter returns null when its setting is absent, except where a default is given.
		return settings.getProperty("mobileBaseUrl");
	}

	public String getWxAppId() {
		return settings.getProperty("wxAppId");
	}

	public String getWxAppSecret() {
		return settings.getProperty("wxAppSecret");
	}

	/** The base address of WeChat's sign-in web service: WeChat's own unless a setting names another. */
	public String getWxApiUrl() {
		return settings.getProperty("wxApiUrl", "https://api.weixin.qq.com/");
	}

	public String getServerHost() {
		return settings.getProperty("serverHost");
	}

	public int getNioPort() {
		// Throws NumberFormatException when nioPort is missing or not a whole number.
		return Integer.parseInt(settings.getProperty("nioPort"));
	}

	public String getEncoding() {
		return settings.getProperty("encoding");
	}

	public String getOssAccessKey() {
		return settings.getProperty("ossAccessKey");
	}

	public String getOssSecret() {
		return settings.getProperty("ossSecret");
	}

	public String getOssHangzhouEndpoint() {
		return settings.getProperty("ossHangzhouEndpoint");
	}

	public String getOssBucket() {
		return settings.getProperty("ossBucket");
	}

	public String getDatDir() {
		return settings.getProperty("datDir");
	}

	public String getServerUrl() {
		return settings.getProperty("serverUrl");
	}

	/** The base address of the report platform. */
	public String getReportUrl() {
		return settings.getProperty("reportUrl");
	}

	public String getRemoteRoot() {
		return settings.getProperty("remoteRoot");
	}
}
