/*
 * Wraps one non-reference-counted screen wake lock, so repeated acquire or release calls never
 * stack. Both methods check isHeld while holding the instance lock.
 */
package com.ralsadex.multiscreen.mediashare;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while a screen is in front: acquireWakeLock in onResume, releaseWakeLock
 * in onPause. Both may be called repeatedly; the lock is held once at most.
 */
public class MyPowerManager {

	private final PowerManager.WakeLock mWakeLock;

	@SuppressWarnings("deprecation")
	public MyPowerManager(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE lets the screen stay on a little after release instead of timing out at
		// once.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "MyPowerManager");
		// Without reference counting, one release drops the lock however many acquire calls came
		// before.
		mWakeLock.setReferenceCounted(false);
	}

	public synchronized void acquireWakeLock() {
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	public synchronized void releaseWakeLock() {
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
