/*
 * Lays its children side by side, each the full size of the layout, and pages between them by
 * scrolling. onInterceptTouchEvent claims a gesture once it is a mostly horizontal move past the
 * touch slop. onTouchEvent then scrolls with the finger, tracks velocity and, on release, picks a
 * page through snapToScreen. snapToScreen starts a Scroller animation that computeScroll plays
 * back frame by frame. mCurScreen is the page the layout rests on, and onLayout restores it after
 * a size change.
 */
package com.ralsadex.multiscreen.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child fills the layout and sits one width right of the previous one.
 * A drag moves the pages with the finger; on release the layout snaps to the next or previous
 * page (a fling, or a drag past half a page) or back, and reports the page it snaps to.
 */
public class MyScrollLayout extends ViewGroup {

	/** Set when the user drags left on the last page (there is no page to go to). */
	public static boolean LastPageLeftMove = false;

	/**
	 * The fling threshold is in dp per second; the constructor scales it to pixels, so with
	 * density 2.0 it becomes 1200 px/s.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private final float mSnapVelocity;
	/**
	 * Obtained on the first touch event of a gesture and recycled on release.
	 */
	private VelocityTracker mVelocityTracker;
	private int mCurScreen = 0;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mDragging = false;
	private OnViewChangeListener mOnViewChangeListener;

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mSnapVelocity = SNAP_VELOCITY * context.getResources().getDisplayMetrics().density;
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is forced to exactly the layout's size, so one page is exactly one
			// layout width; the scroll arithmetic relies on that.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int w = child.getMeasuredWidth();
				child.layout(left, 0, left + w, child.getMeasuredHeight());
				left += w;
			}
		}
		// After a resize the old scroll offset no longer lines up with a page, so the view jumps
		// straight to the current page unless an animation is still running.
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurScreen * getWidth(), 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A touch that lands while a snap is still animating is taken at once, so a moving
			// page can be caught mid-flight.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			// Only a move wider than the slop and more horizontal than vertical starts a drag;
			// vertical moves stay with the children.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive deltaX means the finger moved left, which scrolls toward later pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			if (deltaX > 0 && mCurScreen == getChildCount() - 1) {
				LastPageLeftMove = true;
			}
			int maxX = (getChildCount() - 1) * getWidth();
			// The scroll is clamped to [0, maxX]: with 3 pages of width 480, maxX is 960, so
			// neither end can be dragged past.
			int newX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// A positive velocity is a rightward fling and goes back a page. With density 2, a
			// 1500 px/s fling from page 2 snaps to page 1. Slower releases go to the nearest page.
			if (velocityX > mSnapVelocity && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -mSnapVelocity && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToDestination() {
		int width = getWidth();
		// Rounds the scroll position to the nearest page: width 480 and scrollX 700 give (700 +
		// 240) / 480 = 1. A width of 0 (not yet laid out) keeps the current page.
		snapToScreen(width == 0 ? mCurScreen : (getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int whichScreen) {
		// Clamped so that an out-of-range index still lands on a real page.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration is twice the distance in ms, capped at 600: a 100 px snap takes 200 ms,
			// and a 480 px page takes 600 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
			invalidate();
		}
		// The listener is told only when the page actually changes, not when the layout springs
		// back to the same page.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
	}
}
