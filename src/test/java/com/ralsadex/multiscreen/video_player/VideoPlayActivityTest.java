/*
 * Drives the video player under Robolectric in two ways: one opens it as a user would, from the
 * video tab of the media-sharing screen, and walks through play, pause, seek, next, previous, the
 * end-of-list dialogs and the hiding control bars; the other starts it from an intent whose URI is
 * a stream and checks the stream's length and the double-tap fill. Time passes only when play(ms)
 * advances the main looper's clock, so every wait is simulated and the shown times come out exact.
 * screen() folds name, current time, length and the play button's image into one string, so each
 * assertEquals checks them together.
 */
package com.ralsadex.multiscreen.video_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.mediashare.MediaShareActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the phone's videos in the video player. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
	/**
	 * Kept in a field so tearDown can close it even when a test fails midway; it stays null when a
	 * test fails before creating it.
	 */
	private Host host;
	/**
	 * The activity under test; click, tap, screen and text all read it, so each test sets it
	 * before using them.
	 */
	private VideoPlayActivity player;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void playPauseSeekStepAndTapTheBars() throws Exception {
		// Two clip names under Movies; the wait for exactly two grid children below relies on this
		// count.
		Host.put(Environment.getExternalStorageDirectory(), "Movies/clip1.mp4", "Movies/clip2.mp4");
		host = new Host().wifi(null).media(Environment.getExternalStorageDirectory());
		MediaShareActivity share = host.open(MediaShareActivity.class, new Intent());
		// The tab is clicked only once the static lm is set.
		host.until(() -> MediaShareActivity.lm != null, 10000, "media loaded");
		// Tab index 2 is the one whose grid lists the videos, which the lines below read.
		MediaShareActivity.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
		AbsListView videos = (AbsListView) share.findViewById(R.id.drag_gridview);
		host.until(() -> videos.getChildCount() == 2, 5000, "2 videos");

		// Tapping a video opens the player on it, playing.
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		// The static mContext turning non-null marks that the player has started; the first
		// element of what until returns is taken as the activity.
		player = (VideoPlayActivity) host.until(() -> VideoPlayActivity.mContext != null, 5000, "video player").get(0);
		// 3000 ms of play plus play's extra 200 ms is 3200 ms, which shows as 00:00:03.
		play(3000);
		assertEquals("clip1.mp4 00:00:03 00:01:00 playing", screen());

		// Pause holds the time; play goes on.
		click(R.id.play, 2000);
		// Two seconds went by while paused, yet the time still reads 00:00:03: the clock stopped
		// with the player.
		assertEquals("clip1.mp4 00:00:03 00:01:00 paused", screen());
		click(R.id.play, 1000);
		// One more second after resuming moves the time from 3 to 4 s.
		assertEquals("clip1.mp4 00:00:04 00:01:00 playing", screen());

		// Seek: dragging the bar to its middle jumps to about half a minute.
		View bar = player.findViewById(R.id.seekBar1);
		// Down at a third of the width, then move and up at half, 50 ms apart; the drop point
		// decides the seek, so half of a 60 s clip lands near 30 s.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 3f, 0);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, 50);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 100);
		play(1000);
		// About 30 s from the drop plus one second of play gives 00:00:31.
		assertEquals("clip1.mp4 00:00:31 00:01:00 playing", screen());

		// Next and previous, with the end-of-list question at either end.
		click(R.id.next, 1000);
		// Next starts clip2 from zero, so one second of play shows 00:00:01.
		assertEquals("clip2.mp4 00:00:01 00:01:00 playing", screen());
		// At the last clip next asks instead of moving; play(0) still idles the looper plus 200
		// ms, so the dialog is up before answer reads it.
		click(R.id.next, 0);
		// Cancelling keeps clip2, which is why prev then goes back to clip1.
		assertEquals("Stop playing this video? This is the last video.", answer(R.id.btn_cancle));
		click(R.id.prev, 1000);
		assertEquals("clip1.mp4 00:00:01 00:01:00 playing", screen());

		// A tap hides the bars, the next shows them; left alone they hide after 5 s.
		View bars = player.findViewById(R.id.linearLayout_video);
		View title = player.findViewById(R.id.relative_layout_video);
		// isShown is true only when the view and every parent are visible, so this also proves the
		// window shows them.
		assertTrue(bars.isShown() && title.isShown());
		tap();
		assertFalse(bars.isShown() || title.isShown());
		tap();
		assertTrue(bars.isShown() && title.isShown());
		// play adds 200 ms to the 5000, which lets a hide delay of exactly 5 s run.
		play(5000);
		assertFalse(bars.isShown() || title.isShown());

		// At the first clip prev asks the first-video question; confirming it finishes the
		// activity.
		click(R.id.prev, 0);
		assertEquals("Stop playing this video? This is the first video.", answer(R.id.btn_confirm));
		assertTrue(player.isFinishing());
	}

	@Test
	public void aStreamFromTheIntentPlaysAndADoubleTapFillsTheScreen() throws Exception {
		java.io.File sd = Environment.getExternalStorageDirectory();
		Host.put(sd, "Movies/clip1.mp4");
		String clip = new java.io.File(sd, "Movies/clip1.mp4").getAbsolutePath();
		String live = new java.io.File(sd, "live.mp4").getAbsolutePath();
		// Gives live.mp4 a 90000 ms length and no preparation delay in Robolectric's media player
		// shadow, so it can be played without real media.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(live),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(90000, 0));
		host = new Host().wifi(null);
		// A stream (the intent's URI) with the list the player needs: the stream plays, not the list item.
		Intent it = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
				.setData(android.net.Uri.fromFile(new java.io.File(live))).putExtra("name", "clip1.mp4").putExtra("path", clip)
				.putStringArrayListExtra("alllist", new java.util.ArrayList<>(java.util.List.of(clip)))
				.putStringArrayListExtra("allname", new java.util.ArrayList<>(java.util.List.of("clip1.mp4")));
		// The URI is live.mp4 while name, path and both lists point at clip1; the 00:01:30 length
		// below, 90000 ms, shows that the URI is what plays.
		player = host.open(VideoPlayActivity.class, it);
		play(1000);
		assertEquals("00:01:30", text(R.id.total_time));

		// A double tap in portrait: the video takes the whole screen, width by height.
		View screen = player.getWindow().getDecorView();
		// Downs at t and t+100, each up 50 ms after its down; the 50 ms gap between the first up
		// and the second down is well inside the platform's double-tap timeout.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			long down = t + 100 * i;
			screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, 100, 0));
			screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, screen.getWidth() / 2f, 100, 0));
		}
		android.view.Display d = player.getWindowManager().getDefaultDisplay();
		// Guards the premise: in portrait, width by height differs from what a landscape fill
		// would give.
		assertTrue(d.getHeight() > d.getWidth());
		View vv = player.findViewById(R.id.videoview);
		// The fill is read from the layout params in pixels; on a 320x470 display, for example,
		// the video view must read 320x470.
		assertEquals(d.getWidth() + "x" + d.getHeight(), vv.getLayoutParams().width + "x" + vv.getLayoutParams().height);
	}

	/**
	 * Clicks the view by id, then lets thenMs of looper time pass so the result and the shown time
	 * settle before a check.
	 */
	private void click(int id, long thenMs) {
		player.findViewById(id).performClick();
		play(thenMs);
	}

	/** Lets the video play for ms on the phone's clock, and a little more for the time to show. */
	private static void play(long ms) {
		// idle() first runs what is due now, such as work a click posted; only then does idleFor
		// move the clock, running each delayed task as its time comes.
		shadowOf(Looper.getMainLooper()).idle();
		// The extra 200 ms lets the shown time reach the whole second: play(3000) advances 3200
		// ms, which still reads 00:00:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 200));
	}

	/** A tap in the middle of the picture. */
	private void tap() {
		View screen = player.getWindow().getDecorView();
		// Down and up at mid-width, 50 ms apart, short enough to count as a tap rather than a long
		// press.
		touch(screen, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, 0);
		touch(screen, MotionEvent.ACTION_UP, screen.getWidth() / 2f, 50);
		// Then 400 ms pass, longer than the platform's 300 ms double-tap timeout, so the next tap
		// is not joined to this one as a double tap.
		play(400);
	}

	private static void touch(View v, int action, float x, long at) {
		// at is how long ago the gesture began: the down time is now minus at and the event time
		// is now, so with at 50 the event falls 50 ms into its gesture.
		long t = SystemClock.uptimeMillis() - at;
		// y is always the view's vertical middle; only x and the timing vary between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, x, v.getHeight() / 2f, 0));
	}

	/** The question's title and text; then presses the button. */
	private static String answer(int button) {
		// getLatestDialog is the last dialog Robolectric saw shown, so this reads the most recent
		// question.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String asked = ((TextView) dialog.findViewById(R.id.txt_title)).getText() + " "
				+ ((TextView) dialog.findViewById(R.id.txt_content)).getText();
		dialog.findViewById(button).performClick();
		// Runs the dismissal the button posts, so the check below sees the dialog closed.
		play(0);
		assertFalse(dialog.isShowing());
		return asked;
	}

	/** Name, time, length, and what the play button offers (pause while playing). */
	private String screen() {
		// getCreatedFromResId tells the two button images apart: stop_image_bg means the button
		// offers pause, so the video is playing.
		int icon = shadowOf(((ImageView) player.findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
		return text(R.id.file_name) + " " + text(R.id.current_time) + " " + text(R.id.total_time)
				+ (icon == R.drawable.stop_image_bg ? " playing" : icon == R.drawable.play_image_bg ? " paused" : " ?");
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}
}
