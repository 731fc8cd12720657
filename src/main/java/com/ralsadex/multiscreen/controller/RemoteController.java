/*
 * Keeps a table of UPnP media renderers found by SSDP search and drives them over SOAP, and
 * separately keeps one TCP command link to a TV. A daemon listener thread reads SSDP answers and
 * hands each LOCATION to a single-thread fetcher, which parses the description and stores the
 * device by UDN. The playback and volume calls look a device up there, go through call and
 * MediaControl.invoke, and map failures to the negative codes. The remote session is guarded by
 * remoteLock: each connect attempt carries a generation number, and messages sent before the link
 * is up are queued and flushed once it connects. Closing bumps the generation, so a late attempt
 * discards itself.
 */
package com.ralsadex.multiscreen.controller;

import android.util.Log;

import com.ralsadex.multiscreen.mediacontrol.MediaControl;
import com.ralsadex.multiscreen.mediacontrol.MediaDevice;
import com.ralsadex.multiscreen.mediacontrol.MediaServerItem;
import com.ralsadex.multiscreen.privateProtocol.IpMessageConst;
import com.ralsadex.multiscreen.privateProtocol.NetSocket;
import com.ralsadex.multiscreen.util.Constant;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The phone's UPnP control point (SSDP search, device descriptions, AVTransport and
 * RenderingControl over SOAP) and its remote session with a TV (the TV's TCP command channel,
 * IpMessageConst.Port_Command, through NetSocket). One per process.
 *
 * Int results: 0 or more = done; -4 = the renderer did not answer (or is unknown); another
 * negative = it answered with an error (-errorCode when it gave one, else -2).
 */
public class RemoteController {
	private static final String TAG = "RemoteController";

	public static final String MEDIARENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
	private static final int SSDP_PORT = 1900;
	/**
	 * MAX_QUEUED caps how many messages can wait for a link that is still being made.
	 */
	private static final int ERR_NO_ANSWER = -4;
	private static final int ERR_FAULT = -2;
	private static final int MAX_QUEUED = 100;

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static RemoteController instance;

	/**
	 * Null while stopped; startController and search check it to decide whether to open the
	 * socket.
	 */
	private DatagramSocket ssdpSocket;
	/**
	 * Found devices by UDN, in insertion order; every access synchronizes on the map because the
	 * fetcher thread writes to it.
	 */
	private final LinkedHashMap<String, MediaDevice> devices = new LinkedHashMap<String, MediaDevice>();
	/**
	 * A single daemon thread, so description fetches run one at a time in arrival order and do not
	 * keep the process alive.
	 */
	private final ExecutorService fetcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "dlna-description");
			t.setDaemon(true);
			return t;
		}
	});

	// remote session: remoteSocket is set while the link is up; remoteIp while connecting or up
	private final Object remoteLock = new Object();
	private NetSocket remoteSocket;
	private String remoteIp;
	private boolean remoteConnecting;
	/**
	 * Incremented by each closeRemote; a connect attempt started under an older value discards its
	 * socket.
	 */
	private int remoteGeneration;
	/**
	 * Pairs of command code and text held while remoteConnecting is set; they are flushed in order
	 * on connect and cleared on failure or close.
	 */
	private final ArrayList<Object[]> remoteQueue = new ArrayList<Object[]>();

	private RemoteController() {
	}

	public static synchronized RemoteController getInstance() {
		if (instance == null) {
			instance = new RemoteController();
		}
		return instance;
	}

	/* ---------------- search ---------------- */

	/** Opens the SSDP socket and its listener thread (no-op when open). */
	public synchronized void startController() {
		if (ssdpSocket != null) {
			return;
		}
		try {
			final DatagramSocket s = new DatagramSocket();
			// The one-second receive timeout lets the listener loop recheck isClosed;
			// stopController ends the loop by closing the socket, which makes receive throw.
			s.setSoTimeout(1000);
			ssdpSocket = s;
			Thread listener = new Thread(new Runnable() {
				@Override
				public void run() {
					// The thread keeps its own socket reference, so after a stop and restart the
					// old thread ends with the old socket while a new socket gets its own thread.
					listen(s);
				}
			}, "dlna-ssdp");
			listener.setDaemon(true);
			listener.start();
			Log.v(TAG, "controller started on port " + s.getLocalPort());
		} catch (SocketException e) {
			Log.e(TAG, "startController: " + e);
		}
	}

	/** Closes the SSDP socket; its listener ends. The devices found stay known. */
	public synchronized void stopController() {
		if (ssdpSocket != null) {
			ssdpSocket.close();
			ssdpSocket = null;
			Log.v(TAG, "controller stopped");
		}
	}

	/** Sends one M-SEARCH for media renderers to multiscreen.ssdp:1900 (opens the socket if needed). */
	public void search() {
		DatagramSocket s;
		// The lock covers only getting the socket; the send happens outside it.
		synchronized (this) {
			if (ssdpSocket == null) {
				startController();
			}
			s = ssdpSocket;
		}
		if (s == null) {
			return;
		}
		// The system property can override the target host, and the port is always 1900. MX 3 asks
		// responders to answer within three seconds.
		String host = System.getProperty("multiscreen.ssdp", "239.255.255.250");
		String msg = "M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + host + ":" + SSDP_PORT + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: 3\r\n"
				+ "ST: " + MEDIARENDERER + "\r\n\r\n";
		try {
			byte[] data = msg.getBytes("UTF-8");
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), SSDP_PORT));
		} catch (IOException e) {
			Log.e(TAG, "search: " + e);
		}
	}

	private void listen(DatagramSocket s) {
		byte[] buf = new byte[2048];
		// Loops until the socket is closed; a timeout loops again, and any other IO error ends the
		// thread. Receive cuts off any datagram longer than the 2048-byte buffer.
		while (!s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				break;
			}
			// Decoded with the platform charset. A device found again replaces its entry under the
			// same UDN.
			String location = header(new String(p.getData(), 0, p.getLength()), "LOCATION");
			if (location != null) {
				final String loc = location;
				fetcher.execute(new Runnable() {
					@Override
					public void run() {
						MediaDevice dev = fetchDescription(loc, MediaControl.CONNECT_TIMEOUT);
						if (dev != null) {
							synchronized (devices) {
								devices.put(dev.getUdn(), dev);
							}
							Log.v(TAG, "found " + dev.getName() + " " + dev.getUdn() + " at " + dev.getIp());
						}
					}
				});
			}
		}
	}

	/** The value of a header of an SSDP answer (name case ignored), or null. */
	private static String header(String msg, String name) {
		// Only success answers count, so requests and notifications seen on the socket are
		// ignored. A line such as "Location:  x " yields x, and an empty value yields null.
		if (!msg.startsWith("HTTP/1.1 200") && !msg.startsWith("HTTP/1.0 200")) {
			return null;
		}
		// The pattern accepts CRLF or bare LF line ends, and the first matching header wins.
		for (String line : msg.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				String v = line.substring(colon + 1).trim();
				return v.length() > 0 ? v : null;
			}
		}
		return null;
	}

	/** Fetches and reads a description; null when it cannot be fetched or read. */
	private static MediaDevice fetchDescription(String location, int timeoutMs) {
		// Any failure, including a non-200 status or an unchecked exception from parsing, becomes
		// null, so a bad device never stops the fetcher thread; the connection is disconnected in
		// every case.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(location).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setUseCaches(false);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			return MediaDevice.parse(location, in);
		} catch (IOException e) {
			Log.v(TAG, "description " + location + ": " + e);
			return null;
		} catch (RuntimeException e) {
			Log.v(TAG, "description " + location + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private MediaDevice getDevice(String udn) {
		if (udn == null) {
			return null;
		}
		synchronized (devices) {
			return devices.get(udn);
		}
	}

	/** The devices found so far whose deviceType is deviceTypeUrn (never null). */
	public ArrayList<MediaDevice> getAllDeviceByDeviceType(String deviceTypeUrn,
			MediaControl.DEVICE_GET_MODE mode) {
		// Returns a copy, so callers can iterate without holding the map lock; a null urn returns
		// every device.
		ArrayList<MediaDevice> list = new ArrayList<MediaDevice>();
		synchronized (devices) {
			for (MediaDevice dev : devices.values()) {
				if (deviceTypeUrn == null || deviceTypeUrn.equals(dev.getDeviceType())) {
					list.add(dev);
				}
			}
		}
		return list;
	}

	/** True when the device's description can be fetched within timeoutMs, in up to tries tries. */
	public boolean isDeviceOnline(String udn, int tries, int timeoutMs) {
		MediaDevice dev = getDevice(udn);
		if (dev == null) {
			return false;
		}
		// Tries at least once even when tries is 0 or negative. A description that answers with
		// another UDN counts as offline. A matching fresh description replaces the stored one, but
		// only if the device was not removed meanwhile.
		for (int i = 0; i < Math.max(1, tries); i++) {
			MediaDevice fresh = fetchDescription(dev.getLocation(), timeoutMs);
			if (fresh != null && udn.equals(fresh.getUdn())) {
				synchronized (devices) {
					if (devices.containsKey(udn)) {
						devices.put(udn, fresh);
					}
				}
				return true;
			}
		}
		return false;
	}

	public void removeDevice(String udn) {
		if (udn != null) {
			synchronized (devices) {
				devices.remove(udn);
			}
		}
	}

	/** A field of the device's description from what the last search read; "" when absent. */
	public String getDeviceDescriptionInfo(String udn, String key) {
		MediaDevice dev = getDevice(udn);
		return dev == null ? "" : dev.getInfo(key);
	}

	/* ---------------- AVTransport / RenderingControl ---------------- */

	private HashMap<String, String> call(String udn, String serviceType, String action,
			String[][] args) throws IOException, MediaControl.UpnpException {
		// An unknown device becomes an IOException, which the callers report as ERR_NO_ANSWER; a
		// device without the service becomes UpnpException 401, reported as -401.
		MediaDevice dev = getDevice(udn);
		if (dev == null) {
			throw new IOException("unknown device " + udn);
		}
		String url = dev.getControlUrl(serviceType);
		if (url == null) {
			throw new MediaControl.UpnpException(401, "no " + serviceType);
		}
		return MediaControl.invoke(url, serviceType, action, args);
	}

	private HashMap<String, String> avt(String udn, String action, String[]... args)
			throws IOException, MediaControl.UpnpException {
		// Puts InstanceID 0 in front of the caller's arguments for every AVTransport action sent
		// here.
		String[][] all = new String[args.length + 1][];
		all[0] = new String[] { "InstanceID", "0" };
		System.arraycopy(args, 0, all, 1, args.length);
		return call(udn, MediaDevice.AVTRANSPORT, action, all);
	}

	/** Runs one action whose answer carries nothing; gives 0 or the error code. */
	private int simple(String udn, String action, String[]... args) {
		// Example: a UPnP fault with code 701 returns -701, and a fault without a positive code
		// returns -2.
		try {
			avt(udn, action, args);
			return 0;
		} catch (IOException e) {
			Log.v(TAG, action + " " + udn + ": " + e);
			return ERR_NO_ANSWER;
		} catch (MediaControl.UpnpException e) {
			Log.v(TAG, action + " " + udn + ": " + e.code + " " + e.getMessage());
			return e.code > 0 ? -e.code : ERR_FAULT;
		}
	}

	/**
	 * Puts the first item on the renderer (SetAVTransportURI with DIDL-Lite metadata holding its
	 * title and the extra-info pairs) and plays it. serverUdn names the server that publishes
	 * the items.
	 */
	public int playWithExtraInfo(String serverUdn, String rendererUdn,
			ArrayList<MediaServerItem> items, HashMap<String, String> extra) {
		// An empty list or a null first item is refused before any request is sent.
		if (items == null || items.isEmpty() || items.get(0) == null) {
			return ERR_FAULT;
		}
		MediaServerItem item = items.get(0);
		Log.v(TAG, "play " + item.getUrl() + " from " + serverUdn + " on " + rendererUdn);
		int ret = simple(rendererUdn, "SetAVTransportURI",
				new String[] { "CurrentURI", item.getUrl() },
				new String[] { "CurrentURIMetaData", MediaControl.didl(item, extra) });
		// Play is sent only after SetAVTransportURI succeeds, and its result becomes the method's
		// result.
		if (ret < 0) {
			return ret;
		}
		return play(rendererUdn);
	}

	public int play(String udn) {
		return simple(udn, "Play", new String[] { "Speed", "1" });
	}

	public int pause(String udn) {
		return simple(udn, "Pause");
	}

	public int stop(String udn) {
		return simple(udn, "Stop");
	}

	public int seek(String udn, long ms) {
		return simple(udn, "Seek", new String[] { "Unit", "REL_TIME" },
				new String[] { "Target", MediaControl.formatTime(ms) });
	}

	/** 1 playing, 2 stopped (or no media), 3 paused, 4 transitioning, 0 another state. */
	public int getPlayState(String udn) {
		try {
			String state = avt(udn, "GetTransportInfo").get("CurrentTransportState");
			// Whitespace around the state is ignored. Errors use the same negative codes as the
			// other actions, so they never collide with the states 0 to 4.
			state = state == null ? "" : state.trim();
			if (state.equals("PLAYING")) {
				return 1;
			} else if (state.equals("STOPPED") || state.equals("NO_MEDIA_PRESENT")) {
				return 2;
			} else if (state.equals("PAUSED_PLAYBACK")) {
				return 3;
			} else if (state.equals("TRANSITIONING")) {
				return 4;
			}
			return 0;
		} catch (IOException e) {
			Log.v(TAG, "GetTransportInfo " + udn + ": " + e);
			return ERR_NO_ANSWER;
		} catch (MediaControl.UpnpException e) {
			return e.code > 0 ? -e.code : ERR_FAULT;
		}
	}

	private long positionInfo(String udn, String field) {
		try {
			// MediaControl.parseTime turns the field's time text into ms. Errors give the negative
			// codes, so callers must tell a negative result apart from a position.
			return MediaControl.parseTime(avt(udn, "GetPositionInfo").get(field));
		} catch (IOException e) {
			Log.v(TAG, "GetPositionInfo " + udn + ": " + e);
			return ERR_NO_ANSWER;
		} catch (MediaControl.UpnpException e) {
			return e.code > 0 ? -e.code : ERR_FAULT;
		}
	}

	/** Track duration in ms. */
	public long getMediaDuration(String udn) {
		return positionInfo(udn, "TrackDuration");
	}

	/** Play position in ms. */
	public long getCurPlayPosition(String udn) {
		return positionInfo(udn, "RelTime");
	}

	/** The renderer's CurrentTransportActions value; "" when it does not answer. */
	public String getCurrentTransportActions(String udn) {
		try {
			String actions = avt(udn, "GetCurrentTransportActions").get("Actions");
			return actions == null ? "" : actions.trim();
		} catch (IOException e) {
			return "";
		} catch (MediaControl.UpnpException e) {
			return "";
		}
	}

	public int setVolume(String udn, int percent) {
		// Clamps to 0..100 first, so 150 sends 100 and -5 sends 0.
		int v = Math.max(0, Math.min(100, percent));
		try {
			call(udn, MediaDevice.RENDERINGCONTROL, "SetVolume", new String[][] {
					{ "InstanceID", "0" }, { "Channel", "Master" }, { "DesiredVolume", String.valueOf(v) } });
			return 0;
		} catch (IOException e) {
			return ERR_NO_ANSWER;
		} catch (MediaControl.UpnpException e) {
			return e.code > 0 ? -e.code : ERR_FAULT;
		}
	}

	/* ---------------- remote session ---------------- */

	/**
	 * Opens the remote session with a found device and waits for it (worker threads only).
	 * Throws IllegalStateException when the device is unknown or does not answer.
	 */
	public void enterRemoteServer(String udn) {
		MediaDevice dev = getDevice(udn);
		if (dev == null) {
			throw new IllegalStateException("unknown device " + udn);
		}
		int gen;
		synchronized (remoteLock) {
			// If the link is already up to this device's IP there is nothing to do; otherwise any
			// old link or pending attempt is dropped.
			if (remoteSocket != null && dev.getIp().equals(remoteIp)) {
				return;
			}
			gen = beginConnect(dev.getIp());
		}
		// connect runs on the calling thread outside the lock, so this call blocks until the TV
		// answers or the attempt fails.
		if (!connect(dev.getIp(), gen)) {
			throw new IllegalStateException("no answer from " + dev.getIp());
		}
	}

	/**
	 * Opens the remote session with a TV by IP without waiting (safe on the UI thread): the link
	 * is made on its own thread, and what is sent meanwhile goes out once it is up.
	 */
	public void enterRemoteServerByIP(final String ip) {
		if (ip == null || ip.length() == 0) {
			return;
		}
		final int gen;
		synchronized (remoteLock) {
			// A link that is up, or being made, to the same IP is left alone, so repeated calls
			// start only one attempt.
			if (ip.equals(remoteIp) && (remoteSocket != null || remoteConnecting)) {
				return;
			}
			gen = beginConnect(ip);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect(ip, gen);
			}
		}, "remote-connect").start();
	}

	/** Under remoteLock: drops the old link and starts a new attempt; gives its generation. */
	private int beginConnect(String ip) {
		// closeRemote bumps the generation, so the value returned is the new one and any older
		// attempt will see a mismatch.
		closeRemote();
		remoteIp = ip;
		remoteConnecting = true;
		return remoteGeneration;
	}

	private boolean connect(String ip, int gen) {
		// Connects outside the lock, then checks the generation under it; a stale attempt stops
		// its own socket without touching shared state. On failure remoteIp and the queue are
		// cleared. On success the socket is installed, its error and disconnect callbacks are
		// wired to lost, and the queued messages are sent in order.
		final NetSocket ns = new NetSocket(ip);
		boolean ok = ns.QueryConnect();
		synchronized (remoteLock) {
			if (gen != remoteGeneration) {
				ns.stop();
				return false;
			}
			remoteConnecting = false;
			if (!ok) {
				Log.e(TAG, "remote server " + ip + " does not answer");
				ns.stop();
				remoteIp = null;
				remoteQueue.clear();
				return false;
			}
			remoteSocket = ns;
			ns.registerOnMSGReceiveListener(new NetSocket.OnMSGReceiveListener() {
				@Override
				public void OnMSGReceive(int cmdType, String payload) {
					Log.v(TAG, "remote " + cmdType + " " + payload);
				}

				@Override
				public void OnError(int errorType) {
					lost(ns);
				}

				@Override
				public void OnDeviceDisconnected() {
					lost(ns);
				}
			});
			// Flushing under remoteLock keeps new sends from overtaking the queued ones.
			for (Object[] m : remoteQueue) {
				ns.sendCommand((Integer) m[0], (String) m[1]);
			}
			remoteQueue.clear();
			Log.v(TAG, "remote server " + ip + " connected");
			return true;
		}
	}

	private void lost(NetSocket ns) {
		synchronized (remoteLock) {
			// Clears state only when the failing socket is still the current one, so a late
			// callback from a replaced link changes nothing.
			if (remoteSocket == ns) {
				Log.v(TAG, "remote server " + remoteIp + " lost");
				remoteSocket = null;
				remoteIp = null;
			}
		}
	}

	/** Under remoteLock: forgets the link (closed on another thread) and any pending attempt. */
	private void closeRemote() {
		// The old socket is stopped on its own thread, so callers holding remoteLock, including
		// the UI thread, never wait for it.
		remoteGeneration++;
		final NetSocket old = remoteSocket;
		remoteSocket = null;
		remoteIp = null;
		remoteConnecting = false;
		remoteQueue.clear();
		if (old != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					old.stop();
				}
			}, "remote-close").start();
		}
	}

	public boolean isDeviceConnected() {
		synchronized (remoteLock) {
			return remoteSocket != null;
		}
	}

	public void disconnectRemoteServer() {
		synchronized (remoteLock) {
			closeRemote();
		}
	}

	/** Hands one message to the link's writer, or queues it while the link is being made. */
	private boolean send(int cmd, String info) {
		synchronized (remoteLock) {
			if (remoteSocket != null) {
				// A failed write treats the link as lost, and that message is not queued.
				if (remoteSocket.sendCommand(cmd, info)) {
					return true;
				}
				Log.v(TAG, "remote server " + remoteIp + " lost");
				remoteSocket = null;
				remoteIp = null;
				return false;
			}
			// While connecting, up to MAX_QUEUED messages wait; beyond that, or with no attempt
			// running, the message is dropped and false is returned.
			if (remoteConnecting && remoteQueue.size() < MAX_QUEUED) {
				remoteQueue.add(new Object[] { cmd, info });
				return true;
			}
		}
		Log.v(TAG, "not connected: " + cmd + " dropped");
		return false;
	}

	public void sendKeyAction(Constant.TREVENTACTION action, Constant.TRKEYCODE key) {
		// Only key-down events are sent; a code of 0 or less is sent with null text.
		if (action != Constant.TREVENTACTION.TR_DOWN || key == null) {
			return;
		}
		int code = key.getCode();
		send(IpMessageConst.KEY, code > 0 ? String.valueOf(code) : null);
	}

	/** A pointer move by (x, y). */
	public void sendTouchAction(Constant.TREVENTACTION action, int x, int y) {
		if (action == Constant.TREVENTACTION.TR_MOVE) {
			// Encoded as x, then ">>", then y; for example (5, -3) becomes 5>>-3.
			send(IpMessageConst.MOUSE, x + ">>" + y);
		}
	}

	public void sendTextInput(String text) {
		send(IpMessageConst.INPUTSTR, text);
	}

	/** ("record", "start"|"stop", "") drives the TV's voice input. */
	public void sendCommand(String command, String arg, String extra) {
		if ("record".equals(command)) {
			// The arg, such as start or stop, becomes the VOICE_INPUT payload.
			send(IpMessageConst.VOICE_INPUT, arg);
		} else {
			Log.v(TAG, "unknown command " + command);
		}
	}

	/** Asks the TV to start an application; false when it cannot be sent. */
	public boolean sendApplicationRequest(String pkg, int action, String extra) {
		return send(IpMessageConst.AIWI_GAME, pkg);
	}
}
