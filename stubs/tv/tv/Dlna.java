/*
 * Stand-in TV for runs and tests (not part of the app): a plain UPnP 1.0 MediaRenderer. SSDP on UDP 1900
 * (joins 239.255.255.250 and answers unicast M-SEARCH too), a device description with the TCLControlType
 * field the app reads, and AVTransport:1 / RenderingControl:1 SOAP over the JDK's HttpServer.
 */
package tv;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class Dlna {
	static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
	static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
	static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

	private final StandInTv tv;
	private final String udn;
	private DatagramSocket ssdp;
	private String currentUri = "";
	private boolean fresh; // a new URI was set since the last Play
	private int unanswered; // GetTransportInfo requests still to leave unanswered

	Dlna(StandInTv tv) {
		this.tv = tv;
		udn = "uuid:" + UUID.nameUUIDFromBytes(("stand-in-tv " + tv.name).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Unlike a UPnP device, this renderer never multicasts NOTIFY ssdp:alive or ssdp:byebye
	 * announcements, so the phone finds it only by searching.
	 */
	void startSsdp() throws Exception {
		ssdp = tv.udp(1900, this::onSsdp);
		try {
			((MulticastSocket) ssdp).joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), null);
		} catch (Exception e) {
			tv.log("ssdp join 239.255.255.250 failed: " + e + " (unicast M-SEARCH only)");
		}
	}

	private void onSsdp(DatagramPacket p) throws Exception {
		String msg = StandInTv.text(p);
		if (!msg.startsWith("M-SEARCH"))
			return;
		Matcher m = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(msg);
		String st = m.find() ? m.group(1) : "";
		tv.log("ssdp M-SEARCH " + st + " from " + p.getAddress().getHostAddress() + ":" + p.getPort());
		if (!(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(RENDERER) || st.equals(AVT)
				|| st.equals(RC) || st.equals(udn)))
			return;
		// The reply goes out at once, not after the random delay of up to MX seconds that UPnP
		// asks for, and ssdp:all gets a single reply as the renderer instead of one each for the
		// root device, the device and every service.
		String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
				+ "LOCATION: http://" + tv.localIpFor(p.getAddress()) + ":" + tv.httpPort + "/description.xml\r\n"
				+ "SERVER: Linux/1.0 UPnP/1.0 StandInTv/1.0\r\n"
				+ "ST: " + (st.equals("ssdp:all") ? RENDERER : st) + "\r\n"
				+ "USN: " + udn + "::" + (st.equals("ssdp:all") ? RENDERER : st) + "\r\n\r\n";
		byte[] b = reply.getBytes(StandardCharsets.UTF_8);
		ssdp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
	}

	void contexts(HttpServer http) {
		http.createContext("/description.xml", x -> {
			tv.log("http description.xml to " + x.getRemoteAddress().getAddress().getHostAddress());
			reply(x, 200, description());
		});
		// These service descriptions list no actions or state variables, unlike a UPnP renderer's,
		// which describe every AVTransport and RenderingControl action.
		for (String s : new String[] {"AVTransport", "RenderingControl"})
			http.createContext("/" + s + "/scpd.xml", x -> reply(x, 200, "<?xml version=\"1.0\"?>"
					+ "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor>"
					+ "</specVersion><actionList/><serviceStateTable/></scpd>"));
		// The event URLs named in the description have no context here, so a GENA SUBSCRIBE gets
		// the HttpServer's 404 and no state change is ever evented.
		http.createContext("/AVTransport/control", x -> soap(x, AVT));
		http.createContext("/RenderingControl/control", x -> soap(x, RC));
	}

	/** The next n GetTransportInfo requests get no answer (a renderer missing polls). */
	synchronized void leaveUnanswered(int n) {
		unanswered = n;
	}

	private String description() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
				+ "<deviceType>" + RENDERER + "</deviceType><friendlyName>" + esc(tv.name) + "</friendlyName>"
				+ "<manufacturer>Stand-in</manufacturer><modelName>Stand-in TV</modelName>"
				+ "<UDN>" + udn + "</UDN><TCLControlType>" + esc(tv.dlnaType) + "</TCLControlType><serviceList>"
				+ service(AVT, "AVTransport") + service(RC, "RenderingControl")
				+ "</serviceList></device></root>\n";
	}

	private static String service(String type, String id) {
		return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
				+ "<SCPDURL>/" + id + "/scpd.xml</SCPDURL><controlURL>/" + id + "/control</controlURL>"
				+ "<eventSubURL>/" + id + "/event</eventSubURL></service>";
	}

	private void soap(HttpExchange x, String service) throws java.io.IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String action = x.getRequestHeaders().getFirst("SOAPACTION");
		action = action == null ? "" : action.replace("\"", "").replaceFirst("^.*#", "").trim();
		Player p = tv.player;
		String out = "";
		synchronized (this) {
			switch (action) {
			case "SetAVTransportURI":
				currentUri = arg(body, "CurrentURI");
				fresh = true;
				tv.log("soap SetAVTransportURI \"" + currentUri + "\"");
				break;
			case "Play":
				tv.log("soap Play");
				if (currentUri.isEmpty()) {
					fault(x, 701, "Transition not available");
					return;
				}
				if (p.state().equals(Player.PAUSED) && !fresh)
					p.resume();
				else if ((fresh || !p.state().equals(Player.PLAYING)) && !p.play(currentUri)) {
					fresh = false;
					fault(x, 716, "Resource not found");
					return;
				}
				fresh = false;
				break;
			case "Pause": tv.log("soap Pause"); p.pause(); break;
			case "Stop": tv.log("soap Stop"); p.stop(); break;
			case "Seek":
				// Unit is only logged: every Target is read as H:MM:SS, so a TRACK_NR seek, which
				// UPnP defines by track number, fails with 711 here.
				String target = arg(body, "Target");
				tv.log("soap Seek " + arg(body, "Unit") + " " + target);
				long ms = parseTime(target);
				if (ms < 0) {
					fault(x, 711, "Illegal seek target");
					return;
				}
				p.seek(ms);
				break;
			case "GetPositionInfo":
				String dur = time(p.duration()), rel = time(p.position());
				out = "<Track>1</Track><TrackDuration>" + dur + "</TrackDuration><TrackMetaData></TrackMetaData>"
						+ "<TrackURI>" + esc(p.uri()) + "</TrackURI><RelTime>" + rel + "</RelTime><AbsTime>" + rel
						+ "</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
				break;
			case "GetTransportInfo":
				if (unanswered > 0) {
					unanswered--;
					tv.log("soap GetTransportInfo unanswered");
					x.close(); // no response: the phone's read fails
					return;
				}
				out = "<CurrentTransportState>" + p.state() + "</CurrentTransportState>"
						+ "<CurrentTransportStatus>" + (p.error() ? "ERROR_OCCURRED" : "OK") + "</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
				break;
			case "GetMediaInfo":
				out = "<NrTracks>" + (currentUri.isEmpty() ? 0 : 1) + "</NrTracks><MediaDuration>" + time(p.duration())
						+ "</MediaDuration><CurrentURI>" + esc(currentUri) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"
						+ "<NextURI></NextURI><NextURIMetaData></NextURIMetaData><PlayMedium>NETWORK</PlayMedium>"
						+ "<RecordMedium>NOT_IMPLEMENTED</RecordMedium><WriteStatus>NOT_IMPLEMENTED</WriteStatus>";
				break;
			case "GetCurrentTransportActions": out = "<Actions>" + p.actions() + "</Actions>"; break;
			case "SetVolume":
				tv.log("soap SetVolume " + arg(body, "DesiredVolume"));
				try {
					p.setVolume(Integer.parseInt(arg(body, "DesiredVolume").trim()));
				} catch (NumberFormatException e) {
					fault(x, 402, "Invalid Args");
					return;
				}
				break;
			case "GetVolume": out = "<CurrentVolume>" + p.volume() + "</CurrentVolume>"; break;
			case "GetMute": out = "<CurrentMute>" + (p.muted() ? 1 : 0) + "</CurrentMute>"; break;
			case "SetMute":
				if (arg(body, "DesiredMute").matches("1|true") != p.muted())
					p.toggleMute();
				break;
			default:
				tv.log("soap unknown action \"" + action + "\"");
				fault(x, 401, "Invalid Action");
				return;
			}
		}
		reply(x, 200, envelope("<u:" + action + "Response xmlns:u=\"" + service + "\">" + out + "</u:" + action + "Response>"));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>\n";
	}

	private static void fault(HttpExchange x, int code, String text) throws java.io.IOException {
		reply(x, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
				+ "<errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault>"));
	}

	private static void reply(HttpExchange x, int status, String text) throws java.io.IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		x.sendResponseHeaders(status, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}

	/** The text of the first <name> element (any prefix), XML entities decoded. */
	static String arg(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find())
			return "";
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String time(long ms) {
		long s = ms / 1000;
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** H:MM:SS[.fff] to ms; -1 when not a time. */
	static long parseTime(String t) {
		Matcher m = Pattern.compile("\\s*(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d+))?\\s*").matcher(t);
		if (!m.matches())
			return -1;
		long ms = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 1000;
		return m.group(4) == null ? ms : ms + Long.parseLong((m.group(4) + "00").substring(0, 3));
	}
}
