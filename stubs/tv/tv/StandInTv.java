/*
 * Stand-in TV for runs and tests (not part of the app): plays the smart TV that the phone app talks to.
 * JDK only. stubs/mstv.sh starts it in network namespace mstv (10.77.0.2); tests may start it in-process
 * on 127.0.0.1. It logs one line for each message it gets and each thing it does.
 *
 * Parts: UDP 6537 discovery, TCP 6550/6844 version texts, TCP 6553 command channel (Channel), DLNA
 * renderer on UDP 1900 + HTTP (Dlna), TV return on TCP 8553 + HTTP /stream (TvReturn), UDP 7898 keys,
 * UDP 9078 sensors, TCP 4332 voice, TCP 6599 control port (the TV's own buttons, one command a line).
 *
 * Options: --no-private (no UDP 6537 discovery; 6553 stays, it is also the DLNA TV's remote session),
 * --no-dlna (no SSDP/description/SOAP), --no-version (6550/6844 accept and close without data),
 * --client-type X (159 reply, default MS801-TV), --name X (discovery user name and friendlyName, default
 * TV-Stand-In), --dlna-type X (TCLControlType, default MS801-DLNA), --tvreturn-code N (8553 answer, 0 =
 * OK), --tvreturn-stream-seconds N (stream ends after N s; 0 = no limit), --bind ADDR (default 0.0.0.0),
 * --broadcast ADDR (default 10.77.0.255), --http-port N (DLNA + stream, default 49152), --duration-ms N
 * (length of every non-picture play, default 60000), --end-actions X (DLNA actions after a play ended by
 * itself, default "STOP"; the control command "stop" always gives "STOP"). The control command "unanswered N"
 * leaves the renderer's next N GetTransportInfo requests without an answer.
 * In-process API: new StandInTv(args...), start(), stop(), log(), waitForLog(substring, ms), control(line).
 */
package tv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;

public class StandInTv {
	static final String USAGE = "options: --no-private --no-dlna --no-version --client-type X --name X --dlna-type X"
			+ " --tvreturn-code N --tvreturn-stream-seconds N --bind ADDR --broadcast ADDR --http-port N"
			+ " --duration-ms N --end-actions X";

	// options
	boolean privateOn = true, dlnaOn = true, versionOn = true;
	String clientType = "MS801-TV", name = "TV-Stand-In", dlnaType = "MS801-DLNA";
	String bind = "0.0.0.0", broadcast = "10.77.0.255", endActions = "STOP";
	int tvreturnCode = 0, streamSeconds = 0, httpPort = 49152;
	long durationMs = 60000;

	final Player player = new Player(this);
	final Channel channel = new Channel(this);
	final Dlna dlna = new Dlna(this);
	final TvReturn tvReturn = new TvReturn(this);
	private final List<String> lines = new ArrayList<>();
	private final Set<Closeable> open = new HashSet<>();
	private volatile boolean running;
	private int packetNo = 1;
	private DatagramSocket discovery;
	HttpServer http;

	public StandInTv(String... args) {
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			switch (a) {
			case "--no-private": privateOn = false; break;
			case "--no-dlna": dlnaOn = false; break;
			case "--no-version": versionOn = false; break;
			case "--client-type": clientType = args[++i]; break;
			case "--name": name = args[++i]; break;
			case "--dlna-type": dlnaType = args[++i]; break;
			case "--tvreturn-code": tvreturnCode = Integer.parseInt(args[++i]); break;
			case "--tvreturn-stream-seconds": streamSeconds = Integer.parseInt(args[++i]); break;
			case "--bind": bind = args[++i]; break;
			case "--broadcast": broadcast = args[++i]; break;
			case "--http-port": httpPort = Integer.parseInt(args[++i]); break;
			case "--duration-ms": durationMs = Long.parseLong(args[++i]); break;
			case "--end-actions": endActions = args[++i]; break;
			default: throw new IllegalArgumentException("unknown option " + a + "\n" + USAGE);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		StandInTv tv = new StandInTv(args);
		Runtime.getRuntime().addShutdownHook(new Thread(tv::stop));
		tv.start();
		Thread.currentThread().join();
	}

	/** Starts every part the options enable; a part that cannot start is logged and skipped. */
	public void start() {
		running = true;
		log("start name=" + name + " bind=" + bind + " private=" + privateOn + " dlna=" + dlnaOn
				+ " version=" + versionOn + " clientType=" + clientType + " dlnaType=" + dlnaType);
		if (privateOn)
			part("udp 6537", () -> {
				discovery = udp(6537, this::onDiscovery);
				discovery.setBroadcast(true);
				sendDiscovery(1, new InetSocketAddress(broadcast, 6537));
			});
		for (int port : new int[] {6550, 6844})
			part("tcp " + port, () -> tcp(port, s -> version(s, port)));
		part("tcp 6553", () -> tcp(6553, channel::serve));
		part("http " + httpPort, () -> {
			http = HttpServer.create(new InetSocketAddress(bind, httpPort), 16);
			http.setExecutor(r -> thread("http", r));
			tvReturn.contexts(http);
			if (dlnaOn)
				dlna.contexts(http);
			http.start();
		});
		if (dlnaOn)
			part("udp 1900", dlna::startSsdp);
		part("tcp 8553", () -> tcp(8553, tvReturn::serve));
		part("udp 7898", () -> udp(7898, p -> log("udp7898 \"" + text(p) + "\"")));
		part("udp 9078", () -> udp(9078, this::onSensor));
		part("tcp 4332", () -> tcp(4332, this::voice));
		part("tcp 6599", () -> tcp(6599, this::controlPort));
		player.startTicker();
		log("ready");
	}

	/** Closes every socket and server; threads end with them. */
	public void stop() {
		if (!running)
			return;
		running = false;
		if (http != null)
			http.stop(0);
		player.stopTicker();
		List<Closeable> all;
		synchronized (open) {
			all = new ArrayList<>(open);
			open.clear();
		}
		for (Closeable c : all)
			close(c);
		log("stopped");
	}

	public List<String> log() {
		synchronized (lines) {
			return new ArrayList<>(lines);
		}
	}

	public boolean waitForLog(String substring, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lines) {
			for (int seen = 0;;) {
				for (; seen < lines.size(); seen++)
					if (lines.get(seen).contains(substring))
						return true;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				try {
					lines.wait(left);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
	}

	/** One control-port command (the TV's own buttons); false when unknown. */
	public boolean control(String line) {
		String[] w = line.trim().split("\\s+");
		log("control " + line.trim());
		switch (w[0]) {
		case "next": channel.sendAll(177, ""); return true;
		case "prev": channel.sendAll(176, ""); return true;
		case "rotate": channel.sendAll(180, w.length > 1 ? w[1] : "1"); return true;
		case "slideshow": channel.sendAll(181, w.length > 1 ? w[1] : "1"); return true;
		case "exit":
			player.exitPlayer();
			channel.sendAll(187, "");
			channel.sendAll(144, "PLAYER_EXIT");
			return true;
		case "stop": player.stopByTv("STOP"); return true;
		case "tvreturn-close": tvReturn.closeSession(); return true;
		case "unanswered": dlna.leaveUnanswered(w.length > 1 ? Integer.parseInt(w[1]) : 1); return true;
		default: log("control unknown: " + line.trim()); return false;
		}
	}

	void log(String line) {
		synchronized (lines) {
			lines.add(line);
			lines.notifyAll();
		}
		System.out.println(line);
		System.out.flush();
	}

	// ---- discovery, UDP 6537

	private void onDiscovery(DatagramPacket p) {
		String[] f = text(p).split(":", 6);
		if (f.length < 6) {
			log("udp6537 bad \"" + text(p) + "\"");
			return;
		}
		if ("TV".equals(f[3]))
			return; // our own broadcast coming back
		int cmd;
		try {
			cmd = Integer.parseInt(f[4].trim()) & 0xff;
		} catch (NumberFormatException e) {
			log("udp6537 bad command " + f[4]);
			return;
		}
		String user = f[5].replaceAll("\0+$", "").replace("\0", "\\0");
		log("udp6537 cmd " + cmd + " from " + p.getAddress().getHostAddress() + ":" + p.getPort() + " " + f[2] + " \"" + user + "\"");
		if (cmd == 1)
			sendDiscovery(3, p.getSocketAddress());
	}

	private synchronized void sendDiscovery(int cmd, java.net.SocketAddress to) {
		String msg = "3:" + packetNo++ + ":" + name + ":TV:" + cmd + ":" + name + "\0";
		byte[] b = msg.getBytes(StandardCharsets.UTF_8);
		try {
			discovery.send(new DatagramPacket(b, b.length, to));
			log("udp6537 sent cmd " + cmd + " to " + to.toString().replaceFirst("^.*/", ""));
		} catch (Exception e) {
			log("udp6537 send cmd " + cmd + " failed: " + e);
		}
	}

	// ---- small parts

	private void version(Socket s, int port) throws Exception {
		if (versionOn) {
			String v = port == 6550 ? "V8-TV-3.0" : "Version 2";
			s.getOutputStream().write(v.getBytes(StandardCharsets.UTF_8));
			log("tcp" + port + " version \"" + v + "\"");
		} else
			log("tcp" + port + " no version");
	}

	private void onSensor(DatagramPacket p) throws Exception {
		log("udp9078 \"" + text(p) + "\"");
		byte[] ok = "ok".getBytes(StandardCharsets.US_ASCII);
		synchronized (this) {
			sensor.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
		}
	}

	private DatagramSocket sensor;

	private void voice(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		byte[] b = new byte[4096];
		long n = 0;
		for (int r; (r = in.read(b)) > 0;)
			n += r;
		log("voice " + n + " bytes");
	}

	private void controlPort(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		OutputStream out = s.getOutputStream();
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank())
				continue;
			boolean ok = control(line);
			out.write((ok ? "ok\n" : "unknown\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	// ---- helpers

	interface Part {
		void run() throws Exception;
	}

	interface Handler<T> {
		void handle(T t) throws Exception;
	}

	private void part(String what, Part p) {
		try {
			p.run();
			log(what + " up");
		} catch (Exception e) {
			log(what + " failed: " + e);
		}
	}

	/** A TCP server on bind:port; each accepted socket is handled on its own thread and closed after. */
	void tcp(int port, Handler<Socket> h) throws Exception {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(bind, port));
		track(ss);
		thread("accept " + port, () -> {
			while (running) {
				Socket s;
				try {
					s = ss.accept();
				} catch (Exception e) {
					break;
				}
				track(s);
				thread("tcp " + port, () -> {
					try {
						h.handle(s);
					} catch (Exception e) {
						if (running && !s.isClosed())
							log("tcp" + port + " " + e);
					} finally {
						untrack(s);
						close(s);
					}
				});
			}
		});
	}

	/** A UDP socket on bind:port; each datagram goes to the handler. */
	DatagramSocket udp(int port, Handler<DatagramPacket> h) throws Exception {
		DatagramSocket ds = port == 1900 ? new java.net.MulticastSocket(null) : new DatagramSocket(null);
		ds.setReuseAddress(port == 1900); // SSDP is shared; a taken port must fail
		ds.bind(new InetSocketAddress(bind, port));
		track(ds);
		if (port == 9078)
			sensor = ds;
		thread("udp " + port, () -> {
			byte[] b = new byte[2048];
			while (running) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				try {
					ds.receive(p);
				} catch (Exception e) {
					break;
				}
				try {
					h.handle(p);
				} catch (Exception e) {
					log("udp" + port + " " + e);
				}
			}
		});
		return ds;
	}

	static String text(DatagramPacket p) {
		return new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
	}

	/** The address the peer reaches us at (for URLs we hand out). */
	String localIpFor(InetAddress peer) {
		try {
			InetAddress b = InetAddress.getByName(bind);
			if (!b.isAnyLocalAddress())
				return b.getHostAddress();
			try (DatagramSocket d = new DatagramSocket()) {
				d.connect(peer, 9);
				return d.getLocalAddress().getHostAddress();
			}
		} catch (Exception e) {
			return bind;
		}
	}

	Thread thread(String name, Runnable r) {
		Thread t = new Thread(r, "tv " + name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	boolean running() {
		return running;
	}

	void track(Closeable c) {
		synchronized (open) {
			open.add(c);
		}
	}

	void untrack(Closeable c) {
		synchronized (open) {
			open.remove(c);
		}
	}

	static void close(Closeable c) {
		try {
			c.close();
		} catch (Exception e) {
			// closing anyway
		}
	}
}
