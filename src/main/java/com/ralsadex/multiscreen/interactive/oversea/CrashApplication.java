/*
 * Sets up the process: it initialises the image loader singleton with default settings at startup
 * and keeps one WindowManager.LayoutParams object for the floating buttons.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import android.app.Application;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: starts the image loader the media screens use and holds the one set of window
 * parameters that the floating TV-return buttons share.
 */
public class CrashApplication extends Application {
	/**
	 * getMywmParams returns this same object every time, so a change made by one caller is seen by
	 * all of them.
	 */
	private final WindowManager.LayoutParams mywmParams = new WindowManager.LayoutParams();

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the app's activities and services are created, so the loader is ready before
		// any screen uses it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public WindowManager.LayoutParams getMywmParams() {
		return mywmParams;
	}
}
