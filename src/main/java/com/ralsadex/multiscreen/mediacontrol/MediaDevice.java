/*
 * Turns one device description into an object that does not change afterwards. parse takes the IP
 * from the LOCATION URL, stores each leaf child of <device> in info by element name, and resolves
 * each service's controlURL to an absolute URL keyed by serviceType. The getters read those maps,
 * giving "" for missing info and null for a missing service.
 */
package com.ralsadex.multiscreen.mediacontrol;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One UPnP device found by a search: what its description (fetched from the LOCATION of its
 * answer) says. The IP is LOCATION's host. Every text child of {@code <device>} is kept by its
 * element name, so a vendor field such as TCLControlType can be read back.
 */
public class MediaDevice {
	/**
	 * Service types passed to getControlUrl to find the transport and rendering-control endpoints.
	 */
	public static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
	public static final String RENDERINGCONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

	private final String location;
	private final String ip;
	private final HashMap<String, String> info = new HashMap<String, String>();
	private final HashMap<String, String> controlUrls = new HashMap<String, String>();

	private MediaDevice(String location, String ip) {
		this.location = location;
		this.ip = ip;
	}

	/**
	 * Reads a device description. Returns null when it names no UDN; throws IOException when it
	 * is not XML.
	 */
	public static MediaDevice parse(String location, InputStream in) throws IOException {
		// A malformed LOCATION throws MalformedURLException, which is an IOException, before the
		// stream is read.
		URL base = new URL(location);
		MediaDevice dev = new MediaDevice(location, base.getHost());
		Document doc = MediaControl.parseXml(in);
		Element root = doc.getDocumentElement();
		// Only the root device is read, because embedded devices sit inside a container element
		// that the loop below skips.
		Element device = MediaControl.child(root, "device");
		if (device == null) {
			return null;
		}
		// A valid URLBase replaces LOCATION as the base against which relative control URLs are
		// resolved.
		String urlBase = MediaControl.text(MediaControl.child(root, "URLBase"));
		if (urlBase.length() > 0) {
			try {
				base = new URL(urlBase);
			} catch (MalformedURLException e) {
				// a broken URLBase: control URLs stay relative to LOCATION
			}
		}
		for (Node n = device.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only leaf elements are kept, so containers such as serviceList or iconList are
			// skipped; a repeated name keeps its last value.
			if (n instanceof Element && MediaControl.firstElement(n) == null) {
				dev.info.put(MediaControl.name(n), n.getTextContent().trim());
			}
		}
		Element services = MediaControl.child(device, "serviceList");
		if (services != null) {
			for (Node n = services.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "service".equals(MediaControl.name(n))) {
					String type = MediaControl.text(MediaControl.child(n, "serviceType"));
					String control = MediaControl.text(MediaControl.child(n, "controlURL"));
					if (type.length() > 0 && control.length() > 0) {
						try {
							dev.controlUrls.put(type, new URL(base, control).toString());
						} catch (MalformedURLException e) {
							// a service that cannot be reached is left out
						}
					}
				}
			}
		}
		// A description without a UDN yields null, just like one without a device element.
		return dev.getUdn().length() > 0 ? dev : null;
	}

	public String getUdn() {
		return getInfo("UDN");
	}

	public String getName() {
		return getInfo("friendlyName");
	}

	public String getIp() {
		return ip;
	}

	public String getDeviceType() {
		return getInfo("deviceType");
	}

	public String getLocation() {
		return location;
	}

	/** The text of the description's {@code <device>} child {@code key}, "" when absent. */
	public String getInfo(String key) {
		// A null key gives "" instead of failing.
		String v = key == null ? null : info.get(key);
		return v == null ? "" : v;
	}

	/** The absolute control URL of a service type, or null when the device has none. */
	public String getControlUrl(String serviceType) {
		return controlUrls.get(serviceType);
	}
}
