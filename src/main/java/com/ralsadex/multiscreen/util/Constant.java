/*
 * Holds the touch action kinds and the remote-control keys, and getCode() maps each key to its
 * private-protocol code.
 */
package com.ralsadex.multiscreen.util;

import com.ralsadex.multiscreen.privateProtocol.IpMessageConst;

/**
 * Remote-control actions and keys. Each key carries its private-protocol code (IpMessageConst
 * TR_KEY_*); TR_KEY_HOME has none (-1).
 */
public class Constant {

	public enum TREVENTACTION {
		TR_DOWN, TR_MOVE
	}

	/**
	 * Each constant stores the IpMessageConst code passed to its constructor, so callers send
	 * key.getCode() rather than ordinal(). Reordering or adding constants changes the ordinals but
	 * not the codes sent.
	 */
	public enum TRKEYCODE {
		TR_KEY_0(IpMessageConst.TR_KEY_0), TR_KEY_1(IpMessageConst.TR_KEY_1), TR_KEY_2(IpMessageConst.TR_KEY_2),
		TR_KEY_3(IpMessageConst.TR_KEY_3), TR_KEY_4(IpMessageConst.TR_KEY_4), TR_KEY_5(IpMessageConst.TR_KEY_5),
		TR_KEY_6(IpMessageConst.TR_KEY_6), TR_KEY_7(IpMessageConst.TR_KEY_7), TR_KEY_8(IpMessageConst.TR_KEY_8),
		TR_KEY_9(IpMessageConst.TR_KEY_9),
		TR_KEY_UP(IpMessageConst.TR_KEY_UP), TR_KEY_DOWN(IpMessageConst.TR_KEY_DOWN),
		TR_KEY_LEFT(IpMessageConst.TR_KEY_LEFT), TR_KEY_RIGHT(IpMessageConst.TR_KEY_RIGHT),
		TR_KEY_OK(IpMessageConst.TR_KEY_OK), TR_KEY_BACK(IpMessageConst.TR_KEY_BACK),
		TR_KEY_3D(IpMessageConst.TR_KEY_3D), TR_KEY_SUBMENU(IpMessageConst.TR_KEY_SUBMENU),
		TR_KEY_MAINMENU(IpMessageConst.TR_KEY_MAINMENU), TR_KEY_POWER(IpMessageConst.TR_KEY_POWER),
		TR_KEY_VOL_UP(IpMessageConst.TR_KEY_VOL_UP), TR_KEY_VOL_DOWN(IpMessageConst.TR_KEY_VOL_DOWN), TR_KEY_MUTE(IpMessageConst.TR_KEY_MUTE),
		TR_KEY_EPG(IpMessageConst.TR_KEY_EPG), TR_KEY_DISPLAY(IpMessageConst.TR_KEY_DISPLAY),
		TR_KEY_PLAYBACK(IpMessageConst.TR_KEY_PLAYBACK), TR_KEY_CH_UP(IpMessageConst.TR_KEY_CH_UP), TR_KEY_CH_DOWN(IpMessageConst.TR_KEY_CH_DOWN),
		TR_KEY_SOURCE(IpMessageConst.TR_KEY_SOURCE), TR_KEY_SCALE(IpMessageConst.TR_KEY_SCALE),
		TR_KEY_PICTURE(IpMessageConst.TR_KEY_PICTURE), TR_KEY_FAVORITE(IpMessageConst.TR_KEY_FAVORITE),
		TR_KEY_SEARCH(IpMessageConst.TR_KEY_SEARCH), TR_KEY_RED(IpMessageConst.TR_KEY_RED),
		TR_KEY_GREEN(IpMessageConst.TR_KEY_GREEN), TR_KEY_YELLOW(IpMessageConst.TR_KEY_YELLOW),
		TR_KEY_BLUE(IpMessageConst.TR_KEY_BLUE), TR_KEY_BACKSPACE(IpMessageConst.TR_KEY_BACKSPACE),
		TR_KEY_MOUSELEFT(IpMessageConst.TR_KEY_MOUSELEFT), TR_KEY_MOUSERIGHT(IpMessageConst.TR_KEY_MOUSERIGHT),
		/**
		 * TR_KEY_HOME has no private-protocol code, so its -1 lets callers tell it apart and
		 * handle the key some other way.
		 */
		TR_KEY_INFOWINDOW(IpMessageConst.TR_KEY_INFOWINDOW), TR_KEY_HOME(-1);

		/**
		 * Fixed at construction; two constants share a code only if IpMessageConst gives them the
		 * same value.
		 */
		private final int code;

		/**
		 * Enum constructors are implicitly private, so the list above is the only set of codes.
		 */
		TRKEYCODE(int code) {
			this.code = code;
		}

		/** The private-protocol key code, -1 for a key that has none. */
		public int getCode() {
			return code;
		}
	}
}
