/*
 * Drives the app end to end against a TV process that Host starts once for the whole class. Each
 * share builds an ACTION_SEND intent and checks that the manifest routes it only to shareActivity.
 * It then opens that activity through the host and follows the player it hands off to. TvJob.mark
 * and TvJob.saw limit each check to TV log lines written after that step began, while Host.until
 * polls the phone's own state. The steps share one connection made at the start and must run in
 * order, since each one finishes its player before the next share opens.
 */
package com.ralsadex.multiscreen.mediashare;

import static com.ralsadex.multiscreen.mediashare.PlayOnTvJobTest.opened;
import static com.ralsadex.multiscreen.mediashare.PlayOnTvJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.picture_player.PicturePlayActivity;

/** Job 8: a picture, a song and a video shared in from another app play on the connected (private) TV. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
	/**
	 * tmp's root becomes the host's media root below, so the DCIM, Music and Movies folders made
	 * in it are what the media store lists.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public TemporaryFolder elsewhere = new TemporaryFolder(); // not in the media store

	@BeforeClass
	public static void tv() throws Exception {
		// 600000 ms is ten minutes, the total time both players are later expected to show, as
		// 10:00 for the song and 00:10:00 for the video.
		Host.tv("--duration-ms", "600000");
	}

	@AfterClass
	public static void tvOff() throws Exception {
		Host.tvStop();
	}

	@Test
	public void sharedMediaPlaysOnTheTv() throws Exception {
		File pic = TvJob.picture(tmp.newFolder("DCIM"), "sun.jpg", 64, 48, TvJob.color(0));
		File song = TvJob.media(tmp.newFolder("Music"), "alpha.mp3", 4000);
		File clip = TvJob.media(tmp.newFolder("Movies"), "clip.mp4", 6000);
		Host host = new Host().wifi("10.77.0.1").media(tmp.getRoot());
		// Allows up to 30 s for a TV of device type 0 to connect, then waits for the TV to log cmd
		// 189 so that every mark taken below falls after that line.
		TvJob.connect(host, 0, 30000);
		Host.tvSaw("cmd 189", 20000);

		// A gallery shares a picture by its media-store Uri.
		int m = TvJob.mark();
		// The mark taken just before makes the saw calls below match only what the TV logs for
		// this picture, not the connection lines above.
		shareActivity s = share(host, "image/jpeg", Uri.parse("content://media/external/images/media/1"));
		PicturePlayActivity pp = (PicturePlayActivity) opened(host, PicturePlayActivity.class);
		// The share screen must already be finishing once the picture player has opened.
		assertTrue(s.isFinishing());
		TvJob.saw(host, "cmd 133 \"Image\"", m, 10000);
		// The TV logs a 200 answer for /0.png, the first entry of the player's picture list.
		TvJob.saw(host, "/0.png 200", m, 10000);
		// sun.jpg is the only image under the media root, so the content Uri must resolve to its
		// absolute path in the static pics_path list.
		assertEquals(pic.getAbsolutePath(), PicturePlayActivity.pics_path.get(0));
		m = TvJob.mark();
		// Leaving the picture player through its on-screen back button must make the TV log cmd
		// 129.
		pp.findViewById(R.id.back_imageview).performClick();
		TvJob.saw(host, "cmd 129", m, 5000);

		// A player shares a song and a video by file Uri.
		m = TvJob.mark();
		s = share(host, "audio/mpeg", Uri.fromFile(song));
		PlayControl_Activity pc = (PlayControl_Activity) opened(host, PlayControl_Activity.class);
		// The song reaches the TV as a URL made of the host's wifi address, port 7983 and the
		// file's absolute path, followed by "->" fields; for the loose song below these fields
		// read Unknown->Unknown->gamma.mp3.
		TvJob.saw(host, "cmd 133 \"Audio\"\ncmd 134 \"http://10.77.0.1:7983" + song + "->", m, 5000);
		TvJob.saw(host, "GET " + song + " 200", m, 5000);
		// 10:00 matches the ten minutes the TV was started with, not the 4000-byte file.
		host.until(() -> text(pc, R.id.total_time).equals("10:00"), 10000, "text(pc, R.id.total_time).equals(\"10:00\")");
		assertEquals("alpha.mp3", text(pc, R.id.file_name));
		m = TvJob.mark();
		pc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TvJob.saw(host, "cmd 129", m, 5000);
		// s is reassigned later and a lambda needs an effectively final variable, so the current
		// share screen is copied into s2 for the wait.
		shareActivity s2 = s;
		// One back key on the control screen must close both the player and the share screen
		// behind it.
		host.until(() -> pc.isFinishing() && s2.isFinishing(), 5000, "pc.isFinishing() && s2.isFinishing()");

		// A song the media store does not list: no album or artist, its file name as title.
		File loose = TvJob.media(elsewhere.getRoot(), "gamma.mp3", 3000);
		m = TvJob.mark();
		// The share screen is not kept here; this step only checks the command the TV receives for
		// a song with no media-store entry.
		share(host, "audio/mpeg", Uri.fromFile(loose));
		PlayControl_Activity pl = (PlayControl_Activity) opened(host, PlayControl_Activity.class);
		TvJob.saw(host, "cmd 134 \"http://10.77.0.1:7983" + loose + "->Unknown->Unknown->gamma.mp3\"", m, 5000);
		m = TvJob.mark();
		pl.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TvJob.saw(host, "cmd 129", m, 5000);
		host.until(pl::isFinishing, 5000, "pl::isFinishing");

		m = TvJob.mark();
		s = share(host, "video/mp4", Uri.fromFile(clip));
		PlayControl_Activity pv = (PlayControl_Activity) opened(host, PlayControl_Activity.class);
		// Unlike the songs, the video's command ends right after the file path, with no "->"
		// fields.
		TvJob.saw(host, "cmd 133 \"Video\"\ncmd 134 \"http://10.77.0.1:7983" + clip + "\"", m, 5000);
		TvJob.saw(host, "GET " + clip + " 200", m, 5000);
		host.until(() -> text(pv, R.id.total_time).equals("00:10:00"), 10000, "text(pv, R.id.total_time).equals(\"00:10:00\")");
		// The exit comes from the TV's side, so the phone has to close the player and the share
		// screen on its own.
		Host.tvControl("exit");
		shareActivity s3 = s;
		host.until(() -> pv.isFinishing() && s3.isFinishing(), 10000, "pv.isFinishing() && s3.isFinishing()");
		host.close();
	}

	/** Another app's ACTION_SEND: the manifest routes it to shareActivity, which the host opens. */
	static shareActivity share(Host host, String mime, Uri uri) {
		Application app = RuntimeEnvironment.getApplication();
		Intent send = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri);
		List<ResolveInfo> to = app.getPackageManager().queryIntentActivities(send, 0);
		assertEquals(1, to.size());
		assertEquals(shareActivity.class.getName(), to.get(0).activityInfo.name);
		return host.open(shareActivity.class, send.setClassName(app, to.get(0).activityInfo.name));
	}
}
