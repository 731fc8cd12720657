/*
 * Wraps one MediaPlayer whose life follows the surface. openVideo() builds and prepares the player
 * only once both a URI and a surface exist, and surfaceDestroyed releases it after saving the
 * position. Calls made before preparation completes are kept in mStartWhenPrepared and
 * mSeekWhenPrepared, and mPreparedListener applies them in that order: seek, then start. The
 * private listeners filter MediaPlayer callbacks and forward them to those the caller set.
 * videoSizeIs records the size and fixes the surface buffer to it.
 */
package com.ralsadex.multiscreen.video_player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;

import java.io.IOException;

/**
 * The local player's picture: a SurfaceView that plays one file or URI with MediaPlayer and
 * offers the MediaPlayer-like calls of android.widget.VideoView. The screen sizes it itself with
 * setVideoScale (from getVideoWidth/getVideoHeight, which are 0 until the video is prepared) and
 * hears of a new video size through MySizeChangeLinstener. Touches are left to the activity.
 */
public class VideoView extends SurfaceView {

	private static final String TAG = "VideoView";

	public interface MySizeChangeLinstener {
		void doMyThings();
	}

	private Context mContext;
	private Uri mUri;
	private SurfaceHolder mSurfaceHolder = null;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * True only between onPrepared of the current player and its release; every playback query is
	 * guarded by it.
	 */
	private boolean mIsPrepared;
	private boolean mStartWhenPrepared;
	/**
	 * Position in ms to seek to once prepared; 0 means none.
	 */
	private int mSeekWhenPrepared;
	private int mDuration;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mCurrentBufferPercentage;

	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MySizeChangeLinstener mMyChangeLinstener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		getHolder().addCallback(mSHCallback);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize uses the video size only for an UNSPECIFIED spec. Under EXACTLY or
		// AT_MOST the view takes the spec's size, so the layout set by setVideoScale decides.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/** Shows the picture in a width x height area (the layout size of this view). */
	public void setVideoScale(int width, int height) {
		LayoutParams lp = getLayoutParams();
		// A view not yet attached to a parent has no layout params, so new ones are made.
		if (lp == null) {
			lp = new LayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		setLayoutParams(lp);
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public void setMySizeChangeLinstener(MySizeChangeLinstener l) {
		mMyChangeLinstener = l;
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		mUri = uri;
		// A new source drops any start or seek still pending for the old one.
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	public void stopPlayback() {
		if (mMediaPlayer != null) {
			try {
				// stop() throws IllegalStateException in states such as idle or error; the player
				// is released either way.
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				Log.w(TAG, "stop: " + e);
			}
		}
		release();
		mUri = null;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
	}

	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mIsPrepared = false;
	}

	private void openVideo() {
		if (mUri == null || mSurfaceHolder == null) {
			// Opened when the surface comes.
			return;
		}
		release();
		// Cleared so that getDuration and the size check start afresh for the new source;
		// videoSizeIs then sees any real size as a change.
		mDuration = -1;
		mCurrentBufferPercentage = 0;
		mVideoWidth = 0;
		mVideoHeight = 0;
		MediaPlayer mp = new MediaPlayer();
		mMediaPlayer = mp;
		mp.setOnPreparedListener(mPreparedListener);
		mp.setOnVideoSizeChangedListener(mSizeChangedListener);
		mp.setOnCompletionListener(mCompletionListener);
		mp.setOnErrorListener(mErrorListener);
		mp.setOnBufferingUpdateListener(mBufferingUpdateListener);
		try {
			String scheme = mUri.getScheme();
			// A plain path or a file: URI goes in as a path; other schemes such as content: or
			// http: need the context.
			if (scheme == null || "file".equals(scheme)) {
				mp.setDataSource(mUri.getPath());
			} else {
				mp.setDataSource(mContext, mUri);
			}
			mp.setDisplay(mSurfaceHolder);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setScreenOnWhilePlaying(true);
			mp.prepareAsync();
		} catch (IOException e) {
			Log.w(TAG, "Unable to open content: " + mUri, e);
			// Opening failures take the same error path as player errors, so the caller's error
			// listener hears of both.
			mErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unable to open content: " + mUri, e);
			mErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalStateException e) {
			Log.w(TAG, "Unable to open content: " + mUri, e);
			mErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void videoSizeIs(int width, int height) {
		// Repeated reports of an unchanged size are ignored, so the size listener fires once per
		// real change.
		if (width == mVideoWidth && height == mVideoHeight) {
			return;
		}
		mVideoWidth = width;
		mVideoHeight = height;
		// 0 x 0 is reported for sources without video; that size is stored, but the surface and
		// the listener are left alone.
		if (width != 0 && height != 0) {
			getHolder().setFixedSize(width, height);
			if (mMyChangeLinstener != null) {
				mMyChangeLinstener.doMyThings();
			}
		}
	}

	private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoSizeIs(mp.getVideoWidth(), mp.getVideoHeight());
		}
	};

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			// Ignores a prepare from a player that a later openVideo has already replaced.
			if (mp != mMediaPlayer) {
				return;
			}
			mIsPrepared = true;
			videoSizeIs(mp.getVideoWidth(), mp.getVideoHeight());
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			if (mMediaPlayer == null) {
				// The listener stopped playback.
				return;
			}
			// The seek comes before the start so that playback begins at the saved position, for
			// example the 42000 ms that surfaceDestroyed stored.
			if (mSeekWhenPrepared != 0) {
				mp.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
			}
			if (mStartWhenPrepared) {
				mp.start();
				mStartWhenPrepared = false;
			}
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			Log.w(TAG, "Error: " + framework_err + "," + impl_err);
			mStartWhenPrepared = false;
			if (mOnErrorListener != null) {
				return mOnErrorListener.onError(mp, framework_err, impl_err);
			}
			// true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			mCurrentBufferPercentage = percent;
		}
	};

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		}

		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
			// If a player already exists it is moved to the new surface; otherwise openVideo runs
			// now that the surface is there.
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(holder);
			} else {
				openVideo();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// The surface goes when the screen is left: remember where playback was, so that
			// a new surface reopens the video there.
			mSurfaceHolder = null;
			if (mMediaPlayer != null && mIsPrepared) {
				mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
			}
			release();
		}
	};

	public void start() {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.start();
			mStartWhenPrepared = false;
		} else {
			// Called before preparation, it only marks the start for mPreparedListener.
			mStartWhenPrepared = true;
		}
	}

	public void pause() {
		if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		// Also cancels a start that was waiting for preparation.
		mStartWhenPrepared = false;
	}

	public int getDuration() {
		if (mMediaPlayer != null && mIsPrepared) {
			// Cached once positive; a non-positive value, such as -1 from a stream, is asked for
			// again on each call.
			if (mDuration <= 0) {
				mDuration = mMediaPlayer.getDuration();
			}
			return mDuration;
		}
		return -1;
	}

	public int getCurrentPosition() {
		if (mMediaPlayer != null && mIsPrepared) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	public void seekTo(int msec) {
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.seekTo(msec);
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying();
	}

	public int getBufferPercentage() {
		// The last percentage the buffering listener reported, or 0 without a player.
		return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
	}
}
