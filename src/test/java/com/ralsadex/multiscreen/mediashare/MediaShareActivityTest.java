/*
 * Drives MediaShareActivity under Robolectric with native graphics. It checks that pictures, music
 * and videos from storage appear in the three tabs, and that a folder opens and Back returns. It
 * also checks that the folder grid survives a tab switch during thumbnail loading and a folder
 * missing from the image list. Each case seeds files under a storage root, starts a Host on it and
 * polls with host.until. The shown, thumbnails and collect helpers walk the visible views to read
 * texts and count live bitmaps. Static state on MediaShareActivity and MainActivity is cleared
 * after each case.
 */
package com.ralsadex.multiscreen.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.MainActivity;
import com.ralsadex.multiscreen.interactive.oversea.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: browsing the phone's pictures, music and videos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaShareActivityTest {
	private Host host;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
		MainActivity.lm = null; // each case lists its own files
		// tabHost is static, and the first test waits for it to become non-null, so a value left
		// from an earlier case would end that wait at once.
		MediaShareActivity.tabHost = null;
	}

	@Test
	public void browseTheThreeTabs() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		Host.put(sd, "DCIM/Camera/a.jpg", "DCIM/Camera/b.png", "Pictures/Shots/c.jpg", "Music/first.mp3",
				"Music/second.mp3", "Movies/clip1.mp4", "Movies/clip2.mp4");
		host = new Host().wifi(null).media(sd);
		MainActivity home = host.open(MainActivity.class, new Intent());
		GridView grid = home.findViewById(R.id.gridView1);
		grid.performItemClick(grid.getChildAt(0), 0, 0); // the Media share tile
		// The first activity in the list returned by until is taken as the share screen once the
		// static tabHost is set.
		final MediaShareActivity share = (MediaShareActivity) host.until(() -> MediaShareActivity.tabHost != null, 5000, "media share").get(0);
		// Three tabs side by side, sharing the strip.
		TabWidget tabs = MediaShareActivity.tabHost.getTabWidget();
		assertEquals(3, tabs.getTabCount());
		for (int i = 0; i < 3; i++) {
			// Each tab must be a third of the strip wide and start at i thirds, within 2 pixels;
			// for example, a 720-pixel strip gives 240-wide tabs at 0, 240 and 480.
			assertEquals(tabs.getWidth() / 3f, tabs.getChildTabViewAt(i).getWidth(), 2);
			assertEquals(i * tabs.getWidth() / 3f, tabs.getChildTabViewAt(i).getLeft(), 2);
		}

		// Picture folders: thumbnail, name and count.
		final FrameLayout pictures = (FrameLayout) share.findViewById(R.id.framelayoutpicturecontent);
		host.until(() -> shown(pictures).size() == 2 && thumbnails(pictures) == 2, 10000, "2 folders with thumbnails");
		// The list is sorted because folder order is not asserted; the number in parentheses is
		// how many pictures the folder holds (DCIM/Camera has two, Pictures/Shots one).
		assertEquals("[Camera-(2), Shots-(1)]", sorted(shown(pictures)));

		// A folder opens its pictures (the newest first).
		AbsListView folders = (AbsListView) pictures.getChildAt(0);
		// Finds which grid position holds Camera instead of assuming an order.
		int camera = shown(folders.getChildAt(0)).contains("Camera-(2)") ? 0 : 1;
		folders.performItemClick(folders.getChildAt(camera), camera, camera);
		host.until(() -> pictures.getChildCount() == 1 && ((AbsListView) pictures.getChildAt(0)).getChildCount() == 2
				&& thumbnails(pictures) == 2, 10000, "the folder's 2 pictures");
		assertEquals(MediaShareActivity.FILE_LAYER, MediaShareActivity.worklayer);
		// The static totalFile list must start with b.png, matching the newest-first order this
		// step expects.
		assertEquals(new File(sd, "DCIM/Camera/b.png").getPath(), MediaShareActivity.totalFile.get(0));

		// Back returns to the folders.
		share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.until(() -> shown(pictures).size() == 2 && thumbnails(pictures) == 2, 10000, "the folders again");
		assertEquals("[Camera-(2), Shots-(1)]", sorted(shown(pictures)));
		// At the file layer, Back goes up to the folder layer instead of closing the activity.
		assertFalse(share.isFinishing());

		// The music list: name and singer.
		tap(share, tabs.getChildTabViewAt(1));
		assertEquals(1, MediaShareActivity.tabHost.getCurrentTab());
		final FrameLayout music = (FrameLayout) share.findViewById(R.id.framelayoutmusiccontent);
		// Two songs give four texts, because each row shows a title and a singer.
		host.until(() -> shown(music).size() == 4, 5000, "2 songs");
		assertEquals("[first, Stand-in Artist, second, Stand-in Artist]", shown(music).toString());

		// The video grid: default thumbnail and file name.
		tap(share, tabs.getChildTabViewAt(2));
		assertEquals(2, MediaShareActivity.tabHost.getCurrentTab());
		final FrameLayout videos = (FrameLayout) share.findViewById(R.id.framelayoutvideocontent);
		host.until(() -> shown(videos).size() == 2, 5000, "2 videos");
		assertEquals("[clip1.mp4, clip2.mp4]", shown(videos).toString());
		assertEquals(2, thumbnails(videos));
	}

	/** Tabs switched while the folder thumbnails load; then a folder missing from the image list. */
	@Test
	public void foldersWhileThumbnailsLoad() throws Exception {
		// Eight 1600-pixel pictures go into eight folders; the check below needs fewer than eight
		// thumbnails to be ready when the grid first appears.
		for (int i = 0; i < 8; i++) {
			TvJob.picture(new File(tmp.getRoot(), "f" + i), "p.png", 1600, 1600, TvJob.color(i));
		}
		host = new Host().wifi(null).media(tmp.getRoot());
		MediaShareActivity share = host.open(MediaShareActivity.class, new Intent());
		FrameLayout pictures = (FrameLayout) share.findViewById(R.id.framelayoutpicturecontent);
		while (pictures.getChildCount() == 0) { // then the grid is up and its thumbnail thread started
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// imagefolder_list grows as thumbnails load, so a size below 8 shows loading is still
		// under way when the tabs are switched.
		assertTrue(MediaShareActivity.imagefolder_list.size() < 8);
		// Leaving the picture tab and coming back mid-load must neither lose nor duplicate
		// folders: after loading and a further 2 seconds the count must be exactly 8.
		MediaShareActivity.tabHost.setCurrentTab(1);
		MediaShareActivity.tabHost.setCurrentTab(0);
		host.until(() -> MediaShareActivity.imagefolder_list.size() >= 8, 20000, "8 thumbnails");
		host.run(2000);
		assertEquals(8, MediaShareActivity.imagefolder_list.size());

		AbsListView folders = (AbsListView) pictures.getChildAt(0);
		// Removes the first folder's adapter item from the loaded image list, so clicking that
		// folder finds no data.
		MediaShareActivity.lm.getImagelist().remove(folders.getAdapter().getItem(0));
		folders.performItemClick(null, 0, 0);
		// Clicking the missing folder must close the loading dialog and show the loaddata_error
		// toast.
		host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000, "the dialog closed");
		assertEquals(share.getString(R.string.loaddata_error), ShadowToast.getTextOfLatestToast());
	}

	/** A finger down and up on the middle of v, through the window. */
	private static void tap(MediaShareActivity a, View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Both events share the down time t and hit the centre of v in window coordinates, so the
		// decor view dispatches them as one tap on whatever lies there.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
			a.getWindow().getDecorView().dispatchTouchEvent(e);
			e.recycle();
		}
		// Idles the main looper so the work triggered by the tap runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts under v, in layout order. */
	private static List<String> shown(View v) {
		// Lets 20 ms of main-looper work run first, so each poll sees the latest adapter output.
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
			// Only item_image views count, and only when they hold a BitmapDrawable whose bitmap
			// is not recycled; other drawables and freed bitmaps are skipped.
			if (i.getId() == R.id.item_image && i.getDrawable() instanceof BitmapDrawable
					&& !((BitmapDrawable) i.getDrawable()).getBitmap().isRecycled()) {
				n++;
			}
		}
		return n;
	}

	private static void collect(View v, List<String> texts, List<ImageView> images) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, and either list may be null to collect only the other kind.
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
		// Sorts the given list in place before printing it.
		java.util.Collections.sort(l);
		return l.toString();
	}
}
