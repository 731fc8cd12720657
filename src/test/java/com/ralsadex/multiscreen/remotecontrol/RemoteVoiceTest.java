/*
 * One test holds the talk button through five rounds against a private TV, with Mic as the
 * microphone. The rounds are: a press and release, a press ended by a second of quiet, a press
 * whose voice connection is delayed, a press ended by pausing the screen, and a press ended by
 * stopping the TV. Each stream that ends shows as a "voice N bytes" line in the TV log, so rounds
 * are counted by those lines. The rounds run in order on one activity, and each relies on the one
 * before having ended.
 */
package com.ralsadex.multiscreen.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowInstrumentation;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** Job 6: hold to talk against a private TV in its namespace. */
@RunWith(RobolectricTestRunner.class)
public class RemoteVoiceTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		ShadowAudioRecord.clearSource();
		if (host != null) {
			host.close();
		}
		Host.tvStop();
	}

	@Test
	public void holdingTheButtonStreamsTheMicrophoneToPrivateTv() throws Exception {
		Remote.Mic mic = new Remote.Mic();
		// Set before connect, so every AudioRecord the app creates reads the tone.
		ShadowAudioRecord.setSource(mic);
		host = Remote.connect();
		Host.tvSaw("cmd 189", 10000);
		RemoteControlMainActivity a = Remote.open(host);
		a.findViewById(R.id.framelayout1).performClick();
		host.run(200);
		assertEquals(a.getString(R.string.voice_control), ((TextView) a.findViewById(R.id.title)).getText().toString());
		Activity voice = a.getLocalActivityManager().getCurrentActivity();
		Button talk = voice.findViewById(R.id.touchAndspeak);
		View meter = voice.findViewById(R.id.sound_view);

		long t = SystemClock.uptimeMillis();
		Remote.touch(talk, MotionEvent.ACTION_DOWN, 10, 10, t);
		// The label changes on the down event itself, with no looper run.
		assertEquals(voice.getString(R.string.relex_end), talk.getText().toString());
		Host.tvSaw("cmd 157 \"start\"", 5000);
		List<Integer> levels = new ArrayList<>();
		// Polls up to 3 s for the loudest meter image, keeping the images seen for the failure
		// message.
		for (int i = 0; i < 30 && Remote.resId(meter.getBackground()) != R.drawable.sound03; i++) {
			host.run(100);
			levels.add(Remote.resId(meter.getBackground()));
		}
		assertEquals("the meter shows the tone's level; saw " + levels, R.drawable.sound03, Remote.resId(meter.getBackground()));

		Remote.touch(talk, MotionEvent.ACTION_UP, 10, 10, t);
		Remote.idleFor(20);
		Host.tvSaw("voice ", 5000);
		String line = Remote.tvLog().stream().filter(l -> l.startsWith("voice ")).findFirst().get();
		long bytes = Long.parseLong(line.split(" ")[1]);
		// The byte count must be even because the stream carries whole 2-byte samples.
		assertTrue(line, bytes > 0 && bytes % 2 == 0);
		assertEquals(voice.getString(R.string.click_and_speak), talk.getText().toString());

		// held again: after speech, a second of quiet ends the stream by itself
		Remote.touch(talk, MotionEvent.ACTION_DOWN, 10, 10, SystemClock.uptimeMillis());
		for (int i = 0; i < 30 && Remote.resId(meter.getBackground()) != R.drawable.sound03; i++) {
			host.run(100);
		}
		// Silence from here on, so the meter must fall to sound01.
		mic.amplitude = 0;
		for (int i = 0; i < 30 && Remote.resId(meter.getBackground()) != R.drawable.sound01; i++) {
			host.run(100);
		}
		// More than a second of looper time passes with no sound while the button is still held.
		Remote.idleFor(1100);
		for (int i = 0; i < 50 && Remote.tvLog().stream().filter(l -> l.startsWith("voice ")).count() < 2; i++) {
			host.run(100);
		}
		assertEquals(2, Remote.tvLog().stream().filter(l -> l.startsWith("voice ")).count());
		assertEquals(voice.getString(R.string.click_and_speak), talk.getText().toString());

		// a slow network: the voice connection is made 300 ms late, after the first sounds are read
		mic.amplitude = 1000;
		// Every permission check passes, which also allows the reset to null below; connections to
		// port 4332 wait 300 ms and all others none.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkConnect(String h, int port) {
				try {
					Thread.sleep(port == 4332 ? 300 : 0);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// The reset sits in finally so that no later connection is slowed.
		try {
			Remote.touch(talk, MotionEvent.ACTION_DOWN, 10, 10, SystemClock.uptimeMillis());
			host.run(800);
		} finally {
			System.setSecurityManager(null);
		}
		Remote.touch(talk, MotionEvent.ACTION_UP, 10, 10, SystemClock.uptimeMillis());
		Remote.idleFor(20);
		host.until(() -> voiceLines().size() == 3, 5000, "the third stream ends");
		// The sounds read before the late connection still have to leave a stream of more than
		// zero bytes.
		assertTrue(voiceLines().get(2), Long.parseLong(voiceLines().get(2).split(" ")[1]) > 0);

		// the remote paused while talking: the stream ends and the microphone is released
		Remote.touch(talk, MotionEvent.ACTION_DOWN, 10, 10, SystemClock.uptimeMillis());
		host.run(500);
		// Pausing while the button is held must end the stream and clear audioRecord; resuming
		// lets the later rounds use the screen again.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		host.until(() -> voiceLines().size() == 4 && ((VoiceControlActivity) voice).audioRecord == null, 5000, "the fourth stream ends");
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
		Remote.touch(talk, MotionEvent.ACTION_UP, 10, 10, SystemClock.uptimeMillis());
		Remote.idleFor(20);

		// the TV gone while talking: the microphone is released and the socket closed
		Remote.touch(talk, MotionEvent.ACTION_DOWN, 10, 10, SystemClock.uptimeMillis());
		host.run(500);
		// With the TV gone mid-stream, audioRecord must be cleared and the recorder's socket
		// closed.
		Host.tvStop();
		host.until(() -> ((VoiceControlActivity) voice).audioRecord == null, 5000, "the microphone released");
		assertTrue(((VoiceControlActivity) voice).m_recorder.socket.isClosed());
	}

	/**
	 * Wraps the checked exception so the method can be called from the lambdas passed to
	 * host.until.
	 */
	private static List<String> voiceLines() {
		try {
			return Remote.tvLog().stream().filter(l -> l.startsWith("voice ")).collect(java.util.stream.Collectors.toList());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
