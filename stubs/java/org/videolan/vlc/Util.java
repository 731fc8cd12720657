/*
 * Stands in for org.videolan.vlc.Util of the libVLC Android player (no registry serves it): hands out
 * the process's one LibVLC (the stand-in player in org.videolan.libvlc).
 */
package org.videolan.vlc;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class Util {
	public static LibVLC getLibVlcInstance() throws LibVlcException {
		return LibVLC.getInstance();
	}
}
