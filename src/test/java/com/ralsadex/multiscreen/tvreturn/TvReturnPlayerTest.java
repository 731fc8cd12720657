/*
 * Runs the new TV-return flow activity by activity with Robolectric controllers instead of Host.
 * The tvreturn MainActivity is created and asked to start a player. That player is built from the
 * intent it produced and tapped. The test then waits for the stream's end to show the no-data
 * dialog. A second test gives the player no TV address and expects the exit dialog.
 */
package com.ralsadex.multiscreen.tvreturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.ralsadex.multiscreen.interactive.oversea.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.StandInTv;

/** The new TV-return flow: tvreturn.MainActivity gets the URL, VideoPlayerActivity plays the TV's stream. */
@RunWith(RobolectricTestRunner.class)
public class TvReturnPlayerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInTv tv;

	@After
	public void tearDown() {
		new SocketClient(app).setExitFlag(1);
		if (tv != null)
			tv.stop();
	}

	@Test
	public void playerShowsTheStreamAndEndsTheSessionWhenItStops() throws Exception {
		// The TV stops the stream after 3 s, which later brings up the no-data dialog.
		tv = new StandInTv("--bind", "127.0.0.1", "--no-dlna", "--no-private", "--tvreturn-stream-seconds", "3");
		tv.start();
		Intent start = new Intent(app, MainActivity.class).putExtra("DeviceIP", "127.0.0.1");
		Robolectric.buildActivity(MainActivity.class, start).create();
		Intent player = null;
		// The connecting screen starts the player from a background answer, so the loop polls the
		// started activities, idling the main looper every 50 ms for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; player == null && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			player = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("player not started", player);
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		// The player is built from the captured intent so it receives the extras that MainActivity
		// put there.
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, player).create().start()
				.resume().get();
		assertTrue(tv.waitForLog("stream start", 3000));
		// the host's part: the surface appears; the stream's size then maps the picture for rcc
		for (long end = System.currentTimeMillis() + 3000; VideoPlayerActivity.rcc == null && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.player_surface);
		// The fake surface reports a 320x470 size, which drives the player's layout of the picture
		// that rcc maps.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 470);
		shadowOf(Looper.getMainLooper()).idle();
		View picture = activity.findViewById(R.id.imageView1);
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		// The display's centre is expected to reach the TV as 960*540.
		float x = dm.widthPixels / 2f, y = dm.heightPixels / 2f;
		long t = SystemClock.uptimeMillis();
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(tv.log().toString(), tv.waitForLog("udp7898 \"19*960*540\"", 3000));
		AlertDialog dialog = null;
		// Up to 6 s, enough for the 3 s stream to end and the dialog to follow.
		for (long end = System.currentTimeMillis() + 6000; dialog == null && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull("no exit dialog", dialog);
		assertEquals(app.getString(R.string.tvreturn_no_data_recv_exit), shadowOf(dialog).getMessage().toString());
		assertTrue(tv.waitForLog("tvreturn EXIT", 3000));
	}

	@Test
	public void playerWithoutTheTvAddressShowsTheExitDialog() throws Exception {
		// The static address is cleared and the extra is empty, so neither source gives the player
		// a TV to connect to.
		MainActivity.mDeviceIp = null;
		Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class).putExtra("DeviceIP", ""))
				.create().start().resume();
		AlertDialog dialog = null;
		for (long end = System.currentTimeMillis() + 3000; dialog == null && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull("no exit dialog", dialog);
		assertTrue(dialog.isShowing());
	}
}
