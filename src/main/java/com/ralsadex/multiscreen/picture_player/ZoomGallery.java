/*
 * Builds a full-screen FrameLayout holding one custom view that shows a single picture from paths
 * and handles the touch gestures itself. goToPic, swipes and ShowRototeImage all go through show,
 * which decodes the new bitmap, resets the zoom and redraws. goToPic and swipes also start
 * saveAndSend, whose worker thread writes the TV copy and, while the cast is on, sends the
 * picture. Public entry points repost themselves onto the UI thread, so bitmap, current and the
 * view state change only there; the workers read current and the activity's static fields.
 */
package com.ralsadex.multiscreen.picture_player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralsadex.multiscreen.picture_player.SendImage2TV.SendFlag;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The picture pager of PicturePlayActivity: one picture at a time, swipe for the next or previous
 * one, pinch (or double tap) to zoom, drag to pan a zoomed picture, rotation by an absolute angle.
 * A tap posts HIDE_CONTROLBAR to the activity's handler. Every picture shown keeps
 * PicturePlayActivity.mcurrentPic, and a scaled copy of it is written to
 * PicturePlayActivity.imageSavePath + index + ".png" (what the private-TV cast sends). While the
 * cast is on (SendImage2TV Online) the shown picture goes to the TV: that copy for a private TV,
 * the picture itself for a DLNA one, and a screenshot after a zoom on a private TV.
 */
public class ZoomGallery {
	private static final String TAG = "zwh";
	/**
	 * Longer side of the picture decoded for the screen and of the copy for the TV.
	 */
	private static final int MAX_SIDE = 1280;
	/**
	 * Upper bound of the pinch zoom factor, where 1 is the picture fitted to the view.
	 */
	private static final float MAX_ZOOM = 4f;

	private Context context;
	private ArrayList<String> paths;
	private Handler handler;
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private FrameLayout layout;
	private PictureView pictureView;
	/**
	 * Index of the picture shown, -1 before the first. Workers compare against it to drop sends
	 * for a picture the user has already left.
	 */
	private int current = -1;
	private Bitmap bitmap = null;
	/**
	 * True until the first send of a cast. It is cleared on the UI thread at once, so only that
	 * first send waits for the service.
	 */
	private boolean firstSend = true;

	public ZoomGallery(Context context, ArrayList<String> paths, Handler h) {
		this.context = context;
		// A null list acts as empty, so every index is rejected.
		this.paths = paths != null ? paths : new ArrayList<String>();
		this.handler = h;
		layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.BLACK);
		pictureView = new PictureView(context);
		layout.addView(pictureView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public View getLayout() {
		return layout;
	}

	/**
	 * Shows picture index (from any thread: the view work runs on the UI thread).
	 */
	public void goToPic(final int index) {
		// Reposts itself to the main looper and returns, so callers on other threads never touch
		// the view.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					goToPic(index);
				}
			});
			return;
		}
		if (index < 0 || index >= paths.size())
			return;
		// Always starts at angle 0, dropping any turn the picture had.
		show(index, 0);
		PicturePlayActivity.mcurrentPic = index;
		saveAndSend(index, 0);
	}

	/**
	 * Shows picture index turned to angleDeg (absolute: 0, -90, ... -360). redraw false only
	 * stores the angle for that picture when it is the one shown.
	 */
	public void ShowRototeImage(final int index, final boolean redraw, final int angleDeg) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					ShowRototeImage(index, redraw, angleDeg);
				}
			});
			return;
		}
		if (index < 0 || index >= paths.size())
			return;
		if (index != current) {
			show(index, angleDeg);
			PicturePlayActivity.mcurrentPic = index;
		} else {
			// % 360 maps -360 to 0; other angles keep their sign, so -90 stays -90.
			pictureView.angle = angleDeg % 360;
			pictureView.resetZoom();
		}
		if (redraw)
			pictureView.invalidate();
	}

	private void show(int index, int angle) {
		Bitmap old = bitmap;
		// The new bitmap is decoded before the old one is recycled, and the field is switched
		// before invalidate, so onDraw never reaches the freed bitmap. A failed decode leaves
		// bitmap null and the view blank.
		bitmap = decode(paths.get(index), MAX_SIDE);
		current = index;
		pictureView.angle = angle % 360;
		pictureView.resetZoom();
		pictureView.invalidate();
		if (old != null && old != bitmap && !old.isRecycled())
			old.recycle();
	}

	/**
	 * Swipe: the next (step 1) or previous (step -1) picture, if there is one.
	 */
	private void step(int step) {
		int index = current + step;
		if (index < 0 || index >= paths.size())
			return;
		goToPic(index);
	}

	/**
	 * Writes the TV copy of picture index and, while the cast is on, sends the picture (worker).
	 */
	private void saveAndSend(final int index, final int delay) {
		final String path = paths.get(index);
		final String saveFolder = PicturePlayActivity.imageSavePath;
		// The cast state and firstSend are read on the UI thread when the picture is shown, not
		// when the worker gets to it.
		final boolean send = isCasting();
		final boolean first = firstSend;
		if (send)
			firstSend = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String copy = null;
				// The copy is written whether or not the cast is on; a null imageSavePath skips
				// it.
				if (saveFolder != null)
					copy = writeCopy(path, saveFolder + index + ".png");
				if (!send)
					return;
				if (first) {
					// The player asks the TV to stop (129) when it opens with the cast on; give
					// that stop a head start over this first picture.
					waitForService(10000);
					sleep(500);
				}
				// Skips the send if the user moved to another picture, or the cast stopped, during
				// the wait or the write.
				if (index != current || !isCasting())
					return;
				SendImage2TV sender = PicturePlayActivity.mSendImage2TV;
				// deviceType 0 needs the written copy and sends nothing if writing failed; other
				// types send the original path.
				if (PicturePlayActivity.deviceType == 0) {
					if (copy != null)
						sender.sendImg2TV(copy, index);
				} else {
					sender.sendImg2TV(path, index);
				}
			}
		}).start();
	}

	private static boolean isCasting() {
		return PicturePlayActivity.mSendImage2TV != null
				&& PicturePlayActivity.mSendImage2TV.getSendFlag() == SendFlag.Online;
	}

	/**
	 * After a pinch on a private TV, the zoomed view goes to the TV as a screenshot.
	 */
	private void sendZoomed() {
		if (!isCasting() || PicturePlayActivity.deviceType != 0
				|| PicturePlayActivity.imageSavePath == null)
			return;
		PicturePlayActivity.mSendImage2TV.sendZoomImg2TV(PicturePlayActivity.imageSavePath);
	}

	private static void waitForService(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Polls every 10 ms until iService is set or ms have passed. It returns either way, so
		// after 10 s the send goes ahead without the service.
		while (PicturePlayActivity.iService == null && System.currentTimeMillis() < end)
			sleep(10);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so it is not lost.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Decodes path with its longer side at most maxSide (power-of-two sampling); null when it
	 * cannot be decoded.
	 */
	private static Bitmap decode(String path, int maxSide) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int sample = 1;
			// Example: for 4000x3000 and maxSide 1280, samples 1 and 2 leave 4000 and 2000, both
			// over the limit; sample 4 gives 1000x750, so the picture decodes at 1000x750.
			while (opts.outWidth / sample > maxSide || opts.outHeight / sample > maxSide)
				sample *= 2;
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "out of memory decoding " + path);
			return null;
		}
	}

	/**
	 * The picture scaled to fit MAX_SIDE, as PNG at dest; returns dest, or null on failure.
	 */
	private static String writeCopy(String path, String dest) {
		Bitmap bm = decode(path, MAX_SIDE);
		if (bm == null)
			return null;
		FileOutputStream out = null;
		try {
			int w = bm.getWidth();
			int h = bm.getHeight();
			// decode already keeps the longer side at or below MAX_SIDE, so scale is then 1 and no
			// second bitmap is made: 1000x750 gives min(1, 1.28) = 1.
			float scale = Math.min(1f, (float) MAX_SIDE / Math.max(w, h));
			Bitmap scaled = bm;
			if (scale < 1f) {
				scaled = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (w * scale)),
						Math.max(1, (int) (h * scale)), true);
			}
			out = new FileOutputStream(new File(dest));
			scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			if (scaled != bm)
				scaled.recycle();
			return dest;
		} catch (Exception e) {
			Log.e(TAG, "cannot write " + dest + ": " + e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// bm is freed on every path, once the PNG is written or the write has failed.
			bm.recycle();
		}
	}

	/**
	 * Draws the current bitmap fitted to the view, then zoomed, panned and turned.
	 */
	private class PictureView extends View {
		/**
		 * Read by onDraw: angle in degrees as set by the gallery, zoom from 1 to MAX_ZOOM, and
		 * panX and panY in pixels from the view centre.
		 */
		int angle = 0;
		float zoom = 1f;
		float panX = 0f;
		float panY = 0f;
		/**
		 * Marks a pinch in the current touch sequence, so the zoomed screenshot is sent once at
		 * finger up instead of on every scale step.
		 */
		private boolean scaled = false;
		private Matrix matrix = new Matrix();
		private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private GestureDetector gestures;
		private ScaleGestureDetector scaler;

		PictureView(Context ctx) {
			super(ctx);
			gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					if (handler != null)
						handler.sendEmptyMessage(PicturePlayActivity.HIDE_CONTROLBAR);
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// Toggles between fitted and 2x; the 1.01 threshold absorbs float error left
					// by pinching back to 1.
					if (zoom > 1.01f)
						resetZoom();
					else
						zoom = 2f;
					invalidate();
					sendZoomed();
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					if (zoom > 1.01f) {
						// dx is the distance scrolled, positive when the finger moves left, so
						// subtracting it moves the picture with the finger.
						panX -= dx;
						panY -= dy;
						invalidate();
					}
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
					// Swipes change pictures only at fitted zoom; e1 can be null.
					if (zoom > 1.01f || e1 == null)
						return false;
					float dx = e2.getX() - e1.getX();
					// Example: on a 1080-pixel-wide view a swipe needs more than 180 pixels
					// sideways, and more sideways than vertical movement. A leftward swipe (dx <
					// 0) goes to the next picture.
					if (Math.abs(dx) > getWidth() / 6f && Math.abs(dx) > Math.abs(e2.getY() - e1.getY())) {
						step(dx < 0 ? 1 : -1);
						return true;
					}
					return false;
				}
			});
			scaler = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector d) {
					// Example: zoom 3 with a scale factor of 1.5 would give 4.5 and is clamped to
					// 4. At 1 the pan is cleared, so the fitted picture is centred.
					zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * d.getScaleFactor()));
					if (zoom <= 1.01f) {
						panX = 0;
						panY = 0;
					}
					scaled = true;
					invalidate();
					return true;
				}
			});
		}

		void resetZoom() {
			zoom = 1f;
			panX = 0f;
			panY = 0f;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			scaler.onTouchEvent(event);
			// While a pinch is in progress the gesture detector is skipped, so two-finger moves do
			// not pan or swipe.
			if (!scaler.isInProgress())
				gestures.onTouchEvent(event);
			int action = event.getActionMasked();
			if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scaled) {
				scaled = false;
				sendZoomed();
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Bitmap bm = bitmap;
			if (bm == null || bm.isRecycled() || getWidth() == 0 || getHeight() == 0)
				return;
			// A quarter or three-quarter turn swaps width and height for fitting. For -90, -90 /
			// 90 is -1 and -1 % 2 is -1, not 0, so -90 counts as turned.
			boolean turned = (angle / 90) % 2 != 0;
			float bw = turned ? bm.getHeight() : bm.getWidth();
			float bh = turned ? bm.getWidth() : bm.getHeight();
			// Example: a 1000x750 bitmap in a 1080x1920 view fits at min(1.08, 2.56) = 1.08, then
			// is multiplied by zoom.
			float fit = Math.min(getWidth() / bw, getHeight() / bh) * zoom;
			matrix.reset();
			// The order matters: centre the bitmap on the origin, turn it about its centre, scale
			// it, then move it to the view centre plus the pan.
			matrix.postTranslate(-bm.getWidth() / 2f, -bm.getHeight() / 2f);
			matrix.postRotate(angle);
			matrix.postScale(fit, fit);
			matrix.postTranslate(getWidth() / 2f + panX, getHeight() / 2f + panY);
			canvas.drawBitmap(bm, matrix, paint);
		}
	}
}
