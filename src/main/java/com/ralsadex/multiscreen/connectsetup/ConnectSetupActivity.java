/*
 * Lists the TVs found by the device search and lets the user pick one to connect to. initListView
 * is the single refresh path. It pulls MainService's devices into four parallel lists (UDN, name,
 * IP, type, with the same index per device), rebuilds the adapter's row maps, may auto-select a
 * device, and updates the connection and WiFi indicators. It runs at start, on connect and
 * disconnect broadcasts, after the refresh delay and after a row click. The chosen device is held
 * through SearchDeviceService's static setters, and its name is also saved through ConnectInfo.
 */
package com.ralsadex.multiscreen.connectsetup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralsadex.multiscreen.common.Constants;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.MyDeviceInfo;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.music_player.MyDrawImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectSetupActivity extends Activity {
	/**
	 * Count from the last getDeviceList call. initListView builds exactly this many rows, so it
	 * must match the size of the parallel lists.
	 */
	private int deviceNumber = 0;
	ArrayList<String> deviceUdnList = new ArrayList<String>();
	ArrayList<String> deviceNameList = new ArrayList<String>();
	ArrayList<String> deviceIpList = new ArrayList<String>();
	ArrayList<Integer> deviceTypeList = new ArrayList<Integer>();
	/**
	 * Row data backing the adapter; each map has "title" and "stateImage". It is cleared and
	 * refilled in place, so the adapter sees new rows without being recreated.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Name and type of the connected device, cached by getDeviceList only while a connection is
	 * reported. A row counts as connected when both of them match.
	 */
	private String currentDeviceName = null;
	private int currentDeviceType = 0;
	private ListView listview = null;
	private SimpleAdapter adapter ;
	private ProgressBar flush_progressbar;
	private RelativeLayout relativelayout;
	private ImageView back_imagebutton;
	private ImageView connect_image;
	private TextView wifi_name;
	private TextView flush_textview;
	private String wifiName = "";
	private int[] imageViewID = {R.id.devicelist_up_bg_layout,
			R.id.devicelist_bg_layout};
	private int[] drawableID = {R.drawable.devicelist_up_bg1,
			R.drawable.devicelist_bg};
	private MyDrawImage myDrawImage = null; 
	private ImageView device_imageview = null;
	/**
	 * Any connect or disconnect broadcast rebuilds the whole list.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			initListView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setup);
		myDrawImage = new MyDrawImage(this,drawableID,imageViewID);
		myDrawImage.creatSrcImageView(1);
		// receiver for device connect and disconnect
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("TCLDevDisconnect");
		intentFilter.addAction("TCLDevConnect");
		registerReceiver(br, intentFilter);

		device_imageview =(ImageView) findViewById(R.id.device_connect);
		listview = (ListView) findViewById(R.id.listview);
		
		// "title" binds to the name text view; "stateImage" holds an int, which SimpleAdapter sets
		// as the image resource of the connect icon.
		adapter = new SimpleAdapter(this, list, R.layout.devicelist,
					new String[] { "title","stateImage" }, new int[] { R.id.devicename,
					R.id.connect_image });
		
		flush_textview = (TextView)findViewById(R.id.flush_text);
		flush_progressbar = (ProgressBar)findViewById(R.id.progressBar1);
		back_imagebutton = (ImageView)findViewById(R.id.back_Button);
		connect_image = (ImageView)findViewById(R.id.connect_imageview);
		wifi_name = (TextView)findViewById(R.id.wifi_name);

		relativelayout = (RelativeLayout)findViewById(R.id.flush_relativelayout);
		relativelayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Shows progress, waits 1.5 s off the UI thread, then rebuilds the list back on
				// the UI thread, because views may only be touched there.
				flush_progressbar.setVisibility(View.VISIBLE);
				flush_textview.setText(getString(R.string.flushing_text));
				new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								initListView();  //刷新列表   更新List size
								flush_progressbar.setVisibility(View.GONE);
								flush_textview.setText(getString(R.string.flush_text));
								adapter.notifyDataSetChanged();
							}
						});
						
				}
				
			}).start();}
		});
		listview.setOnScrollListener(new OnScrollListener(){ 
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) { 
                    
                    // Hides the refresh bar once the last row is visible and the list is not at
                    // the top. Example: with 10 rows, first visible 6 and 4 visible, 6+4 = 10 and
                    // 6 != 0, so the bar hides. If all rows fit, the first visible row is 0 and
                    // the bar stays shown.
                    if(firstVisibleItem+visibleItemCount==totalItemCount && firstVisibleItem!=0){ 
                            Log.e("log", "滑到底部"); 
                            relativelayout.setVisibility(View.INVISIBLE);
                    }
                    else{
                    	relativelayout.setVisibility(View.VISIBLE);
                    }
            } 
            public void onScrollStateChanged(AbsListView view, int scrollState) { 
                 } 
    }); 
		listview.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row position indexes the parallel lists directly, because initListView adds
				// rows in the order getDeviceList fills them.
				SearchDeviceService.SetWifiName(wifiName);
				SearchDeviceService.SetDeviceUuidID(deviceUdnList.get(position));
				SearchDeviceService.SetDeviceName(deviceNameList.get(position));
				SearchDeviceService.SetDeviceIP(deviceIpList.get(position));
				SearchDeviceService.setDeviceType(deviceTypeList.get(position));
				SearchDeviceService.SetDeviceConnectState(true);
				// After the new device is stored, tvVersionInfo is cleared, two broadcasts
				// announce the change, and the name is saved through ConnectInfo before the list
				// is rebuilt.
				SearchDeviceService.tvVersionInfo = "";
				sendBroadcast(new Intent("ConnectToTVOutofSerivce"));
				sendBroadcast(new Intent("ConnectNewDevice"));
				ConnectInfo connectInfo = new ConnectInfo(ConnectSetupActivity.this);
				connectInfo.SaveConnectInfoToFile(deviceNameList.get(position));
				Log.v("zwh","Connectyinfo:"+connectInfo.GetConnectInfoFromFile()+"DeviceType:"+ deviceTypeList.get(position));
				initListView();
				adapter.notifyDataSetChanged();
			}

		});

		back_imagebutton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ConnectSetupActivity.this.finish();
			}
		});
		
		initListView();


	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the WiFi label each time the screen returns. The SSID is also kept so that a
		// row click can store it.
		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
    	WifiInfo info = wifi.getConnectionInfo();
    	wifiName = info.getSSID();
    	wifi_name.setText("WiFi: "+wifiName);
	}
	
	/**
	 * Copies MainService's devices into the parallel lists. A null mDeviceList or an empty list
	 * resets SearchDeviceService to no device and not connected. Only the null case also saves an
	 * empty name through ConnectInfo.
	 */
	private void getDeviceList() {
		if (MainService.mDeviceList != null) {
			ArrayList<MyDeviceInfo> deviceList = MainService.getDeviceList();
			deviceNumber = deviceList.size();

			if (SearchDeviceService.GetDeviceConnectState()) {
				currentDeviceName = SearchDeviceService.GetDeviceName();
				Log.v("zwh","currentDeviceName = "+currentDeviceName +"deviceNumber:"+ deviceNumber);
				currentDeviceType = SearchDeviceService.getDeviceType();
			}

			// Cleared before refilling so that repeated refreshes do not append duplicates.
			deviceNameList.clear();
			deviceUdnList.clear();
			deviceIpList.clear();
			deviceTypeList.clear();
			if (deviceNumber > 0) {
				for (int i = 0; i < deviceList.size(); i++) {
					deviceNameList.add(deviceList.get(i).getName());
					deviceUdnList.add(deviceList.get(i).getUuid());
					deviceIpList.add(deviceList.get(i).getIp());
					deviceTypeList.add(deviceList.get(i).getDeviceType());
					Log.v("zwh","devicename>>"+deviceList.get(i).getName());
				}
			}
			else {
				SearchDeviceService.SetWifiName("");
				SearchDeviceService.SetDeviceUuidID("");
				SearchDeviceService.SetDeviceName("");
				SearchDeviceService.SetDeviceIP("");
				SearchDeviceService.setDeviceType(2);
				SearchDeviceService.SetDeviceConnectState(false);
				Log.v("zwh","no device!");
			}
		} else {  //search device failed   
			SearchDeviceService.SetWifiName("");
			SearchDeviceService.SetDeviceUuidID("");
			SearchDeviceService.SetDeviceName("");
			SearchDeviceService.SetDeviceIP("");
			SearchDeviceService.setDeviceType(2);
			SearchDeviceService.SetDeviceConnectState(false);
			ConnectInfo connectInfo = new ConnectInfo(ConnectSetupActivity.this);
			connectInfo.SaveConnectInfoToFile("");
			Log.v("zwh","Connectifyinfo:"+connectInfo.GetConnectInfoFromFile());
		}
	}
	/**
	 * Rebuilds the row maps from fresh device data and decides each row's icon. A row is connected
	 * when its name and type match the cached current device. Otherwise, if there is one device,
	 * it is connected to automatically. If there are several, a T_CAST device whose IP equals the
	 * stored IP is taken as current, so a device seen under a new name at the stored IP stays
	 * connected.
	 */
	private void initListView(){
		getDeviceList();
		list.clear();
		Map<String, Object> map;
		int image_connect = R.drawable.connect;
		int image_disconnect = R.drawable.disconnect;

		for (int i = 0; i < deviceNumber; i++) {
			map = new HashMap<String, Object>();
			map.put("title",deviceNameList.get(i));
			if(!changeDeviceName(deviceNameList.get(i)).equals(ChangeIpToDeviceName(deviceIpList.get(i)))){
				map.put("title", ChangeIpToDeviceName(deviceIpList.get(i)));
			}
			Log.w("zwh","deviceNameList.get(i)>>>>>>>>>>>>>>>>>>>"+deviceNameList.get(i)+"currentDeviceName>>>>>>>>>>>>>>>"+currentDeviceName);
			if (deviceNumber <= 1) {  //only one tv and can not be disconnect

				if (deviceNameList.get(i).equals(currentDeviceName) &&
				        deviceTypeList.get(i)==currentDeviceType ) 
				{
					map.put("stateImage", image_connect);
					Log.v("zwh", "deviceNameList.get(i)>>" + deviceNameList.get(i));
				
				} else {
					// Adopts the only device as current even though it differs: it broadcasts and
					// saves the name, so the single row is always shown connected.
					SearchDeviceService.SetDeviceUuidID(deviceUdnList.get(i));
					SearchDeviceService.SetDeviceName(deviceNameList.get(i));
					SearchDeviceService.SetDeviceIP(deviceIpList.get(i));
					SearchDeviceService.setDeviceType(deviceTypeList.get(i));
					SearchDeviceService.SetDeviceConnectState(true);
					sendBroadcast(new Intent("ConnectToTVOutofSerivce"));
					ConnectInfo connectInfo = new ConnectInfo(ConnectSetupActivity.this);
				    connectInfo.SaveConnectInfoToFile(deviceNameList.get(i));

					map.put("stateImage", image_connect);

				}

			} else {  // two tvs or more
				if (deviceNameList.get(i).equals(currentDeviceName) &&
				        deviceTypeList.get(i)==currentDeviceType ) 
				{
					map.put("stateImage", image_connect);
					
				}else
				{   //new name connect
					if(deviceIpList.get(i).equals(SearchDeviceService.GetDeviceIP())&& deviceTypeList.get(i)==Constants.ConnectionProtocol.T_CAST)
					{
						SearchDeviceService.SetDeviceUuidID(deviceUdnList.get(i));
						SearchDeviceService.SetDeviceName(deviceNameList.get(i));
						SearchDeviceService.SetDeviceIP(deviceIpList.get(i));
						SearchDeviceService.setDeviceType(deviceTypeList.get(i));
						SearchDeviceService.SetDeviceConnectState(true);
						sendBroadcast(new Intent("ConnectToTVOutofSerivce"));
						ConnectInfo connectInfo = new ConnectInfo(ConnectSetupActivity.this);
						connectInfo.SaveConnectInfoToFile(deviceNameList.get(i));
						
						map.put("stateImage", image_connect);

					}
					else
					{
						map.put("stateImage", image_disconnect);
					}
				}

			}
			list.add(map);

		}
		listview.setAdapter(adapter);
		if (SearchDeviceService.GetDeviceConnectState()){
			connect_image.setImageResource(R.drawable.connect_image);
			device_imageview.setImageResource(R.drawable.tvreturn_signal_8);//full signal when connected
		}
		else{
			connect_image.setImageResource(R.drawable.disconnect_image);
			device_imageview.setImageResource(R.drawable.tvreturn_signal_1);
		}
		
		 WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
	     WifiInfo info = wifi.getConnectionInfo();
	     wifiName = info.getSSID();
	     wifi_name.setText("WiFi: "+wifiName);
	}

	@Override
	protected void onDestroy() {
		// Once unregistered, no later broadcast can call initListView on this activity's views.
		unregisterReceiver(br);
		super.onDestroy();
		myDrawImage.recycleImageView();
	}

	/**
	 * Normalizes a name for comparison with ChangeIpToDeviceName by splitting it on "-". A single
	 * part becomes a fixed placeholder. Two parts keep the last part behind a fixed prefix. Three
	 * or more replace the first two parts with the prefix words and keep the rest. Null or empty
	 * gives "". Example: "A-B-7" and "X-7" both end as the prefix followed by "-7".
	 */
	private String changeDeviceName(String devicename){
		String devicename_tv = "";
		if(devicename != null
				&& !devicename.equals("")){
			String []m_devicename = devicename.split("-");
			if(m_devicename.length > 0){
				if(m_devicename.length == 1){
					m_devicename[0] = "unknow device";
				}
				if(m_devicename.length > 2){
					m_devicename[0] = "TCL";
					m_devicename[1] = "TV";
				}
				if(m_devicename.length == 2){
					m_devicename[0] = "TCL-TV";
				}
			}
			for(int i = 0;i < m_devicename.length;i++){
				if(i == m_devicename.length-1){
					devicename_tv = devicename_tv + m_devicename[i];
				}else{
					devicename_tv = devicename_tv + m_devicename[i]+ "-";
				}
			}
		}else{
			return "";
		}

		return devicename_tv;

	}

	private String ChangeIpToDeviceName(String ip){
		String lastStringofIP = ip.substring(ip.lastIndexOf(".")+1, ip.length());
		String devicename = "TCL-TV-" + lastStringofIP;
		Log.v("zwh", "ChangeIpToDeviceName>>>"+devicename);
		return devicename;
	}
}
