/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which
 * no package registry serves. Only what the app calls: a FrameLayout that holds the menu layout
 * behind the activity's content; toggle() slides the content aside to show the menu or back to
 * hide it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu is on the left: the content slides right to show it. */
	public static final int LEFT = 0;

	/** A horizontal swipe anywhere on the content opens or closes the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/** attachToActivity puts the activity's content view (not its whole window) above the menu. */
	public static final int SLIDING_CONTENT = 1;

	private static final int SLIDE_DURATION = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mMode = LEFT;
	private int mTouchModeAbove = -1;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable;
	private int mBehindOffset = 0;
	private float mFadeDegree = 0f;
	private boolean mMenuShowing = false;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping = false;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.INVISIBLE);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setMode(int mode) {
		mMode = mode;
		requestLayout();
	}

	/**
	 * Only TOUCHMODE_FULLSCREEN turns swiping on in this stub; any other mode, such as
	 * TOUCHMODE_MARGIN, leaves no swipe at all, while the library's margin mode opens the menu
	 * from a swipe at the screen edge.
	 */
	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** How much of the content stays in view while the menu shows. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	/** How much the menu is darkened while it is closed (0 = not at all, 1 = black). */
	public void setFadeDegree(float degree) {
		// The faded alpha here applies only while the menu is closed and invisible, so no fade is
		// ever seen; the library darkens the menu by this degree as it slides in and out.
		mFadeDegree = degree;
		updateBehind();
	}

	/** Moves the activity's content into this view and puts this view in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored: the content view always moves, whereas the library's
		// SLIDING_WINDOW slides the whole window, title bar included.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View content = contentParent.getChildAt(0);
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			contentParent.removeViewAt(0);
			mAbove.addView(content, lp != null ? lp
					: new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout behind the content. */
	public void setMenu(int layoutRes) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, mBehind, true);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/** Shows the menu if hidden, hides it if shown. */
	public void toggle() {
		mMenuShowing = !mMenuShowing;
		updateBehind();
		mAbove.animate().translationX(contentOffset()).setDuration(SLIDE_DURATION).start();
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private int contentOffset() {
		if (!mMenuShowing) {
			return 0;
		}
		return mMode == LEFT ? menuWidth() : -menuWidth();
	}

	private void updateBehind() {
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		mBehind.setAlpha(mMenuShowing ? 1f : 1f - mFadeDegree);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = menuWidth();
		if (mMode == LEFT) {
			mBehind.layout(0, 0, width, bottom - top);
		} else {
			mBehind.layout(right - left - width, 0, right - left, bottom - top);
		}
		if (changed) {
			mAbove.animate().cancel();
			mAbove.setTranslationX(contentOffset());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadowDrawable != null && mShadowWidth > 0) {
			int edge = (int) (mAbove.getLeft() + mAbove.getTranslationX());
			if (mMode == LEFT) {
				mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			} else {
				edge += mAbove.getWidth();
				mShadowDrawable.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			}
			mShadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			// While the menu shows, a touch on the slid content closes it.
			return mMenuShowing && overContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			if (mTouchModeAbove == TOUCHMODE_FULLSCREEN && !mSwiping) {
				float dx = ev.getX() - mDownX;
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
					mSwiping = true;
				}
			}
			return mSwiping;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - mDownX;
			if (mSwiping) {
				boolean open = mMode == LEFT ? dx > 0 : dx < 0;
				if (open != mMenuShowing) {
					toggle();
				}
			} else if (mMenuShowing && overContent(ev.getX())) {
				toggle();
			}
			mSwiping = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mSwiping = false;
			return true;
		default:
			return true;
		}
	}

	private boolean overContent(float x) {
		float left = mAbove.getLeft() + mAbove.getTranslationX();
		return x >= left && x < left + mAbove.getWidth();
	}
}
