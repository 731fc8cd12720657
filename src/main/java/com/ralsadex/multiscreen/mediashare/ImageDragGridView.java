/*
 * A GridView subclass inflated from XML through the two-argument constructor; beyond that it only
 * stores a Handler given through setHdle.
 */
package com.ralsadex.multiscreen.mediashare;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The picture grid of the media share screen (root of image_foldergridview and
 * image_draggridview): folders first, then the pictures of one folder. MediaShareActivity hands
 * it its handler.
 */
public class ImageDragGridView extends GridView {
	private Handler hdle;

	public ImageDragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier handler; the view keeps a reference to the one given.
	 */
	public void setHdle(Handler hdle) {
		this.hdle = hdle;
	}
}
