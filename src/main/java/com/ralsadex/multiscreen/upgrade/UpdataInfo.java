/*
 * A plain holder for the three upgrade strings; every field is null until its setter runs, and no
 * setter checks or changes its value.
 */
package com.ralsadex.multiscreen.upgrade;

/**
 * What the upgrade description on the server says: version, APK address and the tips shown to
 * the user.
 */
public class UpdataInfo {
	private String version;
	private String url;
	private String description;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
