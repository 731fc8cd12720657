/*
 * Runs as a bound Android service that finds televisions on the local network, keeps one of them
 * as the current connection, and relays remote-control, media and voice commands to it. Two scans
 * feed one shared list: a DLNA scan through RemoteController and a scan of the private-protocol
 * users held by the bound NetThreadHelper, both merged by updateDeviceList, which lets a private
 * entry replace a DLNA entry at the same IP. SearchTCLTVThread reads that list every five seconds
 * and, while nothing is chosen, picks a device, stores it in SearchDeviceService and the
 * ConnectInfo file, and starts the socket check and the private-entry watcher. Background threads
 * report connection changes by posting messages to mHandler, which resets SearchDeviceService and
 * restarts the search from one place. onDestroy sets isServiceDestroyed first so every polling
 * loop ends, and the AIDL binder exposes commands plus the playback state that the socket listener
 * copies into shared fields.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;

import com.ralsadex.multiscreen.connectsetup.ConnectInfo;
import com.ralsadex.multiscreen.controller.RemoteController;
import com.ralsadex.multiscreen.mediacontrol.MediaControl;
import com.ralsadex.multiscreen.mediacontrol.MediaDevice;
import com.ralsadex.multiscreen.mediacontrol.MediaServerItem;
import com.ralsadex.multiscreen.mediaserver.MediaServer;
import com.ralsadex.multiscreen.mediashare.Load_Media;
import com.ralsadex.multiscreen.mediashare.PlayControl_Activity;
import com.ralsadex.multiscreen.privateProtocol.Device;
import com.ralsadex.multiscreen.privateProtocol.IpMessageConst;
import com.ralsadex.multiscreen.privateProtocol.NanoHTTPD;
import com.ralsadex.multiscreen.privateProtocol.NetSocket;
import com.ralsadex.multiscreen.privateProtocol.NetThreadHelper;
import com.ralsadex.multiscreen.util.Constant;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Most connection state is static so other components can read it without binding; the picture
 * fields such as rotation and auto-play values are instance fields reached only through the
 * binder.
 */
public class MainService extends Service {

	public final static String OPERATION = "operation";
	public static final int OPERATION_SHOW = 100;
	public static final int OPERATION_HIDE = 101;
	/**
	 * Message code for mHandler that shows or hides the floating button depending on the
	 * foreground task.
	 */
	private static final int HANDLE_CHECK_ACTIVITY = 200;

	private static final String TAG = "MainService";
	/**
	 * Counts OnDeviceDisconnected callbacks from the private socket; each successful QueryConnect
	 * resets it, and once it passes two the disconnect message is posted and it returns to zero.
	 */
	private static int onErrorCount = 0;

	/** The bound NetThreadHelper service */
	public static NetThreadHelper mIpMsgService;

	/**
	 * DLNA renderers accepted in the most recent scan; dlnaDeviceSearchThread clears and refills
	 * it every round, and SendKeyAction looks up a uuid in it by IP, so the copy-on-write list
	 * lets both threads use it without a lock.
	 */
	public static List<MyDeviceInfo> m_alldevice = new CopyOnWriteArrayList<MyDeviceInfo>();
	/**
	 * Set to 1 by a previous-item message and to 2 by a next-item message from the TV; onCreate
	 * resets it to 0.
	 */
	public static int Play_style = 0;
	public static int music_play_mode = 1;
	/**
	 * Stays -1 until the TV sends a music play mode message.
	 */
	public static int Music_Play_Style = -1;

	/**
	 * Last control type reported for the current device: read from the DLNA description on
	 * connect, or taken from a GET_CLIENTTYPE reply on the private socket; GetClientType and
	 * SendKeyAction depend on it.
	 */
	public static String clienttype = "";
	public static String playing_filename = "";
	public static String playstatus = "";
	public static String play_status = "";

	/**
	 * Cleared at the start of every SearchTCLTVThread, which also ends any ConnectToPrivateThread,
	 * since that loop runs only while this is true.
	 */
	static boolean isConnect = false;// 标记当前是否处于连接状态

	/**
	 * Merged DLNA and private device list; stays null until onCreate assigns it, so getDeviceList
	 * and the update methods must not run before then.
	 */
	public static List<MyDeviceInfo> mDeviceList = null;
	/**
	 * Message codes handled by mHandler on the main thread; background threads post them instead
	 * of changing shared connection state themselves.
	 */
	private static final int PRIVATE_DEVICE_DISCONNECT = 0;// 私有协议设备断开
	private static final int DEVICE_CONNECT = 1;// 连接到当前设备
	private static final int RECONNECTED = 2;// 设备重新连接
	private static final int DLNA_DEVICE_DISCONNECT = 3;// DLNA协议设备断开
	/**
	 * Chooses the private scan interval: thirty seconds once startCheckTvThread starts a socket
	 * check for a private device, five seconds otherwise.
	 */
	private static boolean isPrivateConnected = false;// 标记当前wifi是否处于
														// 私有协议设备连接状态

	public static Load_Media lm;
	/**
	 * Shared DLNA controller singleton; onCreate obtains it, and the media-server thread and the
	 * network receiver fetch it again if it is still null.
	 */
	public static RemoteController rmc = null;
	public static boolean isPlayerExit = false;

	/**
	 * True from onServiceConnected until stopCustomService; SearchTCLTVThread does nothing while
	 * it is false.
	 */
	private boolean mIsBound;
	/**
	 * Serves files from getServedFolders; created on a worker thread in onCreate and recreated by
	 * the network receiver only when it already exists.
	 */
	private NanoHTTPD httpServer;

	/**
	 * Package names of all launcher activities, read once in onCreate; isHome compares the top
	 * task against them.
	 */
	private List<String> homeList;
	private ActivityManager mActivityManager;
	private Button btn_floatView;
	private static WindowManager wm;
	private static WindowManager.LayoutParams params;
	private boolean isAdded = false;
	/**
	 * Updated by mScreenStateReceiver; SearchTCLTVThread chooses no device while the screen is
	 * off.
	 */
	private boolean isScreenOn = true;

	/**
	 * Persists the name of the last chosen device so SearchTCLTVThread can prefer the same device
	 * on a later search.
	 */
	ConnectInfo connectInfo = new ConnectInfo(MainService.this);
	private netBroadcastReceiver mBR = new netBroadcastReceiver();// 网络状态广播接收者
	/**
	 * Volatile so a running ConnectToPrivateThread sees when it has been replaced or cleared by
	 * onDestroy and leaves its loop.
	 */
	private volatile ConnectToPrivateThread mConnectToPrivateThread = null;
	/**
	 * Volatile for the same reason: a search thread keeps looping only while this field still
	 * points to it.
	 */
	private volatile SearchTCLTVThread mSearchTCLTVThread = null;
	private volatile boolean isServiceDestroyed = false;// 服务销毁后，设备检索线程退出
	/**
	 * Scratch flag for privateDeviceSearchThread, set again for every private user and read once
	 * to decide whether that user is listed.
	 */
	private boolean isMS901 = false;

	private boolean picture_player_exit = false;

	/**
	 * These three stay -1 until a binder call or a socket message from the TV sets them.
	 */
	private int Picture_PlayStyle = -1;
	private int Rotate_Times = -1;
	private int auto_play = -1;

	private boolean picture_exit = false;

	public static MediaServer ms;
	/**
	 * Base URL of the local HTTP server built from the Wi-Fi address; rebuilt whenever the network
	 * reconnects.
	 */
	public static String link;
	/**
	 * Private-protocol socket to the current device; created by CheckTVIsAlive and set to null on
	 * a private disconnect, so sendCommand returns false while it is null.
	 */
	public static NetSocket socket;

	/**
	 * True while no CheckTVIsAlive is running: each one sets it false when it starts and true when
	 * its run ends.
	 */
	private boolean isThreadExit = true;
	/**
	 * Last system volume reported by the TV over the private socket or set through the binder.
	 */
	private int tvVolume = 0;

	/**
	 * AIDL entry points; most calls delegate to the service methods or SearchDeviceService, and
	 * the getters and setters share the picture fields with the CheckTVIsAlive listener.
	 */
	private IService.Stub binder = new IService.Stub() {

		@Override
		public void SendCmd(int cmd, String info) throws RemoteException {
			sendCommand(cmd, info);
		}

		@Override
		public String getLink() throws RemoteException {
			return link;
		}

		// Delegates to the static Sendpicture_to_Tv, which stops current DLNA playback before
		// sending the picture.
		@Override
		public boolean SendPicture_to_TV(String path) throws RemoteException {
			return Sendpicture_to_Tv(path);
		}

		@Override
		public boolean StopPlay() throws RemoteException {
			return StopDLNA_Play();
		}

		@Override
		public int getRotateTimes() throws RemoteException {
			return Rotate_Times;
		}

		@Override
		public int getPictureStyle() throws RemoteException {
			return Picture_PlayStyle;
		}

		@Override
		public void SetPictureStyle(int style) throws RemoteException {
			Picture_PlayStyle = style;
		}

		@Override
		public void SetRotateTimes(int rotateTimes) throws RemoteException {
			Rotate_Times = rotateTimes;
		}

		@Override
		public int GetAutoPlayValue() throws RemoteException {
			return auto_play;
		}

		@Override
		public void SetAutoPlayValue(int autoplay) throws RemoteException {
			auto_play = autoplay;
		}

		// Reports the stored SearchDeviceService state, not a live check of the socket or the DLNA
		// controller.
		@Override
		public boolean GetConnectState() throws RemoteException {
			return SearchDeviceService.GetDeviceConnectState();
		}

		@Override
		public boolean GetPicturePlayerState() throws RemoteException {
			return picture_player_exit;
		}

		@Override
		public void SetPicturePlayerState(boolean exit_flag)
				throws RemoteException {
			picture_player_exit = exit_flag;
		}

		@Override
		public boolean GetPicturePlayExit_State() throws RemoteException {
			return picture_exit;
		}

		@Override
		public void SetPicturePlayExit_State(boolean exit_state)
				throws RemoteException {
			picture_exit = exit_state;
		}

		@Override
		public boolean isConnected2Tv() throws RemoteException {
			return IsConnected2Tv();
		}

		@Override
		public int getConnectionType() throws RemoteException {
			return GetConnectionType();
		}

		// Uses the uuid stored in SearchDeviceService; ConnectToTv returns false when it or rmc is
		// null.
		@Override
		public boolean connectToTv() throws RemoteException {
			return ConnectToTv(rmc, SearchDeviceService.GetDeviceUuidID());
		}

		@Override
		public void disconnectFromTv() throws RemoteException {
			DisconnectFromTv(rmc);
		}

		@Override
		public void sendTouchAction(int x, int y) throws RemoteException {
			SendTouchAction(x, y);
		}

		@Override
		public String getDeviceUUID() throws RemoteException {
			return SearchDeviceService.GetDeviceUuidID();
		}

		@Override
		public void InitDevice() throws RemoteException {
			SearchDeviceService.InitDevice(MainService.this);
		}

		@Override
		public int gettvVolume() throws RemoteException {
			return tvVolume;
		}

		@Override
		public String getDeviceIp() throws RemoteException {
			return SearchDeviceService.GetDeviceIP();
		}

		@Override
		public void SettvVolume(int tv_Volume) throws RemoteException {
			tvVolume = tv_Volume;
		}

		// Numbers 1 to 41 map to keys; any other number becomes null and is passed to
		// SendKeyAction as a null key.
		@Override
		public void sendKeyAction(int number) throws RemoteException {
			SendKeyAction(NumberMapToKeyCode(number));
		}

		@Override
		public void sendVoiceRecord(String command) throws RemoteException {
			SendVoiceRecord(command);
		}

		// Goes through the DLNA controller whatever the current connection type is.
		@Override
		public void sendEditTextToTv(String editText) throws RemoteException {
			SendTextToTvByDLNA(editText);
		}

		@Override
		public String GetTvApplicationVersion() throws RemoteException {
			return SearchDeviceService.tvVersionInfo;
		}

		// Refreshes the value only for a connected DLNA device; a private connection returns the
		// value last set by a GET_CLIENTTYPE message, and no connection clears it to an empty
		// string.
		@Override
		public String GetClientType() throws RemoteException {
			if (SearchDeviceService.GetDeviceConnectState()) {
				if (SearchDeviceService.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
					if (rmc != null) {
						clienttype = rmc.getDeviceDescriptionInfo(
								SearchDeviceService.GetDeviceUuidID(),
								"TCLControlType");
					} else {
						clienttype = "";
					}
				}
			} else {
				clienttype = "";
			}
			return clienttype;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "MainService onCreate()");
		// Screen state gates SearchTCLTVThread, so this receiver is registered before that thread
		// starts.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		this.registerReceiver(mScreenStateReceiver, filter);
		picture_player_exit = false;
		isPlayerExit = false;
		picture_exit = false;
		rmc = RemoteController.getInstance();
		playstatus = "";

		// 注册断开连接
		IntentFilter filter2 = new IntentFilter();
		// Sent when a connection is made outside this service; br then restarts the private socket
		// check for the new device.
		filter2.addAction("ConnectToTVOutofSerivce");
		registerReceiver(br, filter2);

		// 启动WiFi监听
		registerWiFiStateReceiver();

		music_play_mode = 1;// 音乐播放循环模式
		Play_style = 0;// 图片循环模式

		homeList = getHomes();// 获取home界面的包名称
		// Binding is asynchronous: mIpMsgService and mIsBound are set later in onServiceConnected,
		// which runs on the main thread after onCreate returns, so the scan threads poll for them
		// instead of using them directly.
		startCustomService();
		startSearchTCLTVThread();
		// Assigned after the search thread starts; that thread reaches getDeviceList only after
		// mIsBound is set, which cannot happen before onCreate returns.
		mDeviceList = new CopyOnWriteArrayList<MyDeviceInfo>();
		// 获取设备
		new dlnaDeviceSearchThread().start();// 开始DLNA设备检索线程
		// Both scans write into mDeviceList, so they start only after it exists.
		privateDeviceSearchThread.start();
		final File[] wwwroot = getServedFolders();
		// NanoHTTPD opens its server socket in start, so it is built on a worker thread rather
		// than the main thread; an IOException is only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					httpServer = new NanoHTTPD(IpMessageConst.HTTPSERVER_PORT, MainService.this, wwwroot);
					httpServer.start();
					Log.w("MainSevice", "httpServer");
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}).start();

		// The link and the media server need a local IPv4 address; with none, both are skipped
		// until the network receiver rebuilds them on reconnect.
		String ip = getLocalIpAddress();
		if (ip != null) {
			link = "http://" + ip + ":7983";
			Log.v(TAG, "onCreate==>link is :" + link);

			// MediaServer setup runs off the main thread, and isRunning prevents starting the
			// singleton a second time.
			new Thread(new Runnable() {

				@Override
				public void run() {
					ms = MediaServer.getInstance();
					if (rmc == null) {
						rmc = RemoteController.getInstance();
					}
					Log.w("MainSevice", "MediaServer.getInstance");
					if (!ms.isRunning()) {
						ms.start();
					}
				}
			}).start();

			Log.v(TAG, "MainService onCreate()  end");
		}

	}

	@Override
	public void onDestroy() {
		// The flag is set before the interrupt because delaySeconds swallows interrupts;
		// privateDeviceSearchThread, SearchTCLTVThread and dlnaDeviceSearchThread all end at their
		// next check of this flag.
		isServiceDestroyed = true;// 结束设备检索线程和连接线程
		privateDeviceSearchThread.interrupt();
		// ConnectToPrivateThread loops only while it is the current field value, so clearing the
		// field ends it within about a second.
		mConnectToPrivateThread = null;
		if (httpServer != null) {
			httpServer.stop();
		}

		unregisterReceiver(mScreenStateReceiver);
		if (mBR != null) {
			unregisterReceiver(mBR);
		}
		if (br != null) {
			unregisterReceiver(br);
		}
		// Unbinds NetThreadHelper only if onServiceConnected ever ran and set mIsBound.
		stopCustomService();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_REDELIVER_INTENT asks the system to recreate the service after it is killed and
		// deliver the last start intent again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.v(TAG, "MainService onStart()");
	}

	// 检测私有协议设备（旧版电视）
	Thread privateDeviceSearchThread = new Thread() {

		@Override
		public void run() {
			// Both collections are reused across rounds; the list is emptied after each hand-off,
			// both here and inside addPrivateDeviceList.
			Map<String, Device> mDevices = new HashMap<String, Device>();
			ArrayList<MyDeviceInfo> mPrivateDeviceList = new ArrayList<MyDeviceInfo>();
			while (!isServiceDestroyed) {
				Log.e(TAG, "privateDeviceSearchThread start");
				// Polls every 50 ms until the NetThreadHelper binding delivers mIpMsgService.
				while (mIpMsgService == null) {
					delaySeconds(0.05);
				}
				Log.e(TAG, "mIpMsgService start");
				mIpMsgService.refreshUsers();
				delaySeconds(1);// 设备刷新以后，等待1S，确保全部接收刷新响应完成

				// Cleared first so users that no longer answer the refresh drop out of this round.
				mDevices.clear();
				mDevices.putAll(mIpMsgService.getUsers());
				if (mDevices != null && mDevices.size() > 0) {
					Iterator<String> iterator = mDevices.keySet().iterator();
					for (int i = 0; i < mDevices.size(); i++) {
						if (iterator.hasNext()) {
							Device device = mDevices.get(iterator.next());
							// Private entries carry no uuid; when a DLNA-only key must be sent,
							// SendKeyAction finds the uuid of the same TV in m_alldevice by IP.
							MyDeviceInfo mDeviceInfo = new MyDeviceInfo();
							mDeviceInfo
									.setDeviceType(MyDeviceInfo.PRIVATE_DEVICE);
							mDeviceInfo.setName(changeDeviceName(device
									.getUserName()));
							mDeviceInfo.setIp(device.getIp());
							mDeviceInfo.setUuid(null);
							Log.v("zwh",
									mDevices.size() + ":"
											+ mDeviceInfo.getName());
							Log.v("zwh", mDevices.size() + ":"
									+ mDeviceInfo.getIp());

							// isMS901 starts true for each user and turns false only when the
							// first DLNA entry at the same IP reports a control type without
							// either of the two model markers; the scan stops at that first
							// same-IP DLNA entry.
							isMS901 = true;
							if (mDeviceList != null) {
								if (mDeviceList.size() > 0) {

									for (MyDeviceInfo m : mDeviceList) {
										if (m.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
											if (m.getIp().equals(
													device.getIp()))
											{
												if (rmc.getDeviceDescriptionInfo(
														m.getUuid(),
														"TCLControlType")
														.contains("MS901")
														|| rmc.getDeviceDescriptionInfo(
																m.getUuid(),
																"TCLControlType")
																.contains(
																		"MA901")) {
													isMS901 = true;
													Log.v("test", "isMS901>>"
															+ isMS901);
													break;
												}

												else {
													isMS901 = false;
													break;
												}

											} else {
												isMS901 = true;
											}

										}
									}
								}

							}
							// A user is listed when its version string is "3" or when isMS901 was
							// cleared above; for example a version "2" user with no DLNA entry at
							// its IP keeps isMS901 true and is skipped. Each accepted user is
							// merged on its own, one entry per updateDeviceList call.
							if (device.getVersion().equals("3") || !isMS901) {
								mPrivateDeviceList.add(mDeviceInfo);
								addPrivateDeviceList(mPrivateDeviceList);
								mPrivateDeviceList.clear();
								
							}

						}

					}
				} else {
					// With no users the empty list still goes through updateDeviceList, which adds
					// nothing and leaves existing private entries in place.
					addPrivateDeviceList(mPrivateDeviceList);
					Log.v("zwh", "add 0 private device!");
				}

				// Polls less often while a private socket check is running.
				if (isPrivateConnected) {
					delaySeconds(30);// 30s
				} else {
					delaySeconds(5);// 5s
				}
			}
		}
	};

	/**
	 * Built during service construction on the main thread, so its messages run there; background
	 * threads post to it so that SearchDeviceService resets, broadcasts and search restarts happen
	 * in one thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Posted on a socket error or after three disconnect callbacks without a working
			// reconnect; it drops every private entry, so the restarted search cannot pick the
			// lost TV until the private scan lists it again.
			case PRIVATE_DEVICE_DISCONNECT:
				isPrivateConnected = false;// 断开连接
				isConnect = false;
				sendBroadcast(new Intent("TCLDevDisconnect"));
				socket = null;
				clearDeviceByDeviceType(MyDeviceInfo.PRIVATE_DEVICE);
				SearchDeviceService.InitDevice(MainService.this);
				Log.v(TAG, "PRIVATE_DEVICE_DISCONNECT");
				startSearchTCLTVThread();

				break;

			// Posted after a device is chosen; for DLNA it reads the control type from the device
			// description, then starts ConnectToPrivateThread to watch for a private entry at the
			// same IP.
			case DEVICE_CONNECT:
				isConnect = true;
				sendBroadcast(new Intent("TCLDevConnect"));
				if (SearchDeviceService.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
					clienttype = rmc.getDeviceDescriptionInfo(
							SearchDeviceService.GetDeviceUuidID(),
							"TCLControlType");
					sendBroadcast(new Intent("different_clienttype"));
				}

				StartConnectToPrivateDevice();
				break;
			// Posted after the first and second disconnect callbacks; startCheckTvThread opens a
			// new socket if the device is still marked connected.
			case RECONNECTED:
				startCheckTvThread();
				break;
			// Unlike the private case this keeps the device list, since the DLNA scan removes
			// offline entries itself.
			case DLNA_DEVICE_DISCONNECT:
				sendBroadcast(new Intent("TCLDevDisconnect"));
				isConnect = false;
				SearchDeviceService.InitDevice(MainService.this);
				Log.v(TAG, "DLNA_DEVICE_DISCONNECT");
				startSearchTCLTVThread();
				break;
			// Shows the floating button only while a launcher is in front and a device is
			// connected; isAdded keeps addView and removeView from running twice in a row.
			case HANDLE_CHECK_ACTIVITY:
				if (isHome() && SearchDeviceService.GetDeviceConnectState()) {
					if (!isAdded) {
						wm.addView(btn_floatView, params);
						isAdded = true;
					}

				} else {
					if (isAdded) {
						wm.removeView(btn_floatView);
						isAdded = false;
					}

				}
				break;

			default:
				break;
			}
		};
	};

	private final BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				isScreenOn = true;
				Log.d(TAG, "Screen On");
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				isScreenOn = false;
				Log.d(TAG, "Screen Off");
			}
		}
	};

	/**
	 * Resolves every activity handling the launcher intent; a package with two such activities
	 * appears twice, which only matters for the contains check in isHome.
	 */
	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	/**
	 * Reads only the top running task and needs homeList filled by onCreate; get(0) throws if the
	 * returned task list is empty.
	 */
	public boolean isHome() {
		if (mActivityManager == null) {
			mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		}
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager
				.getRunningTasks(1);
		return homeList.contains(rti.get(0).topActivity.getPackageName());
	}

	/**
	 * BIND_AUTO_CREATE starts NetThreadHelper if it is not running; the result arrives later
	 * through mConnection.
	 */
	private void startCustomService() {
		bindService(new Intent(this, NetThreadHelper.class), mConnection,
				Context.BIND_AUTO_CREATE);
		Log.v("zwh", "begin_Bind Service");
	}

	private void stopCustomService() {
		if (mIsBound) {
			// Release information about the service's state.
			unbindService(mConnection);
			mIsBound = false;
			Log.v(TAG, "UnBind Service");
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the Service object we can use to interact
			// with the service.
			mIpMsgService = ((NetThreadHelper.LocalBinder) service)
					.getService();
			mIsBound = true;
			Log.v("zwh", "OnBind Service");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mIpMsgService = null;
			Log.v("zwh", "OnUnBind Service");
		}

	};

	/**
	 * Always starts a fresh watcher; the old one is interrupted to cut its one-second sleep short,
	 * and it leaves its loop anyway because the field no longer points to it.
	 */
	private void StartConnectToPrivateDevice() {
		if (mConnectToPrivateThread == null) {
			mConnectToPrivateThread = new ConnectToPrivateThread();
			mConnectToPrivateThread.start();

		} else {
			if (mConnectToPrivateThread.isAlive()
					|| mConnectToPrivateThread.isInterrupted()) {
				mConnectToPrivateThread.interrupt();
			}
			mConnectToPrivateThread = new ConnectToPrivateThread();
			mConnectToPrivateThread.start();
		}
	}

	/**
	 * 启动切换设备线程；之前的线程被替换后退出
	 */
	private synchronized void startSearchTCLTVThread() {
		// Replacing the field is enough to retire the previous thread: it exits at its next loop
		// check.
		mSearchTCLTVThread = new SearchTCLTVThread();
		mSearchTCLTVThread.start();
	}

	/**
	 * Tells updateDeviceList whether to merge new entries (the two update values) or remove one
	 * entry (DlnaDeviceDel).
	 */
	enum updateState {
		PrivateDeivceUpdate, DlnaDeviceAdd, DlnaDeviceDel
	};

	/**
	 * 更新私有协议设备列表
	 * 
	 * @param privateList
	 */
	private synchronized void addPrivateDeviceList(
			ArrayList<MyDeviceInfo> privateList) {

		// Merges under the service lock and then empties the caller's list so the caller can reuse
		// it.
		updateDeviceList(privateList, MyDeviceInfo.PRIVATE_DEVICE,
				updateState.PrivateDeivceUpdate);
		privateList.clear();
		Log.w(TAG, "addPrivateDeviceList");

	}

	/**
	 * 更新dlna设备
	 * 
	 * @param dlnaList
	 * @param state
	 */
	private synchronized void addDlnaDeviceList(
			ArrayList<MyDeviceInfo> dlnaList, updateState state) {
		// When the connected DLNA device is being removed, matched by name, the disconnect message
		// is posted before the entry leaves the list; a removal list must hold at least one entry.
		if (SearchDeviceService.GetDeviceConnectState()) {
			if (SearchDeviceService.getDeviceType() == MyDeviceInfo.DLNA_DEVICE
					&& state == updateState.DlnaDeviceDel) {

				if (dlnaList.get(0).getName()
						.equals(SearchDeviceService.GetDeviceName())) {
					mHandler.sendEmptyMessage(DLNA_DEVICE_DISCONNECT);
				}
			}
		}
		updateDeviceList(dlnaList, MyDeviceInfo.DLNA_DEVICE, state);
		Log.w(TAG, "addDlnaDeviceList");

	}

	/**
	 * 返回设备列表
	 * 
	 * @return
	 */
	public static ArrayList<MyDeviceInfo> getDeviceList() {
		// Copies under the list's own monitor rather than the service lock held by the update
		// methods; the copy-on-write list keeps the iteration consistent either way. Synchronizing
		// on a null list throws, so this must follow onCreate.
		ArrayList<MyDeviceInfo> tmpList = new ArrayList<MyDeviceInfo>();

		synchronized (mDeviceList) {
			for (MyDeviceInfo m : mDeviceList) {
				tmpList.add(m);
			}
		}

		return tmpList;

	}

	/**
	 * 按照设备类型进行清理
	 * 
	 * @param deviceType
	 */
	private synchronized void clearDeviceByDeviceType(int deviceType) {
		// Called on a private disconnect to drop all entries of one type at once while DLNA
		// entries stay for the DLNA scan to manage.
		ArrayList<MyDeviceInfo> tmpList = new ArrayList<MyDeviceInfo>();
		for (MyDeviceInfo m : mDeviceList) {
			if (m.getDeviceType() == deviceType) {
				tmpList.add(m);
			}
		}
		for (MyDeviceInfo m : tmpList) {
			mDeviceList.remove(m);
		}

		tmpList.clear();

	}

	/**
	 * 更新设备列表
	 * 
	 * @param deviceList
	 * @param listType
	 * @param state
	 */
	private synchronized void updateDeviceList(
			ArrayList<MyDeviceInfo> deviceList, int listType,
			updateState state) {
		if (state != updateState.DlnaDeviceDel) {
			ArrayList<MyDeviceInfo> tempList = new ArrayList<MyDeviceInfo>();

			MyDeviceInfo tempDevice = null;
			int type = -1;
			boolean isFindIPSameDevice = false;
			for (MyDeviceInfo m : deviceList) {
				for (MyDeviceInfo md : mDeviceList) {
					if (md.getIp().equals(m.getIp())) {
						if (md.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
							tempDevice = md;
							type = 1;
							isFindIPSameDevice = true;
						} else {
							tempDevice = m;
							type = 0;
							isFindIPSameDevice = true;
						}
					}
				}
			}
			if (isFindIPSameDevice) {
				if (type == 1) {
					mDeviceList.remove(tempDevice);
				} else if (type == 0) {
					deviceList.remove(tempDevice);
				}
			}

			tempList.clear();

			mDeviceList.addAll(deviceList);

		} else {
			// A removal takes only the first element of deviceList and removes it from mDeviceList
			// through equals.
			if (mDeviceList != null) {

				if (deviceList != null) {
					mDeviceList.remove(deviceList.get(0));

				}
			}
		}

		// Logs the merged list after every change, numbering entries from 1.
		int i = 0;
		for (MyDeviceInfo m : mDeviceList) {
			i++;
			Log.v(TAG,
					"Device " + i + ":" + m.getName() + ";"
							+ ((m.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) ? "DLNA_DEVICE" : "PRIVATE_DEVICE"));

		}
		Log.w(TAG, "updateDeviceList");
	}

	/**
	 * 从当前设备列表中寻找私有协议设备
	 * 
	 * @param mList
	 * @return
	 */
	private MyDeviceInfo findFirstPrivateDevice(ArrayList<MyDeviceInfo> mList) {
		// Returns the first private entry in list order, or null for a null, empty or all-DLNA
		// list; SearchTCLTVThread uses it to prefer private devices.
		MyDeviceInfo m = null;
		if (mList != null) {
			if (mList.size() != 0) {
				for (int i = 0; i < mList.size(); i++) {
					m = mList.get(i);
					if (m.getDeviceType() == MyDeviceInfo.PRIVATE_DEVICE) {
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 延时n秒
	 * 
	 * @param seconds
	 */
	private void delaySeconds(double seconds) {
		// Fractions are truncated to whole milliseconds, so 0.05 sleeps 50 ms. An interrupt ends
		// the sleep early and is only printed, so callers rely on their own flags to stop.
		try {
			Thread.sleep((long) (1000 * seconds));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reacts to a connection made elsewhere: it stops the current private socket, posts
	 * DEVICE_CONNECT and starts a socket check for the device now stored in SearchDeviceService.
	 */
	BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ConnectToTVOutofSerivce")) {
				if (socket != null) {
					socket.stop();
				}
				mHandler.sendEmptyMessage(DEVICE_CONNECT);
				Log.v("zwh", "ConnectToTVOutofSerivce>>Broadcast");
				startCheckTvThread();
			}
		}
	};

	private void registerWiFiStateReceiver() {
		IntentFilter filter = new IntentFilter();
		// CONNECTIVITY_ACTION is a sticky broadcast, so netBroadcastReceiver may run once at
		// registration with the current network state.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		this.registerReceiver(mBR, filter);
		Log.v(TAG, "registerWiFiStateReceiver");
	}

	/**
	 * 除媒体库中的图片、音乐、视频外，HTTP服务只提供这些目录下的文件：缓存目录（转换后的图片）和图片保存目录
	 */
	private File[] getServedFolders() {
		return new File[] { getCacheDir(),
				new File(Environment.getExternalStorageDirectory(), "tcl_nscreen_image") };
	}

	/**
	 * The first non-loopback IPv4 interface only shows that a network exists; the string returned
	 * is the Wi-Fi address, whose int keeps the first octet in the lowest byte, so 0x0101A8C0
	 * becomes 192.168.1.1. A zero Wi-Fi address gives an empty string, and no IPv4 address or a
	 * SocketException gives null.
	 */
	private String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& (inetAddress instanceof Inet4Address)) {
						WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						int ipAddress = wifiInfo.getIpAddress();
						String wifiIp = "";
						if (ipAddress != 0) {
							wifiIp = (ipAddress & 0xFF) + "."
									+ ((ipAddress >> 8) & 0xFF) + "."
									+ ((ipAddress >> 16) & 0xFF) + "."
									+ (ipAddress >> 24 & 0xFF);
						}
						Log.e("zwh", "obj2>>" + wifiIp);
						if (inetAddress.getHostAddress()
								.equals(wifiIp)) {
							wifiIp = inetAddress.getHostAddress();

						}
						return wifiIp;
					}
				}

			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 发送命令到私有协议设备TCP
	 * 
	 * @param cmdType
	 *            :命令类型
	 * @param info
	 *            :命令内容
	 * @return 如果发送成功则返回TRUE
	 */
	public static boolean sendCommand(int cmdType, String info) {
		// Returns false when no private socket exists, as during a DLNA connection or after a
		// private disconnect.
		if (socket != null && socket.sendCommand(cmdType, info)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Stops the current DLNA playback before checking the item list, so playback stops even when
	 * the path yields no items; a non-negative result from playWithExtraInfo counts as success.
	 * Needs ms and rmc to be set.
	 */
	public static boolean Sendpicture_to_Tv(String path)
	{
		boolean isSuccess = false;

		ArrayList<MediaServerItem> list = ms.getLocalItemList(path);

		rmc.stop(SearchDeviceService.GetDeviceUuidID());
		if (list == null) {
			Log.v("zwh", "Add Error");
			return isSuccess;

		}
		int ret = rmc.playWithExtraInfo(ms.getUdn(),
				SearchDeviceService.GetDeviceUuidID(), list,
				getExtraInfo("picture", path));
		if (ret >= 0) {
			isSuccess = true;
			Log.v("zwh", "success!");
		} else {
			isSuccess = false;
			Log.v("zwh", "fail!");
		}

		return isSuccess;
	}

	/**
	 * Same rule as sending: a result of zero or more counts as success.
	 */
	public static boolean StopDLNA_Play() {
		boolean isSuccess = false;

		int ret = rmc.stop(SearchDeviceService.GetDeviceUuidID());
		Log.v("zwh", ret + "=====ret");
		if (ret >= 0) {
			isSuccess = true;
		} else {
			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * The title is the text after the last slash, so "/sdcard/Pictures/a.jpg" gives "a.jpg" and a
	 * path without a slash is kept whole; the phone model, or fixed text when it is null, names
	 * the sender.
	 */
	private static HashMap<String, String> getExtraInfo(String mediaType,
			String path) {
		HashMap<String, String> extraInfo = new HashMap<String, String>();
		String mytitle = path.substring(path.lastIndexOf("/") + 1);
		extraInfo.clear();
		/* 设置要发送的相关信息 */
		String DeviceType = Build.MODEL;
		if (DeviceType == null) {
			DeviceType = "Unknown Device";
		}
		extraInfo.put("tcl_extrainfo_remotedevicename", DeviceType);

		extraInfo.put("tcl_extrainfo_remotefilename", mytitle);

		return extraInfo;

	}

	/**
	 * Decides what follows a connection change: DLNA only clears isPrivateConnected; private
	 * starts a helper thread that waits for isThreadExit, set true just before, marks the private
	 * connection so the private scan slows to thirty seconds, and starts CheckTVIsAlive; no
	 * connection resets SearchDeviceService and restarts the search.
	 */
	private void startCheckTvThread(){
		if (SearchDeviceService.GetDeviceConnectState()) {
			if (SearchDeviceService.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
				isPrivateConnected = false;
			} else {
				Log.v(TAG, "isThreadExit>>>>>>>>>>>>>" + isThreadExit);

				isThreadExit = true;

				new Thread(new Runnable() {

					@Override
					public void run() {
						while (!isThreadExit) {
							delaySeconds(0.05);
						}
						isPrivateConnected = true;
						new CheckTVIsAlive().start();
						Log.v(TAG, "CheckTVIsAlive start");
					}
				}).start();
			}
		} else {
			isConnect = false;
			sendBroadcast(new Intent("TCLDevDisconnect"));
			SearchDeviceService.InitDevice(MainService.this);
			startSearchTCLTVThread();
			Log.v(TAG,
					"SearchDeviceService.GetDeviceConnectState()>>>"
							+ SearchDeviceService.GetDeviceConnectState());
		}
		Log.w(TAG, "startCheckTvThread");
	
	}
	
	/**
	 * Formats milliseconds as two-digit minutes and seconds with hours dropped: 125000 gives
	 * 02:05, and 3725000 (one hour, two minutes, five seconds) also gives 02:05.
	 */
	private String timeFormat_m(long time) {

		int min = (int) time / 1000 / 60 % 60;
		int sec = (int) time / 1000 % 60;
		String str_min;
		String str_sec;
		if (min < 10) {
			str_min = "0" + min;
		} else {
			str_min = min + "";
		}

		if (sec < 10) {
			str_sec = "0" + sec;
		} else {

			str_sec = sec + "";
		}

		return str_min + ":" + str_sec;
	}

	/**
	 * 按IP清理DLNA设备
	 * 
	 * @param ip
	 */
	private synchronized void clearSomeDlnaDevice(String ip) {
		// Removes only the first DLNA entry with the IP; private entries at the same IP stay.
		if (mDeviceList != null) {
			if (mDeviceList.size() > 0) {

				for (int i = 0; i < mDeviceList.size(); i++) {
					MyDeviceInfo m = mDeviceList.get(i);
					if (m.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
						if (m.getIp().equals(ip)) {
							mDeviceList.remove(m);
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Rewrites the dash-separated private user name: null or empty gives an empty string, one part
	 * gives "unknow device", two parts replace the first part with a fixed prefix, and three or
	 * more replace the first two parts with fixed words and keep the rest. A trailing dash adds no
	 * part, so "abc-" counts as one part.
	 */
	private String changeDeviceName(String devicename) {
		String devicename_tv = "";
		if (devicename == null || devicename.equals("")) {
			return "";
		}
		String[] m_devicename = devicename.split("-");
		if (m_devicename.length > 0) {
			if (m_devicename.length == 1) {
				m_devicename[0] = "unknow device";
			}
			if (m_devicename.length > 2) {
				m_devicename[0] = "TCL";
				m_devicename[1] = "TV";
			}

			if (m_devicename.length == 2) {
				m_devicename[0] = "TCL-TV";
			}
		}
		for (int i = 0; i < m_devicename.length; i++) {
			if (i == m_devicename.length - 1) {
				devicename_tv = devicename_tv + m_devicename[i];
			} else {
				devicename_tv = devicename_tv + m_devicename[i] + "-";
			}
		}
		return devicename_tv;
	}

	/**
	 * Names match exactly and case-sensitively; a null list or name gives false.
	 */
	private boolean isInListByName(ArrayList<MyDeviceInfo> deviceList,
			String name) {
		boolean found = false;
		if (deviceList != null && name != null) {
			for (MyDeviceInfo m : deviceList) {
				if (m.getName().equals(name)) {
					found = true;
					break;
				}
			}
		}

		return found;

	}

	/**
	 * When several entries share the name, only the last one found is removed.
	 */
	private boolean removeDeviceByName(ArrayList<MyDeviceInfo> list, String name) {
		boolean removed = false;

		if (list != null && name != null) {
			MyDeviceInfo device = null;
			for (MyDeviceInfo m : list) {
				if (m.getName().equals(name)) {
					device = m;
				}
			}
			if (device != null) {
				list.remove(device);
				removed = true;
			}
		}

		return removed;

	}

	private boolean IsConnected2Tv() {
		return SearchDeviceService.GetDeviceConnectState();
	}

	/**
	 * 返回当前连接类型，未连接时返回-1
	 */
	private int GetConnectionType() {
		// The returned value is compared with MyDeviceInfo.DLNA_DEVICE and PRIVATE_DEVICE by the
		// key and touch senders to choose a transport.
		if (SearchDeviceService.GetDeviceConnectState()) {
			return SearchDeviceService.getDeviceType();
		}
		return -1;
	}

	/**
	 * Returns true at once when the controller is already connected; otherwise it tries
	 * enterRemoteServer, logs an IllegalStateException instead of passing it on, and reports the
	 * resulting connection state.
	 */
	boolean ConnectToTv(RemoteController rmc, String uuid) {
		if (rmc == null || uuid == null) {
			Log.v(TAG, "enterRemoteServer RemoteContrl is null pointer");
			return false;
		}
		if (rmc.isDeviceConnected()) {
			return true;
		}
		try {
			rmc.enterRemoteServer(uuid);
		} catch (IllegalStateException e) {
			Log.v(TAG, "enterRemoteServer error!");
			e.printStackTrace();
		}
		Log.v(TAG, "RemoteContrl is disconnected-->" + uuid);
		return rmc.isDeviceConnected();
	}

	/**
	 * "start" is checked first, so a command containing both words starts recording. Start needs a
	 * stored connection and on DLNA opens the remote server if needed; stop on DLNA also closes
	 * it. Private connections send VOICE_INPUT over the socket. command must not be null.
	 */
	void SendVoiceRecord(String command) {
		if (command.contains("start")) {
			if (SearchDeviceService.GetDeviceConnectState()) {
				if (rmc != null
						&& SearchDeviceService.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
					if (!rmc.isDeviceConnected()) {
						rmc.enterRemoteServer(SearchDeviceService
								.GetDeviceUuidID());
					}
					rmc.sendCommand("record", "start", "");
				} else {
					sendCommand(IpMessageConst.VOICE_INPUT, "start");
				}
			}
		} else if (command.contains("stop")
				&& SearchDeviceService.GetDeviceConnectState()) {
			if (rmc != null
					&& SearchDeviceService.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
				rmc.sendCommand("record", "stop", "");
				rmc.disconnectRemoteServer();
			} else {
				sendCommand(IpMessageConst.VOICE_INPUT, "stop");
			}
		}
	}

	/**
	 * Closes the remote server only when it is open; a null controller is just logged.
	 */
	void DisconnectFromTv(RemoteController rmc) {
		if (rmc != null) {
			if (rmc.isDeviceConnected()) {
				rmc.disconnectRemoteServer();
			}
		} else {
			Log.v(TAG, "disconnectRemoteServer RemoteContrl is null pointer");
		}
	}

	/**
	 * DLNA moves run on a new thread because ConnectToTv may have to open the remote server first.
	 * The private form sends coordinates as text, so x 120 and y 45 become "120>>45".
	 */
	private void SendTouchAction(final int x, final int y) {
		if (GetConnectionType() == MyDeviceInfo.DLNA_DEVICE) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (ConnectToTv(rmc, SearchDeviceService.GetDeviceUuidID())) {
						if (rmc != null) {
							rmc.sendTouchAction(
									Constant.TREVENTACTION.TR_MOVE, x, y);
							Log.v(TAG, "sendKeyActionByDLNA-->" + x + "," + y);
						} else {
							Log.v(TAG, "connect to tv error!");
						}
					}
				}
			}).start();
		} else if (GetConnectionType() == MyDeviceInfo.PRIVATE_DEVICE) {
			sendCommand(IpMessageConst.MOUSE, x + ">>" + y);
			Log.v(TAG, "touch in T-cast mode:" + x + "," + y);
		} else {
			Log.e(TAG,
					"Error in sendTouchAction\uff1a the connection is unkown,maybe the connection is unavailable");
		}
	}

	/**
	 * Runs on a new thread and reads the connection type at that moment to pick DLNA or the
	 * private socket.
	 */
	public void SendKeyAction(final Constant.TRKEYCODE keyCode) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (GetConnectionType() == MyDeviceInfo.DLNA_DEVICE) {
					SendKeyActionByDLNA(keyCode);
				} else if (GetConnectionType() == MyDeviceInfo.PRIVATE_DEVICE) {
					// The source key goes through DLNA even on a private connection: the uuid of
					// the m_alldevice entry with the same IP is copied into SearchDeviceService
					// first, and only the one listed client type keeps using the socket.
					if (keyCode == Constant.TRKEYCODE.TR_KEY_SOURCE) {
						// 信源键通过DLNA发送，需要先找到当前设备的uuid
						for (MyDeviceInfo device : m_alldevice) {
							if (SearchDeviceService.GetDeviceIP().equals(
									device.getIp())) {
								SearchDeviceService.SetDeviceUuidID(device
										.getUuid());
								break;
							}
						}
						if (clienttype.contains("TCL-AU-NT667K-S1")) {
							SendKeyActionByTCast(keyCode);
							return;
						}
						SendKeyActionByDLNA(keyCode);
						return;
					}
					// Other keys go through translateKeyCode; keyCode must not be null here, since
					// a switch on a null enum throws.
					SendKeyActionByTCast(keyCode);
				} else {
					Log.e(TAG,
							"Error\uff1a the connection is unkown,maybe the connection is unavailable");
				}
			}
		}).start();
	}

	/**
	 * With no uuid, InitDevice resets the stored device first and ConnectToTv then receives
	 * whatever uuid results, returning false if it is still null. Only a key-down event is sent.
	 */
	private void SendKeyActionByDLNA(Constant.TRKEYCODE keyCode) {
		if (SearchDeviceService.GetDeviceUuidID() == null) {
			SearchDeviceService.InitDevice(this);
			Log.e(TAG, "TV's uuid is null!");
		}
		if (ConnectToTv(rmc, SearchDeviceService.GetDeviceUuidID())) {
			if (rmc != null) {
				Log.v(TAG, "send key success");
				rmc.sendKeyAction(Constant.TREVENTACTION.TR_DOWN, keyCode);
				Log.v(TAG, "sendKeyActionByDLNA");
			}
		} else {
			Log.v(TAG, "connect to tv error!");
		}
	}

	/**
	 * Sends the private key number as text; an unmapped key gives null, which is passed on
	 * unchanged.
	 */
	private void SendKeyActionByTCast(Constant.TRKEYCODE keyCode) {
		String keyCodeString = translateKeyCode(keyCode);
		sendCommand(IpMessageConst.KEY, keyCodeString);
		Log.v(TAG, "sendKeyActionByTCast");
	}

	private void SendTextToTvByDLNA(String editText) {
		if (ConnectToTv(rmc, SearchDeviceService.GetDeviceUuidID())) {
			if (rmc != null) {
				Log.v(TAG, "send key success");
				rmc.sendTextInput(editText);
				Log.v(TAG, "sendKeyActionByDLNA");
			}
		} else {
			Log.v(TAG, "connect to tv error!");
		}
	}

	/**
	 * 将按键转换为私有协议的按键编号
	 */
	private String translateKeyCode(Constant.TRKEYCODE keyCode) {
		// Private key numbers follow the same order as NumberMapToKeyCode, so a number n from a
		// client comes back as n here: 10 is key 0 and 29 is source. The home key and any unlisted
		// key give null.
		String keyCodeString = null;
		switch (keyCode) {
		case TR_KEY_1:
			keyCodeString = String.valueOf(1);
			break;
		case TR_KEY_2:
			keyCodeString = String.valueOf(2);
			break;
		case TR_KEY_3:
			keyCodeString = String.valueOf(3);
			break;
		case TR_KEY_4:
			keyCodeString = String.valueOf(4);
			break;
		case TR_KEY_5:
			keyCodeString = String.valueOf(5);
			break;
		case TR_KEY_6:
			keyCodeString = String.valueOf(6);
			break;
		case TR_KEY_7:
			keyCodeString = String.valueOf(7);
			break;
		case TR_KEY_8:
			keyCodeString = String.valueOf(8);
			break;
		case TR_KEY_9:
			keyCodeString = String.valueOf(9);
			break;
		case TR_KEY_0:
			keyCodeString = String.valueOf(10);
			break;
		case TR_KEY_UP:
			keyCodeString = String.valueOf(11);
			break;
		case TR_KEY_DOWN:
			keyCodeString = String.valueOf(12);
			break;
		case TR_KEY_LEFT:
			keyCodeString = String.valueOf(13);
			break;
		case TR_KEY_RIGHT:
			keyCodeString = String.valueOf(14);
			break;
		case TR_KEY_OK:
			keyCodeString = String.valueOf(15);
			break;
		case TR_KEY_BACK:
			keyCodeString = String.valueOf(16);
			break;
		case TR_KEY_3D:
			keyCodeString = String.valueOf(17);
			break;
		case TR_KEY_SUBMENU:
			keyCodeString = String.valueOf(18);
			break;
		case TR_KEY_MAINMENU:
			keyCodeString = String.valueOf(19);
			break;
		case TR_KEY_POWER:
			keyCodeString = String.valueOf(20);
			break;
		case TR_KEY_VOL_UP:
			keyCodeString = String.valueOf(21);
			break;
		case TR_KEY_VOL_DOWN:
			keyCodeString = String.valueOf(22);
			break;
		case TR_KEY_MUTE:
			keyCodeString = String.valueOf(23);
			break;
		case TR_KEY_EPG:
			keyCodeString = String.valueOf(24);
			break;
		case TR_KEY_DISPLAY:
			keyCodeString = String.valueOf(25);
			break;
		case TR_KEY_PLAYBACK:
			keyCodeString = String.valueOf(26);
			break;
		case TR_KEY_CH_UP:
			keyCodeString = String.valueOf(27);
			break;
		case TR_KEY_CH_DOWN:
			keyCodeString = String.valueOf(28);
			break;
		case TR_KEY_SOURCE:
			keyCodeString = String.valueOf(29);
			break;
		case TR_KEY_SCALE:
			keyCodeString = String.valueOf(30);
			break;
		case TR_KEY_PICTURE:
			keyCodeString = String.valueOf(31);
			break;
		case TR_KEY_FAVORITE:
			keyCodeString = String.valueOf(32);
			break;
		case TR_KEY_SEARCH:
			keyCodeString = String.valueOf(33);
			break;
		case TR_KEY_RED:
			keyCodeString = String.valueOf(34);
			break;
		case TR_KEY_GREEN:
			keyCodeString = String.valueOf(35);
			break;
		case TR_KEY_YELLOW:
			keyCodeString = String.valueOf(36);
			break;
		case TR_KEY_BLUE:
			keyCodeString = String.valueOf(37);
			break;
		case TR_KEY_BACKSPACE:
			keyCodeString = String.valueOf(38);
			break;
		case TR_KEY_MOUSELEFT:
			keyCodeString = String.valueOf(39);
			break;
		case TR_KEY_MOUSERIGHT:
			keyCodeString = String.valueOf(40);
			break;
		case TR_KEY_INFOWINDOW:
			keyCodeString = String.valueOf(41);
			break;
		case TR_KEY_HOME:
			break;
		default:
			keyCodeString = null;
			break;
		}
		return keyCodeString;
	}

	/**
	 * Only 1 to 41 are mapped; anything else, including 0, returns null.
	 */
	private Constant.TRKEYCODE NumberMapToKeyCode(int Number) {
		Constant.TRKEYCODE keycode;
		switch (Number) {
		case 1:
			keycode = Constant.TRKEYCODE.TR_KEY_1;
			break;
		case 2:
			keycode = Constant.TRKEYCODE.TR_KEY_2;
			break;
		case 3:
			keycode = Constant.TRKEYCODE.TR_KEY_3;
			break;
		case 4:
			keycode = Constant.TRKEYCODE.TR_KEY_4;
			break;
		case 5:
			keycode = Constant.TRKEYCODE.TR_KEY_5;
			break;
		case 6:
			keycode = Constant.TRKEYCODE.TR_KEY_6;
			break;
		case 7:
			keycode = Constant.TRKEYCODE.TR_KEY_7;
			break;
		case 8:
			keycode = Constant.TRKEYCODE.TR_KEY_8;
			break;
		case 9:
			keycode = Constant.TRKEYCODE.TR_KEY_9;
			break;
		case 10:
			keycode = Constant.TRKEYCODE.TR_KEY_0;
			break;
		case 11:
			keycode = Constant.TRKEYCODE.TR_KEY_UP;
			break;
		case 12:
			keycode = Constant.TRKEYCODE.TR_KEY_DOWN;
			break;
		case 13:
			keycode = Constant.TRKEYCODE.TR_KEY_LEFT;
			break;
		case 14:
			keycode = Constant.TRKEYCODE.TR_KEY_RIGHT;
			break;
		case 15:
			keycode = Constant.TRKEYCODE.TR_KEY_OK;
			break;
		case 16:
			keycode = Constant.TRKEYCODE.TR_KEY_BACK;
			break;
		case 17:
			keycode = Constant.TRKEYCODE.TR_KEY_3D;
			break;
		case 18:
			keycode = Constant.TRKEYCODE.TR_KEY_SUBMENU;
			break;
		case 19:
			keycode = Constant.TRKEYCODE.TR_KEY_MAINMENU;
			break;
		case 20:
			keycode = Constant.TRKEYCODE.TR_KEY_POWER;
			break;
		case 21:
			keycode = Constant.TRKEYCODE.TR_KEY_VOL_UP;
			break;
		case 22:
			keycode = Constant.TRKEYCODE.TR_KEY_VOL_DOWN;
			break;
		case 23:
			keycode = Constant.TRKEYCODE.TR_KEY_MUTE;
			break;
		case 24:
			keycode = Constant.TRKEYCODE.TR_KEY_EPG;
			break;
		case 25:
			keycode = Constant.TRKEYCODE.TR_KEY_DISPLAY;
			break;
		case 26:
			keycode = Constant.TRKEYCODE.TR_KEY_PLAYBACK;
			break;
		case 27:
			keycode = Constant.TRKEYCODE.TR_KEY_CH_UP;
			break;
		case 28:
			keycode = Constant.TRKEYCODE.TR_KEY_CH_DOWN;
			break;
		case 29:
			keycode = Constant.TRKEYCODE.TR_KEY_SOURCE;
			break;
		case 30:
			keycode = Constant.TRKEYCODE.TR_KEY_SCALE;
			break;
		case 31:
			keycode = Constant.TRKEYCODE.TR_KEY_PICTURE;
			break;
		case 32:
			keycode = Constant.TRKEYCODE.TR_KEY_FAVORITE;
			break;
		case 33:
			keycode = Constant.TRKEYCODE.TR_KEY_SEARCH;
			break;
		case 34:
			keycode = Constant.TRKEYCODE.TR_KEY_RED;
			break;
		case 35:
			keycode = Constant.TRKEYCODE.TR_KEY_GREEN;
			break;
		case 36:
			keycode = Constant.TRKEYCODE.TR_KEY_YELLOW;
			break;
		case 37:
			keycode = Constant.TRKEYCODE.TR_KEY_BLUE;
			break;
		case 38:
			keycode = Constant.TRKEYCODE.TR_KEY_BACKSPACE;
			break;
		case 39:
			keycode = Constant.TRKEYCODE.TR_KEY_MOUSELEFT;
			break;
		case 40:
			keycode = Constant.TRKEYCODE.TR_KEY_MOUSERIGHT;
			break;
		case 41:
			keycode = Constant.TRKEYCODE.TR_KEY_INFOWINDOW;
			break;
		default:
			keycode = null;
			break;
		}
		return keycode;
	}

	/**
	 * Once a second, while connected and still the current watcher, looks for a private entry at
	 * the IP of a connected DLNA device. Finding one posts DLNA_DEVICE_DISCONNECT and clears
	 * isConnect, which ends this loop; the handler then resets the device and restarts the search
	 * while the private entry is listed.
	 */
	class ConnectToPrivateThread extends Thread {

		@Override
		public void run() {
			while (isConnect && mConnectToPrivateThread == this) {// 被新线程替换或服务销毁后退出
				if (mDeviceList != null) {
					if (SearchDeviceService.GetDeviceConnectState()) {
						if (SearchDeviceService.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
							if (mDeviceList.size() > 0) {
								for (MyDeviceInfo device : mDeviceList) {

									if (device.getDeviceType() == MyDeviceInfo.PRIVATE_DEVICE) {
										if (device
												.getIp()
												.equals(SearchDeviceService
														.GetDeviceIP())) {
											mHandler.sendEmptyMessage(DLNA_DEVICE_DISCONNECT);
											isConnect = false;
											Log.v(TAG,
													"Current Device is DLNA ,Connect To PrivateDevice");
											break;
										}
									}
								}
							}

						}
					}
				}

				delaySeconds(1);
				Log.v(TAG, "ConnectToPrivateThread is alive");
			}
			// Thread.run does nothing here because no Runnable was passed to the constructor.
			super.run();

		}
	}

	/**
	 * 切换设备
	 */
	class SearchTCLTVThread extends Thread {

		@Override
		public void run() {

			// Clearing isConnect here also ends the current ConnectToPrivateThread; this loop then
			// polls until a device is chosen, the service is destroyed or a newer search thread
			// takes over.
			isConnect = false;
			while (!isConnect && !isServiceDestroyed && mSearchTCLTVThread == this) {// 被新线程替换后退出
				Log.v(TAG, "SearchTCLTVThread Thread start");
				// Nothing is chosen until NetThreadHelper is bound and the screen is on.
				if (mIsBound && isScreenOn) {
					ArrayList<MyDeviceInfo> deviceList = getDeviceList();
					int deviceNum = deviceList.size();

					Log.v(TAG, "deviceNum>>>>>" + deviceNum);

					// With no devices the stored connection is cleared and a disconnect is
					// broadcast every round until one appears.
					if (deviceNum == 0) {
						SearchDeviceService.SetDeviceConnectState(false);
						SearchDeviceService.InitDevice(MainService.this);
						sendBroadcast(new Intent("TCLDevDisconnect"));
						Log.v(TAG, "没有搜索到设备");
					} else if (deviceNum != 1) {
						// With several devices and a stored connection nothing changes, whether or
						// not the connected device is still listed; the loop keeps polling while
						// isConnect stays false.
						if (SearchDeviceService.GetDeviceConnectState()) {
							for (int i = 0; i < deviceList.size(); i++) {
								MyDeviceInfo device = deviceList.get(i);
								if (findFirstPrivateDevice(deviceList) == null
										&& i == 0) {
								}
								if (device != null
										&& (SearchDeviceService.GetDeviceName()
												.equals(device.getName()) && device
												.getDeviceType() == SearchDeviceService
												.getDeviceType())) {
									Log.v(TAG,
											"当前为连接状态，且连接到的设备仍然存在，不做处理");
									break;
								}
							}

						} else {
							// Not connected: prefer the device whose name was saved in the
							// ConnectInfo file.
							String savedDeviceName = connectInfo
									.GetConnectInfoFromFile();

							boolean isExist = false;// 标记是否存在

							MyDeviceInfo firstDevice = findFirstPrivateDevice(deviceList);

							if (savedDeviceName != null) {
								for (int i = 0; i < deviceList.size(); i++) {
									MyDeviceInfo device = deviceList.get(i);
									if (savedDeviceName.equals(device.getName())) {
										isExist = true;
									}
								}

								// Two passes over the saved name: a DLNA entry is taken only when
								// not flagged by SetVersion(true), and a private entry of the same
								// name is taken in the second pass and, coming later, overrides
								// it.
								if (isExist) {
									for (int i = 0; i < deviceList.size(); i++) {

										MyDeviceInfo device = deviceList.get(i);

										if (savedDeviceName.equals(device
												.getName())) {
											if (device.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
												if (!device.getVersion()) {
													// Every choice follows the same order: store the
													// device in SearchDeviceService, save its name, set
													// isConnect so this loop ends, start the socket
													// check, then broadcast and post DEVICE_CONNECT.
													SearchDeviceService
															.SetDeviceName(device
																	.getName());
													SearchDeviceService
															.SetDeviceIP(device
																	.getIp());
													SearchDeviceService
															.SetDeviceUuidID(device
																	.getUuid());
													SearchDeviceService
															.setDeviceType(device
																	.getDeviceType());
													SearchDeviceService
															.SetDeviceConnectState(true);
													connectInfo
															.SaveConnectInfoToFile(device
																	.getName());
													isConnect = true;
													startCheckTvThread();
													sendBroadcast(new Intent(
															"ConnectNewDevice"));
													mHandler.sendEmptyMessage(DEVICE_CONNECT);
												}
											}
										}
									}

									for (int i = 0; i < deviceList.size(); i++) {

										MyDeviceInfo device = deviceList.get(i);

										if (savedDeviceName.equals(device
												.getName())) {
											if (device.getDeviceType() == MyDeviceInfo.PRIVATE_DEVICE) {
												SearchDeviceService
														.SetDeviceName(device
																.getName());
												SearchDeviceService
														.SetDeviceIP(device
																.getIp());
												SearchDeviceService
														.SetDeviceUuidID(device
																.getUuid());
												SearchDeviceService
														.setDeviceType(device
																.getDeviceType());
												SearchDeviceService
														.SetDeviceConnectState(true);
												connectInfo
														.SaveConnectInfoToFile(device
																.getName());
												isConnect = true;
												startCheckTvThread();
												sendBroadcast(new Intent(
														"ConnectNewDevice"));
												mHandler.sendEmptyMessage(DEVICE_CONNECT);

											}
										}
									}

								} else {
									// Saved name not listed: take the first private entry, or else
									// the first entry only when no entry carries the version flag.
									if (firstDevice != null) {
										SearchDeviceService
												.SetDeviceName(firstDevice
														.getName());
										SearchDeviceService
												.SetDeviceIP(firstDevice
														.getIp());
										SearchDeviceService
												.SetDeviceUuidID(firstDevice
														.getUuid());
										SearchDeviceService
												.setDeviceType(firstDevice
														.getDeviceType());
										SearchDeviceService
												.SetDeviceConnectState(true);
										connectInfo
												.SaveConnectInfoToFile(firstDevice
														.getName());
										isConnect = true;
										startCheckTvThread();
										sendBroadcast(new Intent(
												"ConnectNewDevice"));
										mHandler.sendEmptyMessage(DEVICE_CONNECT);

									} else {
										boolean isHasVersion40 = false;
										if (deviceList != null) {
											if (deviceList.size() > 0) {
												for (MyDeviceInfo device : deviceList) {
													if (device.getVersion()) {
														isHasVersion40 = true;
													}
												}
												if (!isHasVersion40) {
													MyDeviceInfo device = deviceList
															.get(0);
													if (!device.getVersion()) {
														SearchDeviceService
																.SetDeviceName(device
																		.getName());
														SearchDeviceService
																.SetDeviceIP(device
																		.getIp());
														SearchDeviceService
																.SetDeviceUuidID(device
																		.getUuid());
														SearchDeviceService
																.setDeviceType(device
																		.getDeviceType());
														SearchDeviceService
																.SetDeviceConnectState(true);
														connectInfo
																.SaveConnectInfoToFile(device
																		.getName());
														isConnect = true;
														startCheckTvThread();
														sendBroadcast(new Intent(
																"ConnectNewDevice"));
														mHandler.sendEmptyMessage(DEVICE_CONNECT);
													}
												}
											}
										}
									}
								}
							}

							else {
								// No saved name: firstDevice is the first private entry or else
								// the first entry. If any entry is version-flagged, firstDevice is
								// taken only when private, so a list of a flagged DLNA entry then
								// a plain DLNA entry chooses nothing; otherwise it is taken
								// whatever its type.
								boolean ishasVersion = false;
								MyDeviceInfo device = null;
								for (int i = 0; i < deviceList.size(); i++) {

									device = deviceList.get(i);
									firstDevice = findFirstPrivateDevice(deviceList);
									if(firstDevice==null)
									{
										firstDevice = deviceList.get(0);
									}
									if (device != null && device.getVersion()) {
										ishasVersion = true;

									}
								}
								if(firstDevice==null)
								{
									continue;
								}
								if (ishasVersion) {
									if (firstDevice.getDeviceType() == MyDeviceInfo.PRIVATE_DEVICE) {
										SearchDeviceService
												.SetDeviceName(firstDevice
														.getName());
										SearchDeviceService
												.SetDeviceIP(firstDevice
														.getIp());
										SearchDeviceService
												.SetDeviceUuidID(firstDevice
														.getUuid());
										SearchDeviceService
												.setDeviceType(firstDevice
														.getDeviceType());
										SearchDeviceService
												.SetDeviceConnectState(true);
										connectInfo
												.SaveConnectInfoToFile(firstDevice
														.getName());
										isConnect = true;
										startCheckTvThread();
										sendBroadcast(new Intent(
												"ConnectNewDevice"));
										mHandler.sendEmptyMessage(DEVICE_CONNECT);
									}
								} else {
									SearchDeviceService
											.SetDeviceName(firstDevice
													.getName());
									SearchDeviceService
											.SetDeviceIP(firstDevice.getIp());
									SearchDeviceService
											.SetDeviceUuidID(firstDevice
													.getUuid());
									SearchDeviceService
											.setDeviceType(firstDevice
													.getDeviceType());
									SearchDeviceService
											.SetDeviceConnectState(true);
									connectInfo
											.SaveConnectInfoToFile(firstDevice
													.getName());
									isConnect = true;
									startCheckTvThread();
									sendBroadcast(new Intent("ConnectNewDevice"));
									mHandler.sendEmptyMessage(DEVICE_CONNECT);

								}
							}

						}
					} else {
						// A single device is taken when nothing is connected and it is not
						// version-flagged; when a different device is connected, it replaces that
						// connection without the version check.
						MyDeviceInfo device = deviceList.get(0);

						String deviceName = device.getName();
						Log.w(TAG, "device>>>>>>>>>>>>>>>" + device.getVersion());
						if (!SearchDeviceService.GetDeviceConnectState()) {
							if ((!device.getVersion()) && (deviceName != null)) {

								String savedDeviceName = deviceName;
								SearchDeviceService.SetDeviceName(savedDeviceName);
								SearchDeviceService.SetDeviceIP(device.getIp());
								SearchDeviceService.SetDeviceUuidID(device.getUuid());
								SearchDeviceService.setDeviceType(device.getDeviceType());
								SearchDeviceService.SetDeviceConnectState(true);
								connectInfo.SaveConnectInfoToFile(savedDeviceName);
								isConnect = true;
								startCheckTvThread();
								Log.v(TAG, "只有一个设备且当前未连接，连接====>" + deviceName);
								mHandler.sendEmptyMessage(DEVICE_CONNECT);
								sendBroadcast(new Intent("ConnectNewDevice"));
							}

						} else {
							if (device != null) {
								if (SearchDeviceService.GetDeviceName().equals(deviceName)
										&& device.getDeviceType() == SearchDeviceService.getDeviceType()) {
									Log.v(TAG, "只有一个设备且搜索到的设备与连接的设备相同，不做处理");
								} else {
									if (deviceName != null) {
										SearchDeviceService.SetDeviceName(deviceName);
										SearchDeviceService.SetDeviceIP(device.getIp());
										SearchDeviceService.setDeviceType(device.getDeviceType());
										SearchDeviceService.SetDeviceUuidID(device.getUuid());
										SearchDeviceService.SetDeviceConnectState(true);
										connectInfo.SaveConnectInfoToFile(deviceName);
										isConnect = true;
										startCheckTvThread();
										Log.v(TAG,"只有一个设备且搜索到的设备与连接的设备不相同，连接====>" + deviceName + " 并保存");
										
										sendBroadcast(new Intent("ConnectNewDevice"));
										mHandler.sendEmptyMessage(DEVICE_CONNECT);
									}
								}
							}

						}
					}
					super.run();
				}
				delaySeconds(5);// 每隔5S轮询一次
			}

		}
	}

	/**
	 * 轮询私有协议设备
	 * 
	 */
	class CheckTVIsAlive extends Thread {

		@Override
		public void run() {
			// Opens a private socket to the stored IP and, if QueryConnect succeeds, sends the
			// phone model, installs the listener and requests the client type; the thread then
			// ends and later socket events arrive through the listener.
			isThreadExit = false;
			if (SearchDeviceService.GetDeviceConnectState()) {
				socket = new NetSocket(SearchDeviceService.GetDeviceIP());
				if (socket.QueryConnect()) {
					onErrorCount = 0;
					while (socket == null) {
						delaySeconds(0.1);
					}

					sendCommand(IpMessageConst.SEND_PHONE_NAME, Build.MODEL);

					socket.registerOnMSGReceiveListener(new NetSocket.OnMSGReceiveListener() {

								@Override
								public void OnMSGReceive(int cmdType, String imp) {
									switch (cmdType) {
									// Volume-set messages are only logged; the value is taken from
									// SET_SYSTEM_VOLUME below.
									case IpMessageConst.MEDIA_setVolume:
										Log.v("RC_Main", "tvVolume>>>>>>>>>"
												+ tvVolume);
										break;
									case IpMessageConst.MEDIA_setPlayStatus:
										Log.e("zwh",
												"IpMessageConst.MEDIA_setPlayStatus>>"
														+ imp);
										// "PLAYER_EXIT" sets both exit flags, "OK" clears both,
										// and any other status clears only picture_exit.
										if (imp.equals("PLAYER_EXIT")) {
											isPlayerExit = true;
											picture_exit = true;
											Log.v("zwh",
													"picture_player_exit0>>>>"
															+ picture_player_exit);
										} else if (imp.equals("OK")) {
											isPlayerExit = false;
											picture_exit = false;

											Log.v("zwh",
													"picture_player_exit1>>>>"
															+ picture_player_exit);
										} else {
											picture_exit = false;
										}

										break;
									case IpMessageConst.MEDIA_setPlayState:
										play_status = imp;
										Log.v("zwh",
												"IpMessageConst.MEDIA_setPlayState>>>>"
														+ imp);

										if (imp.equals("STOPPED")) {
											Log.v("zwh",
													"picture_player_exit2>>>>"
															+ picture_player_exit);
										}
										break;
									// Duration and position arrive as decimal text that
									// timeFormat_m treats as milliseconds; Long.valueOf throws on
									// anything else.
									case IpMessageConst.MEDIA_setMediaDuration:
										PlayControl_Activity.TotalTime = Long
												.valueOf(imp);
										Log.v("zwh",
												"time: "
														+ timeFormat_m(Long
																.valueOf(imp)));
										break;
									case IpMessageConst.MEDIA_setCurPlayPosition:
										PlayControl_Activity.Curtime = Long
												.valueOf(imp);
										break;
									// The reply to the request sent after registration lands here
									// and tells listeners that the control type changed.
									case IpMessageConst.GET_CLIENTTYPE:
										clienttype = imp;
										Log.w("zwh", clienttype);
										sendBroadcast(new Intent(
												"different_clienttype"));
										break;
									// Previous sets both style fields to 1 and next sets both to
									// 2.
									case IpMessageConst.MEDIA_PLAY_PREVIOUS:
										Play_style = 1;
										Picture_PlayStyle = 1;
										Log.v("zwh",
												"IpMessageConst.MEDIA_PLAY_PREVIOUS>>>"
														+ Picture_PlayStyle);
										break;
									case IpMessageConst.MEDIA_PLAY_NEXT:
										Picture_PlayStyle = 2;
										Play_style = 2;
										Log.v("zwh",
												"IpMessageConst.MEDIA_PLAY_NEXT>>>"
														+ Picture_PlayStyle);
										break;
									// The numeric messages below must carry decimal integers,
									// since Integer.valueOf throws otherwise.
									case IpMessageConst.MEDIA_PICTURE_ROTATE:
										Rotate_Times = Integer.valueOf(imp);
										Log.v("zwh",
												"IpMessageConst.MEDIA_PICTURE_ROTATE>>>"
														+ Rotate_Times);
										break;
									case IpMessageConst.MEDIA_SET_PICTURE_SLIDE_SHOW:
										auto_play = Integer.valueOf(imp);
										Log.v("zwh",
												"IpMessageConst.MEDIA_PICTURE_ROTATE>>>"
														+ auto_play);
										break;
									case IpMessageConst.MEDIA_SET_MUSIC_PLAY_MODE:
										Music_Play_Style = Integer.valueOf(imp);
										Log.v("zwh",
												"IpMessageConst.MEDIA_SET_MUSIC_PLAY_MODE>>>"
														+ Music_Play_Style);
										break;
									case IpMessageConst.SET_SYSTEM_VOLUME:
										tvVolume = Integer.valueOf(imp);
										Log.v("RC_Main", "tvVolume>>>>>>>>>"
												+ tvVolume);
										break;
									case IpMessageConst.SEND_PLYAING_NAME:
										// A null name keeps the last known file name.
										if (imp != null) {
											playing_filename = imp;
										}
										Log.v(TAG, "PLAYING_FILENAME>>>>"
												+ playing_filename);
										break;
									case IpMessageConst.PICTURE_PLAYER_EXIT:
										picture_player_exit = true;

										Log.v("zwh",
												"picture_player_exit3>>>>"
														+ picture_player_exit);
										break;
									default:
										break;
									}
								}

								// Any socket error disconnects at once, without the retry count
								// used for disconnect callbacks.
								@Override
								public void OnError(int errorType) {
									Log.e(TAG,
											"OnError===>NetSocket Error");

									mHandler.sendEmptyMessage(PRIVATE_DEVICE_DISCONNECT);

								}

								// Waits a second, then counts: the first and second calls post
								// RECONNECTED, which opens a new socket, and the third posts
								// PRIVATE_DEVICE_DISCONNECT and resets the count. A successful
								// QueryConnect also resets it, so only failures without a working
								// reconnect between them add up.
								@Override
								public void OnDeviceDisconnected() {
									delaySeconds(1);
									++onErrorCount;
									if (onErrorCount > 2) {
										onErrorCount = 0;
										mHandler.sendEmptyMessage(PRIVATE_DEVICE_DISCONNECT);
										Log.v(TAG,
												"DEVICE_DISCONNECT   onErrorCount = >"
														+ onErrorCount);
									} else {
										Log.v(TAG,
												"RECONNECTED   onErrorCount = >"
														+ onErrorCount);
										mHandler.sendEmptyMessage(RECONNECTED);
									}

								}
							});
					sendCommand(IpMessageConst.GET_CLIENTTYPE, "");

				} else {
					Log.e(TAG,
							"query-connect to TV >>failed!");
				}
			}

			isThreadExit = true;
			Log.e(TAG,"CheckTVIsAlive>>>>>>>>>>>>>>>>>>>>>>>>>>Socket is interrupt");
			super.run();

		}
	}

	/**
	 * Restarts the servers when the network comes back and clears all connection state when it
	 * goes away.
	 */
	private class netBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {

				NetworkInfo ni = intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// On connect: restart the media server and the DLNA controller, search again,
				// recreate the HTTP server if one existed, and rebuild the link for a possibly new
				// address.
				if (ni.isConnected()) {
					Log.v(TAG,"Network connected,restart the NanoHttpServer");
					try {
						if (ms != null) {
							ms.stop();
							ms.start();
						} else {
							ms = MediaServer.getInstance();
							ms.start();
							rmc.startController();
						}
						if (rmc != null) {
							rmc.stopController();
							rmc.startController();
						} else {
							rmc = RemoteController.getInstance();
							rmc.startController();
						}
						rmc.search();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					if (httpServer != null) {
						try {
							httpServer.stop();
							httpServer = null;

							// Pauses between stopping the old server and creating the new one,
							// which binds the same port.
							delaySeconds(0.5);
							httpServer = new NanoHTTPD(IpMessageConst.HTTPSERVER_PORT, MainService.this,
									getServedFolders());
							httpServer.start();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					link = "http://" + getLocalIpAddress() + ":7983";
					Log.v(TAG, "Network reconnected ==>link is :" + link);
				} else {
					// On loss: reset the device, clear the saved name and empty the merged list
					// under the service lock, the monitor the synchronized update methods hold, so
					// no merge is running while it clears.
					Log.v("zwh", "Network disconnected");
					SearchDeviceService.InitDevice(context);
					mHandler.sendEmptyMessage(DLNA_DEVICE_DISCONNECT);
					ConnectInfo connectInfo = new ConnectInfo(MainService.this);
					connectInfo.SaveConnectInfoToFile("");
					Log.v("zwh",
							"Main_service_Connectifyinfo:"
									+ connectInfo.GetConnectInfoFromFile());
					synchronized (MainService.this) {
						mDeviceList.clear();
					}
				}
			}

		}

	}

	/**
	 * DLNA设备搜索线程
	 */
	class dlnaDeviceSearchThread extends Thread {
		/**
		 * Every five seconds after a controller search, rebuilds m_alldevice from the known
		 * MediaRenderer devices and merges each accepted one into mDeviceList on its own.
		 */
		boolean flag = true;

		private ArrayList<MediaDevice> servicelist = null;
		private int Num = 0;
		/**
		 * Rounds in a row without seeing the connected DLNA device; two such rounds count as a
		 * disconnect.
		 */
		private int off_line_times = 0;
		boolean isSameDevice = false;

		@Override
		public void run() {
			try {
				while (!isServiceDestroyed) {
					rmc.search();// 搜索设备列表
					Thread.sleep(5000);// 延迟5s

					// Cleared each round so it holds only devices accepted in this round.
					m_alldevice.clear();
					// 获得dlna设备列表
					servicelist = rmc.getAllDeviceByDeviceType(
							"urn:schemas-upnp-org:device:MediaRenderer:1",
							MediaControl.DEVICE_GET_MODE.LIST);
					isSameDevice = false;
					if (servicelist != null) {
						if (servicelist.size() > 0) {
							Num = servicelist.size();
							int iIndex = 0;
							for (int i = 0; i < Num; i++) {// 将列表内容刷新
								MediaDevice mdev = servicelist.get(i);
								Log.v("zwh", "find++Ip:" + mdev.getIp()
										+ ">>>:"
										+ SearchDeviceService.GetDeviceIP()
										+ "MyDeviceInfo.DLNA_DEVICE>>>"
										+ SearchDeviceService.getDeviceType());
								// Seeing the connected DLNA device's IP resets the miss count,
								// even if the device turns out to be offline below.
								if (mdev.getIp().equals(
										SearchDeviceService.GetDeviceIP())
										&& SearchDeviceService.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
									isSameDevice = true;
									off_line_times = 0;
									Log.v("zwh", "find the same device!++Ip:"
											+ mdev.getIp() + ">>>:"
											+ SearchDeviceService.GetDeviceIP());
								}
								if (mdev != null) {

									String udn = mdev.getUdn();
									Log.v("zyd",
											"-----------" + " " + i + " "
													+ mdev.getName());

									String client_type = rmc
											.getDeviceDescriptionInfo(udn,
													"TCLControlType");
									// Online devices are listed only when their control type
									// contains one of the listed markers; a "version40" marker
									// flags them through SetVersion(true), which SearchTCLTVThread
									// uses to skip or defer them.
									if (rmc.isDeviceOnline(udn, 1, 3500))
									{
										MyDeviceInfo device = new MyDeviceInfo();
										device.setDeviceType(MyDeviceInfo.DLNA_DEVICE);
										device.setIp(mdev.getIp());
										device.setName(mdev.getName());
										device.setUuid(udn);
										ArrayList<MyDeviceInfo> list = new ArrayList<MyDeviceInfo>();
										Log.v("zwh", "device:" + client_type);
										if ((client_type.contains("TCL"))
												|| (client_type
														.contains("MS901"))
												|| (client_type
														.contains("MS801"))
												|| (client_type
														.contains("ROWA"))) {
											Log.v("zwh", "device:"
													+ client_type);
											if (client_type
													.contains("version40")) {
												Log.w("zwh", "version40:"
														+ client_type);
												device.SetVersion(true);
											}
											// A name containing "D_" keeps only what follows it,
											// so "abcD_Room" becomes "Room".
											if (!mdev.getName().contains("D_")) {
												list.add(device);
												addDlnaDeviceList(
														list,
														updateState.DlnaDeviceAdd);
												m_alldevice.add(device);
												iIndex++;
											} else {
												device.setName(mdev.getName()
														.substring(
																mdev.getName()
																		.indexOf(
																				"D_") + 2));
												list.add(device);
												addDlnaDeviceList(
														list,
														updateState.DlnaDeviceAdd);
												m_alldevice.add(device);
												iIndex++;
											}
										}
									} else if (!rmc.isDeviceOnline(udn, 1, 3500)) {
										rmc.removeDevice(udn);
										clearSomeDlnaDevice(mdev.getIp());// 清除当前设备
										if (mdev.getIp().equals(SearchDeviceService
												.GetDeviceIP())
												&& SearchDeviceService
														.getDeviceType() == MyDeviceInfo.DLNA_DEVICE) {
											SearchDeviceService
													.InitDevice(MainService.this);
											mHandler.sendEmptyMessage(DLNA_DEVICE_DISCONNECT);
											Log.v("zwh","DLNA device disconnect!");
										}
									} else {
										MyDeviceInfo device = new MyDeviceInfo();
										device.setDeviceType(MyDeviceInfo.DLNA_DEVICE);
										device.setIp(mdev.getIp());
										device.setName(mdev.getName());
										device.setUuid(udn);
										ArrayList<MyDeviceInfo> list = new ArrayList<MyDeviceInfo>();
										Log.v("zwh", "device:" + client_type);
										if ((client_type.contains("TCL"))
												|| (client_type
														.contains("MS901"))
												|| (client_type
														.contains("MS801"))
												|| (client_type
														.contains("ROWA"))) {
											Log.v("zwh", "device:"
													+ client_type);
											if (client_type
													.contains("version40")) {
												Log.w("zwh", "version40:"
														+ client_type);
												device.SetVersion(true);
											}
											if (!mdev.getName().contains("D_")) {
												list.add(device);
												addDlnaDeviceList(
														list,
														updateState.DlnaDeviceAdd);
												m_alldevice.add(device);
												iIndex++;
											} else {
												device.setName(mdev.getName()
														.substring(
																mdev.getName()
																		.indexOf(
																				"D_") + 2));
												list.add(device);
												addDlnaDeviceList(
														list,
														updateState.DlnaDeviceAdd);
												m_alldevice.add(device);
												iIndex++;
											}
										}
									}

								}
							}
							Num = iIndex;
							servicelist = null;

						}
					}
					// Example: miss then miss resets on the second round, while miss, seen, miss
					// counts only one. The reset is skipped while a private device is connected,
					// and the count also rises when no DLNA device is connected at all.
					if (!isSameDevice) {
						off_line_times += 1;
						if (off_line_times == 2) {
							off_line_times = 0;
							if (!(SearchDeviceService.GetDeviceConnectState() &&
									SearchDeviceService.getDeviceType() == MyDeviceInfo.PRIVATE_DEVICE)) {
								SearchDeviceService.InitDevice(MainService.this);
								mHandler.sendEmptyMessage(DLNA_DEVICE_DISCONNECT);
								ConnectInfo connectInfo = new ConnectInfo(MainService.this);
								connectInfo.SaveConnectInfoToFile("");
								Log.e("zwh","DLNA device disconnect!>>"
												+ "isSameDevice");
							}
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}
