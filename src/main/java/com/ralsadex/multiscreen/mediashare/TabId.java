/*
 * Lists the media tabs; the ordinal is the tab position, with PICTURE first.
 */
package com.ralsadex.multiscreen.mediashare;

/**
 * The three tabs of MediaShareActivity, in tab order.
 */
public enum TabId {
	PICTURE, MUSIC, VIDEO
}
