/*
 * Shared protocol constants: two-digit string codes for touch and gesture events, integer key
 * codes given to sendKeyCode, and a port number.
 */
package com.ralsadex.multiscreen.tvreturn;

public class Constant {
	public static final String MULTITOUCH_POINTER0_MOVE = "00";
	public static final String MULTITOUCH_POINTER0_START = "01";
	public static final String MULTITOUCH_POINTER0_STOP = "02";
	public static final String MULTITOUCH_POINTER1_MOVE = "03";
	public static final String MULTITOUCH_POINTER1_START = "04";
	public static final String MULTITOUCH_POINTER1_STOP = "05";
	
	/**
	 * The string codes are not consecutive: no constant here holds "06", and the codes jump from
	 * "14" to "19".
	 */
	public static final String SCROLL_START = "07";
	public static final String SCROLL_END = "08";
	public static final String LONG_PRESS = "09";
	public static final String SCALE = "10";
	public static final String UP = "11";
	public static final String DOWN = "12";
	public static final String LEFT = "13";
	public static final String RIGHT = "14";
	public static final String TAP = "19";
	public static final String DOUBLE_TAP = "20";
	
	// key codes passed to sendKeyCode
	public static final int HOME=0x0000, SUBMENU=0x0001, BACK=0x0002, MENU=0x0003;
	
	/**
	 * Not read by any code in this document.
	 */
	public static final int PORT = 5566;
}
