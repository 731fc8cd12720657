/*
 * Keeps, in static fields, the device list found by MainService and the device the user picked.
 * searchDevice copies the list into four index-aligned arrays (name, uuid, IP, type) and sets Num.
 * The Set methods record the chosen device. SetDeviceIP also writes the IP to a shared file and
 * starts two background threads that ask the device for its KARA and TV version strings.
 * InitDevice clears the selection and empties the shared file. Only searchDevice is synchronized.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import android.content.Context;
import android.util.Log;

import com.ralsadex.multiscreen.privateProtocol.IpMessageConst;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SearchDeviceService {

	private static final String TAG = "SearchDeviceService";

	/* 保存RenderName*/
	private static String[] Renderer_list = null;
	/* 保存RendererID */
	private static String[] RendererId_list = null;
	/* 保存DeviceIpAddr */
	private static String[] DeviceIp_list = null;	
	/* 保存RendererType */
	private static int[] Renderer_type = null;

	/* 保存RendererID */
	private static String RendererId = null;
	/* 保存DeviceIp */
	private static String DeviceIp = null;
	/* 设备类型，未设置时为-1 */
	private static int deviceType = -1;
	/* 是否是PCTV */
	private static boolean isPCTV = false;
	/* 保存RenderName */
	private static String RendererName = null;
	/* 保存设备连接状态 */
	private static boolean ConnectState = false;
	/**
	 * 设备个数
	 */
	private static int Num = 0;
	private static String WifiName = null;
	public static boolean GetDeviceConnectState(){ return ConnectState; }
	public static int getDeviceType(){
		return deviceType;
		}
	/**
	 * The type is stored first. Only PRIVATE_DEVICE then sends GET_CLIENTTYPE, on a new thread, so
	 * the caller does not wait on sendCommand.
	 */
	public static void setDeviceType(int type){
		deviceType = type;
		if(deviceType == MyDeviceInfo.PRIVATE_DEVICE){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					MainService.sendCommand(IpMessageConst.GET_CLIENTTYPE,"");
				}
			}).start();
		}
		}

	static int GetDeviceCount()                     { return Num;           }
	public static String GetDeviceIP()                      { return DeviceIp;	    }
	static String[] GetDeviceIpAddr()               { return DeviceIp_list; }
	public static String GetDeviceName()                    { return RendererName;  }
	public static String GetDeviceUuidID()                  { return RendererId;    }
	public static String[] GetDeviceUuidListID()            { return RendererId_list;  }
	public static String[] GetDeviceUuidListName()          { return Renderer_list;  }
	public static boolean GetPCTVFlag()             { return isPCTV;        }
	
	/**
	 * This single instance serves both InitDevice and the version threads started by SetDeviceIP.
	 */
	private static ShareIpToOtherApk shareIp = new ShareIpToOtherApk();
	/**
	 * Stays empty until the TV-version thread in SetDeviceIP assigns it. If that thread throws,
	 * the value left by the last InitDevice or earlier query remains.
	 */
	public static String tvVersionInfo = "";  
	
	/**
	 * Null or a negative max gives a single space, and max 0 means no limit. For example,
	 * "LivingRoomTV" with max 6 gives "Living...", and names no longer than max come back
	 * unchanged.
	 */
	private static String getSubName(String name,int max){
		 
	    if(name == null || max <0 ){ 
	        name=" ";
	    }
	     
	    else if( max != 0 && max < name.length() ){ //原字符串比要求的返回长度大
	        name = name.substring(0, max); 
	        name = name + "..."; //截取一定长度后面加...
	    }
	     
	    return name;
	}
	
	/**
	 * 获取WifiName
	 * 
	 * @return WifiName
	 */
	public static String GetWifiName() {
		return WifiName;
	}

	/**
	 * Writing an empty string truncates the shared IP file. deviceType, DeviceIp, Renderer_type
	 * and WifiName are not reset here.
	 */
	public static void InitDevice(Context appContext){
		
		shareIp.WriteSettings(appContext, "");
		tvVersionInfo = "";
		Renderer_list = null;
		RendererId_list = null;
		DeviceIp_list = null;
		RendererId = null;
		RendererName = null;
		ConnectState = false;
		/**
		 * 设备个数
		 */
		Num = 0;
		isPCTV = false;
	}
///////////////////////////////////////////////////////////////////////////////////
public static synchronized void searchDevice() 
	{
	// When MainService.mDeviceList is null, the previous arrays and Num stay as they were.
	// Otherwise each array is replaced, not filled in place, so a caller holding an earlier array
	// keeps its old snapshot. For example, 3 devices give arrays of length 3, where index i always
	// describes the same device.
	if(MainService.mDeviceList!=null){
		ArrayList<MyDeviceInfo> mDeviceList= MainService.getDeviceList();
		Num = mDeviceList.size();
		Renderer_list = new String[Num];
		RendererId_list = new String[Num];
		DeviceIp_list = new String[Num];
		Renderer_type = new int[Num];
		
		for (int i = 0; i < mDeviceList.size(); i++){
			Renderer_list[i] = mDeviceList.get(i).getName();
			RendererId_list[i] = mDeviceList.get(i).getUuid();
			DeviceIp_list[i] = mDeviceList.get(i).getIp();
			Renderer_type[i] = mDeviceList.get(i).getDeviceType();
		}
	}
}
	/**
	 * 设置RendererId
	 * 
	 * @param rId
	 * Renderer ID
	 */
	public static void SetDeviceUuidID(String rId)                   
	{ 
		// Setting the ID recomputes isPCTV immediately, so GetPCTVFlag matches the latest ID.
		RendererId = rId;
		SetPCTVFlag(RendererId);  // set isPCTV
	}
	
	/**
	 * 设置RendererId
	 * 
	 * @param rId
	 * Renderer ID
	 */
	public static void SetDeviceUuidListID(String[] rId)                   
	{ 
		RendererId_list = rId;
	}
	public static int[] getDeviceUuidListType(){
		return Renderer_type;
	}
	/**
	 * 设置Renderer Name
	 * 
	 * @param rName
	 * RendererName
	 */
	public static void SetDeviceUuidListName(String[] rName) {
		Renderer_list = rName;
	}
	
	/**
	 * 设置RendererName
	 * 
	 * @param rName
	 * Renderer Name
	 */
	public static void SetDeviceName(String rName)                   {
		Log.v(TAG, "SetDeviceName==>"+rName);
		RendererName = rName;
	}
	
	/**
	 * 设置DeviceIP 用局域网屏连接
	 * 
	 * @param ip
	 */
	public static void SetDeviceIP(String ip)	{
    	
    	// A null or empty IP changes nothing: DeviceIp, the shared file and the version strings
    	// are left as they were, and no threads start.
    	if(ip == null || ip.equals(""))
    	{
    	}else
    	{
    		DeviceIp = ip;
    		final String ipaddr = ip;
    		shareIp.WriteSettings(MainActivity.ct,ip);
    		Log.v("shareIP", "SetDeviceIP");
    		//开启一个线程 从tv端获取KARA版本号 写入本地文件
    		new Thread(){
    			//start to get version of KARA
    			public void run() {
    				// "Version 1" is what gets written when getKARAVersion throws. On success the
    				// reply, possibly "", replaces it. WriteKARAVersion runs in either case.
    				String versionString = "Version 1";
    				try {
    					
    					versionString = shareIp.getKARAVersion(MainActivity.ct,ipaddr);
    					Log.v("shareIP", "versionString:"+versionString);
    					
    				} catch (UnknownHostException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				} catch (ClassNotFoundException e) {
    					e.printStackTrace();
    				}
    				shareIp.WriteKARAVersion(MainActivity.ct,versionString);
    			};
    		}.start();
    		
    		//start to get version of TV
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					// This thread runs independently of the KARA thread, with no ordering between
					// them.
					try {
						tvVersionInfo = shareIp.getTVVersion(MainActivity.ct,ipaddr);
						Log.v("shareIP", "tvVersionInfo:" + tvVersionInfo);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					
				}
			}).start();
    		
    		Log.v("zxs","set IP");
    	}
	}
	
	/**
	 * 设置DeviceIP 用局域网屏连接
	 * 
	 * @param SetIp
	 */
	public static void SetDeviceIpAddr(String[] SetIp)	{
	    	DeviceIp_list = SetIp;
	}
	
	/**
	 * 设置PCTV标志
	 * 
	 * @param rId
	 *            Renderer ID
	 */
	public static void SetPCTVFlag(String rId)                   
	{ 
		// Without an ID or without MainService.rmc the flag is false. Otherwise it is true only
		// when the device's TCLControlType description equals "pctv".
		if (rId != null && MainService.rmc != null)
		{
			String tclctroltype = MainService.rmc.getDeviceDescriptionInfo(rId,
					"TCLControlType");
			if (tclctroltype.equals("pctv"))
				isPCTV = true;
			else
				isPCTV = false;
			Log.v("zxs","isPCTV=="+isPCTV);
		}
		else
			isPCTV = false;
	}

	/**
	 * 设备个数
	 * @param num
	 */
	public static void SetDeviceCount(int num) { 
		// Overwrites Num on its own, with no check against the array lengths; searchDevice sets
		// Num as well.
		Num = num; 
	};
	/**
	 * 设置Wifiname
	 * 
	 * @param Name
	 */
	public static void SetWifiName(String Name)	{
		WifiName = Name;
	}
	public static void SetDeviceConnectState(boolean state) { ConnectState = state;}
}
