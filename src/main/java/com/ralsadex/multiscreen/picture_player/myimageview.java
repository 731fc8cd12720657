/*
 * An ImageView that, once given four bitmaps through the five-argument constructor or setview,
 * paints them as an overlapping stack at fixed pixel rectangles instead of its usual image; until
 * then it draws like a plain ImageView.
 */
package com.ralsadex.multiscreen.picture_player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class myimageview extends ImageView {
	private Context mContext;

	
	String test;
	/**
	 * Left false by the three framework constructors, so an inflated view draws normally until
	 * setview is called.
	 */
	private boolean useCustomBitmaps=false;
	private Bitmap firstBitmap,secondBitmap,thirdBitmap,fourthBitmap;

	public myimageview(Context context, Bitmap first, Bitmap second,
			Bitmap third, Bitmap fourth) {
		super(context);
		mContext = context;
		firstBitmap = first;
		secondBitmap = second;
		thirdBitmap = third;
		fourthBitmap = fourth;
		useCustomBitmaps = true;		
	}

	public myimageview(Context context) {
		super(context);
		mContext=context;
	}
	
	public myimageview(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext=context;
	}

	public myimageview(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		mContext=context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// All four bitmaps must be non-null here; each is scaled into a 97x103 rectangle, stepping
		// 10 px left and 15 to 20 px down, and the fourth is drawn last so it sits on top.
		if (useCustomBitmaps) {
			// Draw the four bitmaps as an offset stack
            canvas.drawBitmap(secondBitmap, new Rect (0, 0, secondBitmap.getWidth(), secondBitmap .getHeight()),new Rect (45, 5, 142, 108), null);
            canvas.drawBitmap(firstBitmap, new Rect (0, 0, firstBitmap.getWidth(), firstBitmap .getHeight()),new Rect (35, 20, 132, 123), null);
            canvas.drawBitmap(thirdBitmap, new Rect (0, 0, thirdBitmap.getWidth(), thirdBitmap .getHeight()),new Rect (25, 35, 122, 138), null);
            canvas.drawBitmap(fourthBitmap, new Rect (0, 0, fourthBitmap.getWidth(), fourthBitmap .getHeight()),new Rect (15, 55, 112, 158), null);
		} else {
			super.onDraw(canvas);
		}
	}

	public void setview(Bitmap first, Bitmap second,
			Bitmap third, Bitmap fourth, String t) {
		firstBitmap = first;
		secondBitmap = second;
		thirdBitmap = third;
		fourthBitmap = fourth;
		useCustomBitmaps = true;	
		test=t;
		// Forces a redraw so the new bitmaps appear at once.
		invalidate();
	}

}
