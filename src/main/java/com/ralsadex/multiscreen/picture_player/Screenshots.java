/*
 * Renders a view of the given activity into a bitmap on the UI thread and saves it as a PNG. A
 * calling worker is blocked until the drawing is done or 3 seconds pass.
 */
package com.ralsadex.multiscreen.picture_player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.ralsadex.multiscreen.interactive.oversea.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Saves what the picture player shows (its picture_layout, else the whole window) as a PNG.
 */
public class Screenshots {

	/**
	 * Writes folder + name + ".png" and returns that path, or null when nothing could be drawn or
	 * written. May be called from a worker: the drawing then runs on the UI thread.
	 */
	public static String shoot(final Activity a, String folder, String name) {
		// A one-element array lets the runnable hand back its bitmap.
		final Bitmap[] shot = new Bitmap[1];
		final Runnable draw = new Runnable() {
			@Override
			public void run() {
				shot[0] = drawView(a);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			draw.run();
		} else {
			final CountDownLatch done = new CountDownLatch(1);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						draw.run();
					} finally {
						// Counted down in finally, so a draw that throws does not leave the caller
						// waiting out the full timeout.
						done.countDown();
					}
				}
			});
			try {
				// If the draw has not finished when the wait ends, shot[0] is still null and the
				// method returns null.
				done.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Bitmap bm = shot[0];
		if (bm == null)
			return null;
		// folder is used as a plain prefix: "pics/" and "7" give "pics/7.png", so folder needs its
		// trailing separator.
		String path = folder + name + ".png";
		FileOutputStream out = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			Log.e("zwh", "screenshot " + path + " failed: " + e);
			path = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The bitmap is freed whether or not the write worked.
			bm.recycle();
		}
		return path;
	}

	private static Bitmap drawView(Activity a) {
		View view = a.findViewById(R.id.picture_layout);
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
			view = a.getWindow().getDecorView();
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
			return null;
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// The background is filled black first, so transparent parts come out black in the PNG.
		canvas.drawColor(Color.BLACK);
		view.draw(canvas);
		return bm;
	}
}
