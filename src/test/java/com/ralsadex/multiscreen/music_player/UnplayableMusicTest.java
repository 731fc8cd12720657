/*
 * Puts an mp3 and a wav into Music on storage and makes Robolectric's MediaPlayer throw an
 * IOException for the mp3's path as a data source. It then taps each song in the media-share music
 * list. The wav must be turned away before any player opens. The mp3 must open the player, show a
 * toast and keep the play icon.
 */
package com.ralsadex.multiscreen.music_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.mediashare.MediaShareActivity;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Songs the phone cannot play: a type the list refuses, and a file the player fails on. */
@RunWith(RobolectricTestRunner.class)
public class UnplayableMusicTest {
	private Host host;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void refusedTypeStaysInTheListAndABrokenSongSaysSo() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		Host.put(sd, "Music/broken.mp3", "Music/tune.wav");
		// The exception is keyed by the file path the player will be given, and it is registered
		// before the host starts and before any song is tapped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(new File(sd, "Music/broken.mp3").getPath()), new IOException("bad header"));
		host = new Host().wifi(null).media(sd);
		MediaShareActivity share = host.open(MediaShareActivity.class, new Intent());
		host.until(() -> MediaShareActivity.lm != null, 10000, "media loaded");
		MediaShareActivity.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
		ListView songs = (ListView) share.findViewById(R.id.drag_listview);
		// The refused wav still appears as a row, so the list holds two.
		host.until(() -> songs.getChildCount() == 2, 5000, "2 songs");

		// Only mp3 and wma are played: the wav gets a word and no player.
		songs.performItemClick(songs.getChildAt(1), 1, 1);
		// 200 ms lets the toast post before it is read.
		host.run(200);
		assertEquals("This file type is not supported.", ShadowToast.getTextOfLatestToast());
		// The static context still being null shows that no music player was started for the wav.
		assertNull(MusicPlayerActivity.context);

		// The player opens on the broken song, says it cannot play it, and offers play.
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		MusicPlayerActivity player = (MusicPlayerActivity) host.until(() -> MusicPlayerActivity.context != null, 5000, "music player").get(0);
		assertEquals("The file cannot be played.", ShadowToast.getTextOfLatestToast());
		// The name label shows the file name without its ".mp3" extension.
		assertEquals("broken", ((TextView) player.findViewById(R.id.file_name)).getText().toString());
		// The play icon, rather than stop_image_bg, shows that the player did not enter its
		// playing state.
		assertEquals(R.drawable.play_image_bg, shadowOf(((ImageView) player.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
	}
}
