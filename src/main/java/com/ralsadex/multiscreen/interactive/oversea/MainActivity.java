/*
 * Home screen of the app: a grid of feature tiles built from a resource table, plus a sliding side
 * menu for setup, guide, about, upgrade and exit. A tile tap checks Wi-Fi and the TV connection,
 * then opens a local screen, or installs a bundled APK from assets, or asks the connected TV to
 * start an app before launching the matching local app. Connection and client-type decisions read
 * static state kept by SearchDeviceService and MainService. Broadcasts from those services update
 * the connect icon and rebuild the grid. Background work, such as the upgrade check, reaches the
 * UI only through messageHandler.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralsadex.multiscreen.about.AboutActivity;
import com.ralsadex.multiscreen.common.ToastUtil;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.customdialog.CustomDialog;
import com.ralsadex.multiscreen.customdialog.alert;
import com.ralsadex.multiscreen.guide.WhatsNewActivity;
import com.ralsadex.multiscreen.mediashare.Load_Media;
import com.ralsadex.multiscreen.mediashare.MediaShareActivity;
import com.ralsadex.multiscreen.privateProtocol.IpMessageConst;
import com.ralsadex.multiscreen.remotecontrol.RemoteControlMainActivity;
import com.ralsadex.multiscreen.tvreturn.MainTVReturnActivity;
import com.ralsadex.multiscreen.upgrade.UpdataInfo;
import com.ralsadex.multiscreen.upgrade.UpdateManager;
import com.ralsadex.multiscreen.upgrade.UpgradeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class MainActivity extends Activity {	
	/**
	 * Screen size in pixels, captured in onCreate before initPopupMenu, which uses width/2 as the
	 * menu offset.
	 */
	public static int width=0;
	public static int height=0;
	/**
	 * Application context, set in onCreate and used for toasts from listeners and the broadcast
	 * receiver.
	 */
	public static Context ct;
	private static String TAG="UpgradeService";
	private PowerManager.WakeLock wakeLock;
	private static int mHttpTimeOut=5000;
	/**
	 * XML document that try_get_upgrade_version downloads; it must contain version, url and
	 * description elements.
	 */
	private static String mXmlURL = "http://cdn.example/dev/nscreen211.xml";
	/**
	 * Filled from the parsed upgrade XML and later handed to UpdateManager; serv_ver holds either
	 * the server version or the sentinel "downxmlerr".
	 */
	private static String mApkUrl = "";
	private static String mUpgradeTips = "";
	private static String serv_ver="";
	
	private static UpdataInfo mUpgradeInfo = new UpdataInfo();
	private LayoutInflater inflater;
	private View layout;
	public static Load_Media lm;
    private ImageView imageview;
    private ImageView connect_image;
    private SlidingMenu menu;
    /**
     * Message codes for messageHandler that show or hide the upgrade badge; they are kept apart
     * from the codes 1 and 3 that the handler also accepts.
     */
    private static final int IMAGE_VISIBLE = 11;
    private static final int IMAGE_INVISIBLE = 12;
    boolean isShown = false;
    private int key_backstate = 0;
    private String uuid = null;
    
    /**
     * Parallel lists: index i of both lists describes the same tile, so they are always cleared
     * and filled together.
     */
    private ArrayList<String> arryTitles = new ArrayList<String>();
	private ArrayList<Integer> arrayDrawables = new ArrayList<Integer>();
	private MyMainAdapter adapter = null;
	private GridView gridview = null;
	
	private boolean upportNFC = false;
	/**
	 * Each row is {drawable id, string id}; onItemClick dispatches on the string id, so row order
	 * only decides a tile's grid position.
	 */
	private final int[][] apps_tab_plus = {
			{R.drawable.main_icon1, R.string.mediashare},
			{R.drawable.main_icon3, R.string.tv_remote},
			{R.drawable.main_icon5, R.string.tv_return},
			{R.drawable.main_icon6, R.string.inter_game}
	};
	private final int[] apps_tab_nfc = { R.drawable.main_icon9, R.string.nfc_main };
	/**
	 * The table the grid positions index into; both adapter builders and the click handler read
	 * it.
	 */
	private int[][] apps_tab = apps_tab_plus;
	private String wifiName="";

	/**
	 * Clears before refilling, so rebuilding after a client-type broadcast never duplicates tiles.
	 */
	private void InitCommonAdapterData(){
		arryTitles.clear();
		arrayDrawables.clear();
		for (int i = 0; i < apps_tab.length ; i++) {
			arryTitles.add(getString(apps_tab[i][1]));
			arrayDrawables.add(apps_tab[i][0]);
		}
	}
	/**
	 * Keeps only the first two rows of apps_tab (with apps_tab_plus, media share and remote
	 * control); positions 0 and 1 still map to the same rows in the click handler.
	 */
	private void InitNTKAuAdapterData(){
		arryTitles.clear();
		arrayDrawables.clear();
		for (int i = 0; i < apps_tab.length ; i++) {
			if(i<2){
				arryTitles.add(getString(apps_tab[i][1]));
				arrayDrawables.add(apps_tab[i][0]);
			}
		}
	}
	/**
	 * Creates a fresh adapter over the shared lists and re-attaches the click listener, so calling
	 * it again replaces the whole grid content.
	 */
	private void InitGridViewContent(){
		adapter = new MyMainAdapter(this, arryTitles, arrayDrawables);
    	gridview = (GridView) findViewById(R.id.gridView1);
    	gridview.setAdapter(adapter);
    	gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.v("devlog", "viewid:===="+view.getId());
				// An out-of-range position falls back to the first tile instead of throwing on the
				// array lookup.
				if (position >= apps_tab.length || position < 0) {
					position = 0;
				}
				// Dispatch is by the tile's label resource, not by its position, so reordering
				// apps_tab keeps each action bound to its label.
				int TextResId = apps_tab[position][1];
				if (TextResId == R.string.mediashare) {
					Intent intent = new Intent(MainActivity.this, MediaShareActivity.class);
					startActivity(intent);
				} else if (TextResId == R.string.qq_video) {
					if (!checkNetworkInfo()) {
						new alert(MainActivity.this, messageHandler,
								getString(R.string.warmTips),
								getString(R.string.No_WIFI),
								3,
								4).show();

					} else {
						Intent mIntent = new Intent();
						// Grid position also indexes these two parallel resource arrays, so entry
						// i of each must describe the app at tile i.
						String[] third_part_app_package = getResources().getStringArray(
								R.array.third_part_app_packages);
						String[] third_part_app_package_mainclass = getResources().getStringArray(
								R.array.third_part_app_packages_mainclass);
						try {
							PackageManager pm = getPackageManager();
							// Used only as an installed-check: a NameNotFoundException means the
							// package is absent and the bundled copy is installed instead.
							pm.getApplicationInfo(third_part_app_package[position], PackageManager.GET_ACTIVITIES);
						} catch (PackageManager.NameNotFoundException e) {
							String apkname = third_part_app_package[position];
							// The APK asset name is the last dotted segment plus ".apk"; for
							// example "a.b.Player" becomes "Player.apk".
							apkname = apkname.substring((apkname.lastIndexOf(".")) + 1) + ".apk";
							try {
								getAssetFile(apkname);
								installApk(apkname);
							} catch (Exception e1) {
								e1.printStackTrace();
								new alert(MainActivity.this, messageHandler,
									getString(R.string.warmTips),
									getString(R.string.PadTvNoApp),
									2,
									2).show();
								Log.v("devlog", "Fail to install the apk!");
							}
							// Returns after starting the installer, so the app is launched only on
							// a later tap, once it is installed.
							return;
						}
						ComponentName comp = new ComponentName(third_part_app_package[position],
								third_part_app_package_mainclass[position]);
						mIntent.setComponent(comp);
						mIntent.setAction("android.intent.action.VIEW");
						startActivity(mIntent);
					}

				} else if (TextResId == R.string.tv_remote) {
					if (!checkNetworkInfo()) {
						new alert(MainActivity.this, messageHandler,
								getString(R.string.warmTips),
								getString(R.string.No_WIFI),
								3,
								4).show();

					} else {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this,
								RemoteControlMainActivity.class);
						startActivity(intent);
					}
				} else if (TextResId == R.string.tv_return) {
					// Checks run in order: Wi-Fi, then TV connection, then whether the TV reported
					// version info; a tap with no Wi-Fi or no TV only shows the alert.
					if (!checkNetworkInfo()) {
						alert at = new alert(MainActivity.this, messageHandler,
								getString(R.string.warmTips),
								getString(R.string.No_WIFI),
								3,
								4);
						at.show();
					} else if((!SearchDeviceService.GetDeviceConnectState())){
						alert at=new alert(MainActivity.this,messageHandler, getString(R.string.warmTips),
						   	    	        getString(R.string.tips_DisConnectTV),1,2);
						   	    at.show();
					} else if(SearchDeviceService.tvVersionInfo.equals("")||SearchDeviceService.tvVersionInfo==null){
						if(CheckTVIsSupported(SearchDeviceService.GetDeviceIP(),MainService.m_alldevice)){
							Log.v(TAG, "tvVersionInfo>>"+SearchDeviceService.tvVersionInfo);
							Intent mIntent = new Intent();
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mIntent.setClass(MainActivity.this, MainTVReturnActivity.class);
							Bundle bundle = new Bundle();
							String deviceIp =SearchDeviceService.GetDeviceIP();
							String deviceName = SearchDeviceService.GetDeviceName();
							bundle.putString("DeviceIP", deviceIp);
							bundle.putString("DeviceName", deviceName);
							mIntent.putExtras(bundle);
							startActivity(mIntent);
							return;
						}
					} else if(CheckTVIsSupported(SearchDeviceService.GetDeviceIP(),MainService.m_alldevice)){
							Log.v(TAG, "tvVersionInfo>>"+SearchDeviceService.tvVersionInfo);
							Intent mIntent = new Intent();
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mIntent.setClass(MainActivity.this, com.ralsadex.multiscreen.tvreturn.MainActivity.class);
							Bundle bundle = new Bundle();
							String deviceIp =SearchDeviceService.GetDeviceIP();
						    String deviceName = SearchDeviceService.GetDeviceName();
							bundle.putString("DeviceIP", deviceIp);
							bundle.putString("DeviceName", deviceName);
							mIntent.putExtras(bundle);
							startActivity(mIntent);
					}
				} else if (TextResId == R.string.inter_game) {
					// Captured before the worker thread starts, because enterRemoteServer below
					// reads this field.
					uuid = SearchDeviceService.GetDeviceUuidID();
					if (!checkNetworkInfo()) {
						alert at = new alert(MainActivity.this, messageHandler,
								getString(R.string.warmTips),
								getString(R.string.No_WIFI),
								3,
								4);
						at.show();
					} else {

						// aibel game loading start
						Intent mIntent = new Intent();
						// The game app's package and entry class are fixed here; the asset name
						// comes from the package's last segment, as in the branch above.
						String package_name = "com.Aibelive.AiwiMobile";
						String package_class = "com.Aibelive.AiwiMobile.stage.Logo";
						try {
							PackageManager pm = getPackageManager();
							pm.getApplicationInfo(package_name, PackageManager.GET_ACTIVITIES);
						} catch (PackageManager.NameNotFoundException e) {// load apk
							String apkname = package_name;
							apkname = apkname.substring((apkname.lastIndexOf(".")) + 1) + ".apk";
							Log.v("devlog", apkname);
							try {
								getAssetFile(apkname);
								installApk(apkname);
							} catch (Exception e1) {
								e1.printStackTrace();
								Toast.makeText(ct,
										getString(R.string.PadTvNoApp),
										Toast.LENGTH_SHORT).show();
								alert at = new alert(MainActivity.this, messageHandler,
										getString(R.string.warmTips),
										getString(R.string.PadTvNoApp),
										2,
										2);
								at.show();
								Log.v("devlog", "Fail to install the apk!");
							}
							return;
						}
						//judge connect tv begin
						if (!SearchDeviceService.GetDeviceConnectState()) {
							// Even with the game installed, nothing is launched while no TV is
							// connected; the alert's code 1 leads to the connection setup screen.
							alert at = new alert(
									MainActivity.this,
									messageHandler,
									getString(R.string.warmTips),
									getString(R.string.tips_DisConnectTV),
									1,
									2);
							at.show();
						}else {
							// For DLNA devices the request goes over the network on a worker
							// thread, connecting first when needed; a refused request posts its
							// alert back to the UI thread. The local app is launched right away
							// without waiting for that reply.
							if(MainService.rmc!=null&&SearchDeviceService.GetDeviceConnectState()&&SearchDeviceService.getDeviceType()==MyDeviceInfo.DLNA_DEVICE){
								new Thread(new Runnable() {
									@Override
									public void run() {
										if(!MainService.rmc.isDeviceConnected()){
											MainService.rmc.enterRemoteServer(uuid);
										}
										if(!MainService.rmc.sendApplicationRequest("com.aibelive.aiwi", 1, null)){
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													alert at = new alert(MainActivity.this, messageHandler,
															getString(R.string.warmTips),
															getString(R.string.TvNoApp),
															2,
															2);
													at.show();
												}
											});
										}
									}
								}).start();
							}else if(!(MainService.sendCommand(IpMessageConst.AIWI_GAME, "com.aibelive.aiwi"))){
									alert at = new alert(MainActivity.this, messageHandler,
										getString(R.string.warmTips),
										getString(R.string.TvNoApp),
										2,
										2);
									at.show();
								return;
							}
							ComponentName comp = new ComponentName(package_name, package_class);
							mIntent.setComponent(comp);
							mIntent.setAction("android.intent.action.VIEW");
							startActivity(mIntent);
						}//end judge connect tv
						//aibel game loading end
					}
				}

			}
		});
	}
	
	/**
	 * Startup check only: warns through the same no-Wi-Fi alert the tiles use, and lets the screen
	 * load anyway.
	 */
	private void CheckNetState(){
		if (!checkNetworkInfo()) {
			alert at = new alert(MainActivity.this, messageHandler,
					getString(R.string.warmTips),
					getString(R.string.No_WIFI),
					3,
					4);
			at.show();
		}
	}

    /**
     * Order matters: requestWindowFeature must precede setContentView, width must be set before
     * initPopupMenu uses it, and the side menu must be set up before initView looks up its
     * entries.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ct = getApplicationContext();
        Log.v("devlog", "onCreate");
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        width = metric.widthPixels; 
		height = metric.heightPixels;
		setContentView(R.layout.activity_main);
	     
		// Custom actions broadcast by the connection services; statusReceiver handles all four and
		// is unregistered in onDestroy.
		IntentFilter intentfilter=new IntentFilter();
	    intentfilter.addAction("TCLDevDisconnect");
	    intentfilter.addAction("TCLDevConnect");
	    intentfilter.addAction("ConnectNewDevice");
	    intentfilter.addAction("different_clienttype");
		registerReceiver(statusReceiver, intentfilter);
	     
		initPopupMenu();
		initView();
		connect_image = (ImageView)findViewById(R.id.connect_imageview);
	    imageview=(ImageView)findViewById(R.id.menuButtonId);
	    imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});
	    connect_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
			    intent.setClass(MainActivity.this, ConnectSetupActivity.class);
			    startActivity(intent);
			}
		});
	    
	    //Show the network connection message
	    CheckNetState();
	    //Start the main service 
        startCustomService();
        // The grid starts with the full table; a later client-type broadcast may rebuild it with
        // fewer tiles.
        InitCommonAdapterData();
        InitGridViewContent();
    }
    
    /**
     * Returns false, after a toast, when the connected TV's control-type string contains the
     * marker string checked below; otherwise true. DLNA devices are checked through their
     * description field. For other devices the code sends GET_CLIENTTYPE, waits 700 ms for
     * MainService.clienttype to be updated, checks it, and then also checks the description of
     * every known device whose IP matches.
     */
    private boolean CheckTVIsSupported(String ip,List<MyDeviceInfo> m_alldevice){
    	Log.v(TAG, "ip>>>"+ip+">>m_alldevice>>"+m_alldevice.size());
    	if(SearchDeviceService.getDeviceType()==MyDeviceInfo.DLNA_DEVICE){
			String clientType=MainService.rmc.getDeviceDescriptionInfo(SearchDeviceService.GetDeviceUuidID(), "TCLControlType");
			if(clientType.contains("RT95")){
				  ToastUtil.showMessage(ct,"This feature isn't supported by the current TV",Toast.LENGTH_SHORT);
				return false;
			}else{
				Log.v(TAG, "ClientType>>>"+MainService.rmc.getDeviceDescriptionInfo(SearchDeviceService.GetDeviceUuidID(), "TCLControlType"));
			}
			
		}else{
        MainService.sendCommand(IpMessageConst.GET_CLIENTTYPE,"");
        try {
			Thread.sleep(700);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(MainService.clienttype.contains("RT95")){
			ToastUtil.showMessage(ct,"This feature isn't supported by the current TV",Toast.LENGTH_SHORT);
			return false;
		}else{
		// Several devices may share the IP; any one of them that carries the marker makes the
		// result false.
		for(MyDeviceInfo device:  m_alldevice) { //get all devices
			if(device.getIp().equals(ip)){
				String clientType=MainService.rmc.getDeviceDescriptionInfo(device.getUuid(), "TCLControlType");
				if(clientType.contains("RT95")){
					 ToastUtil.showMessage(ct,"This feature isn't supported by the current TV",Toast.LENGTH_SHORT);
					return false;
				}else{
					Log.v(TAG, "ClientType>>>"+MainService.rmc.getDeviceDescriptionInfo(device.getUuid(), "TCLControlType"));
				}
			}
		} //end get all devices  	           
		Log.v(TAG, "clienttype>>"+MainService.clienttype);
		}//end judge clienttype
		}
		return true;
    }
    
    /**
     * Releases the lock taken in onResume, so the screen is held on only while this activity is in
     * the foreground.
     */
    protected void onPause() {
    	super.onPause();
    	if(wakeLock!=null){
			wakeLock.release();
			}
    }
    /**
     * Refreshes the connect icon from the current state each time the screen returns, then takes a
     * new wake lock that onPause releases.
     */
    protected void onResume(){
    	super.onResume();

    	IntentFilter filter = new IntentFilter();
    	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	filter.setPriority(Integer.MAX_VALUE);
    	if(SearchDeviceService.GetDeviceConnectState()){
    		connect_image.setImageResource(R.drawable.connect_image);
    	}else{
    		connect_image.setImageResource(R.drawable.disconnect_image);
    	}
    	//keep the screen on while the activity is shown
    	wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
				PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn==");
		wakeLock.acquire();
    }
	/**
	 * Starts MainService, which the tiles and CheckTVIsSupported use for commands and client-type
	 * data.
	 */
	private void startCustomService(){
		Intent service = new Intent(this, MainService.class);
		startService(service);
	}
	
	/**
	 * Runs on a worker thread and reports through messageHandler, because the result changes a
	 * view. Versions are compared by deleting the dots and reading the digits as integers: "2.1.1"
	 * becomes 211 and "2.1.2" becomes 212, so 211 < 212 posts IMAGE_VISIBLE and shows the upgrade
	 * badge.
	 */
	private void start_upgradeservice(){
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	String pkg_ver="getpkgstrerr";
		    	try{
		    	    pkg_ver=try_get_pkgver();
		    	}catch(Exception e){}
		    	
		    	Log.d(TAG,"this apk version = " + pkg_ver);
		    	
		    	serv_ver=try_get_upgrade_version(mXmlURL);
		    	
		    	Log.d(TAG,"server xml version = " + serv_ver);
		    	
		    	
		    	String [] pkg_version=pkg_ver.split("\\.");
		    	String [] upg_version=serv_ver.split("\\.");
		    	String pkg_versionnumber="";
		    	String upg_versionnumber="";
		    	for(int i=0;i<pkg_version.length;i++)
		    		pkg_versionnumber+=pkg_version[i];
		    	for(int i=0;i<upg_version.length;i++)
		    		upg_versionnumber+=upg_version[i];
		   	   	Log.d(TAG,pkg_versionnumber);
		   	   	Log.d(TAG,upg_versionnumber);
		    	
		    	// Both error sentinels are checked before Integer.valueOf, so a failed fetch or a
		    	// failed package lookup only logs and leaves the badge as it is.
		    	if((serv_ver.equals("downxmlerr"))||(pkg_ver.equals("getpkgstrerr")))
		    	{
		    		Log.d(TAG,"upgrade service err,quit...");
		    	}
		    	else if(Integer.valueOf(pkg_versionnumber)<Integer.valueOf(upg_versionnumber))
		    	{ 
		    		Log.d(TAG,"find new apk versiong = " + serv_ver);
		    		Message msg = messageHandler.obtainMessage();
		    		msg.what = IMAGE_VISIBLE;
		    		messageHandler.sendMessage(msg);
		    	}else{
		    		Message msg = messageHandler.obtainMessage();
		    		msg.what = IMAGE_INVISIBLE;
		    		messageHandler.sendMessage(msg);
		    	}
		    }
		}).start();
    }
	
	/**
	 * Wires the side-menu entries. Both upgrade entries act only while the badge is visible,
	 * meaning start_upgradeservice found a newer version; they stop UpgradeService and hand the
	 * stored tips, version and URL to UpdateManager.
	 */
	private void initView() {		
		TextView setup = (TextView) findViewById(R.id.submenuview1);
		setup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ConnectSetupActivity.class));
			}
		});
		TextView function_guide = (TextView)findViewById(R.id.submenuview2);
		function_guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, WhatsNewActivity.class));
			}
		});
		
		TextView about = (TextView)findViewById(R.id.submenuview3);
		about.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(MainActivity.this,
					                         AboutActivity.class));
				}
			}
		);
		
		TextView upgrade=(TextView)findViewById(R.id.submenuview4);
		upgrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				ImageView image_upgrade=(ImageView)findViewById(R.id.upgrade_image);
				if(image_upgrade.getVisibility()==View.VISIBLE){
					stopService( new Intent(MainActivity.this, UpgradeService.class));
					UpdateManager mUpdateManager=new UpdateManager(MainActivity.this,mUpgradeTips,serv_ver,mApkUrl);
					mUpdateManager.checkUpdateInfo();
				}else{
					ToastUtil.showMessage(ct,getString(R.string.noupgrade_version), 1000);
				}
			}
		});
		ImageView upgrade_image=(ImageView)findViewById(R.id.upgrade_image);
		upgrade_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView image_upgrade=(ImageView)findViewById(R.id.upgrade_image);
			
				if(image_upgrade.getVisibility()==View.VISIBLE){
					stopService( new Intent(MainActivity.this, UpgradeService.class));
					UpdateManager mUpdateManager=new UpdateManager(MainActivity.this,mUpgradeTips,serv_ver,mApkUrl);
					mUpdateManager.checkUpdateInfo();
				}else{
					ToastUtil.showMessage(ct,getString(R.string.noupgrade_version), 1000);
				}	
			}
		});
		// The upgrade entry layout is hidden
		RelativeLayout upgrade_layout = (RelativeLayout)findViewById(R.id.relativelayout_upgrade);
		if (upgrade_layout != null) {
			upgrade_layout.setVisibility(View.GONE);
		}
		
		TextView exit = (TextView)findViewById(R.id.submenuview5);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The exit confirmation cannot be dismissed by a touch outside; "yes" finishes the
				// activity and then ends the whole process with System.exit.
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(
						MainActivity.this);
				customBuilder
				.setTitle(getString(R.string.inquire))
				.setMessage(getString(R.string.quit_game))
				.setIcon(R.drawable.dialog_icon2)
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {									
								dialog.dismiss();
								finish();								
								System.exit(0);
							}
						});					
				Dialog dialog = customBuilder.create();
				
				dialog.setCanceledOnTouchOutside(false);
				SetDialogWidth(dialog).show();
			}
		});

	}

    /**
     * Consumes every key by always returning true. Menu toggles the side menu; back first closes
     * an open menu and otherwise asks to exit, so back never finishes the activity on its own.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	if(keyCode == KeyEvent.KEYCODE_MENU)
    	{
    		menu.toggle();
    	}
    	else if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		if(menu.isMenuShowing())
    		{
    			menu.toggle();
    			Log.v("devmenu", "menu.toggle() was invoked");
    		}
    		else
    		{
    			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
    					MainActivity.this);
    			customBuilder
    			.setTitle(getString(R.string.inquire))
    			.setMessage(getString(R.string.quit_game))
    			.setIcon(R.drawable.dialog_icon2)
    			.setNegativeButton(getString(R.string.no),
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog,
    								int which) {
    							dialog.dismiss();
    						}
    					})
    					.setPositiveButton(getString(R.string.yes),
    							new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog,
    								int which) {									
    							dialog.dismiss();
    							finish();								
    							System.exit(0);
    						}
    					});									
    			Dialog dialog = customBuilder.create();
    			dialog.setCanceledOnTouchOutside(false);
    			SetDialogWidth(dialog).show();
    		}
    	}
    	return true;
    }
    
    /**
     * Sets the dialog width to 87.5% of the screen's shorter side; on a 1080x1920 screen that is
     * 1080 * 0.875 = 945 px. The same dialog is returned, so callers can chain show().
     */
    private Dialog SetDialogWidth(Dialog dialog)
	{		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;	
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// The dialog width follows the shorter side of the screen
		if (screenWidth > screenHeight)
		{
			params.width=(int) ((float) screenHeight * 0.875);
		}
		else
		{
			params.width=(int) ((float) screenWidth * 0.875);
		}
		dialog.getWindow().setAttributes(params);
		return dialog;
	}
    
	/**
	 * Attaches a left menu that slides over the content; a behind offset of width/2 leaves half
	 * the content visible, for example 540 px on a 1080 px wide screen.
	 */
	private void initPopupMenu() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffset(width/2);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);		
		menu.setMenu(R.layout.main);
    }   
	
	/**
	 * Only a connected Wi-Fi network counts; mobile data alone returns false. As a side effect,
	 * the current SSID is stored in wifiName.
	 */
	public boolean checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Gets the network status of the WIFI
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
		.getState();
		if (wifi == NetworkInfo.State.CONNECTED) {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			wifiName = info.getSSID();
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Alternative wiring for the same menu entries; each listener also closes the menu and resets
	 * key_backstate. Calling it replaces the listeners set by initView.
	 */
	private void addMenuFunction(){
		TextView setup = (TextView) findViewById(R.id.submenuview1);
		setup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ConnectSetupActivity.class));
				menu.toggle();
				key_backstate=0;//must be reset
			}
		});
		TextView function_guide = (TextView)findViewById(R.id.submenuview2);
		function_guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, WhatsNewActivity.class));
				
				menu.toggle();
				key_backstate=0;//must be reset
			}
		});
		
		TextView about = (TextView)findViewById(R.id.submenuview3);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
				menu.toggle();
				key_backstate=0;
			}
		});
		TextView upgrade=(TextView)findViewById(R.id.submenuview4);
		upgrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			
				ImageView image_upgrade=(ImageView)findViewById(R.id.upgrade_image);
				
				if(image_upgrade.getVisibility()==View.VISIBLE){
					stopService( new Intent(MainActivity.this, UpgradeService.class));
					UpdateManager mUpdateManager=new UpdateManager(MainActivity.this,mUpgradeTips,serv_ver,mApkUrl);
					mUpdateManager.checkUpdateInfo();
				}else{
					// Unlike initView, this path also hides the badge when no upgrade is pending.
					image_upgrade.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), getString(R.string.noupgrade_version),
							Toast.LENGTH_SHORT).show();
				}
			menu.toggle();
			key_backstate=0;
			}
		});
		
		
		TextView exit = (TextView)findViewById(R.id.submenuview5);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(
						MainActivity.this);
				customBuilder
				.setTitle(getString(R.string.inquire))
				.setMessage(getString(R.string.quit_game))
				.setIcon(R.drawable.dialog_icon2)
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {									
								dialog.dismiss();
								finish();								
								System.exit(0);
							}
						});					
				Dialog dialog = customBuilder.create();
				
				dialog.setCanceledOnTouchOutside(false);
				SetDialogWidth(dialog).show();
				menu.toggle();
				key_backstate=0;
			}
		});
		
	}
	/**
	 * Created while the activity is constructed on the main thread, so messages from worker
	 * threads run on the UI thread. Codes 1 and 3 match the first code passed to the disconnect
	 * alerts and the no-Wi-Fi alerts, and open connection setup and Wi-Fi settings.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what=msg.what;
			switch (what) {
			case 1:
				Intent intent =new Intent(MainActivity.this,ConnectSetupActivity.class); 
				startActivity(intent);
				break;
			case 3:// set wifi
				 startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				 break;
			case IMAGE_VISIBLE: 
				ImageView img_vi=(ImageView)findViewById(R.id.upgrade_image);
				img_vi.setVisibility(View.VISIBLE);
				break;
			case IMAGE_INVISIBLE:
				ImageView img_invi=(ImageView)findViewById(R.id.upgrade_image);
				img_invi.setVisibility(View.INVISIBLE);
				break;
			}
			super.handleMessage(msg);
			}
		};
		/**
		 * Connect and disconnect events update the icon; the connect event reads the real state
		 * again instead of assuming success. A client-type event rebuilds the grid with two tiles
		 * when MainService.clienttype contains one specific model string, and with the full table
		 * otherwise.
		 */
		private BroadcastReceiver statusReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("TCLDevDisconnect")){
					connect_image.setImageResource(R.drawable.disconnect_image);
					Log.v("devlog", "TCLDevDisconnect");
				}
				if(intent.getAction().equals("TCLDevConnect")){
					Log.v("devlog", "TCLDevCconnect");
					if(SearchDeviceService.GetDeviceConnectState()){
						connect_image.setImageResource(R.drawable.connect_image);
					}else{
						connect_image.setImageResource(R.drawable.disconnect_image);
					}
				}
				if(intent.getAction().equals("ConnectNewDevice")){
			   		   ToastUtil.showMessage(getApplicationContext(),"Connected to device "+SearchDeviceService.GetDeviceName());
			   		   
			   	}
				if(intent.getAction().equals("different_clienttype")){
					if(MainService.clienttype.contains("TCL-AU-NT667K-S1")){
						InitNTKAuAdapterData();
						InitGridViewContent();
					}else{
						InitCommonAdapterData();
						InitGridViewContent();
					}
					
				}
			}
		}; 
	/**
	 * Balances the registration in onCreate and clears the shared version info, so the next
	 * TV-return tap takes the empty-version path until version info is set again.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(statusReceiver);
		SearchDeviceService.tvVersionInfo="";
	}
	
	/**
	 * Returns this app's own versionName; any failure is caught by the caller, which keeps its
	 * "getpkgstrerr" sentinel.
	 */
	private String try_get_pkgver() throws Exception {   
	    PackageManager packageManager = getPackageManager();    
	    PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);  
	    return packInfo.versionName;
	} 
	
	/**
	 * Fetches and parses the upgrade XML, storing the URL and the description in the static fields
	 * as side effects. Any exception, including a connect timeout of mHttpTimeOut ms, returns the
	 * sentinel "downxmlerr" and leaves the earlier fields unchanged.
	 */
	private String try_get_upgrade_version(String xmlurl)
	{    
	    String ver_ret="";   
		try 
		{
	       URL url = new URL(xmlurl);
	       HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	       conn.setConnectTimeout(mHttpTimeOut);
	       InputStream is = conn.getInputStream();
	       mUpgradeInfo = getUpdataInfo(is);
	       ver_ret=mUpgradeInfo.getVersion();	       
	       mApkUrl=mUpgradeInfo.getUrl();
	       mUpgradeTips=mUpgradeInfo.getDescription();
	    } 
		catch (Exception e) 
		{
	       ver_ret="downxmlerr";
	    }
		return ver_ret;
	  }
	
	/**
	 * Walks the pull-parser events and takes the text of any version, url or description element
	 * at any depth. A repeated element overwrites the earlier value, and a missing element leaves
	 * that field unset.
	 */
	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		int type = parser.getEventType();
		UpdataInfo info = new UpdataInfo();
		while (type != XmlPullParser.END_DOCUMENT)
		{
			switch (type)
			{
			case XmlPullParser.START_TAG:
				if ("version".equals(parser.getName())) 
				{
					info.setVersion(parser.nextText()); 
			    } 
				else if ("url".equals(parser.getName())) 
				{
					info.setUrl(parser.nextText()); 
				}
				else if ("description".equals(parser.getName())) 
				{
					info.setDescription(parser.nextText()); 
				}
				break;
			}
			type = parser.next();
		}
		return info;		
	}
	
	/**
	 * Copies the named asset into the app's files directory under the same name, in 1 KB chunks;
	 * installApk looks the file up there by that name, so the two names must match. The returned
	 * File holds only the bare name, and callers ignore it.
	 */
	private File getAssetFile(String APK_Name) throws Exception {
		//assets folder 
         AssetManager asset = getAssets();      
		   //file stream 
		   InputStream is = asset.open(APK_Name);
		   //copy into the app's files directory
		   FileOutputStream fos = openFileOutput(APK_Name, MODE_WORLD_READABLE);
		   byte[] buffer = new byte[1024];
		   int len = 0;

		   while ((len = is.read(buffer)) != -1) {
		    fos.write(buffer, 0, len);
		   }
		   fos.flush();
		   is.close();
		   fos.close();
		   return new File(APK_Name);
	}
	
	/**
	 * Returns silently when the copied file is absent; otherwise it hands the file URI to the
	 * system installer through ACTION_VIEW with the package-archive MIME type.
	 */
	private void installApk(String filename) {
		String saveFileName = getFilesDir() + "/" + filename;
		File apkfile = new File(saveFileName);
		// Check if the file exists
		if (!apkfile.exists()) {
			return;
		}
		// Open the installer to install program
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		this.startActivity(i);
	}
}
