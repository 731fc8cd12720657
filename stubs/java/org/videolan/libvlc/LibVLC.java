/*
 * Stands in for org.videolan.libvlc.LibVLC of the libVLC Android library (no registry serves it). A
 * plain renderer for the TV's stream, not a decoder: playMRL(url) reads the stream over HTTP on its own
 * thread; the stream's first line is "<width> <height>", which goes to the attached IVideoPlayer's
 * setSurfaceSize, then EventHandler gets MediaPlayerPlaying; the bytes after it are read (not drawn)
 * until the stream ends (MediaPlayerEndReached) or stalls; a stream that cannot be opened or has no
 * size line gives MediaPlayerEncounteredError. isPlaying, play, pause and getTime follow that state.
 */
package org.videolan.libvlc;

import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LibVLC {
	private static final String TAG = "LibVLC";
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int READ_TIMEOUT = 10000;

	private static LibVLC sInstance;

	private IVideoPlayer mPlayer;
	private StreamThread mStream;
	private int mWidth;
	private int mHeight;
	private boolean mStreaming;
	private boolean mPaused;
	private long mPlayedMs;
	private long mPlayingSince;

	private LibVLC() {
	}

	public static synchronized LibVLC getInstance() {
		if (sInstance == null)
			sInstance = new LibVLC();
		return sInstance;
	}

	/** The surface is not drawn on; player hears the stream's size (now, when it is known). */
	public void attachSurface(Surface surface, IVideoPlayer player) {
		int w, h;
		synchronized (this) {
			mPlayer = player;
			w = mWidth;
			h = mHeight;
		}
		if (player != null && w > 0 && h > 0)
			player.setSurfaceSize(w, h, w, h, 1, 1);
	}

	public synchronized void detachSurface() {
		mPlayer = null;
	}

	/** Starts reading mrl; a stream still being read is dropped first. */
	public void playMRL(String mrl) {
		StreamThread old;
		StreamThread t = new StreamThread(mrl);
		synchronized (this) {
			old = mStream;
			mStream = t;
			mWidth = 0;
			mHeight = 0;
			mStreaming = false;
			mPaused = false;
			mPlayedMs = 0;
		}
		if (old != null)
			old.close();
		t.start();
	}

	public synchronized boolean isPlaying() {
		return mStreaming && !mPaused;
	}

	public void play() {
		synchronized (this) {
			if (!mPaused)
				return;
			mPaused = false;
			if (!mStreaming)
				return;
			mPlayingSince = System.currentTimeMillis();
		}
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
	}

	public void pause() {
		synchronized (this) {
			if (mPaused)
				return;
			mPaused = true;
			if (!mStreaming)
				return;
			mPlayedMs += System.currentTimeMillis() - mPlayingSince;
		}
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
	}

	/** Milliseconds played of the current stream. */
	public synchronized long getTime() {
		// Counted by the wall clock from when the size line arrived, minus pauses, not from the
		// media's own timestamps as in the library.
		if (mStreaming && !mPaused)
			return mPlayedMs + System.currentTimeMillis() - mPlayingSince;
		return mPlayedMs;
	}

	/** A live stream cannot seek: the time stays; returns it. */
	public long setTime(long time) {
		// time is ignored and playback stays where it is; the library's setTime moves playback to
		// that time.
		return getTime();
	}

	/** Ends the current stream's clock when t is still the current stream. */
	private synchronized boolean end(StreamThread t) {
		if (mStream != t)
			return false;
		if (mStreaming && !mPaused)
			mPlayedMs += System.currentTimeMillis() - mPlayingSince;
		mStreaming = false;
		mStream = null;
		return true;
	}

	private class StreamThread extends Thread {
		private final String mMrl;
		private volatile HttpURLConnection mConnection;
		private volatile boolean mClosed;

		StreamThread(String mrl) {
			super("LibVLC-stream");
			setDaemon(true);
			mMrl = mrl;
		}

		void close() {
			mClosed = true;
			HttpURLConnection c = mConnection;
			if (c != null)
				c.disconnect();
		}

		@Override
		public void run() {
			int[] size;
			InputStream in;
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(mMrl).openConnection();
				mConnection = c;
				c.setConnectTimeout(CONNECT_TIMEOUT);
				c.setReadTimeout(READ_TIMEOUT);
				in = c.getInputStream();
				size = readSize(in);
			} catch (IOException e) {
				Log.e(TAG, "cannot open " + mMrl + ": " + e);
				size = null;
				in = null;
			}
			if (size == null) {
				close();
				if (end(this))
					EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
				return;
			}
			IVideoPlayer player;
			boolean paused;
			synchronized (LibVLC.this) {
				if (mStream != this)
					return;
				mWidth = size[0];
				mHeight = size[1];
				mStreaming = true;
				mPlayingSince = System.currentTimeMillis();
				player = mPlayer;
				paused = mPaused;
			}
			Log.i(TAG, "playing " + mMrl + " " + size[0] + "x" + size[1]);
			if (player != null)
				player.setSurfaceSize(size[0], size[1], size[0], size[1], 1, 1);
			if (!paused)
				EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
			long bytes = 0;
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;)
					bytes += n;
				Log.i(TAG, "end of stream after " + bytes + " bytes");
			} catch (IOException e) {
				Log.i(TAG, "stream stopped after " + bytes + " bytes: " + e);
			}
			close();
			if (end(this))
				EventHandler.getInstance().callback(EventHandler.MediaPlayerEndReached);
		}

		/** The first line, "<width> <height>"; null when it is not that. */
		private int[] readSize(InputStream in) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (int b; (b = in.read()) != '\n';) {
				if (b == -1 || sb.length() > 64)
					return null;
				sb.append((char) b);
			}
			String[] parts = sb.toString().trim().split("\\s+");
			if (parts.length != 2)
				return null;
			try {
				int w = Integer.parseInt(parts[0]);
				int h = Integer.parseInt(parts[1]);
				return w > 0 && h > 0 ? new int[] { w, h } : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
