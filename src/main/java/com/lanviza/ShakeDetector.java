package com.lanviza;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 *	Tells of a shake: SHAKE_SAMPLES accelerometer readings stronger than THRESHOLD
 *	within WINDOW_NANOS. One jolt, or gravity alone, is no shake.
 */
public class ShakeDetector implements SensorEventListener {

	public interface ShakeListener {
		void onShake();
	}

	private static final float THRESHOLD = 13f;
	private static final long WINDOW_NANOS = 500000000L;
	private static final int SHAKE_SAMPLES = 3;

	private ShakeListener listener;
	private final long[] strongTimes = new long[SHAKE_SAMPLES];
	private int strongCount = 0;

	public void setListener(ShakeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Squared magnitude is compared with THRESHOLD squared, so no square root is needed.
		// Gravity alone is about 9.8, below 13, so a device lying still never counts.
		if (x * x + y * y + z * z < THRESHOLD * THRESHOLD) {
			return;
		}

		// A ring of the last SHAKE_SAMPLES strong readings; the next slot holds the oldest.
		strongTimes[strongCount++ % SHAKE_SAMPLES] = event.timestamp;
		if (strongCount >= SHAKE_SAMPLES && event.timestamp - strongTimes[strongCount % SHAKE_SAMPLES] <= WINDOW_NANOS) {
			// Cleared so the readings that fired cannot fire again; the next shake needs
			// SHAKE_SAMPLES fresh strong readings.
			strongCount = 0;
			listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
