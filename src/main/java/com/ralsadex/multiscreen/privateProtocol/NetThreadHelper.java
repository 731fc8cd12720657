/*
 * An Android bound service that runs a UDP discovery and messaging protocol on the local network.
 * onCreate binds the protocol port off the main thread through connectSocket and then broadcasts
 * an entry packet. The receive loop in run keeps the devices map, keyed by sender IP, up to date
 * from entry, answer and exit packets, and hands every other command to the registered listeners.
 * The socket, the receive packet and its buffer are shared by that loop, the helper threads and
 * outside callers. sendUdpData sends nothing until connectSocket has bound udpSocket, so
 * announcements must come after it.
 */
package com.ralsadex.multiscreen.privateProtocol;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 基于IP消息传递协议的局域网UDP辅助工具类
 */
public class NetThreadHelper extends Service implements Runnable {
	private static NetThreadHelper instance;
	boolean flag = true;

	/**
	 * Before onCreate has run, an object created here has its devices and mListeners but no
	 * context and no socket: it can be registered with, and sends nothing.
	 */
	public static NetThreadHelper newInstance() {
		// onCreate overwrites this static field with the system-created service, so once the
		// service has started, later calls return that object.
		if (instance == null) {
			instance = new NetThreadHelper();
			
			Log.e("zwh", "Service is not running,start it now");
		}
		return instance;
	}
	
	public static final String  PHONE_FLAG="TCL_PHONE";

	public interface OnIpMSGReceiveListener {
		public void OnIpMSGReceive(int cmdNo, IpMessageProtocol ipMsg);
		public void OnError(int error_code);
		public void OnNotifyDeviceChange();
	}

	public class LocalBinder extends Binder {
		public NetThreadHelper getService() {
			return NetThreadHelper.this;
		}
	}


	/**
	 * Handed out by onBind; in-process clients call getService on it to reach this object
	 * directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	// Registered and unregistered on any thread while the UDP thread notifies.
	CopyOnWriteArrayList<OnIpMSGReceiveListener> mListeners = new CopyOnWriteArrayList<OnIpMSGReceiveListener>();


	public void registerOnIpMSGReceiveListener(OnIpMSGReceiveListener listener) {
		// The contains check keeps a listener from being added twice, so it gets each event once.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterOnIpMSGReceiveListener(OnIpMSGReceiveListener listener) {
		mListeners.remove(listener);
	}



	// 协议包长度
	private static final int BUFFERLENGTH = 1024;
	// 是否处于工作状态
	private boolean onWork = false;

	// 网络接口声明
	private Thread udpThread = null;
	private DatagramSocket udpSocket = null;
	private DatagramPacket udpSendPacket = null, udpResPacket = null;// 发送、接收到的数据包

	private byte[] resBuffer = new byte[BUFFERLENGTH]; // 发送、接收的数据缓存
	private byte[] sendBuffer = null;

	// 用户列表声明
	private Map<String, Device> devices = new ConcurrentHashMap<String, Device>();

	// 自身信息
	private String selfName;
	private String selfType;

	/**
	 * Listeners are called on the caller's thread, usually the receive thread, so a slow callback
	 * stalls packet handling; the copy-on-write list lets a callback unregister itself without
	 * breaking the loop.
	 */
	private void notifyListeners(int ExtCmd, IpMessageProtocol ipMsg) {
		if (mListeners != null) {
			for (OnIpMSGReceiveListener listener : mListeners) {

				listener.OnIpMSGReceive(ExtCmd, ipMsg);
			}
		}
	}



	private void notifyDeviceChangeListeners() {
		if (mListeners != null) {
			for (OnIpMSGReceiveListener listener : mListeners) {

				listener.OnNotifyDeviceChange();
			}
		}
	}

	private void notifyErrorOccurListeners(int error_code) {

		if (mListeners != null) {
			for (OnIpMSGReceiveListener listener : mListeners) {

				listener.OnError(error_code);
			}
		}
	}

	/**
	 * Reads the sender from udpResPacket, so it is only meaningful on the receive thread for the
	 * packet just received.
	 */
	private synchronized void addUser(IpMessageProtocol ipmsgPro) {
		// 以发送方IP为键加入设备列表，本机及手机端发来的报文除外
		String userIp = udpResPacket.getAddress().getHostAddress();

		Device user = new Device();

		user.setAlias(ipmsgPro.getSenderName());
		// 附加信息段
		String[] userInfo = ipmsgPro.getAdditionalSection().split("\0");
		if (userInfo.length < 1) {
			user.setUserName(ipmsgPro.getSenderName());
			Log.v("zwh", "no find private device");
		} else if (userInfo.length == 1) {
			user.setUserName(userInfo[0]);
		} else {
			user.setUserName(userInfo[0]);
		}

		// Echoes of our own broadcast, packets carrying our own name and any PHONE-type sender are
		// logged only; they are never stored and never raise a change event.
		if (userIp.equals(getLocalIpAddress())
				|| ipmsgPro.getSenderName().equals(selfName)|| ipmsgPro.getSenderType().equals("PHONE")) {
			Log.v("zwh", "getlocalIp>>" + userIp + "ip>>" + getLocalIpAddress());
		} else {
			user.setIp(userIp);
			user.setVersion(ipmsgPro.getVersion());
			user.setHostName(ipmsgPro.getSenderType());
			user.setMac("");
			devices.put(userIp, user);

			Log.v("zwh", "成功添加ip为" + userIp + "的用户");
			notifyDeviceChangeListeners();
		}
	}

	/**
	 * 向指定的IP发送指定的IPMSG命令
	 * 
	 * @param ipaddr
	 *            命令发送的目标IP
	 * @param cmdType
	 *            IPMSG命令类型
	 * @param exraInfo
	 *            附加信息段
	 */
	public void sendCommand(String ipaddr, int cmdType, String exraInfo) {
		IpMessageProtocol ipmsgSend = new IpMessageProtocol();
		ipmsgSend.setVersion(String.valueOf(IpMessageConst.VERSION));
		ipmsgSend.setSenderName(selfName);
		ipmsgSend.setSenderType(selfType);
		ipmsgSend.setCommandNo(cmdType);
		ipmsgSend.setAdditionalSection(exraInfo);
		try {
			// A literal address is parsed directly; an unresolvable name reports IPMSG_IP_ERROR
			// and sends nothing.
			InetAddress broadcastAddr = InetAddress.getByName(ipaddr);
			sendUdpData(ipmsgSend.getProtocolString(), broadcastAddr,
					IpMessageConst.PORT);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			this.notifyErrorOccurListeners(IpMessageConst.IPMSG_IP_ERROR);
		}
	}

	// UDP客户端连接的实现，绑定本地端口并启动接收线程
	public boolean connectSocket() {
		// An existing socket and packet are reused, and startThread will not start a second
		// receive thread, so a repeat call only sets onWork again.
		try {
			if (udpSocket == null) {
				udpSocket = new DatagramSocket(IpMessageConst.PORT);
				Log.i("zwh", "connectSocket()....绑定UDP端口6537成功");
			}
			if (udpResPacket == null) {
				udpResPacket = new DatagramPacket(resBuffer, BUFFERLENGTH);
			}
			// 开始工作 并启动接收线程
			onWork = true;
			this.startThread();
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
			// Clears any partial state before reporting the port error; the false result makes
			// onCreate skip the entry broadcast.
			this.disconnectSocket();
			this.notifyErrorOccurListeners(IpMessageConst.IPMSG_PORT_ERROR);
			Log.e("zwh", "connectSocket()....绑定UDP端口6537失败");
			return false;
		}
	}

	// 断开Socket，不向其它客户端发送下线消息
	public void disconnectSocket() {
		// Clearing onWork first means the loop will not run again after stopThread closes the
		// socket and the blocked receive throws.
		this.onWork = false;
		this.stopThread();
	}

	public String getLocalIpAddress() {
		String ip = null;
		try {
			if (NetworkInterface.getNetworkInterfaces() != null) {
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface nif = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = nif
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress mInetAddress = enumIpAddr.nextElement();
						Log.w("zwh",
								"ip>>>>>>>"
										+ mInetAddress.getHostAddress()
												.toString());
						if (!mInetAddress.isLoopbackAddress() &&
								InetAddressUtils.isIPv4Address(mInetAddress.getHostAddress())) {
							WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							int ipAddress = wifiInfo.getIpAddress();
							String wifiIp = "";
							// A zero address from WifiManager means it has none, and wifiIp stays
							// empty. The value is little-endian: 0x0101A8C0 gives 192 (0xC0), 168
							// (0xA8), 1 and 1, so 192.168.1.1.
							if (ipAddress != 0) {
								wifiIp = (ipAddress & 0xFF) + "."
										+ ((ipAddress >> 8) & 0xFF) + "."
										+ ((ipAddress >> 16) & 0xFF) + "."
										+ (ipAddress >> 24 & 0xFF);
							}
							Log.e("zwh", "obj2>>" + wifiIp);
							if (mInetAddress.getHostAddress()
									.equals(wifiIp)) {
								return mInetAddress.getHostAddress();
							}
							// 找到第一个非回环IPv4地址即返回WiFi地址
							return wifiIp;
						}
					}

				}

			}

		} catch (SocketException e) {
			this.notifyErrorOccurListeners(IpMessageConst.IPMSG_GET_LOCAL_IP_ERROR);
			Log.e("zwh", "获取本地IP地址失败");
			return null;
		}
		// Still null when no interface has a non-loopback IPv4 address.
		return ip;
	}

	public int getUserCount() {
		return devices.size();
	}

	public Map<String, Device> getUsers() {
		// The live concurrent map, not a copy, so callers see later additions and removals.
		return devices;
	}

	public void noticeOffline() {
		IpMessageProtocol ipmsgSend = new IpMessageProtocol();
		ipmsgSend.setVersion(String.valueOf(IpMessageConst.VERSION));
		ipmsgSend.setSenderName(selfName);
		ipmsgSend.setSenderType(selfType);
		ipmsgSend.setCommandNo(IpMessageConst.IPMSG_BR_EXIT); // 下线
		// The exit packet carries name and type separated by NUL, and a trailing NUL is appended
		// to the whole string below. A bad broadcast address is only logged, with no listener
		// callback.
		ipmsgSend.setAdditionalSection(selfName + "\0" + selfType);
		try {
			InetAddress broadcastAddr = InetAddress
					.getByName(System.getProperty("multiscreen.broadcast", "255.255.255.255")); // 广播地址
			sendUdpData(ipmsgSend.getProtocolString() + "\0", broadcastAddr,
					IpMessageConst.PORT);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e("zwh", "noticeOnline()....广播地址有误");
		}
	}

	public void noticeOnline() {
		IpMessageProtocol ipmsgSend = new IpMessageProtocol();
		ipmsgSend.setVersion(String.valueOf(IpMessageConst.VERSION));
		ipmsgSend.setSenderName(selfName);
		ipmsgSend.setSenderType(selfType);
		ipmsgSend.setCommandNo(IpMessageConst.IPMSG_BR_ENTRY); // 上线
		// The name followed by NUL becomes the userName on receivers, since their addUser takes
		// the first NUL-separated field.
		ipmsgSend.setAdditionalSection(selfName + "\0");
		try {
			InetAddress broadcastAddr = InetAddress
					.getByName(System.getProperty("multiscreen.broadcast", "255.255.255.255")); // 广播地址
			sendUdpData(ipmsgSend.getProtocolString() + "\0", broadcastAddr,
					IpMessageConst.PORT);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e("zwh", "noticeOnline()....广播地址有误");
		}
	}

	/**
	 * 返回客户端绑定本服务时使用的Binder
	 *
	 * @param intent
	 *            绑定服务时使用的Intent
	 * @return 本服务的LocalBinder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.i("zwh", "onCreate");
		// Name and type are set before the connect thread starts, so the first entry broadcast
		// carries them.
		this.selfName = "TCL_PHONE";
		selfType = "PHONE";

		// 启动线程后马上进行初始化连接
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (NetThreadHelper.this.connectSocket()) {
					NetThreadHelper.this.noticeOnline();
				}

			}
		}).start();

		instance = this;

		super.onCreate();
	}

	public void setName(String name){
		selfName = name;
	}

	@Override
	public void onDestroy() {
		Log.i("zwh", "onDestroy");
		// The exit broadcast must go out before disconnectSocket, because sendUdpData skips
		// sending once udpSocket is null.
		new Thread() {
			public void run() {
				NetThreadHelper.this.noticeOffline();

				NetThreadHelper.this.disconnectSocket();
			};
		}.start();
		flag = false;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("zwh", "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("zwh", "onStartCommand");
		// START_STICKY asks the system to recreate the service if its process is killed, which
		// runs onCreate and reconnects.
		return START_STICKY;
	}

	public void refreshUsers() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The map is cleared without a change event; listeners hear of devices again only
				// as answers to the new entry broadcast reach addUser.
				NetThreadHelper.this.devices.clear();
				NetThreadHelper.this.noticeOnline();
				Log.v("zwh", "refreshUsers");

			}
		}).start();
	}

	@Override
	public void run() {

		// Ends when onWork is false or when receive throws, which is how closing the socket in
		// stopThread stops a blocked receive.
		while (onWork) {
			try {
				this.udpSocket.receive(this.udpResPacket);
			} catch (IOException e) {
				this.onWork = false;
				if (this.udpResPacket != null) {
					this.udpResPacket = null;
				}
				if (this.udpSocket != null) {
					this.udpSocket.close();
					this.udpSocket = null;
				}
				this.udpThread = null;
				// This path also runs on a normal disconnect, so listeners get this error code
				// whenever the socket is closed under the loop.
				this.notifyErrorOccurListeners(IpMessageConst.IPMSG_GET_UDP_DATA_ERROR);
				Log.e("zwh", "UDP数据包接收失败！线程停止");
				break;
			}

			if (this.udpResPacket.getLength() == 0) {
				// receive shrinks the packet length to the last datagram's size; without restoring
				// it, later datagrams would be truncated.
				this.udpResPacket.setLength(BUFFERLENGTH);
				this.notifyErrorOccurListeners(IpMessageConst.IPMSG_DATA_IS_NULL_ERROR);
				Log.i("zwh", "无法接收UDP数据或者接收到的UDP数据为空");
				continue;
			}
			String ipmsgStr = "";
			try {
				// Only the received length of the shared resBuffer is decoded; if UTF-8 were
				// unsupported, ipmsgStr stays empty and is still parsed.
				ipmsgStr = new String(this.resBuffer, 0,
						udpResPacket.getLength(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("zwh", "接收数据时，系统不支持utf-8编码");
			}
			Log.i("zwh", "接收到的UDP数据内容为:" + ipmsgStr);
			// 这里需要再加一层判断，考虑到有可能局域网内还有别的程序也在使用这个端口

			IpMessageProtocol ipmsgPro = new IpMessageProtocol(ipmsgStr);
			// Only the low byte selects the command: 0x00000120 becomes 0x20.
			int commandNo = ipmsgPro.getCommandNo() & 0x000000ff;

			if (commandNo == IpMessageConst.IPMSG_BR_ENTRY) { // 上线
				this.addUser(ipmsgPro); // 添加到用户列表中
				Log.v("zwh", "==========>" + ipmsgPro.getSenderName());
				// 对上线的用户发送一个帮助信息，让它感知到有用户上线
				IpMessageProtocol ipmsgSend = new IpMessageProtocol();
				ipmsgSend.setVersion(String.valueOf(IpMessageConst.VERSION));
				ipmsgSend.setSenderName(selfName);
				ipmsgSend.setSenderType(selfType);
				ipmsgSend.setCommandNo(IpMessageConst.IPMSG_ANSENTRY);
				String additionalStr = selfName + "\0";
				ipmsgSend.setAdditionalSection(additionalStr);
				// 发送回应消息
				sendUdpData(ipmsgSend.getProtocolString(),
						udpResPacket.getAddress(), udpResPacket.getPort());
			} else if (commandNo == IpMessageConst.IPMSG_BR_EXIT) { // 下线
				String userIp = udpResPacket.getAddress().getHostAddress();
				// Removal is by sender IP, and the change event fires even when that IP was not in
				// the map.
				devices.remove(userIp);
				
				notifyDeviceChangeListeners();
				Log.i("zwh", "根据下线报文成功删除ip为" + userIp + "的用户");
			} else if (commandNo == IpMessageConst.IPMSG_ANSENTRY) { // 上线应答
				this.addUser(ipmsgPro);
			} else {

				notifyListeners(commandNo, ipmsgPro);

			}
			if (this.udpResPacket != null) {
				this.udpResPacket.setLength(BUFFERLENGTH);
			}
		}

		// Normal exit cleanup; later connectSocket calls see null fields and build a new socket,
		// packet and thread.
		if (this.udpResPacket != null) {
			this.udpResPacket = null;
		}
		if (this.udpSocket != null) {
			this.udpSocket.close();
			this.udpSocket = null;
			Log.v("zwh", "udpSocket  disconnect");
		}
		this.udpThread = null;

	}

	// 发送无返回值的信息
	public synchronized void sendUdpData(String sendStr, InetAddress sendto,
			int sendPort) {
		try {
			this.sendBuffer = sendStr.getBytes("utf-8");// 缓存初始化
			this.udpSendPacket = new DatagramPacket(this.sendBuffer,
					this.sendBuffer.length, sendto, sendPort);
			// With no bound socket the packet is built but not sent, and no listener is told.
			if (this.udpSocket != null) {
				this.udpSocket.send(this.udpSendPacket);
			}
			Log.i("zwh", "成功向IP为" + sendto.getHostAddress() + "发送UDP数据："
					+ sendStr);
			this.udpSendPacket = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.notifyErrorOccurListeners(IpMessageConst.IPMSG_DECODE_ERROR);
			Log.e("zwh", "sendUdpData(String sendStr, int port)....系统不支持GBK编码");
		} catch (IOException e) {
			e.printStackTrace();
			this.udpSendPacket = null;
			this.notifyErrorOccurListeners(IpMessageConst.IPMSG_SEND_UDP_DATA_ERROR);
			Log.e("zwh", "sendUdpData(String sendStr, int port)....发送UDP数据包失败");
		}
	}

	private void startThread() {
		// The null check keeps a second receive thread from sharing the socket and packet; run
		// sets udpThread back to null when it exits.
		if (udpThread == null) {
			udpThread = new Thread(this);
			udpThread.start();
			Log.i("zwh", "正在监听UDP数据");
		}

	}

	private void stopThread() {
		if (udpThread != null) {
			// The interrupt alone does not unblock a DatagramSocket receive; closing the socket
			// below is what ends the loop.
			udpThread.interrupt();
		}
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		Log.i("zwh", "停止监听UDP数据");

	}
}
