/*
 * Shared helpers for the remote screen tests. connect starts the TV process through Host, starts
 * MainService and waits for the app to connect; open then shows RemoteControlMainActivity and
 * waits for its service binding. Tests with a TV call connect before open. Touches are built as
 * MotionEvents and dispatched to views, and idleFor advances the paused main looper so delayed
 * handlers run. tvLog reads what the TV has logged, and Mic feeds ShadowAudioRecord a generated
 * tone.
 */
package com.ralsadex.multiscreen.remotecontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;

/** The remote screen's tests: the app started against the stand-in TV, and a finger on views. */
final class Remote {
	private Remote() {
	}

	/**
	 * Starts the TV in its namespace, then MainService as MainActivity does, and runs until the
	 * app has found the TV and connected to it by itself (at most 30 s).
	 */
	static Host connect(String... tvOptions) throws Exception {
		Host.tv(tvOptions);
		Host host = new Host().wifi("10.77.0.1");
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, MainService.class));
		long end = System.currentTimeMillis() + 30000;
		while (!SearchDeviceService.GetDeviceConnectState() && System.currentTimeMillis() < end) {
			host.run(200);
		}
		assertTrue("the app did not connect to the TV", SearchDeviceService.GetDeviceConnectState());
		return host;
	}

	/** Opens the remote screen and runs until it is bound to MainService. */
	static RemoteControlMainActivity open(Host host) throws Exception {
		RemoteControlMainActivity a = host.open(RemoteControlMainActivity.class, new Intent());
		// Waits up to 50 steps of 100 ms, about 5 s, for the static iService to be set, then runs
		// 500 ms more so work done after binding can finish.
		for (int i = 0; i < 50 && RemoteControlMainActivity.iService == null; i++) {
			host.run(100);
		}
		host.run(500);
		return a;
	}

	/** One touch event at (x, y) in v's coordinates, at the looper's time. */
	static void touch(View v, int action, float x, float y, long downTime) {
		// The event time is the current uptime and downTime is the caller's, so all events of one
		// gesture share the same downTime.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		// Events from obtain go back to the pool once they have been dispatched.
		e.recycle();
	}

	/** A tap on the touch pad's drawer handle, through the window; the drawer slides. */
	static void tapHandle(RemoteControlMainActivity a) {
		View handle = a.findViewById(R.id.handle);
		int[] at = new int[2];
		// Window coordinates are needed because the events go to the decor view and travel down
		// the hierarchy to the handle.
		handle.getLocationInWindow(at);
		View root = a.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		touch(root, MotionEvent.ACTION_DOWN, at[0] + handle.getWidth() / 2f, at[1] + handle.getHeight() / 2f, down);
		// A 50 ms hold keeps the press a tap; the 1000 ms afterwards lets the slide finish.
		idleFor(50);
		touch(root, MotionEvent.ACTION_UP, at[0] + handle.getWidth() / 2f, at[1] + handle.getHeight() / 2f, down);
		idleFor(1000);
	}

	/** Lets ms of looper time pass (delayed messages run). */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The TV's log lines so far. */
	static List<String> tvLog() throws Exception {
		// A relative path, resolved against the working directory of the test run.
		return Files.readAllLines(Paths.get("target/tv.log"));
	}

	/** The microphone: a 440 Hz tone (16 kHz 16-bit mono, in real time) of the given amplitude. */
	static final class Mic implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Volatile because the test thread changes it while the recording thread reads it.
		 */
		volatile int amplitude = 1000;
		/**
		 * The sample counter is kept across reads, so the sine wave continues without a jump
		 * between buffers.
		 */
		private long n;

		@Override
		public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
			try {
				// 16000 samples of 2 bytes each make 32 bytes per ms: a 3200-byte read sleeps 100
				// ms, so the tone arrives in real time.
				Thread.sleep(size / 32);
			} catch (InterruptedException e) {
				return 0;
			}
			for (int i = 0; i + 1 < size; i += 2) {
				// Each sample is amplitude times sin(2π·440·n/16000), rounded; at amplitude 1000
				// it swings between -1000 and 1000.
				short s = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * n++ / 16000));
				// The low byte goes first, then the high byte, which is little-endian 16-bit PCM.
				b[off + i] = (byte) s;
				b[off + i + 1] = (byte) (s >> 8);
			}
			// Only whole samples count: a read of 1025 bytes fills and reports 1024.
			return size & ~1;
		}
	}

	/**
	 * Returns the resource the drawable was loaded from, so tests can compare icons by id.
	 */
	static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}
}
