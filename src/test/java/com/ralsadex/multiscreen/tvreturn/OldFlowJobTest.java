/*
 * Runs the TV-return job against a TV started with --no-version, which sends the app to the older
 * connecting and player screens. It checks the TV name shown, the status bar that a touch shows
 * and hides, and the key panel whose buttons reach the TV as cmd 149 lines. It shares homeTile
 * with NewFlowJobTest, passing false so nothing waits for version text.
 */
package com.ralsadex.multiscreen.tvreturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: TV return on a TV that serves no version text (the old screens), from the home screen's tile. */
@RunWith(RobolectricTestRunner.class)
public class OldFlowJobTest {
	/**
	 * Assigned from homeTile so tearDown can close it; null when the test failed before that
	 * point.
	 */
	private Host host;

	@After
	public void tearDown() throws Exception {
		if (host != null)
			host.close();
		Host.tvStop();
	}

	/**
	 * Dispatches a single-pointer event at 100,100 to the whole activity, not to one view, so the
	 * activity's own touch handling decides what shows.
	 */
	private static void touch(Activity a, int action) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, 100, 0));
	}

	@Test
	public void tileShowsTheTvNamePlaysAndTheKeyPanelSendsKeys() throws Exception {
		// --name gives the TV the name "Den-Lounge". The app shows it as "TCL-TV-Lounge", keeping
		// the part after the last hyphen.
		Host.tv("--no-version", "--name", "Den-Lounge");
		host = NewFlowJobTest.homeTile(R.string.tv_return, false);
		List<Activity> opened = host.run(300);
		Activity connecting = opened.get(0);
		assertEquals(MainTVReturnActivity.class, connecting.getClass());
		// the app names a TV "TCL-TV-" and the last part of its own name
		String name = connecting.getString(R.string.tvreturn_already_connect_to) + "TCL-TV-Lounge";
		assertEquals(name, ((TextView) connecting.findViewById(R.id.tvreturn_device_connect)).getText().toString());
		Host.tvSaw("tvreturn answer 0 http://10.77.0.2", 5000);
		// Waiting on the connecting screen's destruction also collects the player it opened, which
		// becomes opened.get(1).
		host.until(() -> connecting.isDestroyed(), 5000, "player").forEach(opened::add);
		TVReturnVideoPlayerActivity player = (TVReturnVideoPlayerActivity) opened.get(1);
		Host.tvSaw("stream start to 10.77.0.1", 5000);
		assertEquals(name, ((TextView) player.findViewById(R.id.tvreturn_device_connect)).getText().toString());

		// a touch shows the status bar; a second after the finger lifts it goes
		View bar = player.findViewById(R.id.tvreturn_statusbar);
		assertEquals(View.GONE, bar.getVisibility());
		touch(player, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, bar.getVisibility());
		touch(player, MotionEvent.ACTION_UP);
		// The bar is allowed up to 3 s to hide, which covers the one-second delay after the lift.
		host.until(() -> bar.getVisibility() == View.GONE, 3000, "status bar hidden");

		// the key panel opens with the status bar; its keys reach the TV as 149 with their codes
		View panel = player.findViewById(R.id.tvreturn_remote);
		player.findViewById(R.id.imageButton_open).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// keys and codes are parallel arrays: clicking keys[i] must produce "cmd 149" with
		// codes[i]. Each click is checked before the next one, so the order in the log is checked
		// too.
		int[] keys = {R.id.ImageButton_up, R.id.ImageButton_down, R.id.ImageButton_left, R.id.imageButton_right,
				R.id.imageButton_ok, R.id.imageButton_back, R.id.ImageButton_home, R.id.ImageButton_menu};
		String[] codes = {"11", "12", "13", "14", "15", "16", "18", "19"};
		for (int i = 0; i < keys.length; i++) {
			player.findViewById(keys[i]).performClick();
			Host.tvSaw("cmd 149 \"" + codes[i] + "\"", 3000);
		}
		player.findViewById(R.id.imageButton_close).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.imageButton_open).getVisibility());
		// The failure message prints the recorded crashes, so a failing run shows what went wrong.
		assertEquals(Host.CRASHES.toString(), 0, Host.CRASHES.size());
	}
}
