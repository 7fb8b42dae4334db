/*
 * Turns each battery broadcast into a map of nine raw readings keyed by short strings and hands it
 * to one listener, which has to be set through setListener before the first broadcast arrives.
 */
package com.lanviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 	Whenever a change occurs in battery we'll query all
 * 	possible information and pass it to the listener.
 */
public class BatteryReceiver extends BroadcastReceiver {
	private BatteryListener listener;
	
	public interface BatteryListener {
		public void onBatteryChanged(final Map batteryInfo);
	}
	
	public void setListener(BatteryListener listener) {
		this.listener = listener;
	}

	private static final String KEY_HEALTH = "health";
	private static final String KEY_LEVEL = "level";
	private static final String KEY_PLUGGED = "plugged";
	private static final String KEY_PRESENT = "present";
	private static final String KEY_SCALE = "scale";
	private static final String KEY_STATUS = "status";
	private static final String KEY_TECHNOLOGY = "technology";
	private static final String KEY_TEMPERATURE = "temperature";
	private static final String KEY_VOLTAGE = "voltage";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nine entries stay within the initial capacity of 16 at the default load factor, so the
		// map never resizes.
		Map infoMap = new HashMap(16);
		
		// Integer readings default to 0 when the extra is absent, so a missing value and a real
		// zero look the same to the listener.
		infoMap.put(KEY_HEALTH, intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
				0));
		// Level is relative to scale: a level of 45 with a scale of 100 means 45 percent.
		infoMap.put(KEY_LEVEL, intent
				.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
		infoMap.put(KEY_PLUGGED, intent.getIntExtra(
				BatteryManager.EXTRA_PLUGGED, 0));
		// Present and technology are read from the extras bundle instead, giving false and null
		// when missing.
		infoMap.put(KEY_PRESENT, intent.getExtras().getBoolean(
				BatteryManager.EXTRA_PRESENT));
		infoMap.put(KEY_SCALE, intent.getIntExtra(
				BatteryManager.EXTRA_SCALE, 0));
		infoMap.put(KEY_STATUS, intent.getIntExtra(
				BatteryManager.EXTRA_STATUS, 0));
		infoMap.put(KEY_TECHNOLOGY, intent.getExtras().getString(
				BatteryManager.EXTRA_TECHNOLOGY));
		infoMap.put(KEY_TEMPERATURE, intent.getIntExtra(
				BatteryManager.EXTRA_TEMPERATURE, 0));
		infoMap.put(KEY_VOLTAGE, intent.getIntExtra(
				BatteryManager.EXTRA_VOLTAGE, 0));

		listener.onBatteryChanged(infoMap);
	}
}
