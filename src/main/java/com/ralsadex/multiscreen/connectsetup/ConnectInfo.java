/*
 * Saves and reads the last connected device name in the private "connectInfo" preferences under
 * the key "DeveName". Reading returns null if nothing was saved.
 */
package com.ralsadex.multiscreen.connectsetup;

import android.content.Context;
import android.content.SharedPreferences;

public class ConnectInfo {
	
	Context ct = null;
 
    public ConnectInfo(Context context)
    {
    	ct = context;
    }
    public String  GetConnectInfoFromFile()
    {
		SharedPreferences userInfo = ct.getSharedPreferences("connectInfo", 0);
		return userInfo.getString("DeveName", null);
    }
    public boolean  SaveConnectInfoToFile(String DeviceName)
    {
		SharedPreferences userInfo = ct.getSharedPreferences("connectInfo", 0);
		// commit writes synchronously before it returns.
		userInfo.edit().putString("DeveName", DeviceName).commit();
		
		return true;
    }
}
