/*
 * Turns touches on the TV picture into remote-control codes. onTouchEvent first feeds every event
 * to a GestureDetector, which reports taps, double taps and long presses. It then drives the
 * mState machine: PRESSED leads to SCROLL, or through a long press to HOLD and HOLD_MOVE, while a
 * second finger leads to MULTI and then DONE. Each move is handled according to the current state.
 * All codes leave through the two send methods, which look up VideoPlayerActivity.rcc at each call
 * and only log when it is null.
 */
package com.ralsadex.multiscreen.tvreturn.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.ralsadex.multiscreen.tvreturn.Constant;
import com.ralsadex.multiscreen.tvreturn.RemoteControlCommandByUDP;
import com.ralsadex.multiscreen.tvreturn.VideoPlayerActivity;

/**
 * The touch surface over the TV's picture. Gestures go to VideoPlayerActivity.rcc with the codes of
 * tvreturn.Constant, in this view's coordinates (rcc maps them to the TV's picture):
 * - a tap TAP, a double tap DOUBLE_TAP, a long press LONG_PRESS, each at the finger;
 * - a one-finger drag is a scroll: SCROLL_START at the down point, then UP/DOWN/LEFT/RIGHT (the way the
 *   finger went) for every scroll step of travel, SCROLL_END where the finger lifts;
 * - a drag after a long press moves the TV's pointer: MULTITOUCH_POINTER0_START at the pressed point,
 *   MULTITOUCH_POINTER0_MOVE for each move, MULTITOUCH_POINTER0_STOP where the finger lifts;
 * - two fingers (the one-finger gesture ends first): MULTITOUCH_POINTER1_START when the second goes
 *   down, then for each move SCALE when the distance between them changed by the touch slop since the
 *   last SCALE (a pinch; rcc.setScaleState gets the factor since the start) or else
 *   MULTITOUCH_POINTER1_MOVE, and MULTITOUCH_POINTER1_STOP when either lifts; all with both points.
 *   Nothing more is sent until every finger is up.
 */
public class ImageViewTouch extends ImageView {
	public static final String TAG = "tvreturn/ImageViewTouch";

	private static final int NONE = 0; // no finger
	private static final int PRESSED = 1; // one finger down, not moved
	private static final int SCROLL = 2;
	private static final int HOLD = 3; // long press, not moved since
	private static final int HOLD_MOVE = 4;
	private static final int MULTI = 5;
	private static final int DONE = 6; // two-finger gesture over, fingers still down
	/**
	 * A scroll step of 48 dp; at a density of 2.0 that is 96 pixels.
	 */
	private static final float SCROLL_STEP_DP = 48f;

	private GestureDetector mGestureDetector;
	private int mTouchSlop;
	private float mScrollStep;
	private int mState = NONE;
	private float mDownX, mDownY;
	private float mStepX, mStepY;
	private float mHoldX, mHoldY;
	private float mStartSpan, mLastSpan;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScrollStep = SCROLL_STEP_DP * context.getResources().getDisplayMetrics().density;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claims every down, so the detector goes on to report taps, double taps and long
				// presses.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				send(Constant.TAP, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				send(Constant.DOUBLE_TAP, e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Only an unmoved single finger becomes a hold; a long-press report arriving
				// during a scroll or a two-finger gesture is ignored.
				if (mState == PRESSED) {
					mState = HOLD;
					mHoldX = e.getX();
					mHoldY = e.getY();
					send(Constant.LONG_PRESS, mHoldX, mHoldY);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event before the state machine, so tap detection and scroll or
		// hold tracking run side by side.
		mGestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mState = PRESSED;
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			onMove(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Starts the pinch only at exactly two fingers and only once per gesture. A third
			// finger, or a finger added back after DONE, sends nothing until all fingers lift.
			if (event.getPointerCount() == 2 && mState != MULTI && mState != DONE) {
				// Any one-finger scroll or pointer drag is closed first, at the first finger's
				// position.
				endOneFinger(event.getX(0), event.getY(0));
				mState = MULTI;
				mStartSpan = span(event);
				mLastSpan = mStartSpan;
				send(Constant.MULTITOUCH_POINTER1_START, event);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mState == MULTI) {
				send(Constant.MULTITOUCH_POINTER1_STOP, event);
				// After DONE, onMove ignores the remaining finger, because DONE has no case there.
				mState = DONE;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// UP and CANCEL both reset to NONE; from DONE, PRESSED or HOLD nothing is sent.
			endOneFinger(event.getX(), event.getY());
			mState = NONE;
			break;
		default:
			break;
		}
		return true;
	}

	private void onMove(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (mState) {
		case PRESSED:
			// Moving no farther than the touch slop keeps the press a tap candidate; e.g. with a
			// slop of 16 px, a 10 px wobble sends nothing.
			if (Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
				mState = SCROLL;
				send(Constant.SCROLL_START, mDownX, mDownY);
				// The step base starts at the down point, so a finger already one step away sends
				// its first direction at once.
				mStepX = mDownX;
				mStepY = mDownY;
				scrollStep(x, y);
			}
			break;
		case SCROLL:
			scrollStep(x, y);
			break;
		case HOLD:
			if (Math.hypot(x - mHoldX, y - mHoldY) > mTouchSlop) {
				mState = HOLD_MOVE;
				send(Constant.MULTITOUCH_POINTER0_START, mHoldX, mHoldY);
				send(Constant.MULTITOUCH_POINTER0_MOVE, x, y);
			}
			break;
		case HOLD_MOVE:
			send(Constant.MULTITOUCH_POINTER0_MOVE, x, y);
			break;
		case MULTI:
			if (event.getPointerCount() < 2) {
				break;
			}
			float span = span(event);
			// With a slop of 16 and a last span of 200, a new span of 220 is a SCALE and becomes
			// the new base, while 210 is a POINTER1_MOVE. The factor is taken against the starting
			// span: 300 / 200 gives 1.5.
			if (Math.abs(span - mLastSpan) >= mTouchSlop) {
				mLastSpan = span;
				RemoteControlCommandByUDP rcc = VideoPlayerActivity.rcc;
				// A zero starting span, both fingers at one point, skips the factor rather than
				// dividing by zero.
				if (rcc != null && mStartSpan > 0) {
					rcc.setScaleState(span / mStartSpan);
				}
				send(Constant.SCALE, event);
			} else {
				send(Constant.MULTITOUCH_POINTER1_MOVE, event);
			}
			break;
		default:
			break;
		}
	}

	/** One direction code each time the finger got a scroll step away from the last one sent. */
	private void scrollStep(float x, float y) {
		// The larger axis decides, with ties going horizontal. With a 96 px step, dx 100 and dy
		// -30 sends RIGHT, while dx 60 and dy -30 sends nothing yet. After a code is sent the base
		// moves to the current point, so the next step is measured from there.
		float dx = x - mStepX;
		float dy = y - mStepY;
		String code = null;
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (Math.abs(dx) >= mScrollStep) {
				code = dx > 0 ? Constant.RIGHT : Constant.LEFT;
			}
		} else if (Math.abs(dy) >= mScrollStep) {
			code = dy > 0 ? Constant.DOWN : Constant.UP;
		}
		if (code != null) {
			send(code, x, y);
			mStepX = x;
			mStepY = y;
		}
	}

	private void endOneFinger(float x, float y) {
		if (mState == SCROLL) {
			send(Constant.SCROLL_END, x, y);
		} else if (mState == HOLD_MOVE) {
			send(Constant.MULTITOUCH_POINTER0_STOP, x, y);
		}
	}

	/**
	 * The distance between pointers 0 and 1; callers make sure two pointers are present.
	 */
	private static float span(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private void send(String code, float x, float y) {
		RemoteControlCommandByUDP rcc = VideoPlayerActivity.rcc;
		Log.d(TAG, code + " " + x + "," + y);
		if (rcc != null) {
			rcc.sendControlCommand(code, x, y);
		}
	}

	private void send(String code, MotionEvent event) {
		RemoteControlCommandByUDP rcc = VideoPlayerActivity.rcc;
		Log.d(TAG, code + " " + event.getX(0) + "," + event.getY(0) + " " + event.getX(1) + "," + event.getY(1));
		if (rcc != null) {
			rcc.sendControlCommand(code, event.getX(0), event.getY(0), event.getX(1), event.getY(1));
		}
	}
}
