/*
 * Against a private TV, the slider must first show the volume the TV sends, 30. A touch at three
 * quarters of its track must then set a progress between 60 and 90, after which the TV must log
 * cmd 184 with that progress minus one and, later, a cmd 149 "21".
 */
package com.ralsadex.multiscreen.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** Job 2: the volume slider against a private TV in its namespace. */
@RunWith(RobolectricTestRunner.class)
public class RemoteVolumeTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		if (host != null) {
			host.close();
		}
		Host.tvStop();
	}

	@Test
	public void sliderShowsAndSetsPrivateTvVolume() throws Exception {
		host = Remote.connect();
		Host.tvSaw("cmd 189", 10000);
		RemoteControlMainActivity a = Remote.open(host);
		SeekBar bar = a.findViewById(R.id.seekBar1);
		// Waits for the TV's log line for sending 30, then polls the slider for up to 2 s.
		Host.tvSaw("send 184 \"30\"", 5000);
		for (int i = 0; i < 20 && bar.getProgress() != 30; i++) {
			host.run(100);
		}
		assertEquals("the slider shows the TV's volume", 30, bar.getProgress());

		// a finger on the slider at three quarters
		float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		float y = bar.getHeight() / 2f;
		long down = android.os.SystemClock.uptimeMillis();
		Remote.touch(bar, MotionEvent.ACTION_DOWN, x, y, down);
		Remote.touch(bar, MotionEvent.ACTION_MOVE, x, y, down);
		Remote.touch(bar, MotionEvent.ACTION_UP, x, y, down);
		int p = bar.getProgress();
		assertTrue("progress " + p, p > 60 && p < 90);
		// The TV is expected to log the progress minus one, so progress 75 gives cmd 184 "74".
		String set = "cmd 184 \"" + (p - 1) + "\"";
		Host.tvSaw(set, 5000);
		host.run(500);
		List<String> log = Remote.tvLog();
		// Searches from the 184 line onward, so a 21 logged before it does not count.
		assertTrue("149 \"21\" follows " + set + ": " + log, log.subList(log.indexOf(set), log.size()).contains("cmd 149 \"21\""));
	}
}
