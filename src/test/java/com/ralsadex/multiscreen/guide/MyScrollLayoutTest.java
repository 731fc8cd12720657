/*
 * Drives MyScrollLayout, a horizontal pager, with a made-up swipe and checks which page its
 * OnViewChangeListener reports. Three child views are added, and the pager is measured and laid
 * out at 480 by 800, so each page is 480 px wide. A down, two moves and an up then go through
 * dispatchTouchEvent, and the listener stores each position in a list that the assertion compares
 * as text.
 */
package com.ralsadex.multiscreen.guide;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyScrollLayoutTest {

	@Test
	public void flingToTheNextPageReportsThatPage() {
		Application app = RuntimeEnvironment.getApplication();
		MyScrollLayout pager = new MyScrollLayout(app, null);
		for (int i = 0; i < 3; i++) {
			pager.addView(new View(app));
		}
		// Measure and layout must run before any touch so the pager has a width; with 480 px
		// pages, half a page is 240 px, more than this swipe's 150 px.
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 800);
		final List<Integer> pages = new ArrayList<Integer>();
		pager.SetOnViewChangeListener(new OnViewChangeListener() {
			public void OnViewChange(int position) {
				pages.add(position);
			}
		});

		// A quick swipe of 150 px to the left: a fling, although short of half a page.
		long t = SystemClock.uptimeMillis();
		float[] xs = { 400f, 350f, 300f, 250f };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Events are 10 ms apart and x drops 50 px each step, so 150 px in 30 ms is about 5000
			// px per second, fast enough to count as a fling.
			MotionEvent ev = MotionEvent.obtain(t, t + i * 10, action, xs[i], 400f, 0);
			pager.dispatchTouchEvent(ev);
			ev.recycle();
		}
		// Exactly one report, of page 1; a report of page 0 or a second entry would fail the text
		// match.
		assertEquals("[1]", pages.toString());
	}
}
