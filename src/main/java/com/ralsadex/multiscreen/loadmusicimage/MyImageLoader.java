/*
 * Decodes image files into down-sampled bitmaps on two daemon worker threads and sets them into
 * ImageViews. DisplayImage first tries the shared LruCache. On a miss it records the path the view
 * now wants in mViews, shows the placeholder and queues a decode. The decoded result goes back
 * through the Activity's UI thread and is applied only if the view still wants that path. The
 * cache and the thread pool are static, so every loader shares them.
 */
package com.ralsadex.multiscreen.loadmusicimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads album art (a picture file path) into list rows off the UI thread. The row shows the
 * placeholder at once; the decoded picture replaces it when it is ready, unless the row was
 * reused for another path meanwhile. Decoded pictures are kept in a memory cache shared by all
 * loaders.
 */
public class MyImageLoader {

	private static final String TAG = "MyImageLoader";

	/** Longest side of a decoded picture: list thumbnails need no more. */
	private static final int MAX_SIZE = 256;

	/**
	 * Capacity is in bytes: a sixteenth of the heap, at most 8 MB, so a 64 MB heap gives 4 MB.
	 * sizeOf counts each bitmap's pixel bytes, so eviction follows memory use rather than entry
	 * count.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 16, 8 * 1024 * 1024)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	/**
	 * Two threads bound the number of decodes in flight. They are daemon threads, so they never
	 * keep the process alive.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2,
			new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, TAG);
					t.setDaemon(true);
					return t;
				}
			});

	/** The path each view waits for; a late result for an older path is dropped. */
	private final Map<ImageView, String> mViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private int mDrawableId = 0;

	public MyImageLoader(Context context) {
	}

	/** The placeholder shown while loading and kept on error (0 = none). */
	public void setImageDrawableId(int drawableId) {
		mDrawableId = drawableId;
	}

	public void DisplayImage(final String url, final Activity act, final ImageView iv,
			final LoadImageState cb) {
		if (cb != null) {
			cb.loadImageStart();
		}
		final int placeholder = mDrawableId;
		if (url == null) {
			// A null path also cancels any load pending for this view, so a late result cannot
			// overwrite the placeholder.
			mViews.remove(iv);
			if (placeholder != 0) {
				iv.setImageResource(placeholder);
			}
			if (cb != null) {
				cb.loadImageError();
			}
			return;
		}
		Bitmap cached = sCache.get(url);
		if (cached != null) {
			// Removing the pending entry makes an older in-flight load for this view drop its
			// result instead of replacing this picture.
			mViews.remove(iv);
			iv.setImageBitmap(cached);
			if (cb != null) {
				cb.loadImageEnd();
			}
			return;
		}
		mViews.put(iv, url);
		if (placeholder != 0) {
			iv.setImageResource(placeholder);
		}
		sExecutor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = decode(url);
				if (bitmap != null) {
					// The bitmap is cached even if the view has since moved on, so the next
					// request for this path is a hit.
					sCache.put(url, bitmap);
				}
				// An ImageView may only be touched on the main thread, so the result is handed to
				// the Activity's UI thread.
				act.runOnUiThread(new Runnable() {
					public void run() {
						// The view was reused or cleared meanwhile, so this result is not shown
						// and neither end nor error is reported for it.
						if (!url.equals(mViews.get(iv))) {
							return;
						}
						mViews.remove(iv);
						if (bitmap != null) {
							iv.setImageBitmap(bitmap);
							if (cb != null) {
								cb.loadImageEnd();
							}
						} else {
							if (cb != null) {
								cb.loadImageError();
							}
						}
					}
				});
			}
		});
	}

	private static Bitmap decode(String path) {
		// A missing path, or one that is not a plain file, fails fast without calling
		// BitmapFactory.
		if (!new File(path).isFile()) {
			return null;
		}
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the dimensions and allocates no pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			// Doubles the sample until one more halving would take the longer side below 256. A
			// 3000x2000 picture gets sample 8, because 3000 / 16 = 187 stops the loop, and decodes
			// at about 375x250.
			while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIZE) {
				sample *= 2;
			}
			// Fresh options are needed because inJustDecodeBounds must be off for the real decode.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "out of memory decoding " + path);
			return null;
		}
	}
}
