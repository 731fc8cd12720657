package com.ralsadex.multiscreen.tvreturn.imageview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralsadex.multiscreen.tvreturn.RemoteControlCommandByUDP;
import com.ralsadex.multiscreen.tvreturn.VideoPlayerActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.StandInTv;

/** Gestures on the picture reach the stand-in TV's UDP 7898 (view 1920x1080 = picture, so x,y pass as they are). */
@RunWith(RobolectricTestRunner.class)
public class ImageViewTouchTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInTv tv;
	private ImageViewTouch view;
	private long downTime;

	@Before
	public void setUp() {
		tv = new StandInTv("--bind", "127.0.0.1", "--no-dlna", "--no-private");
		tv.start();
		view = new ImageViewTouch(app, null);
		// The view handles touches through the static rcc, so this must be set before any touch.
		VideoPlayerActivity.rcc = new RemoteControlCommandByUDP(1920, 1080, view);
		VideoPlayerActivity.rcc.connect2Server(app, "127.0.0.1");
		// With picture size equal to the controller's 1920x1080, coordinates reach the TV
		// unscaled. For example, 100,200 is sent as 100*200.
		VideoPlayerActivity.rcc.setPictureSize(1920, 1080);
	}

	@After
	public void tearDown() {
		VideoPlayerActivity.rcc.disconnect2Server();
		VideoPlayerActivity.rcc = null;
		tv.stop();
	}

	/**
	 * Every event of one gesture carries the down time of its ACTION_DOWN, kept in downTime. After
	 * each event the main looper's clock moves 20 ms, so delayed work runs and times differ.
	 */
	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent e = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
		view.onTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private void seen(String datagram) {
		// The failure message prints the TV's log, showing what it did receive.
		assertTrue(tv.log().toString(), tv.waitForLog("udp7898 \"" + datagram + "\"", 3000));
	}

	@Test
	public void tapIsSentAsTap() {
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_UP, 100, 200);
		// The tap datagram is awaited only after the clock moves a further 400 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		seen("19*100*200");
	}

	@Test
	public void dragIsAScrollWithDirectionSteps() {
		touch(MotionEvent.ACTION_DOWN, 100, 500);
		// From 100,500 to 200,505 moves mostly in +x and is expected as 14. Then from 200,505 to
		// 200,300 moves in -y and is expected as 11.
		touch(MotionEvent.ACTION_MOVE, 200, 505);
		touch(MotionEvent.ACTION_MOVE, 200, 300);
		touch(MotionEvent.ACTION_UP, 210, 300);
		seen("07*100*500");
		seen("14*200*505");
		seen("11*200*300");
		seen("08*210*300");
	}

	@Test
	public void dragAfterLongPressMovesThePointer() {
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		// Holding still for 1000 ms before moving changes the datagrams: 09 and 01 at the down
		// point, 00 for the move, 02 at the lift.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(MotionEvent.ACTION_MOVE, 400, 300);
		touch(MotionEvent.ACTION_UP, 400, 350);
		seen("09*300*300");
		seen("01*300*300");
		seen("00*400*300");
		seen("02*400*350");
	}

	@Test
	public void pinchIsSentAsScaleWithBothPoints() {
		int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch(MotionEvent.ACTION_DOWN, 800, 500);
		touch(pointerDown, 800, 500, 1000, 500);
		// A 1-pixel change in the distance between the fingers is expected as 03. The later spread
		// from 200 to 400 pixels apart is expected as 10.
		touch(MotionEvent.ACTION_MOVE, 800, 500, 1001, 500);
		touch(MotionEvent.ACTION_MOVE, 700, 500, 1100, 500);
		touch(pointerUp, 700, 500, 1100, 500);
		touch(MotionEvent.ACTION_UP, 700, 500);
		seen("04*800*500*1000.0*500.0");
		seen("03*800*500*1001.0*500.0");
		seen("10*700*500*1100.0*500.0");
		seen("05*700*500*1100.0*500.0");
	}
}
