package com.ralsadex.multiscreen.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: browsing the phone's pictures, music and videos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaShareActivityTest {
	private Host host;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void browseTheThreeTabs() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		Host.put(sd, "DCIM/Camera/a.jpg", "DCIM/Camera/b.png", "Pictures/Shots/c.jpg", "Music/first.mp3",
				"Music/second.mp3", "Movies/clip1.mp4", "Movies/clip2.mp4");
		host = new Host().wifi(null).media(sd);
		final MediaShareActivity share = host.open(MediaShareActivity.class, new Intent());
		assertEquals(3, MediaShareActivity.tabHost.getTabWidget().getTabCount());

		// Picture folders: thumbnail, name and count.
		final FrameLayout pictures = (FrameLayout) share.findViewById(R.id.framelayoutpicturecontent);
		host.until(() -> shown(pictures).size() == 2 && thumbnails(pictures) == 2, 10000, "2 folders with thumbnails");
		assertEquals("[Camera-(2), Shots-(1)]", sorted(shown(pictures)));

		// A folder opens its pictures (the newest first).
		AbsListView folders = (AbsListView) pictures.getChildAt(0);
		int camera = shown(folders.getChildAt(0)).contains("Camera-(2)") ? 0 : 1;
		folders.performItemClick(folders.getChildAt(camera), camera, camera);
		host.until(() -> pictures.getChildCount() == 1 && ((AbsListView) pictures.getChildAt(0)).getChildCount() == 2
				&& thumbnails(pictures) == 2, 10000, "the folder's 2 pictures");
		assertEquals(MediaShareActivity.FILE_LAYER, MediaShareActivity.worklayer);
		assertEquals(new File(sd, "DCIM/Camera/b.png").getPath(), MediaShareActivity.totalFile.get(0));

		// Back returns to the folders.
		share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.until(() -> shown(pictures).size() == 2 && thumbnails(pictures) == 2, 10000, "the folders again");
		assertEquals("[Camera-(2), Shots-(1)]", sorted(shown(pictures)));
		assertFalse(share.isFinishing());

		// The music list: name and singer.
		MediaShareActivity.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
		final FrameLayout music = (FrameLayout) share.findViewById(R.id.framelayoutmusiccontent);
		host.until(() -> shown(music).size() == 4, 5000, "2 songs");
		assertEquals("[first, Stand-in Artist, second, Stand-in Artist]", shown(music).toString());

		// The video grid: default thumbnail and file name.
		MediaShareActivity.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
		final FrameLayout videos = (FrameLayout) share.findViewById(R.id.framelayoutvideocontent);
		host.until(() -> shown(videos).size() == 2, 5000, "2 videos");
		assertEquals("[clip1.mp4, clip2.mp4]", shown(videos).toString());
		assertEquals(2, thumbnails(videos));
	}

	/** The visible texts under v, in layout order. */
	private static List<String> shown(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		List<String> out = new ArrayList<>();
		collect(v, out, null);
		return out;
	}

	/** How many pictures under v show a live bitmap. */
	private static int thumbnails(View v) {
		List<ImageView> images = new ArrayList<>();
		collect(v, null, images);
		int n = 0;
		for (ImageView i : images) {
			if (i.getId() == R.id.item_image && i.getDrawable() instanceof BitmapDrawable
					&& !((BitmapDrawable) i.getDrawable()).getBitmap().isRecycled()) {
				n++;
			}
		}
		return n;
	}

	private static void collect(View v, List<String> texts, List<ImageView> images) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && texts != null && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ImageView && images != null) {
			images.add((ImageView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts, images);
			}
		}
	}

	private static String sorted(List<String> l) {
		java.util.Collections.sort(l);
		return l.toString();
	}
}
