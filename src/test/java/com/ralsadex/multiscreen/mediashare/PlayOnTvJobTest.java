/*
 * Runs one long end-to-end scenario against a TV process started once for the class. The test
 * creates songs, a video and pictures. A shake on the music tab sends a song to the TV and opens
 * PlayControl_Activity. Pause, seek, next, previous, random and volume are then checked against
 * lines the TV logs. Playback is handed back to the phone player and forward again, a video is
 * sent from its player, and a picture viewer is opened. Each step calls TvJob.mark() before
 * acting, and TvJob.saw looks for the expected text only after that mark, so earlier output cannot
 * satisfy a later check.
 */
package com.ralsadex.multiscreen.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.music_player.MusicPlayerActivity;
import com.ralsadex.multiscreen.picture_player.PicturePlayActivity;
import com.ralsadex.multiscreen.video_player.VideoPlayActivity;

/** Job 6: music and video on a private TV and its play control screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayOnTvJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void tv() throws Exception {
		// Starts the TV once for the class with a 600000 ms duration option; tvOff shuts it down
		// with Host.tvStop after the last test.
		Host.tv("--duration-ms", "600000");
	}

	@AfterClass
	public static void tvOff() throws Exception {
		Host.tvStop();
	}

	@Test
	public void aShakenSongPlaysOnTheTvUnderThePlayControlScreen() throws Exception {
		File music = tmp.newFolder("Music");
		File a = TvJob.media(music, "alpha.mp3", 4000);
		File b = TvJob.media(music, "beta.mp3", 5000);
		File v = TvJob.media(tmp.newFolder("Movies"), "clip.mp4", 6000);
		File dcim = tmp.newFolder("DCIM");
		TvJob.picture(dcim, "p1.jpg", 64, 48, TvJob.color(0));
		TvJob.picture(dcim, "p2.jpg", 64, 48, TvJob.color(1));
		// Robolectric's media player needs info registered for each data source; every file gets a
		// 600000 ms duration and zero preparation delay.
		for (File f : new File[] { a, b, v }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
		}
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Adds an accelerometer so the shake detector has a sensor to listen to.
		shadowOf(sm).addSensor(acc);
		Host host = new Host().wifi("10.77.0.1").media(tmp.getRoot());
		// Connects to the TV first and waits up to 20 s for it to log cmd 189, before any media
		// screen is opened.
		TvJob.connect(host, 0, 30000);
		Host.tvSaw("cmd 189", 20000);
		MediaShareActivity share = host.open(MediaShareActivity.class, new Intent());
		TabHost tabs = (TabHost) share.findViewById(R.id.tabHost);
		host.until(() -> MediaShareActivity.lm != null, 10000, "MediaShareActivity.lm != null");
		tabs.setCurrentTab(1); // the music tab
		// sml becomes non-null only once the music tab is active, so the shake is sent after that.
		host.until(() -> MediaShareActivity.sml != null, 10000, "MediaShareActivity.sml != null");

		int m = TvJob.mark();
		// This is the same reading that ShakeDetectorTest shows being reported as one shake to the
		// right.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
				.setValues(new float[] { 25f, 2f, 9.8f }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		PlayControl_Activity pc = (PlayControl_Activity) opened(host, PlayControl_Activity.class);
		// For the first song, alpha.mp3, the TV must log these lines in this order, with the
		// song's album, artist and title joined by "->" after its URL.
		TvJob.saw(host, "cmd 129 \"\"\nstop\ncmd 133 \"Audio\"\ncmd 134 \"http://10.77.0.1:7983" + a + "->Stand-in Album->Stand-in Artist->alpha\"", m, 100);
		TvJob.saw(host, "GET " + a + " 200 4000 bytes", m, 100);
		TvJob.saw(host, "cmd 188 \"0\"", m, 100);
		// The total of 10:00 is the 600000 ms duration; a current time past 00:00 shows that
		// position updates are arriving.
		host.until(() -> text(pc, R.id.total_time).equals("10:00") && !text(pc, R.id.current_time).equals("00:00"), 10000, "text(pc, R.id.total_time).equals(\"10:00\") && !text(pc, R.id.current_time).equals(\"00:00\")");
		assertEquals("alpha.mp3", text(pc, R.id.file_name));

		m = TvJob.mark();
		pc.findViewById(R.id.play).performClick(); // pause
		TvJob.saw(host, "cmd 135 \"\"\npause at", m, 5000);
		// The play button's drawable resource switches to play_image_bg while paused and back to
		// stop_image_bg on resume.
		assertEquals(R.drawable.play_image_bg, icon(pc, R.id.play));
		pc.findViewById(R.id.play).performClick(); // resume
		TvJob.saw(host, "cmd 134 \"\"\nresume at", m, 5000);
		assertEquals(R.drawable.stop_image_bg, icon(pc, R.id.play));

		m = TvJob.mark();
		SeekBar bar = (SeekBar) pc.findViewById(R.id.seekBar1);
		// A touch down and up at the bar's horizontal middle must make the TV log a cmd 132 line
		// and a seek.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
		TvJob.saw(host, "cmd 132 \"", m, 5000);
		TvJob.saw(host, "seek to ", m, 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

		m = TvJob.mark();
		pc.findViewById(R.id.next).performClick();
		// Next must send the second song, beta.mp3, which the TV then fetches; the file name must
		// update and the dialog must close before prev brings alpha.mp3 back.
		TvJob.saw(host, "cmd 133 \"Audio\"\ncmd 134 \"http://10.77.0.1:7983", m, 5000);
		TvJob.saw(host, "/beta.mp3 200", m, 5000);
		host.until(() -> text(pc, R.id.file_name).equals("beta.mp3") && !ShadowDialog.getLatestDialog().isShowing(), 10000, "text(pc, R.id.file_name).equals(\"beta.mp3\") && !ShadowDialog.getLatestDialog().isShowing()");
		m = TvJob.mark();
		pc.findViewById(R.id.prev).performClick();
		TvJob.saw(host, "/alpha.mp3 200", m, 5000);
		host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000, "!ShadowDialog.getLatestDialog().isShowing()");

		m = TvJob.mark();
		pc.findViewById(R.id.radom_imageview).performClick();
		// The random button and each volume key have exact expected log lines, here with the
		// values 2, 21 and 22.
		TvJob.saw(host, "cmd 182 \"2\"", m, 5000);
		pc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		TvJob.saw(host, "cmd 149 \"21\"", m, 5000);
		pc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		TvJob.saw(host, "cmd 149 \"22\"", m, 5000);

		// Back to the phone at the TV's position.
		host.until(() -> PlayControl_Activity.Curtime > 1000, 10000, "PlayControl_Activity.Curtime > 1000");
		m = TvJob.mark();
		pc.findViewById(R.id.tcast).performClick();
		// tcast on the play control screen finishes that screen and opens MusicPlayerActivity,
		// which receives the TV's position in the currenttime extra.
		MusicPlayerActivity mp = (MusicPlayerActivity) opened(host, MusicPlayerActivity.class);
		TvJob.saw(host, "cmd 129", m, 5000);
		assertTrue(pc.isFinishing());
		assertEquals("alpha", text(mp, R.id.file_name));
		double at = mp.getIntent().getDoubleExtra("currenttime", 0);
		assertTrue(at > 1000);

		// Send-to-TV in the music player: the song from the phone's position; the TV's stop closes the screen.
		host.run(300);
		m = TvJob.mark();
		mp.findViewById(R.id.tcast).performClick();
		PlayControl_Activity pc2 = (PlayControl_Activity) opened(host, PlayControl_Activity.class);
		TvJob.saw(host, "cmd 188 \"", m, 5000);
		// The position sent to the TV must be no earlier than the one the phone was handed, so
		// playback continues instead of restarting.
		assertTrue(seekTo(m) >= at);
		host.until(() -> PlayControl_Activity.Curtime >= at, 10000, "PlayControl_Activity.Curtime >= at");
		m = TvJob.mark();
		// A stop issued on the TV side must close the second play control screen.
		Host.tvControl("stop");
		host.until(pc2::isFinishing, 10000, "pc2::isFinishing");
		TvJob.saw(host, "cmd 129", m, 5000);

		// A video from the video tab's player, sent at its position; the TV's exit closes the screen.
		tabs.setCurrentTab(2);
		host.run(300);
		DragGridView grid = (DragGridView) share.findViewById(R.id.drag_gridview);
		// Clicking video 0 opens VideoPlayActivity, which then plays for 3 s on the phone before
		// it is sent.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		VideoPlayActivity vp = (VideoPlayActivity) opened(host, VideoPlayActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		m = TvJob.mark();
		vp.findViewById(R.id.tcast).performClick();
		PlayControl_Activity pc3 = (PlayControl_Activity) opened(host, PlayControl_Activity.class);
		TvJob.saw(host, "cmd 133 \"Video\"\ncmd 134 \"http://10.77.0.1:7983" + v + "\"", m, 5000);
		TvJob.saw(host, "cmd 188 \"", m, 5000);
		assertTrue(seekTo(m) > 2000); // played 3 s on the phone
		// A video's total shows hours, 00:10:00, unlike the song's 10:00.
		host.until(() -> text(pc3, R.id.total_time).equals("00:10:00"), 10000, "text(pc3, R.id.total_time).equals(\"00:10:00\")");
		Host.tvControl("exit");
		host.until(pc3::isFinishing, 10000, "pc3::isFinishing");

		// A picture that is not its folder's first: the viewer opens at it.
		List<String> pics = MediaShareActivity.getImageList(dcim.getPath());
		// The second picture of the folder is sent, so the viewer must open at index 1 of its
		// pics_path and not at the folder's first picture.
		new SendFile2TV().PlayOnTV(pics.get(1), "picture");
		opened(host, PicturePlayActivity.class);
		assertEquals(pics.get(1), PicturePlayActivity.pics_path.get(PicturePlayActivity.mcurrentPic));
		host.close();
	}

	static Activity opened(Host host, Class<?> c) throws Exception {
		// Polls with 100 ms host runs for up to 15 s of wall time, returns the first activity of
		// the wanted class among those each run reports, and otherwise fails with the class name.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			List<Activity> l = host.run(100);
			for (Activity x : l) {
				if (c.isInstance(x)) {
					return x;
				}
			}
		}
		throw new AssertionError(c.getSimpleName() + " did not open");
	}

	/** The position of the TV's last 188 after mark. */
	static long seekTo(int mark) throws Exception {
		// Each match overwrites at, so the last 188 wins; -1 means none was logged after the mark.
		Matcher x = Pattern.compile("cmd 188 \"(\\d+)\"").matcher(TvJob.after(mark));
		long at = -1;
		while (x.find()) {
			at = Long.parseLong(x.group(1));
		}
		return at;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int icon(Activity a, int id) {
		// Reads the resource id the drawable was created from, which tells the pause icon from the
		// resume icon.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void touch(SeekBar bar, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both t, and y is the bar's vertical centre, so only x sets
		// the touched position.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
	}
}
