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

	/** The microphone: a steady 440 Hz tone of amplitude 1000, 16 kHz 16-bit mono, in real time. */
	static ShadowAudioRecord.AudioRecordSource tone() {
		return new ShadowAudioRecord.AudioRecordSource() {
			private long n;

			@Override
			public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
				try {
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i + 1 < size; i += 2) {
					short s = (short) Math.round(1000 * Math.sin(2 * Math.PI * 440 * n++ / 16000));
					b[off + i] = (byte) s;
					b[off + i + 1] = (byte) (s >> 8);
				}
				return size & ~1;
			}
		};
	}

	@Test
	public void holdingTheButtonStreamsTheMicrophoneToPrivateTv() throws Exception {
		ShadowAudioRecord.setSource(tone());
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
		assertEquals(voice.getString(R.string.relex_end), talk.getText().toString());
		Host.tvSaw("cmd 157 \"start\"", 5000);
		List<Integer> levels = new ArrayList<>();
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
		assertTrue(line, bytes > 0 && bytes % 2 == 0);
		assertEquals(voice.getString(R.string.click_and_speak), talk.getText().toString());
	}
}
