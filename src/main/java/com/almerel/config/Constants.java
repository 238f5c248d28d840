/*
 * Holds app-wide constants: server hosts and API version, message-server connection settings and
 * retry interval, the local document root, a notification name and an image scale.
 */
package com.almerel.config;

/**
 * Values shared across the app.
 */
public final class Constants {

	public static final int APP_ID = 2;
	/**
	 * Read once when the class loads; the xxa.api.host system property overrides the default,
	 * while APP_HOST stays fixed.
	 */
	public static final String API_HOST = System.getProperty("xxa.api.host", "http://app-server.example");
	public static final String APP_HOST = "http://app-server.example";
	public static final String API_VERSION = "1.0.0";
	
	public static final int MESSAGE_SERVER_PORT = 5672;
	public static final String MESSAGE_SERVER_HOST = "app-server.example";
	public static final String MESSAGE_SERVER_LOGIN = "YOUR_MESSAGE_SERVER_LOGIN";
	public static final String MESSAGE_SERVER_PASSWORD = "YOUR_MESSAGE_SERVER_PASSWORD";
	public static final String MESSAGE_SERVER_EXCHANGE = "xxa.topic";
	public static final int MESSAGE_SERVER_RETRY_SECONDS = 10;
	
	/**
	 * The xxa.document.path system property overrides this, and it too is read only when the class
	 * first loads.
	 */
	public static final String DOCUMENT_PATH = System.getProperty("xxa.document.path", "/sdcard/ExampleVendor/XianXingApp");
	
	public static final String SYSTEM_BECAME_ACTIVE_NOTIFICATION =
			"SYSTEM_BECAME_ACTIVE_NOTIFICATION";
	
	public static final int IMAGE_SCALE = 2;
}
