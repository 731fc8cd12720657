/*
 * Callback that receives the page index a swipe settles on.
 */
package com.ralsadex.multiscreen.guide;

/**
 * Told by MyScrollLayout which page it moves to.
 */
public interface OnViewChangeListener {
	void OnViewChange(int position);
}
