/*
 * Checks that Back from inside a folder that was off screen in the picture folder grid brings the
 * grid back with that folder visible and the activity at FOLDER_LAYER. Fifteen one-picture folders
 * go into external storage, then MediaShareActivity is opened. The test clicks the last folder,
 * waits for its single picture, sends Back and checks the visible range. The grid helper idles the
 * main looper briefly on every call, so each until condition lets queued UI work run before it
 * reads the frame.
 */
package com.ralsadex.multiscreen.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back from a folder far down the folder grid shows the grid at that folder again. */
@RunWith(RobolectricTestRunner.class)
public class FolderGridReturnTest {
	private Host host;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void backReturnsToTheFolderLeft() throws Exception {
		String[] pics = new String[15];
		for (int i = 0; i < pics.length; i++) {
			pics[i] = "Pictures/f" + i + "/p.png";
		}
		Host.put(Environment.getExternalStorageDirectory(), pics);
		host = new Host().wifi(null).media(Environment.getExternalStorageDirectory());
		MediaShareActivity share = host.open(MediaShareActivity.class, new Intent());
		FrameLayout pictures = (FrameLayout) share.findViewById(R.id.framelayoutpicturecontent);
		host.until(() -> grid(pictures) != null && grid(pictures).getCount() == 15 && grid(pictures).getChildCount() > 0, 10000, "15 folders shown");
		AbsListView folders = grid(pictures);
		// Guards the premise: if all 15 folders fitted on screen, position 14 would be visible
		// anyway and the final check would prove nothing.
		assertTrue(folders.getLastVisiblePosition() < 14);

		// The click goes by position with a null view, so the folder does not need a laid-out
		// child.
		folders.performItemClick(null, 14, 14);
		host.until(() -> grid(pictures).getCount() == 1 && grid(pictures).getChildCount() == 1, 10000, "the folder's picture");
		share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.until(() -> grid(pictures).getCount() == 15 && grid(pictures).getChildCount() > 0, 10000, "the folders again");
		AbsListView again = grid(pictures);
		assertTrue(again.getFirstVisiblePosition() + ".." + again.getLastVisiblePosition(),
				again.getFirstVisiblePosition() <= 14 && 14 <= again.getLastVisiblePosition());
		assertEquals(MediaShareActivity.FOLDER_LAYER, MediaShareActivity.worklayer);
	}

	private static AbsListView grid(FrameLayout frame) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// The frame counts as showing a grid only when it has exactly one child; any other child
		// count returns null, so the until conditions keep waiting.
		return frame.getChildCount() == 1 ? (AbsListView) frame.getChildAt(0) : null;
	}
}
