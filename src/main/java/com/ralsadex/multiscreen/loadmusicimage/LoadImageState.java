/*
 * Callback for one image load: start is reported first, then end or error once the load completes
 * for its row.
 */
package com.ralsadex.multiscreen.loadmusicimage;

/**
 * What MyImageLoader reports about one load, each on the main thread.
 */
public interface LoadImageState {
	void loadImageStart();

	void loadImageEnd();

	void loadImageError();
}
