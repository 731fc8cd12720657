/*
 * Drives a MultiDirectionSlidingDrawer under Robolectric with made-up touch events, then checks
 * where its handle ends up and the order in which the open, close and scroll listeners fire. build
 * adds a handle and a content child, finishes inflation by hand, measures and lays the drawer out
 * at 480x800, and attaches listeners that append to the shared events list. touch sends one event
 * at x 240. settle runs the main looper for a second so any drawer animation completes before the
 * asserts. Each test starts from the bottom-opening drawer made in setUp, and the last test
 * rebuilds it from XML attributes.
 */
package com.ralsadex.multiscreen.MultiDirection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralsadex.multiscreen.interactive.oversea.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiDirectionSlidingDrawerTest {

	private MultiDirectionSlidingDrawer drawer;
	private View handle;
	/**
	 * The listeners append short tags here in call order, and the tests compare the whole list as
	 * a string, so both the order and the count of callbacks matter.
	 */
	private final List<String> events = new ArrayList<String>();

	/** A 480x800 drawer opening from the bottom (the default), handle 100x40. */
	@Before
	public void setUp() {
		build(null);
	}

	/**
	 * With null attrs the drawer keeps its default direction. Both children are added before
	 * onFinishInflate, and the exact 480x800 measure and layout produce the handle positions the
	 * tests assert on.
	 */
	private void build(AttributeSet attrs) {
		Application app = RuntimeEnvironment.getApplication();
		drawer = new MultiDirectionSlidingDrawer(app, attrs);
		handle = new View(app);
		handle.setId(R.id.handle);
		FrameLayout content = new FrameLayout(app);
		content.setId(R.id.content);
		drawer.addView(handle, new ViewGroup.LayoutParams(100, 40));
		drawer.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// No layout inflater runs here, so this call is made directly, after both children exist.
		drawer.onFinishInflate();
		drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		drawer.layout(0, 0, 480, 800);
		drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				events.add("opened");
			}
		});
		drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				events.add("closed");
			}
		});
		drawer.setOnDrawerScrollListener(new MultiDirectionSlidingDrawer.OnDrawerScrollListener() {
			public void onScrollStarted() {
				events.add("scroll");
			}

			public void onScrollEnded() {
				events.add("end");
			}
		});
	}

	/**
	 * downTime stays fixed for the whole gesture while at advances, so the drawer sees one
	 * continuous gesture whose speed is set by the gaps between the at values.
	 */
	private void touch(int action, float y, long downTime, long at) {
		MotionEvent ev = MotionEvent.obtain(downTime, at, action, 240f, y, 0);
		drawer.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/**
	 * Robolectric runs every message due within the next second, including the drawer's animation
	 * steps.
	 */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void tapOnHandleOpensAndAnimateCloseCloses() {
		assertFalse(drawer.isOpened());
		// A closed bottom drawer puts the handle at the foot of the view: 800 minus the handle
		// height of 40 gives 760.
		assertEquals(760, handle.getTop());

		long t = SystemClock.uptimeMillis();
		// 780 lies inside the handle's 760 to 800 span, and an up 50 ms later with no move in
		// between acts as a tap.
		touch(MotionEvent.ACTION_DOWN, 780f, t, t);
		touch(MotionEvent.ACTION_UP, 780f, t, t + 50);
		settle();
		assertTrue(drawer.isOpened());
		assertEquals(0, handle.getTop());

		drawer.animateClose();
		settle();
		assertFalse(drawer.isOpened());
		assertEquals(760, handle.getTop());
		// Each animated change is wrapped in scroll and end before opened or closed is reported.
		assertEquals("[scroll, end, opened, scroll, end, closed]", events.toString());
	}

	@Test
	public void slowDragPastHalfwayOpensAndShortDragFallsBack() {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 780f, t, t);
		// Six moves of 100 px each, 200 ms apart, take the finger from 680 up to 180, slowly
		// enough that position rather than speed should decide the result.
		for (int i = 1; i <= 6; i++) {
			touch(MotionEvent.ACTION_MOVE, 780f - i * 100f, t, t + i * 200);
		}
		// The finger grabbed the handle 20 px below its top (780 against 760), so at y 180 the
		// handle top is 180 minus 20, which is 160.
		assertEquals(160, handle.getTop());
		touch(MotionEvent.ACTION_UP, 180f, t, t + 1400);
		settle();
		assertTrue(drawer.isOpened());

		// Dragged down a little only, the open drawer springs back open.
		t = SystemClock.uptimeMillis();
		// When open, the handle sits at 0 to 40, so y 20 grabs it.
		touch(MotionEvent.ACTION_DOWN, 20f, t, t);
		touch(MotionEvent.ACTION_MOVE, 80f, t, t + 300);
		touch(MotionEvent.ACTION_MOVE, 120f, t, t + 600);
		// The handle moved only 100 px down from 0 before release, and the drawer returns to fully
		// open.
		touch(MotionEvent.ACTION_UP, 120f, t, t + 900);
		settle();
		assertTrue(drawer.isOpened());
		assertEquals(0, handle.getTop());
		// The spring-back adds only scroll and end; neither opened nor closed is reported again.
		assertEquals("[scroll, end, opened, scroll, end]", events.toString());
	}

	@Test
	public void topToBottomDrawerFromXmlOpensWithAFlingDownwards() {
		events.clear();
		// topToBottom makes the closed handle start at the top, and the handle and content are
		// named by id through attributes here instead of being taken from the defaults.
		build(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.direction, "topToBottom")
				.addAttribute(R.attr.handle, "@id/handle")
				.addAttribute(R.attr.content, "@id/content").build());
		assertEquals(0, handle.getTop());

		long t = SystemClock.uptimeMillis();
		// Moves of 80 px every 10 ms make a fast downward fling; released at 200, the drawer still
		// runs on to fully open with the handle at 760.
		touch(MotionEvent.ACTION_DOWN, 20f, t, t);
		touch(MotionEvent.ACTION_MOVE, 100f, t, t + 10);
		touch(MotionEvent.ACTION_MOVE, 180f, t, t + 20);
		touch(MotionEvent.ACTION_UP, 200f, t, t + 30);
		settle();
		assertTrue(drawer.isOpened());
		assertEquals(760, handle.getTop());
		assertEquals("[scroll, end, opened]", events.toString());
	}
}
