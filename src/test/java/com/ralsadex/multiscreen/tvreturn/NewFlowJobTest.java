package com.ralsadex.multiscreen.tvreturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 1: TV return on a TV that serves its version text, from the home screen's tile to Back. */
@RunWith(RobolectricTestRunner.class)
public class NewFlowJobTest {
	/**
	 * Set only once homeTile returns, so tearDown skips close when the test failed before a host
	 * existed.
	 */
	private Host host;

	@After
	public void tearDown() throws Exception {
		if (host != null)
			host.close();
		// Runs even when host is null, so a TV started by Host.tv is stopped however early the
		// test failed.
		Host.tvStop();
	}

	/**
	 * The home screen of the app, connected to the TV by itself and done asking for its version text
	 * (which a TV serves or not); taps the tile named tile.
	 */
	static Host homeTile(int tile, boolean versionText) throws Exception {
		Host host = new Host().wifi("10.77.0.1");
		Activity home = host.open(com.ralsadex.multiscreen.interactive.oversea.MainActivity.class,
				new Intent(Intent.ACTION_MAIN));
		host.until(() -> SearchDeviceService.GetDeviceConnectState(), 30000, "connected to the TV");
		Host.tvSaw("tcp6550 ", 5000);
		// With versionText false the condition is true at once, so a TV that serves no version
		// text is not waited on.
		host.until(() -> !versionText || SearchDeviceService.tvVersionInfo.length() > 0, 5000, "the version text");
		GridView grid = (GridView) home.findViewById(R.id.gridView1);
		String name = home.getString(tile);
		// getChildAt indexes only the cells on screen, so a tile scrolled out of view is not
		// found.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			TextView text = (TextView) cell.findViewById(R.id.gridview_item_text);
			if (name.contentEquals(text.getText())) {
				// Adds the first visible position to turn a child index into the adapter position.
				// For example, child 2 with first visible position 4 clicks position 6.
				int position = grid.getFirstVisiblePosition() + i;
				grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
				return host;
			}
		}
		throw new AssertionError("no tile " + name);
	}

	/**
	 * Builds one MotionEvent with one pointer per x,y pair in xy, with ids 0 to n-1, and
	 * dispatches it to v. An odd trailing value is ignored because n = xy.length / 2. Down time
	 * and event time are both now.
	 */
	private static void touch(View v, int action, float... xy) {
		long t = SystemClock.uptimeMillis();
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
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void tileConnectsPlaysAndSendsKeysPointerAndSensorsUntilBack() throws Exception {
		// The accelerometer must be added to the shadow SensorManager before the app opens, so the
		// player finds a sensor to listen to.
		Host.tv();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		host = homeTile(R.string.tv_return, true);
		// the phone's task: the home screen at its base, the player on top once it opens
		host.task(com.ralsadex.multiscreen.interactive.oversea.MainActivity.class, VideoPlayerActivity.class);
		// The first activity host.run reports is the TV-return connecting screen, which is the
		// tvreturn MainActivity and not the home screen's MainActivity.
		List<Activity> opened = host.run(300);
		Activity connecting = opened.get(0);
		assertEquals(MainActivity.class, connecting.getClass());
		assertTrue(((ImageView) connecting.findViewById(R.id.imageviewanimation)).getDrawable() instanceof AnimationDrawable);
		assertEquals(R.drawable.connect_image, shadowOf(((ImageView) connecting.findViewById(R.id.tvreturn_device_connect))
				.getDrawable()).getCreatedFromResId());
		Host.tvSaw("tvreturn answer 0 http://10.77.0.2", 5000);
		// The activities opened while waiting are appended, so index 1 is the player. The wait
		// ends once the player has set the static rcc.
		opened.addAll(host.until(() -> VideoPlayerActivity.rcc != null, 8000, "player"));
		VideoPlayerActivity player = (VideoPlayerActivity) opened.get(1);
		assertTrue(connecting.isDestroyed());
		Host.tvSaw("stream start to 10.77.0.1", 5000);
		View surface = player.findViewById(R.id.player_surface);
		// Waits until the surface is laid out at 16:9. The touch arithmetic below assumes the
		// stream's picture has that shape.
		host.until(() -> surface.getWidth() * 9 == surface.getHeight() * 16, 5000, "picture fitted to the stream");
		host.run(300); // the floating button's service starts

		// the floating button over the player: tap it, then menu, home, back
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The floating button is a view added straight to the WindowManager, so it is found among
		// the shadow's views by its img1 child. The last match wins.
		List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		View floating = null;
		for (View v : overlays)
			if (v.findViewById(R.id.img1) != null)
				floating = v;
		// A down and up on img1 counts as a tap, which opens the panel whose menu, home and back
		// buttons each send a datagram on UDP 7898.
		touch(floating.findViewById(R.id.img1), MotionEvent.ACTION_DOWN, 20, 20);
		touch(floating.findViewById(R.id.img1), MotionEvent.ACTION_UP, 20, 20);
		assertTrue(floating.findViewById(R.id.button).isShown());
		floating.findViewById(R.id.menuBtn).performClick();
		Host.tvSaw("udp7898 \"1*58\"", 3000);
		floating.findViewById(R.id.homeBtn).performClick();
		Host.tvSaw("udp7898 \"0*58\"", 3000);
		floating.findViewById(R.id.backBtn).performClick();
		Host.tvSaw("udp7898 \"2*58\"", 3000);

		// the picture fills the width, centred: its quarter points are the TV's quarter points
		View picture = player.findViewById(R.id.imageView1);
		// Offsets that centre the surface inside the picture view. Touches are placed relative to
		// them so that fractions of the surface map to the TV's 1920x1080.
		float left = (picture.getWidth() - surface.getWidth()) / 2, top = (picture.getHeight() - surface.getHeight()) / 2;
		float qx = surface.getWidth() / 4f, qy = surface.getHeight() / 4f;
		// The surface's centre is expected to reach the TV as 960*540, which is half of 1920 and
		// half of 1080.
		touch(picture, MotionEvent.ACTION_DOWN, left + 2 * qx, top + 2 * qy);
		touch(picture, MotionEvent.ACTION_UP, left + 2 * qx, top + 2 * qy);
		// Advances the main looper's clock by 400 ms so delayed work posted by the touch handling
		// runs before the datagram is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Host.tvSaw("udp7898 \"19*960*540\"", 3000);
		// A drag from the quarter point, which maps to 480*270, to the three-quarter point on the
		// same row, which maps to 1440*270. It is expected as three datagrams: one at the start,
		// one for the move, one at the lift.
		touch(picture, MotionEvent.ACTION_DOWN, left + qx, top + qy);
		touch(picture, MotionEvent.ACTION_MOVE, left + 3 * qx, top + qy);
		touch(picture, MotionEvent.ACTION_UP, left + 3 * qx, top + qy);
		Host.tvSaw("udp7898 \"07*480*270\"", 3000);
		Host.tvSaw("udp7898 \"14*1440*270\"", 3000);
		Host.tvSaw("udp7898 \"08*1440*270\"", 3000);
		touch(picture, MotionEvent.ACTION_DOWN, left + qx, top + qy);
		// A second finger goes down at pointer index 1, encoded in the action's index bits. Both
		// points are sent, at 480*270 and 1440.0*810.0.
		touch(picture, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				left + qx, top + qy, left + 3 * qx, top + 3 * qy);
		Host.tvSaw("udp7898 \"04*480*270*1440.0*810.0\"", 3000);
		// Spreading the two fingers to the surface's corners is expected as 0*0 and 1920.0*1080.0.
		touch(picture, MotionEvent.ACTION_MOVE, left, top, left + 4 * qx, top + 4 * qy);
		Host.tvSaw("udp7898 \"10*0*0*1920.0*1080.0\"", 3000);

		// the accelerometer
		host.until(() -> !shadowOf(sm).getListeners().isEmpty(), 3000, "accelerometer listened to");
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, 9.75f, -1.0f}).build());
		Host.tvSaw("udp9078 \"0.5,9.75,-1.0\"", 3000);

		// a pointer command still on its way when the link closes is dropped, not a crash
		Host.CRASHES.clear();
		assertTrue(VideoPlayerActivity.rcc.sendControlCommand("19", left + 2 * qx, top + 2 * qy));
		VideoPlayerActivity.rcc.disconnect2Server();
		// Real time, not looper time, is given for the command's background send to fail against
		// the closed link.
		Thread.sleep(300);
		assertEquals(Host.CRASHES.toString(), 0, Host.CRASHES.size());

		// Back leaves the player: the floating button goes, and the app ends its process (so the session)
		ShadowProcess.clearKilledProcesses();
		player.onBackPressed();
		host.run(500);
		assertTrue(player.isDestroyed());
		assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(floating));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
