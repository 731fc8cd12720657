/*
 * Holds one TV entry for the device list. deviceType is PRIVATE_DEVICE or DLNA_DEVICE, and the
 * other fields are plain values filled in through the setters.
 */
package com.ralsadex.multiscreen.interactive.oversea;

/**
 * One entry of the merged TV list: a private-protocol TV (uuid null) or a DLNA renderer. version
 * is true for a DLNA renderer whose TCLControlType holds "version40".
 */
public class MyDeviceInfo {
	public static final int PRIVATE_DEVICE = 0;
	public static final int DLNA_DEVICE = 1;

	/**
	 * Starts at 0, which is PRIVATE_DEVICE, until setDeviceType is called.
	 */
	private int deviceType;
	private String name;
	/**
	 * Never null: it starts as "" and setIp turns null into "", so callers can compare or show it
	 * without a null check.
	 */
	private String ip = "";
	private String uuid;
	private boolean version;

	public MyDeviceInfo() {
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip == null ? "" : ip;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean getVersion() {
		return version;
	}

	public void SetVersion(boolean version) {
		this.version = version;
	}
}
