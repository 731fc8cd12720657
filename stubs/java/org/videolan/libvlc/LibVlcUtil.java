/*
 * Stands in for org.videolan.libvlc.LibVlcUtil of the libVLC Android library (no registry serves it).
 * The stand-in player is plain Java, so every CPU is compatible.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVlcUtil {
	/**
	 * The library inspects the CPU's architecture and features; this stub ignores context and
	 * always says yes.
	 */
	public static boolean hasCompatibleCPU(Context context) {
		return true;
	}
}
