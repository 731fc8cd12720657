/*
 * Loads large background pictures from resources into bitmaps it keeps itself, sets each as the
 * background of its paired view, and frees them on demand. The constructor pairs drawableIds[i]
 * with viewIds[i]. creatSrcImageView fills the bitmaps array and recycleImageView empties it,
 * after which the pictures can be loaded again.
 */
package com.ralsadex.multiscreen.music_player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Big background pictures decoded by hand, so they can be freed at once when the screen goes:
 * drawable drawableIds[i] becomes the background of view viewIds[i] of the activity.
 */
public class MyDrawImage {

	private static final String TAG = "MyDrawImage";

	private final Activity activity;
	private final int[] drawableIds;
	private final int[] viewIds;
	private final Bitmap[] bitmaps;

	public MyDrawImage(Activity activity, int[] drawableIds, int[] viewIds) {
		this.activity = activity;
		this.drawableIds = drawableIds;
		this.viewIds = viewIds;
		// Extra ids in the longer array are ignored: 3 drawables and 2 views give 2 pairs.
		this.bitmaps = new Bitmap[Math.min(drawableIds.length, viewIds.length)];
	}

	/**
	 * Decodes each drawable, scaled down by sampleSize (1 = full size), and sets it as the
	 * background of its view. A view that is missing or a picture that does not decode is
	 * skipped.
	 */
	@SuppressWarnings("deprecation")
	public void creatSrcImageView(int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Example: sampleSize 2 halves width and height, leaving a quarter of the pixels; 0 or
		// less is treated as 1.
		opts.inSampleSize = Math.max(1, sampleSize);
		for (int i = 0; i < bitmaps.length; i++) {
			View view = activity.findViewById(viewIds[i]);
			if (view == null) {
				Log.w(TAG, "no view for background " + i);
				continue;
			}
			Bitmap bitmap = null;
			InputStream in = null;
			try {
				in = activity.getResources().openRawResource(drawableIds[i]);
				bitmap = BitmapFactory.decodeStream(in, null, opts);
			} catch (RuntimeException e) {
				Log.w(TAG, "cannot open background " + i, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			if (bitmap == null) {
				continue;
			}
			// A slot's previous bitmap is freed only once a new one has decoded, so a failed
			// decode leaves the old background in place.
			recycle(i);
			bitmaps[i] = bitmap;
			view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
		}
	}

	/** Takes the pictures off their views and frees them. */
	@SuppressWarnings("deprecation")
	public void recycleImageView() {
		for (int i = 0; i < bitmaps.length; i++) {
			View view = activity.findViewById(viewIds[i]);
			if (view != null && bitmaps[i] != null) {
				// The view lets go of the bitmap before it is recycled, so it never draws a freed
				// bitmap.
				view.setBackgroundDrawable(null);
			}
			recycle(i);
		}
	}

	private void recycle(int i) {
		if (bitmaps[i] != null) {
			if (!bitmaps[i].isRecycled()) {
				bitmaps[i].recycle();
			}
			// Nulling the slot makes a second recycle of it do nothing.
			bitmaps[i] = null;
		}
	}
}
