/*
 * Puts two songs on the emulated storage, opens the media-share screen and switches it to the
 * music tab. Tapping the first song opens MusicPlayerActivity. From there, time only moves when
 * play idles Robolectric's main looper. Each expected time in the asserts is therefore the sum of
 * the idle periods since the last track change or seek. click and screen wrap a button press and
 * the one-line reading of the player's labels.
 */
package com.ralsadex.multiscreen.music_player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.mediashare.MediaShareActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the phone's music in the music player. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {
	private Host host;
	private MusicPlayerActivity player;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void playPauseStepAndSeekThroughTheList() throws Exception {
		Host.put(Environment.getExternalStorageDirectory(), "Music/first.mp3", "Music/second.mp3");
		host = new Host().wifi(null).media(Environment.getExternalStorageDirectory());
		MediaShareActivity share = host.open(MediaShareActivity.class, new Intent());
		// The static lm being set is the test's sign that the media load finished.
		host.until(() -> MediaShareActivity.lm != null, 10000, "media loaded");
		MediaShareActivity.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
		ListView songs = (ListView) share.findViewById(R.id.drag_listview);
		// Each song is one row of the list, so two children means both files were listed.
		host.until(() -> songs.getChildCount() == 2, 5000, "2 songs");

		// Tapping a song opens the player on it, playing.
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		// The player is the first item that until returns once the static
		// MusicPlayerActivity.context is set.
		player = (MusicPlayerActivity) host.until(() -> MusicPlayerActivity.context != null, 5000, "music player").get(0);
		// 3000 ms plus play's extra 200 ms shows as 00:03; 01:00 is the length the phone's player
		// reports.
		play(3000);
		assertEquals("first Stand-in Artist 00:03 01:00 playing", screen());

		// Pause holds the time; play goes on.
		click(R.id.play, 2000);
		assertEquals("first Stand-in Artist 00:03 01:00 paused", screen());
		click(R.id.play, 2000);
		// 3 s before the pause plus 2 s after the second click give 00:05; the 2 s spent paused do
		// not count.
		assertEquals("first Stand-in Artist 00:05 01:00 playing", screen());

		// Next and previous through the list, with a word at its end.
		click(R.id.next, 1000);
		// Next starts the second song from zero, so 1 s of play shows 00:01.
		assertEquals("second Stand-in Artist 00:01 01:00 playing", screen());
		// At the last song, next only shows a toast; thenMs 0 still idles the looper for 200 ms.
		click(R.id.next, 0);
		assertEquals("This is the last song.", ShadowToast.getTextOfLatestToast());
		click(R.id.prev, 2000);
		// Prev returns to the first song and starts it from zero, so 2 s shows 00:02.
		assertEquals("first Stand-in Artist 00:02 01:00 playing", screen());

		// Seek: dragging the bar to its middle jumps to about half a minute.
		View bar = player.findViewById(R.id.seekBar1);
		long t = SystemClock.uptimeMillis();
		// Every touch is at the bar's vertical middle; the release point at half the width sets
		// the position, not the down point at a third.
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 3f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
		play(1000);
		assertEquals("first Stand-in Artist 00:30 01:00 playing", screen());
	}

	private void click(int id, long thenMs) {
		player.findViewById(id).performClick();
		play(thenMs);
	}

	/** Lets the music play for ms on the phone's clock, and a little more for the time to show. */
	private static void play(long ms) {
		// idle first runs what is already due, then idleFor moves the clock on by ms + 200 so
		// updates posted for that time are run too.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 200));
	}

	/** Name, singer, time, length, and what the play button offers (pause while playing). */
	private String screen() {
		ImageView play = (ImageView) player.findViewById(R.id.play);
		// The drawable's source resource id tells the icons apart. stop_image_bg means playing and
		// play_image_bg means paused, and any other icon gives " ?", so the string compare fails.
		int icon = shadowOf(play.getDrawable()).getCreatedFromResId();
		return text(R.id.file_name) + " " + text(R.id.songer_name) + " " + text(R.id.current_time) + " " + text(R.id.total_time)
				+ (icon == R.drawable.stop_image_bg ? " playing" : icon == R.drawable.play_image_bg ? " paused" : " ?");
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}
}
