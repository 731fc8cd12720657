/*
 * Lays out a handle and a content view along one axis and moves them together between a closed
 * position, where only the handle shows at the drawer's edge, and an open position near the far
 * edge. onMeasure sizes the content to fill what the handle and topOffset leave, and onLayout
 * places both views from mHandlePos. After that, dragging and animation only offset the views
 * through moveHandle, which clamps to the range between closedPos and openedPos. A gesture starts
 * in onInterceptTouchEvent on a down over the handle and continues in onTouchEvent. It ends in
 * animateTo, whose frames run on the main-looper Handler until finishAnimation commits mExpanded
 * and fires the listeners.
 */
package com.ralsadex.multiscreen.MultiDirection;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.ralsadex.multiscreen.interactive.oversea.R;

/**
 * A sliding drawer that opens from any side. It holds two children named by the attributes
 * handle and content (default R.id.handle and R.id.content). Closed, only the handle shows, at
 * the edge the drawer opens from; dragging the handle pulls the content after it, and a tap on
 * the handle opens or closes it.
 * <p>
 * Attributes (R.styleable.MultiDirectionSlidingDrawer): direction = rightToLeft (0),
 * bottomToTop (1, default), leftToRight (2) or topToBottom (3), the way the content moves while
 * opening; bottomOffset = how far the closed handle sits beyond its edge; topOffset = the gap left
 * at the far edge when open; allowSingleTap (default true) = a tap on the handle toggles;
 * animateOnClick (default true) = that toggle slides instead of jumping.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

	/**
	 * Direction codes as read from the direction attribute; the constructor folds them into
	 * mVertical and mInvert.
	 */
	private static final int DIRECTION_RIGHT_TO_LEFT = 0;
	private static final int DIRECTION_BOTTOM_TO_TOP = 1;
	private static final int DIRECTION_LEFT_TO_RIGHT = 2;
	private static final int DIRECTION_TOP_TO_BOTTOM = 3;

	/** Time for the whole travel; shorter moves take a part of it. */
	private static final int ANIMATION_DURATION = 250;
	/**
	 * Delay between animation frames in ms; it is also the shortest duration animateTo allows.
	 */
	private static final int ANIMATION_FRAME_DURATION = 16;

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	/**
	 * Calls that bracket any drag or slide; beginScroll and endScroll keep them paired through
	 * mScrolling.
	 */
	public interface OnDrawerScrollListener {
		void onScrollStarted();

		void onScrollEnded();
	}

	private final int mHandleId;
	private final int mContentId;
	/** Moves up/down (true) or left/right (false). */
	private final boolean mVertical;
	/** Opens towards the bottom or the right: the handle's coordinate grows while opening. */
	private final boolean mInvert;
	/**
	 * From bottomOffset, in whole pixels; closedPos pushes the handle this far past its edge.
	 */
	private final int mBottomOffset;
	/**
	 * From topOffset, in whole pixels; openedPos stops the handle this far from the far edge, and
	 * onMeasure takes it off the content's size.
	 */
	private final int mTopOffset;
	private final boolean mAllowSingleTap;
	private final boolean mAnimateOnClick;
	private final int mTouchSlop;
	/**
	 * Four times the platform's minimum fling speed, in pixels per second; a slower release
	 * settles by position instead of by direction.
	 */
	private final float mMinFlingVelocity;

	private View mHandle;
	private View mContent;

	/**
	 * The committed state; only finishAnimation changes it, and onLayout reads it to choose the
	 * rest position.
	 */
	private boolean mExpanded = false;
	/** Top (vertical) or left (horizontal) of the handle while dragged or animated. */
	private int mHandlePos;
	/**
	 * True from an intercepted down on the handle until up or cancel; while it is set, onLayout
	 * leaves mHandlePos alone.
	 */
	private boolean mTracking = false;
	/**
	 * Set once the pointer passes mTouchSlop; until then a release counts as a tap.
	 */
	private boolean mMoved = false;
	/**
	 * Whether onScrollStarted has been sent without its matching onScrollEnded yet.
	 */
	private boolean mScrolling = false;
	private float mDownCoord;
	/**
	 * The pointer coordinate minus the handle position at the down, so the handle keeps the same
	 * offset under the finger for the whole drag.
	 */
	private int mTouchDelta;
	/**
	 * Obtained on the first grab, then cleared and reused for each later one.
	 */
	private VelocityTracker mVelocityTracker;

	private boolean mAnimating = false;
	private boolean mAnimOpen;
	/**
	 * mAnimFrom is the handle position when the slide started; mAnimStart and mAnimDuration, in
	 * uptime ms, give the progress t.
	 */
	private int mAnimFrom;
	private long mAnimStart;
	private long mAnimDuration;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Rect mFrame = new Rect();

	private OnDrawerOpenListener mOnDrawerOpenListener;
	private OnDrawerCloseListener mOnDrawerCloseListener;
	private OnDrawerScrollListener mOnDrawerScrollListener;

	/**
	 * One frame eases the handle from mAnimFrom to the target with an ease-out curve and reposts
	 * itself until the duration has passed. For example, t = 0.5 gives done = 1 - 0.25 = 0.75, so
	 * a move from 0 to 400 puts the handle at 300 halfway through.
	 */
	private final Runnable mAnimationFrame = new Runnable() {
		public void run() {
			// A frame that runs after finishAnimation cleared the flag does nothing.
			if (!mAnimating) {
				return;
			}
			float t = (SystemClock.uptimeMillis() - mAnimStart) / (float) mAnimDuration;
			if (t >= 1f) {
				finishAnimation();
				return;
			}
			float done = 1f - (1f - t) * (1f - t);
			// The target is recomputed on every frame from the current size, so a size change
			// during a slide still ends at the rest position.
			int target = mAnimOpen ? openedPos() : closedPos();
			moveHandle(mAnimFrom + Math.round((target - mAnimFrom) * done));
			mHandler.postDelayed(this, ANIMATION_FRAME_DURATION);
		}
	};

	/**
	 * Reads the attributes once, truncating dimensions to whole pixels, and folds the direction
	 * into two flags that every position calculation uses. For example, bottomToTop (1) gives
	 * vertical and not inverted, while leftToRight (2) gives horizontal and inverted.
	 */
	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
		int direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction,
				DIRECTION_BOTTOM_TO_TOP);
		mHandleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, R.id.handle);
		mContentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, R.id.content);
		mBottomOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0f);
		mTopOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0f);
		mAllowSingleTap = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_allowSingleTap, true);
		mAnimateOnClick = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_animateOnClick, true);
		a.recycle();
		mVertical = direction == DIRECTION_BOTTOM_TO_TOP || direction == DIRECTION_TOP_TO_BOTTOM;
		mInvert = direction == DIRECTION_TOP_TO_BOTTOM || direction == DIRECTION_LEFT_TO_RIGHT;
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both children are found once inflation ends; layout and touch code use them without null
		// checks, so a missing id fails here. The content starts hidden because the drawer starts
		// closed.
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		if (mHandle == null) {
			throw new IllegalArgumentException("The handle attribute must refer to a child.");
		}
		if (mContent == null) {
			throw new IllegalArgumentException("The content attribute must refer to a child.");
		}
		mContent.setVisibility(View.INVISIBLE);
	}

	public View getHandle() {
		return mHandle;
	}

	public boolean isOpened() {
		return mExpanded;
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		mOnDrawerOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		mOnDrawerCloseListener = listener;
	}

	public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
		mOnDrawerScrollListener = listener;
	}

	/** Slides the drawer shut; onDrawerClosed follows when it gets there. */
	public void animateClose() {
		animateTo(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures the handle at most the drawer's size. The content gets exactly the drawer's
		// size across the axis, and along the moving axis whatever is left after the handle and
		// topOffset. For example, an 800 px tall vertical drawer with a 60 px handle and topOffset
		// 40 gives content 700 px tall. The drawer always takes the spec sizes, whatever the mode.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(mHandle, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		if (mVertical) {
			int contentHeight = Math.max(0, height - mHandle.getMeasuredHeight() - mTopOffset);
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
		} else {
			int contentWidth = Math.max(0, width - mHandle.getMeasuredWidth() - mTopOffset);
			mContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A layout pass during a drag or slide keeps mHandlePos, so the views are not snapped
		// back; otherwise the handle goes to the rest position for mExpanded.
		if (!mTracking && !mAnimating) {
			mHandlePos = mExpanded ? openedPos() : closedPos();
		}
		placeChildren();
	}

	/** The handle's top/left when closed. */
	private int closedPos() {
		// Example, vertical bottomToTop: height 800, handle 60 and bottomOffset 10 give 750, so 50
		// px of the handle show. The inverted directions give -10 at the top or left edge.
		if (mVertical) {
			return mInvert ? -mBottomOffset
					: getHeight() - mHandle.getMeasuredHeight() + mBottomOffset;
		}
		return mInvert ? -mBottomOffset : getWidth() - mHandle.getMeasuredWidth() + mBottomOffset;
	}

	/** The handle's top/left when open. */
	private int openedPos() {
		if (mVertical) {
			// Example with height 800, handle 60 and topOffset 40: bottomToTop opens to 40 and
			// topToBottom opens to 700.
			return mInvert ? getHeight() - mHandle.getMeasuredHeight() - mTopOffset : mTopOffset;
		}
		return mInvert ? getWidth() - mHandle.getMeasuredWidth() - mTopOffset : mTopOffset;
	}

	/**
	 * Lays both views out from mHandlePos, with the handle centered across the drawer. The content
	 * butts against the handle on the side of the closed edge, so it trails the handle while
	 * opening.
	 */
	private void placeChildren() {
		int hw = mHandle.getMeasuredWidth();
		int hh = mHandle.getMeasuredHeight();
		int cw = mContent.getMeasuredWidth();
		int ch = mContent.getMeasuredHeight();
		int pos = mHandlePos;
		if (mVertical) {
			int left = (getWidth() - hw) / 2;
			mHandle.layout(left, pos, left + hw, pos + hh);
			int contentTop = mInvert ? pos - ch : pos + hh;
			mContent.layout(0, contentTop, cw, contentTop + ch);
		} else {
			int top = (getHeight() - hh) / 2;
			mHandle.layout(pos, top, pos + hw, top + hh);
			int contentLeft = mInvert ? pos - cw : pos + hw;
			mContent.layout(contentLeft, 0, contentLeft + cw, ch);
		}
	}

	/**
	 * Moves handle and content by offsetting them, not by laying them out again, so the
	 * content's children keep the places they were given by hand.
	 */
	private void moveHandle(int pos) {
		int a = openedPos();
		int b = closedPos();
		// Clamps pos between the two rest positions, whichever of them is larger, so no drag or
		// frame can carry the handle past open or closed. For example, with opened 40 and closed
		// 750, a pos of 900 becomes 750.
		pos = Math.max(Math.min(a, b), Math.min(Math.max(a, b), pos));
		int delta = pos - mHandlePos;
		mHandlePos = pos;
		if (delta == 0) {
			return;
		}
		if (mVertical) {
			mHandle.offsetTopAndBottom(delta);
			mContent.offsetTopAndBottom(delta);
		} else {
			mHandle.offsetLeftAndRight(delta);
			mContent.offsetLeftAndRight(delta);
		}
		invalidate();
	}

	/**
	 * The pointer coordinate along the moving axis.
	 */
	private float coord(MotionEvent ev) {
		return mVertical ? ev.getY() : ev.getX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claims only a down that lands on the handle's hit rectangle while no slide runs; the
		// rest of that gesture then comes to onTouchEvent.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN || mAnimating) {
			return false;
		}
		mHandle.getHitRect(mFrame);
		if (!mFrame.contains((int) ev.getX(), (int) ev.getY())) {
			return false;
		}
		mTracking = true;
		mMoved = false;
		mDownCoord = coord(ev);
		mTouchDelta = (int) mDownCoord - mHandlePos;
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(ev);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a grab on the handle the event is not consumed, so touches elsewhere are not
		// handled here.
		if (!mTracking) {
			return false;
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The drag begins only once movement along the axis exceeds the slop; the content is
			// shown at that point because it stays invisible while closed.
			if (!mMoved && Math.abs(coord(ev) - mDownCoord) > mTouchSlop) {
				mMoved = true;
				mContent.setVisibility(View.VISIBLE);
				beginScroll();
			}
			if (mMoved) {
				// mTouchDelta keeps the grab point fixed under the finger, and moveHandle clamps
				// the result.
				moveHandle((int) coord(ev) - mTouchDelta);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			// A release without movement is a tap that toggles, sliding or jumping as
			// animateOnClick says; a cancel without movement does nothing.
			if (!mMoved) {
				if (mAllowSingleTap && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					if (mAnimateOnClick) {
						animateTo(!mExpanded);
					} else {
						// The jump path fills in the animation fields directly, so finishAnimation
						// can commit the toggle without running any frames.
						mAnimFrom = mHandlePos;
						mAnimOpen = !mExpanded;
						mAnimating = true;
						finishAnimation();
					}
				}
				break;
			}
			// Velocity in pixels per second along the moving axis.
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVertical ? mVelocityTracker.getYVelocity()
					: mVelocityTracker.getXVelocity();
			boolean open;
			// A fast release decides by direction: opening moves toward smaller coordinates unless
			// inverted, so an upward (negative) fling opens a bottomToTop drawer. A slow release
			// settles at whichever rest position is nearer.
			if (Math.abs(velocity) >= mMinFlingVelocity) {
				open = (velocity > 0) == mInvert;
			} else {
				open = Math.abs(mHandlePos - openedPos()) < Math.abs(mHandlePos - closedPos());
			}
			animateTo(open);
			break;
		}
		return true;
	}

	private void animateTo(boolean open) {
		// Drops any queued frames first, so only one slide runs at a time. The duration scales
		// with the share of the full travel that is left. For example, travel 710 and distance 355
		// give 125 ms, and a tiny move still gets at least one frame time.
		mHandler.removeCallbacks(mAnimationFrame);
		mAnimOpen = open;
		mAnimFrom = mHandlePos;
		mAnimating = true;
		int travel = Math.abs(openedPos() - closedPos());
		int distance = Math.abs((open ? openedPos() : closedPos()) - mHandlePos);
		// Before the first layout, with no travel, or with nothing left to move, the state is
		// committed at once without any frames.
		if (getWidth() == 0 || getHeight() == 0 || travel == 0 || distance == 0) {
			finishAnimation();
			return;
		}
		mContent.setVisibility(View.VISIBLE);
		beginScroll();
		mAnimStart = SystemClock.uptimeMillis();
		mAnimDuration = Math.max(ANIMATION_FRAME_DURATION,
				(long) ANIMATION_DURATION * distance / travel);
		mHandler.post(mAnimationFrame);
	}

	private void finishAnimation() {
		// Commits mAnimOpen, snaps the handle to the exact rest position, hides the content when
		// closed and closes the scroll bracket. It fires open or close only when the state
		// actually changed, so a slide back to where it started notifies no one.
		mHandler.removeCallbacks(mAnimationFrame);
		mAnimating = false;
		boolean wasOpen = mExpanded;
		mExpanded = mAnimOpen;
		moveHandle(mExpanded ? openedPos() : closedPos());
		mContent.setVisibility(mExpanded ? View.VISIBLE : View.INVISIBLE);
		endScroll();
		if (mExpanded && !wasOpen && mOnDrawerOpenListener != null) {
			mOnDrawerOpenListener.onDrawerOpened();
		} else if (!mExpanded && wasOpen && mOnDrawerCloseListener != null) {
			mOnDrawerCloseListener.onDrawerClosed();
		}
	}

	private void beginScroll() {
		if (!mScrolling) {
			mScrolling = true;
			if (mOnDrawerScrollListener != null) {
				mOnDrawerScrollListener.onScrollStarted();
			}
		}
	}

	private void endScroll() {
		if (mScrolling) {
			mScrolling = false;
			if (mOnDrawerScrollListener != null) {
				mOnDrawerScrollListener.onScrollEnded();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops pending frames and commits any slide in progress, so no runnable outlives the view
		// and the listeners still hear the end state.
		mHandler.removeCallbacks(mAnimationFrame);
		if (mAnimating) {
			finishAnimation();
		}
		super.onDetachedFromWindow();
	}
}
