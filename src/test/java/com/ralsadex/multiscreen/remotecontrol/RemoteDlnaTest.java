/*
 * One long test against a TV started with "--no-private" walks through the remote screen's jobs in
 * turn and checks the TV's log for each. Keys, pad moves, text and the voice start must show up as
 * log lines, while the volume slider and standby must only produce toasts. tearDown clears the
 * microphone source, closes the host and stops the TV even when the test failed midway.
 */
package com.ralsadex.multiscreen.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;

/**
 * The remote screen against a DLNA TV (the namespace TV without the private protocol): keys,
 * touch, text and voice go through the remote session; volume and standby only tell the user.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDlnaTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		// Cleared first so a later test does not inherit the tone source.
		ShadowAudioRecord.clearSource();
		if (host != null) {
			host.close();
		}
		Host.tvStop();
	}

	/**
	 * Counts log lines that begin with the given prefix; for example, the lines cmd 155 "h" and
	 * cmd 155 "hi" give 2 for "cmd 155".
	 */
	private static long count(String line) throws Exception {
		return Remote.tvLog().stream().filter(l -> l.startsWith(line)).count();
	}

	@Test
	public void dlnaTvGetsRemoteThroughItsSession() throws Exception {
		ShadowAudioRecord.setSource(new Remote.Mic());
		host = Remote.connect("--no-private");
		// The test expects device type 1 for a TV without the private protocol.
		assertEquals(1, SearchDeviceService.getDeviceType());
		RemoteControlMainActivity a = Remote.open(host);

		// keys (job 1)
		a.findViewById(R.id.okButton1).performClick();
		Host.tvSaw("cmd 149 \"15\"", 5000);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Host.tvSaw("cmd 149 \"21\"", 5000);

		// volume slider (job 2): only a hint to use the phone's volume keys
		SeekBar bar = a.findViewById(R.id.seekBar1);
		long t = SystemClock.uptimeMillis();
		// Presses and releases at the middle of the bar, both events sharing one downTime.
		Remote.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, t);
		Remote.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f, t);
		assertEquals(a.getString(R.string.Use_phoneVolume), ShadowToast.getTextOfLatestToast());

		// standby (job 3): the "low version" toast, no question
		a.findViewById(R.id.framelayout5).performClick();
		host.run(300);
		assertEquals(a.getString(R.string.tv_low_version), ShadowToast.getTextOfLatestToast());
		// Passes when no dialog exists or when the latest one is hidden.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		// touch pad (job 4): move through the session, text by the send button, closing ends the session
		Remote.tapHandle(a);
		View pad = a.findViewById(R.id.touchview);
		t = SystemClock.uptimeMillis();
		Remote.touch(pad, MotionEvent.ACTION_DOWN, 100, 100, t);
		Remote.touch(pad, MotionEvent.ACTION_MOVE, 110, 95, t);
		Remote.touch(pad, MotionEvent.ACTION_UP, 110, 95, t);
		// The finger's move of (+10, -5) is expected as 20>>-10, twice the finger's distance.
		Host.tvSaw("cmd 151 \"20>>-10\"", 5000);
		EditText box = a.findViewById(R.id.inputView);
		box.append("hi");
		View send = a.findViewById(R.id.commit);
		assertTrue("the send button shows", send.isShown());
		t = SystemClock.uptimeMillis();
		Remote.touch(send, MotionEvent.ACTION_DOWN, 5, 5, t);
		Remote.touch(send, MotionEvent.ACTION_UP, 5, 5, t);
		Host.tvSaw("cmd 155 \"hi\"", 5000);
		// Appending changed the text twice, yet exactly one cmd 155 is expected: the one sent by
		// the button.
		assertEquals("no text on each change", 1, count("cmd 155"));
		// Counted before closing, so the wait below looks for one more "closed" line rather than
		// any.
		long closed = count("tcp6553 closed");
		Remote.tapHandle(a);
		assertFalse(pad.isShown());
		// Waits up to 50 times 100 ms for the count to grow.
		for (int i = 0; i < 50 && count("tcp6553 closed") == closed; i++) {
			host.run(100);
		}
		assertEquals("closing the drawer closes the session", closed + 1, count("tcp6553 closed"));

		// voice (job 6): record start through the session, PCM to 4332
		a.findViewById(R.id.framelayout1).performClick();
		host.run(200);
		// The voice screen runs as a child activity in the remote screen's local activity manager.
		Activity voice = a.getLocalActivityManager().getCurrentActivity();
		View talk = voice.findViewById(R.id.touchAndspeak);
		t = SystemClock.uptimeMillis();
		Remote.touch(talk, MotionEvent.ACTION_DOWN, 10, 10, t);
		Host.tvSaw("cmd 157 \"start\"", 5000);
		host.run(500);
		Remote.touch(talk, MotionEvent.ACTION_UP, 10, 10, t);
		// Lets the looper handle what the release posted.
		Remote.idleFor(20);
		Host.tvSaw("voice ", 5000);
		List<String> log = Remote.tvLog();
		// The whole log is the failure message; a "voice 0 bytes" line would mean the stream
		// carried no audio.
		assertFalse(log.toString(), log.contains("voice 0 bytes"));
	}
}
