/*
 * Builds SOAP envelopes, posts them with HttpURLConnection and turns the reply into a map of out
 * arguments or a UpnpException. The package-level XML helpers (parseXml, child, firstElement,
 * name, text) are also what MediaDevice uses to read device descriptions. The class also builds
 * DIDL-Lite item metadata and converts between milliseconds and UPnP time strings. Every member is
 * static and the constructor is private, so the class is never instantiated.
 */
package com.ralsadex.multiscreen.mediacontrol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * UPnP 1.0 control: SOAP actions on a service's control URL, and the small XML helpers that the
 * description and the answers need.
 */
public class MediaControl {
	/** Which devices getAllDeviceByDeviceType gives: LIST = those the searches found so far. */
	public enum DEVICE_GET_MODE {
		/**
		 * LIST is the only mode.
		 */
		LIST
	}

	/**
	 * Connect and read timeouts for every action call, in milliseconds.
	 */
	public static final int CONNECT_TIMEOUT = 3000;
	public static final int READ_TIMEOUT = 5000;

	/** A UPnP error answer (SOAP fault); code is the UPnP errorCode, or 0 when it gave none. */
	public static class UpnpException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Also 0 when the error body held no parsable UPnPError.
		 */
		public final int code;

		public UpnpException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private MediaControl() {
	}

	/**
	 * Calls one action and gives its out arguments by name. IOException = no answer (refused,
	 * timed out, not HTTP); UpnpException = the device answered with an error.
	 */
	public static HashMap<String, String> invoke(String controlUrl, String serviceType,
			String action, String[][] args) throws IOException, UpnpException {
		// The action element sits in the service-type namespace under prefix u, and each {name,
		// value} pair becomes one child element. Values are escaped and a null value becomes an
		// empty element. Argument names are written as they are, so they must be valid element
		// names; args itself must not be null.
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		body.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		body.append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
		body.append("<u:").append(action).append(" xmlns:u=\"").append(serviceType).append("\">");
		for (String[] arg : args) {
			body.append('<').append(arg[0]).append('>').append(escape(arg[1]));
			body.append("</").append(arg[0]).append('>');
		}
		body.append("</u:").append(action).append("></s:Body></s:Envelope>");
		// The body is encoded to bytes first so its exact length can be set for fixed-length
		// streaming.
		byte[] out = body.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(controlUrl).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			// The header is the quoted "serviceType#action", for example
			// "urn:schemas-upnp-org:service:AVTransport:1#Play".
			conn.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
			conn.setFixedLengthStreamingMode(out.length);
			OutputStream os = conn.getOutputStream();
			os.write(out);
			os.close();
			int status = conn.getResponseCode();
			// HttpURLConnection throws from getInputStream on a status of 400 or above, so those
			// replies are read from the error stream, which may be null.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			byte[] answer = in == null ? new byte[0] : readAll(in);
			// Every status other than 200, including a 500 carrying a SOAP fault, becomes a
			// UpnpException.
			if (status != HttpURLConnection.HTTP_OK) {
				throw fault(status, answer);
			}
			// The response element is the first element under Body, such as u:PlayResponse, and
			// its children are the out arguments. If Body is missing, both lookups give null and
			// the call fails below.
			Element response = firstElement(child(parseXml(answer).getDocumentElement(), "Body"));
			if (response == null) {
				throw new UpnpException(0, action + ": no response element");
			}
			HashMap<String, String> result = new HashMap<String, String>();
			for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					// Keys are local names without prefixes. If a name repeats, the later value
					// wins.
					result.put(name(n), n.getTextContent());
				}
			}
			return result;
		} finally {
			// Runs on success and on every exception, so the connection is always released.
			conn.disconnect();
		}
	}

	/**
	 * UPnPError is searched for anywhere in the reply, so the exact Fault/detail nesting does not
	 * matter. A reply with <errorCode>501</errorCode> gives code 501 and its errorDescription. An
	 * unreadable body or a non-numeric code gives 0 with the "HTTP status" text.
	 */
	private static UpnpException fault(int status, byte[] answer) {
		int code = 0;
		String desc = "HTTP " + status;
		try {
			Element err = findElement(parseXml(answer).getDocumentElement(), "UPnPError");
			if (err != null) {
				code = Integer.parseInt(text(child(err, "errorCode")));
				desc = text(child(err, "errorDescription"));
			}
		} catch (IOException e) {
			// not XML: keep the HTTP status
		} catch (NumberFormatException e) {
			// no usable code
		}
		return new UpnpException(code, desc);
	}

	/**
	 * DIDL-Lite metadata of one item: its title, its resource with the MIME type, and each
	 * extra-info pair as a desc element (id = key).
	 */
	public static String didl(MediaServerItem item, Map<String, String> extra) {
		// An item without a MIME type is announced as * and gets the generic class object.item.
		String mime = item.getMimeType() == null ? "*" : item.getMimeType();
		String upnpClass = "object.item";
		if (mime.startsWith("image/")) {
			upnpClass = "object.item.imageItem.photo";
		} else if (mime.startsWith("audio/")) {
			upnpClass = "object.item.audioItem.musicTrack";
		} else if (mime.startsWith("video/")) {
			upnpClass = "object.item.videoItem";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"");
		sb.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
		sb.append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		// The ids are fixed because the item is standalone metadata, not a node in a browsable
		// tree.
		sb.append("<item id=\"0\" parentID=\"-1\" restricted=\"1\">");
		sb.append("<dc:title>").append(escape(item.getTitle())).append("</dc:title>");
		sb.append("<upnp:class>").append(upnpClass).append("</upnp:class>");
		// Gives, for example, protocolInfo="http-get:*:image/jpeg:*".
		sb.append("<res protocolInfo=\"http-get:*:").append(escape(mime)).append(":*\">");
		sb.append(escape(item.getUrl())).append("</res>");
		if (extra != null) {
			for (Map.Entry<String, String> e : extra.entrySet()) {
				// Keys and values are escaped because they go into an attribute and into element
				// text.
				sb.append("<desc id=\"").append(escape(e.getKey()));
				sb.append("\" nameSpace=\"urn:schemas-upnp-org:metadata-1-0/extrainfo/\">");
				sb.append(escape(e.getValue())).append("</desc>");
			}
		}
		sb.append("</item></DIDL-Lite>");
		return sb.toString();
	}

	/** UPnP time text H:MM:SS from milliseconds. */
	public static String formatTime(long ms) {
		// Negative input counts as 0 and hours never wrap: 3723500 ms gives 1:02:03, and 90000000
		// ms gives 25:00:00.
		long s = Math.max(0, ms) / 1000;
		return String.format(java.util.Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** Milliseconds of a UPnP time H+:MM:SS[.F+|.F0/F1]; 0 when it is no time (NOT_IMPLEMENTED). */
	public static long parseTime(String t) {
		if (t == null) {
			return 0;
		}
		// Anything without exactly three fields, such as NOT_IMPLEMENTED or an empty string, gives
		// 0.
		String[] p = t.trim().split(":");
		if (p.length != 3) {
			return 0;
		}
		try {
			String sec = p[2];
			double frac = 0;
			int dot = sec.indexOf('.');
			if (dot >= 0) {
				String f = sec.substring(dot + 1);
				sec = sec.substring(0, dot);
				int slash = f.indexOf('/');
				if (slash >= 0) {
					// F0/F1 form: "0:00:10.1/4" gives 10250 ms. A zero denominator drops the
					// fraction.
					double den = Double.parseDouble(f.substring(slash + 1));
					frac = den > 0 ? Double.parseDouble(f.substring(0, slash)) / den : 0;
				} else if (f.length() > 0) {
					// Decimal form: "1:02:03.5" gives 3723500 ms.
					frac = Double.parseDouble("0." + f);
				}
			}
			// Any + sign in the hours field is removed before parsing.
			long h = Long.parseLong(p[0].replace("+", "").trim());
			long ms = ((h * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(sec)) * 1000;
			return ms + Math.round(frac * 1000);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * null becomes empty text, and the five XML special characters become entities, so a value can
	 * never close or open a tag.
	 */
	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads to the end of the stream and closes it in every case, so callers hand the
			// stream over and must not reuse it.
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	static Document parseXml(InputStream in) throws IOException {
		return parseXml(readAll(in));
	}

	static Document parseXml(byte[] data) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes getLocalName work, so name() matches "Body" or "device"
			// whatever prefix the device uses.
			f.setNamespaceAware(true);
			try {
				// Refusing DOCTYPE declarations keeps the parser from expanding entities declared
				// in a device's reply.
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				// a parser without that feature reads no external entities anyway
			}
			DocumentBuilder b = f.newDocumentBuilder();
			return b.parse(new java.io.ByteArrayInputStream(data));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("not XML: " + e.getMessage());
		}
	}

	/**
	 * Gives the local name when namespaces were processed, and the full node name otherwise.
	 */
	static String name(Node n) {
		String local = n.getLocalName();
		return local != null ? local : n.getNodeName();
	}

	/** The first child element of parent named name (namespace ignored), or null. */
	static Element child(Node parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children are searched, and the first match wins.
			if (n instanceof Element && name.equals(name(n))) {
				return (Element) n;
			}
		}
		return null;
	}

	static Element firstElement(Node parent) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Searches depth first in document order, starting with parent itself; parent must not be
	 * null.
	 */
	private static Element findElement(Node parent, String name) {
		if (parent instanceof Element && name.equals(name(parent))) {
			return (Element) parent;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			Element e = findElement(n, name);
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	static String text(Node n) {
		// Trimmed, so the whitespace that pretty-printed XML puts around values is dropped; a
		// missing node gives "".
		return n == null ? "" : n.getTextContent().trim();
	}
}
