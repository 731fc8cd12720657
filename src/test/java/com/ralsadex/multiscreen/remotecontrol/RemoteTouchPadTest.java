/*
 * Opens the touch pad drawer against a private TV and plays gestures on it. Drags are expected as
 * cmd 151 moves, a single tap as cmd 149 "39", a double tap as "40", and each text change as cmd
 * 155 carrying the whole text so far. Taps are told apart by timing, so the gestures call idleFor
 * between events to move the looper clock as a real finger would.
 */
package com.ralsadex.multiscreen.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** Job 4: the touch pad drawer against a private TV in its namespace. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTouchPadTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		if (host != null) {
			host.close();
		}
		Host.tvStop();
	}

	@Test
	public void padMovesTapsAndTypesOnPrivateTv() throws Exception {
		host = Remote.connect();
		Host.tvSaw("cmd 189", 10000);
		RemoteControlMainActivity a = Remote.open(host);
		View pad = a.findViewById(R.id.touchview);
		Remote.tapHandle(a);
		assertTrue("the pad shows", pad.isShown());
		// The open drawer leaves the key area invisible.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.linear_layout).getVisibility());
		assertEquals(a.getString(R.string.touch_board), ((TextView) a.findViewById(R.id.title)).getText().toString());

		// a quick drag past the touch slop moves the pointer and is no tap
		long t = SystemClock.uptimeMillis();
		Remote.touch(pad, MotionEvent.ACTION_DOWN, 100, 100, t);
		Remote.touch(pad, MotionEvent.ACTION_MOVE, 140, 100, t);
		Remote.touch(pad, MotionEvent.ACTION_UP, 140, 100, t);
		// A move of +40 on x is expected as 80>>0, twice the finger's distance.
		Host.tvSaw("cmd 151 \"80>>0\"", 5000);
		// Runs any delayed tap handling, so a drag that counted as a tap would show up in the log
		// here.
		Remote.idleFor(400);
		host.run(500);
		assertFalse("a drag is no tap: " + Remote.tvLog(), Remote.tvLog().contains("cmd 149 \"39\""));

		t = SystemClock.uptimeMillis();
		Remote.touch(pad, MotionEvent.ACTION_DOWN, 100, 100, t);
		Remote.touch(pad, MotionEvent.ACTION_MOVE, 110, 95, t);
		Remote.touch(pad, MotionEvent.ACTION_UP, 110, 95, t);
		// A move of (+10, -5) gives 20>>-10.
		Host.tvSaw("cmd 151 \"20>>-10\"", 5000);

		t = SystemClock.uptimeMillis();
		Remote.touch(pad, MotionEvent.ACTION_DOWN, 100, 100, t);
		// Held for 50 ms, then 400 ms of quiet so the single tap can be decided.
		Remote.idleFor(50);
		Remote.touch(pad, MotionEvent.ACTION_UP, 100, 100, t);
		Remote.idleFor(400);
		Host.tvSaw("cmd 149 \"39\"", 5000);

		t = SystemClock.uptimeMillis();
		Remote.touch(pad, MotionEvent.ACTION_DOWN, 100, 100, t);
		Remote.idleFor(50);
		Remote.touch(pad, MotionEvent.ACTION_UP, 100, 100, t);
		// The second tap comes 100 ms after the first one ends.
		Remote.idleFor(100);
		t = SystemClock.uptimeMillis();
		Remote.touch(pad, MotionEvent.ACTION_DOWN, 100, 100, t);
		Remote.idleFor(50);
		Remote.touch(pad, MotionEvent.ACTION_UP, 100, 100, t);
		Remote.idleFor(400);
		Host.tvSaw("cmd 149 \"40\"", 5000);

		EditText box = a.findViewById(R.id.inputView);
		box.append("h");
		box.append("i");
		// Each append sends the whole text: "h" after the first append, "hi" after the second.
		Host.tvSaw("cmd 155 \"h\"", 5000);
		Host.tvSaw("cmd 155 \"hi\"", 5000);
	}
}
