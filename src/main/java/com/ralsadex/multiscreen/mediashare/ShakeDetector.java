/*
 * start registers the detector with the sensor service; each accelerometer sample is turned into a
 * g-force and debounced by its sensor timestamp, and an accepted shake is posted to the main
 * looper, where the listener list is walked. stop does nothing unless a start succeeded, and start
 * reports failure by throwing rather than by a return value.
 */
package com.ralsadex.multiscreen.mediashare;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the accelerometer and tells every registered listener, on the main thread, when the
 * phone is shaken. A shake is a sample whose acceleration exceeds SHAKE_THRESHOLD times gravity;
 * after one shake the next is reported no sooner than SHAKE_INTERVAL_MS later, so one swing of
 * the hand gives one shake. The direction is the sign of the sideways (x) acceleration of that
 * sample: true when the phone was pushed towards its right edge (x positive).
 */
public class ShakeDetector implements SensorEventListener {

	private static final String TAG = "ShakeDetector";

	/** Acceleration, in multiples of gravity, that counts as a shake. */
	private static final float SHAKE_THRESHOLD = 2.0f;

	/**
	 * Debounce window, compared in nanoseconds against SensorEvent.timestamp.
	 */
	private static final long SHAKE_INTERVAL_MS = 1000;

	public interface OnShakeListener {
		void onShake(boolean direction);
	}

	private final SensorManager mSensorManager;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write, so a listener may register or unregister from inside onShake without
	 * disturbing the loop that is running over the list.
	 */
	private final CopyOnWriteArrayList<OnShakeListener> mListeners = new CopyOnWriteArrayList<OnShakeListener>();
	/**
	 * -1 means no shake yet, so the first strong sample is always reported.
	 */
	private long mLastShakeNs = -1;
	private boolean mStarted = false;

	public ShakeDetector(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Starts listening. Throws UnsupportedOperationException when the phone has no accelerometer
	 * (the callers catch it and go on without shakes).
	 */
	public void start() {
		if (mStarted) {
			return;
		}
		Sensor sensor = mSensorManager == null ? null
				: mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			throw new UnsupportedOperationException("no accelerometer");
		}
		// SENSOR_DELAY_GAME delivers samples faster than the default rate, so short swings are
		// caught.
		if (!mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)) {
			throw new UnsupportedOperationException("accelerometer not available");
		}
		// Set only after registration succeeds, so a start that throws leaves the detector stopped
		// and can be retried.
		mStarted = true;
	}

	public void stop() {
		if (mStarted) {
			mSensorManager.unregisterListener(this);
			mStarted = false;
		}
	}

	public void registerOnShakeListener(OnShakeListener listener) {
		if (listener != null) {
			// addIfAbsent keeps one entry per listener, so a listener registered twice is told
			// once.
			mListeners.addIfAbsent(listener);
		}
	}

	public void unregisterOnShakeListener(OnShakeListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// An event with a null sensor is let through and treated as accelerometer data.
		if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Gravity is included: a phone at rest reads about 1 g, so the threshold needs extra
		// acceleration on top of that. Example: x=15, y=10, z=9.8 gives sqrt(225+100+96.04) =
		// 20.5, about 2.09 g, which is a shake.
		double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (gForce < SHAKE_THRESHOLD) {
			return;
		}
		// Example: a shake at 5.0 s mutes samples until 6.0 s; a strong sample at 5.4 s is dropped
		// and does not restart the window.
		if (mLastShakeNs >= 0 && event.timestamp - mLastShakeNs < SHAKE_INTERVAL_MS * 1000000L) {
			return;
		}
		mLastShakeNs = event.timestamp;
		// An x of exactly 0 gives false.
		final boolean direction = x > 0;
		Log.v(TAG, "shake, force " + gForce + ", direction " + direction);
		mMainHandler.post(new Runnable() {
			public void run() {
				for (OnShakeListener listener : mListeners) {
					listener.onShake(direction);
				}
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
