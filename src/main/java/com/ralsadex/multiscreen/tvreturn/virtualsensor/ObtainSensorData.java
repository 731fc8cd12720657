/*
 * Bridges the accelerometer to the sending thread. registSensor subscribes this listener,
 * onSensorChanged passes each x, y, z sample to the current SensorSendingThread, and
 * unRegistSensor stops the events. setThread may be called at any time, even from another thread.
 */
package com.ralsadex.multiscreen.tvreturn.virtualsensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Listens to the phone's accelerometer and hands each sample to the SensorSendingThread given with
 * setThread (samples before that are dropped).
 */
public class ObtainSensorData implements SensorEventListener {
	public static final String TAG = "virtualsensor/ObtainSensorData";

	private SensorManager mSensorManager;
	private volatile SensorSendingThread mThread = null;

	public ObtainSensorData(SensorManager sm) {
		mSensorManager = sm;
	}

	public void setThread(SensorSendingThread thread) {
		mThread = thread;
	}

	public void registSensor() {
		Sensor sensor = mSensorManager == null ? null
				: mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			Log.e(TAG, "no accelerometer");
			return;
		}
		// SENSOR_DELAY_GAME asks for a fast sample rate, which is why the sending side drops
		// samples when it falls behind.
		mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void unRegistSensor() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Read once into a local, so a setThread call on another thread cannot change the target
		// between the check and the call.
		SensorSendingThread thread = mThread;
		// Samples with fewer than three values are dropped, never padded.
		if (thread == null || event.values.length < 3) {
			return;
		}
		thread.addSample(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
