/*
 * A plain GridView subclass that only passes the XML constructor through, so a layout can inflate
 * it by class name with its attributes.
 */
package com.ralsadex.multiscreen.mediashare;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The video grid of the media share screen (root of videodrag_gridview). Position i shows
 * MediaShareActivity.totalFile.get(i).
 */
public class DragGridView extends GridView {

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
