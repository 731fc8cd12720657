/*
 * Shows toasts from any thread by posting the work to the main looper. It reuses one shared Toast,
 * so a new message replaces the one on screen instead of queueing behind it.
 */
package com.ralsadex.multiscreen.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

	static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Created on the first message and reused after that; guarded by synObj.
	 */
	static Toast toast = null;
	static Object synObj = new Object();

	public static void showMessage(final Context act, final String msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	public static void showMessage(final Context act, final int msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 用于子线程中运行 *
	 * 
	 * @param msg
	 */
	public static void showMessage(final Context act, final String msg,
			final int len) {
		// The spawned thread only posts; all Toast work runs on the main thread through handler.
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							// On reuse, the text and duration are updated and the toast is shown
							// again, so the latest message is the one displayed.
							if (toast != null) {
								toast.setText(msg);
								toast.setDuration(len);
							} else {
								// The static toast holds the application context, not the first
								// caller's screen, so no destroyed activity is kept.
								toast = Toast.makeText(act.getApplicationContext(), msg, len);
							}
							toast.show();
						}
					}
				});
			}
		}).start();
	}

	public static void showMessage(final Context act, final int msg,
			final int len) {
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							if (toast != null) {
								toast.setText(msg);
								toast.setDuration(len);
							} else {
								toast = Toast.makeText(act.getApplicationContext(), msg, len);
							}
							toast.show();
						}
					}
				});
			}
		}).start();
	}
	
}
