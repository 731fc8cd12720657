/*
 * Record of one published file: a title, a URL and a MIME type, set once by the constructor.
 * MediaControl.didl reads them to build the metadata.
 */
package com.ralsadex.multiscreen.mediacontrol;

/**
 * One item published by the phone's media server: a title, the HTTP URL the renderer fetches and
 * the MIME type that the DIDL-Lite metadata announces.
 */
public class MediaServerItem {
	private final String title;
	private final String url;
	private final String mimeType;

	public MediaServerItem(String title, String url, String mimeType) {
		this.title = title;
		this.url = url;
		this.mimeType = mimeType;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getMimeType() {
		return mimeType;
	}
}
