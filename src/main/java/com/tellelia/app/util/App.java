/*
 * Static connection settings read once from system properties when the class loads. Each falls
 * back to a local default, and Integer.getInteger also falls back when the port property is not a
 * number.
 */
package com.tellelia.app.util;

/**
 * Where the app finds its cloud server and controllers. Each is a setting (a system property)
 * that points at this machine unless it is given.
 */
public class App {
	public static String SERVER_IP = System.getProperty("app.server.ip", "127.0.0.1");
	public static int SERVER_PORT = Integer.getInteger("app.server.port", 8600);
	/** Base URL of the brand logos (AS23's LOGO is appended). */
	public static String IM_RUL = System.getProperty("app.image.url", "http://127.0.0.1:8601/logo/");
	/** Address that controller discovery (UDP 48899) is sent to. */
	public static String LAN_BROADCAST = System.getProperty("app.lan.broadcast", "127.0.0.1");
}
