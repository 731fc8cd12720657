/*
 * A started service with no work: each start stops it again, it is not sticky, and binding yields
 * no binder.
 */
package com.ralsadex.multiscreen.upgrade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The upgrade checker's service. MainActivity checks for upgrades itself and only stops this
 * service before it offers an upgrade, so it has nothing to do while running.
 */
public class UpgradeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stops only if startId is the latest start.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
