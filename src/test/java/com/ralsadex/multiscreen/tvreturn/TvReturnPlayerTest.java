package com.ralsadex.multiscreen.tvreturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralsadex.multiscreen.interactive.oversea.R;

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
		tv = new StandInTv("--bind", "127.0.0.1", "--no-dlna", "--no-private", "--tvreturn-stream-seconds", "2");
		tv.start();
		Intent start = new Intent(app, MainActivity.class).putExtra("DeviceIP", "127.0.0.1");
		Robolectric.buildActivity(MainActivity.class, start).create();
		Intent player = null;
		for (long end = System.currentTimeMillis() + 5000; player == null && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			player = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("player not started", player);
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		Robolectric.buildActivity(VideoPlayerActivity.class, player).create().start().resume();
		assertTrue(tv.waitForLog("stream start", 3000));
		AlertDialog dialog = null;
		for (long end = System.currentTimeMillis() + 6000; dialog == null && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull("no exit dialog", dialog);
		assertEquals(app.getString(R.string.tvreturn_no_data_recv_exit), shadowOf(dialog).getMessage().toString());
		assertTrue(tv.waitForLog("tvreturn EXIT", 3000));
	}
}
