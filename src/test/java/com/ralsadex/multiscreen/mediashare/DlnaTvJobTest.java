/*
 * Runs one long scenario against a TV that starts once for the class, with its private protocol
 * off and a 600000 ms media duration, so every cast goes through DLNA SOAP calls the TV logs. It
 * casts a picture from the picture player, and shares a picture and then a song. It then drags a
 * song to the top of the music tab's list to open the DLNA control screen and tests pause, resume,
 * seek, next, previous, hand-back to the phone, a missing next file, an unanswered poll, a seek
 * while paused, and next followed by Back. Each step takes TvJob.mark before acting and passes it
 * to TvJob.saw or TvJob.after, so only TV lines after that mark count.
 */
package com.ralsadex.multiscreen.mediashare;

import static com.ralsadex.multiscreen.mediashare.PlayOnTvJobTest.icon;
import static com.ralsadex.multiscreen.mediashare.PlayOnTvJobTest.opened;
import static com.ralsadex.multiscreen.mediashare.PlayOnTvJobTest.text;
import static com.ralsadex.multiscreen.mediashare.PlayOnTvJobTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.widget.TabHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.music_player.MusicPlayerActivity;
import com.ralsadex.multiscreen.picture_player.PicturePlayActivity;

/** Jobs 5 (DLNA part) and 7: pictures and music on a DLNA TV (the namespace TV without its private protocol). */
@RunWith(RobolectricTestRunner.class)
public class DlnaTvJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void tv() throws Exception {
		Host.tv("--no-private", "--duration-ms", "600000");
	}

	@AfterClass
	public static void tvOff() throws Exception {
		Host.tvStop();
	}

	/**
	 * Builds each event with a down time equal to its event time and dispatches it straight to the
	 * view; the events are not recycled.
	 */
	static void drag(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * Counts the views the shadow window manager holds; during a drag the floating row is one more
	 * window, as the assertions after the long press show.
	 */
	static int windows(Activity a) {
		return ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews().size();
	}

	@Test
	public void theRendererPlaysPicturesAndSongsUnderTheDlnaControlScreen() throws Exception {
		File pic = TvJob.picture(tmp.newFolder("DCIM"), "sun.jpg", 64, 48, TvJob.color(0));
		File music = tmp.newFolder("Music");
		File a = TvJob.media(music, "alpha.mp3", 4000);
		File b = TvJob.media(music, "beta.mp3", 5000);
		for (File f : new File[] { a, b }) {
			// Registers each song path with a 600000 ms duration so Robolectric's MediaPlayer can
			// prepare it, the same length the TV uses.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
		}
		Host host = new Host().wifi("10.77.0.1").media(tmp.getRoot());
		// Type 1 is the DLNA device type that DlnaConnectJobTest checks after connecting.
		TvJob.connect(host, 1, 30000);

		// Job 5 on a DLNA TV: cast on gives the renderer the picture's URL and it fetches it.
		ArrayList<String> pics = new ArrayList<>();
		pics.add(pic.getAbsolutePath());
		// Opens the player on this single picture at index 0, with device type 1 and isSend2TV
		// false; the cast button sends it afterwards.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PicturePlayActivity.class).putStringArrayListExtra("pathes", pics)
				.putExtra("index", 0).putExtra("deviceType", 1).putExtra("isSend2TV", false);
		PicturePlayActivity pp = host.open(PicturePlayActivity.class, it);
		host.run(500);
		int m = TvJob.mark();
		pp.findViewById(R.id.tcast).performClick();
		// The TV must see the URI set, then Play, then its own GET of that path answered 200.
		TvJob.saw(host, "soap SetAVTransportURI \"http://10.77.0.1:7983" + pic + "\"\nsoap Play\nGET " + pic + " 200", m, 10000);
		// Gives main-thread work that follows the cast time to run before Back is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		m = TvJob.mark();
		pp.findViewById(R.id.back_imageview).performClick();
		TvJob.saw(host, "soap Stop", m, 10000);

		// Job 8 on a DLNA TV: a shared picture goes through the picture player (which casts it to
		// the renderer), a shared song through SendFile2TV_DLNA and the DLNA control screen.
		m = TvJob.mark();
		shareActivity s = ShareJobTest.share(host, "image/jpeg", Uri.parse("content://media/external/images/media/1"));
		PicturePlayActivity sp = (PicturePlayActivity) opened(host, PicturePlayActivity.class);
		TvJob.saw(host, "soap SetAVTransportURI \"http://10.77.0.1:7983" + pic + "\"\nsoap Play\nGET " + pic + " 200", m, 10000);
		// The share screen finishes once it has passed the picture to the player.
		assertTrue(s.isFinishing());
		m = TvJob.mark();
		sp.findViewById(R.id.back_imageview).performClick();
		TvJob.saw(host, "soap Stop", m, 10000);
		m = TvJob.mark();
		s = ShareJobTest.share(host, "audio/mpeg", Uri.fromFile(b));
		PlayControl_DlnaActivity ps = (PlayControl_DlnaActivity) opened(host, PlayControl_DlnaActivity.class);
		TvJob.saw(host, "soap SetAVTransportURI \"http://10.77.0.1:7983" + b + "\"\nsoap Play\nGET " + b + " 200", m, 10000);
		// The control screen shows the shared file's name with its extension.
		assertEquals("beta.mp3", text(ps, R.id.file_name));
		m = TvJob.mark();
		ps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TvJob.saw(host, "soap Stop", m, 5000);
		// A final copy for the lambda, since s is reassigned above.
		shareActivity s2 = s;
		host.until(() -> ps.isFinishing() && s2.isFinishing(), 5000, "ps.isFinishing() && s2.isFinishing()");

		// Job 7: a song of the music tab's list dragged to the top.
		MediaShareActivity share = host.open(MediaShareActivity.class, new Intent());
		TabHost tabs = (TabHost) share.findViewById(R.id.tabHost);
		// lm and then sml are statics the activity fills in; sml is awaited only after switching
		// to tab 1, the music list.
		host.until(() -> MediaShareActivity.lm != null, 10000, "MediaShareActivity.lm != null");
		tabs.setCurrentTab(1);
		host.until(() -> MediaShareActivity.sml != null, 10000, "MediaShareActivity.sml != null");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		DragListView list = (DragListView) share.findViewById(R.id.drag_listview);
		View row = list.getChildAt(0);
		// Touch point at the centre of the first row.
		float x = row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		// A drag the system cancels takes its floating row away.
		int windows = windows(share);
		drag(list, MotionEvent.ACTION_DOWN, x, y);
		// Holding past the long-press timeout, plus a 200 ms margin, lifts the row into its
		// floating window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		assertEquals(windows + 1, windows(share));
		drag(list, MotionEvent.ACTION_CANCEL, x, y);
		assertEquals(windows, windows(share));
		m = TvJob.mark();
		drag(list, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// Moving up to y 4 and releasing at y 2 drops the row at the top; the song sent is
		// alpha.mp3.
		drag(list, MotionEvent.ACTION_MOVE, x, 4);
		drag(list, MotionEvent.ACTION_UP, x, 2);
		PlayControl_DlnaActivity pc = (PlayControl_DlnaActivity) opened(host, PlayControl_DlnaActivity.class);
		TvJob.saw(host, "soap SetAVTransportURI \"http://10.77.0.1:7983" + a + "\"", m, 5000);
		TvJob.saw(host, "GET " + a + " 200 4000 bytes", m, 5000);
		// 10:00 is the TV's 600000 ms duration; a current time past 00:00 shows that position
		// polling is running.
		host.until(() -> text(pc, R.id.total_time).equals("10:00") && !text(pc, R.id.current_time).equals("00:00"), 10000, "text(pc, R.id.total_time).equals(\"10:00\") && !text(pc, R.id.current_time).equals(\"00:00\")");
		assertEquals("alpha.mp3", text(pc, R.id.file_name));

		m = TvJob.mark();
		pc.findViewById(R.id.play).performClick();
		// Pause must reach the TV and switch the button to the play drawable; the second click
		// resumes and switches it back.
		TvJob.saw(host, "soap Pause\npause at", m, 5000);
		assertEquals(R.drawable.play_image_bg, icon(pc, R.id.play));
		host.run(300);
		pc.findViewById(R.id.play).performClick();
		TvJob.saw(host, "soap Play\nresume at", m, 5000);
		assertEquals(R.drawable.stop_image_bg, icon(pc, R.id.play));

		m = TvJob.mark();
		SeekBar bar = (SeekBar) pc.findViewById(R.id.seekBar1);
		// Touching the middle of the bar seeks to about half of 10:00; the expected log line fixes
		// only the start of that time.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
		TvJob.saw(host, "soap Seek REL_TIME 0:0", m, 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000, "!ShadowDialog.getLatestDialog().isShowing()");

		m = TvJob.mark();
		pc.findViewById(R.id.next).performClick();
		// 1300 ms covers the 1.2 s delay before the next song is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertEquals("beta.mp3", text(pc, R.id.file_name));
		TvJob.saw(host, "soap SetAVTransportURI \"http://10.77.0.1:7983" + b + "\"\nsoap Play\nGET " + b + " 200", m, 5000);
		host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000, "!ShadowDialog.getLatestDialog().isShowing()");
		m = TvJob.mark();
		pc.findViewById(R.id.prev).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		// Previous returns to alpha.mp3, so the TV must fetch that file again.
		TvJob.saw(host, "GET " + a + " 200", m, 5000);
		host.until(() -> !ShadowDialog.getLatestDialog().isShowing() && text(pc, R.id.file_name).equals("alpha.mp3"), 10000, "!ShadowDialog.getLatestDialog().isShowing() && text(pc, R.id.file_name).equals(\"alpha.mp3\")");

		// Back to the phone at the renderer's position.
		host.until(() -> pc.Curtime > 1000, 10000, "pc.Curtime > 1000");
		m = TvJob.mark();
		pc.findViewById(R.id.tcast).performClick();
		MusicPlayerActivity mp = (MusicPlayerActivity) opened(host, MusicPlayerActivity.class);
		TvJob.saw(host, "soap Stop", m, 5000);
		// The music player shows the title without the extension.
		assertEquals("alpha", text(mp, R.id.file_name));
		// The control screen's position goes to the music player as the currenttime extra.
		assertTrue(mp.getIntent().getDoubleExtra("currenttime", 0) > 1000);

		// Sent again from the music player; a next item the phone cannot publish (gone) stops the
		// renderer and the screen ends with its time-out message.
		host.run(300);
		mp.findViewById(R.id.tcast).performClick();
		PlayControl_DlnaActivity pc2 = (PlayControl_DlnaActivity) opened(host, PlayControl_DlnaActivity.class);
		host.until(() -> pc2.Curtime > 0, 10000, "pc2.Curtime > 0");
		// With beta.mp3 deleted, next names a file the phone can no longer publish.
		assertTrue(b.delete());
		m = TvJob.mark();
		pc2.findViewById(R.id.next).performClick();
		host.run(1200); // the switch waits 1.2 s: the poll under way ends before the renderer stops
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		TvJob.saw(host, "soap Stop", m, 5000);
		// The progress dialog still shows the changing message after the renderer stops.
		assertEquals(pc2.getString(R.string.changing), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Allows up to 25 s for the screen to give up and finish with the time-out toast.
		host.until(pc2::isFinishing, 25000, "pc2::isFinishing");
		assertEquals(pc2.getString(R.string.time_out), ShadowToast.getTextOfLatestToast());

		// Sent again (a poll left unanswered, a seek while paused); the TV's stop closes the screen.
		mp.findViewById(R.id.tcast).performClick();
		PlayControl_DlnaActivity pc3 = (PlayControl_DlnaActivity) opened(host, PlayControl_DlnaActivity.class);
		host.until(() -> pc3.Curtime > 0, 10000, "pc3.Curtime > 0");
		// A play-state poll the renderer leaves unanswered (the retry is answered): the screen
		// goes on following the renderer.
		m = TvJob.mark();
		// Asks the TV to leave one play-state poll unanswered; progress must continue afterwards.
		Host.tvControl("unanswered 1");
		TvJob.saw(host, "soap GetTransportInfo unanswered", m, 5000);
		host.run(1500);
		long at3 = pc3.Curtime;
		host.until(() -> pc3.Curtime > at3, 5000, "progress after an unanswered poll");
		// A seek while the renderer is paused: the UI thread does not wait for it to play (a
		// watchdog frees a UI thread held 10 s).
		m = TvJob.mark();
		pc3.findViewById(R.id.play).performClick();
		TvJob.saw(host, "pause at", m, 5000);
		// The watchdog sets held[0] only if it had to act, and the test sets held[1] once the seek
		// dialog has closed, so a seek that finishes in time keeps the watchdog idle.
		boolean[] held = { false, false }; // held, done
		Thread dog = new Thread(() -> {
			try {
				Thread.sleep(10000);
				if (!held[1]) {
					held[0] = true;
					java.lang.reflect.Field f = PlayControl_DlnaActivity.class.getDeclaredField("state_num");
					f.setAccessible(true);
					f.setInt(pc3, 1);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// A daemon thread, so a watchdog still asleep never keeps the JVM running.
		dog.setDaemon(true);
		dog.start();
		SeekBar bar3 = (SeekBar) pc3.findViewById(R.id.seekBar1);
		touch(bar3, MotionEvent.ACTION_DOWN, bar3.getWidth() / 4f);
		touch(bar3, MotionEvent.ACTION_UP, bar3.getWidth() / 4f);
		// Each poll idles the main looper 100 ms so the seek's main-thread work can run while the
		// test waits.
		host.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !ShadowDialog.getLatestDialog().isShowing();
		}, 15000, "seek dialog closed");
		held[1] = true;
		// The seek reached the TV even though the renderer was paused.
		assertTrue(TvJob.after(m).contains("soap Seek REL_TIME"));
		assertFalse("the UI thread waited for the paused renderer", held[0]);
		// A stop from the TV side must close the control screen.
		Host.tvControl("stop");
		host.until(pc3::isFinishing, 10000, "pc3::isFinishing");

		// Sent again; next, then Back within the switch's 1.2 s: the switch ends with the screen.
		TvJob.media(music, "beta.mp3", 5000);
		mp.findViewById(R.id.tcast).performClick();
		PlayControl_DlnaActivity pc4 = (PlayControl_DlnaActivity) opened(host, PlayControl_DlnaActivity.class);
		host.until(() -> pc4.Curtime > 0, 10000, "pc4.Curtime > 0");
		m = TvJob.mark();
		pc4.findViewById(R.id.next).performClick();
		// Back comes right after next, inside the 1.2 s delay.
		pc4.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.until(pc4::isDestroyed, 5000, "pc4::isDestroyed");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		TvJob.saw(host, "soap Stop", m, 5000);
		// Two more seconds, well past the delay, show that no new URI reached the TV after the
		// mark.
		host.run(2000);
		assertFalse("the next song went to the renderer after the screen ended", TvJob.after(m).contains("SetAVTransportURI"));
		host.close();
	}
}
