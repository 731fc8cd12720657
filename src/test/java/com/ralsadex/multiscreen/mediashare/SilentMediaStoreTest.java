/*
 * Opens the media-share screen on a host that has no wifi and no media root. It checks that the
 * search's dialog still hides, and that the picture grid, music list and video grid each hold zero
 * items. The screen must not close over the empty result. tearDown closes the host even when an
 * assertion fails.
 */
package com.ralsadex.multiscreen.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A phone whose media store does not answer: the search ends and the tabs stay empty. */
@RunWith(RobolectricTestRunner.class)
public class SilentMediaStoreTest {
	private Host host;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void searchEndsWithEmptyTabs() throws Exception {
		host = new Host().wifi(null);
		MediaShareActivity share = host.open(MediaShareActivity.class, new Intent());
		// The latest dialog hiding is the only signal the test has that the search finished; it
		// gives up after 10 s.
		host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000, "the search ends");
		FrameLayout pictures = (FrameLayout) share.findViewById(R.id.framelayoutpicturecontent);
		assertEquals(0, ((AbsListView) pictures.getChildAt(0)).getCount());
		// Tab 1 shows drag_listview and tab 2 shows drag_gridview; clicking each tab first makes
		// its view the one looked up.
		MediaShareActivity.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals(0, ((AbsListView) share.findViewById(R.id.drag_listview)).getCount());
		MediaShareActivity.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(0, ((AbsListView) share.findViewById(R.id.drag_gridview)).getCount());
		assertFalse(share.isFinishing());
	}
}
