package com.lanviza.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 	Reads the host app's package: its name, label, version and declared activities.
 */
public class PackageUtils {

	public static boolean isActivityDeclared(Context context, Class activityClass) {
		try {
			// Throws when the class is not declared in the manifest, which gives false.
			context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getAppName(Context context) {
		return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// 0 when the package info cannot be read.
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
