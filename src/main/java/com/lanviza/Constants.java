/*
 * Holds SDK log tags and build identity strings.
 */
package com.lanviza;

/**
 *	Internal constants for SDK.
 */
public class Constants {
	public static String LOG_TAG = "TESTFAIRYSDK";
	/**
	 * Copies LOG_TAG once at class load, so reassigning LOG_TAG later does not change TAG.
	 */
	public static String TAG = LOG_TAG;
	public static String SDK_TAG = "SDK-TEST";
	
	public static final String BUILD_ID = "20170119-9183409";
	public static final String AGENT_NAME = "LanviZa-Agent-" + BUILD_ID;
	public static final String VERSION_NAME = "1.4.7";
}
