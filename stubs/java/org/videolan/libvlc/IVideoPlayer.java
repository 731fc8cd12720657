/*
 * Stands in for org.videolan.libvlc.IVideoPlayer of the libVLC Android library (no registry serves it):
 * what the player attached with LibVLC.attachSurface is told about the video size. The call may come
 * from the player's own thread.
 */
package org.videolan.libvlc;

public interface IVideoPlayer {
	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
