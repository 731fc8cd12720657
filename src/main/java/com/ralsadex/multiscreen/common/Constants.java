/*
 * Holds app-wide constants and one helper that sizes a dialog to the screen.
 */
package com.ralsadex.multiscreen.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class Constants {


	public static String  rootSdCard="/mnt/sdcard/";
	public static String THUMBNAILS=".TCL_thumbnails";
	private Constants(){}
	
	/**
	 * Sets the dialog's width to 87.5% of the screen's shorter side and returns the same dialog.
	 * The context must be an Activity, because it is cast to reach the window manager. Example: on
	 * 1920x1080 the width exceeds the height, so the width is (int)(1080 * 0.875) = 945.
	 */
	public static Dialog SetDialogWidth(Dialog dialog, Context context)
	{
		DisplayMetrics dm = new DisplayMetrics();   
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);   
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
	    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

	    if (width>height) {
	    	lp.width = (int) (height * 0.875); 
	    	
	    } else {
	    	lp.width = (int) (width * 0.875); 
	    	
	    }
	    dialog.getWindow().setAttributes(lp);
		
		return dialog;
	}
	
	/** Constants used to configure Application */
	public static class Config {
		public static final boolean DEVELOPER_MODE = false;
	}

	/** Extra data constants */
	public static class Extra {
		public static final String IMAGES = "com.ralsadex.multiscreen.common.IMAGES";
		public static final String IMAGE_POSITION = "com.ralsadex.multiscreen.common.IMAGE_POSITION";
	}
	
	public static class ConnectionProtocol
	{
		/**
		 * Device-type values; ConnectSetupActivity compares a device's type with T_CAST.
		 */
		public static final int T_CAST = 0x00;
		public static final int DLNA = 0x01;
	}
}
