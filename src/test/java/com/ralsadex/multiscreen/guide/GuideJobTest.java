/*
 * Walks through the WhatsNewActivity guide. swipe sends a quick five-event gesture and then runs
 * the looper and draws frames so MyScrollLayout's page animation finishes. dot finds the indicator
 * that is disabled, which marks the current page. The test swipes forward and back, then on to the
 * last page, checking the dot and the scroll offset each time. It then presses start and expects a
 * MainActivity intent with REORDER_TO_FRONT, a finishing guide, hidden pages and a live process.
 */
package com.ralsadex.multiscreen.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.MainActivity;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** Job 7, the guide: pages swipe, the dot follows, a start button brings the home screen back. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobTest {

	/** A quick swipe across the screen, right to left (next page) or left to right. */
	private static void swipe(WhatsNewActivity a, boolean next) {
		// The gesture and the frame bitmap both use the decor view's size, so the swipe spans the
		// real screen width.
		View root = a.getWindow().getDecorView();
		float w = root.getWidth();
		float y = root.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			// A forward swipe moves x through 0.8, 0.65, 0.5, 0.35 and 0.2 of the width, and a
			// back swipe runs the mirror image; 60% of the width in 40 ms counts as a fling.
			float x = next ? w * (0.8f - 0.15f * i) : w * (0.2f + 0.15f * i);
			// The first event is the down, the fifth is the up, and the three between are moves.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(t, t + i * 10, action, x, y, 0);
			a.dispatchTouchEvent(ev);
			ev.recycle();
		}
		// the frames that run the page's scroll animation
		Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// 50 steps of 20 ms give one second of looper time, with a draw after each step.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			root.draw(frame);
		}
	}

	/** The page whose dot is lit (the one disabled), -1 if not exactly one. */
	private static int dot(WhatsNewActivity a) {
		ViewGroup dots = a.findViewById(R.id.llayout);
		// Returns -1 when no dot is disabled and -2 once a second one is found, so only a single
		// disabled dot yields a page index.
		int lit = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (!dots.getChildAt(i).isEnabled()) {
				lit = lit == -1 ? i : -2;
			}
		}
		return lit;
	}

	@Test
	public void pagesSwipeDotFollowsStartGoesHome() throws Exception {
		Host host = new Host();
		WhatsNewActivity guide = host.open(WhatsNewActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		MyScrollLayout pages = guide.findViewById(R.id.ScrollLayout);
		assertEquals(0, dot(guide));
		swipe(guide, true);
		assertEquals(1, dot(guide));
		// One forward swipe scrolls exactly one page width.
		assertEquals(pages.getWidth(), pages.getScrollX());
		swipe(guide, false);
		assertEquals(0, dot(guide));
		// Starting from page 0, each pass moves one page forward until the last page, and the dot
		// must match each time.
		for (int i = 1; i < pages.getChildCount(); i++) {
			swipe(guide, true);
			assertEquals(i, dot(guide));
		}
		// The last page sits at (pages minus one) times the width; five pages of 480 would give
		// 1920.
		assertEquals((pages.getChildCount() - 1) * pages.getWidth(), pages.getScrollX());
		guide.findViewById(R.id.startBtn5).performClick();
		Intent home = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The flag is tested with a bit mask, since other flags may also be set.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(guide.isFinishing());
		assertEquals(View.GONE, pages.getVisibility());
		host.close();
		assertFalse("the guide's end leaves the home screen running", ShadowProcess.wasKilled(Process.myPid()));
	}
}
