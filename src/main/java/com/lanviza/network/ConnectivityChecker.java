package com.lanviza.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {
	private static Context context;

	/**
	 * 	The context whose ConnectivityManager is asked; set by begin().
	 */
	public static void setContext(Context context) {
		ConnectivityChecker.context = context;
	}

	public static boolean isNetworkAvailable() {
		// setContext must have run before this is called.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network is reported as null, which counts as unavailable.
		return info != null && info.isConnected();
	}
}
