/*
 * Holds one discovered TV as six plain strings. Each field starts as "" and every setter turns
 * null into "", so a getter always returns a non-null string, whether or not its setter was ever
 * called.
 */
package com.ralsadex.multiscreen.privateProtocol;

/**
 * A TV found over UDP discovery. userName is the first "\0" token of the additional section,
 * alias the sender name and hostName the sender type. No getter returns null.
 */
public class Device {
	/**
	 * An empty string, not null, marks a field the discovery packet did not fill.
	 */
	private String alias = "";
	private String userName = "";
	private String ip = "";
	private String version = "";
	private String hostName = "";
	private String mac = "";

	public Device() {
	}

	public void setAlias(String alias) {
		this.alias = alias == null ? "" : alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setUserName(String userName) {
		this.userName = userName == null ? "" : userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setIp(String ip) {
		this.ip = ip == null ? "" : ip;
	}

	public String getIp() {
		return ip;
	}

	public void setVersion(String version) {
		this.version = version == null ? "" : version;
	}

	public String getVersion() {
		return version;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName == null ? "" : hostName;
	}

	public void setMac(String mac) {
		this.mac = mac == null ? "" : mac;
	}
}
