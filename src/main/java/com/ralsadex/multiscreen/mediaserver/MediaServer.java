/*
 * Holds one process-wide media server identity and running flag, and turns a local file path into
 * a one-item list whose URL points at the app's HTTP file server. start and stop only flip the
 * flag and log. getLocalItemList depends on MainService.link having a value, and it does not look
 * at the flag.
 */
package com.ralsadex.multiscreen.mediaserver;

import android.util.Log;

import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.mediacontrol.MediaServerItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The phone's media server: publishes local files as items whose URL is on the app's HTTP file
 * server (MainService.link, NanoHTTPD on 7983, which serves the media store's files), so that a
 * renderer can fetch them.
 * One per process; its UDN is made once.
 */
public class MediaServer {
	private static final String TAG = "MediaServer";
	private static MediaServer instance;

	/**
	 * Random per process, so the UDN is new each time the process starts.
	 */
	private final String udn = "uuid:" + UUID.randomUUID().toString();
	/**
	 * volatile, so a change made by start or stop on one thread is seen by readers on other
	 * threads.
	 */
	private volatile boolean running;

	private MediaServer() {
	}

	/**
	 * synchronized, so two threads calling at the same time still get one shared instance.
	 */
	public static synchronized MediaServer getInstance() {
		if (instance == null) {
			instance = new MediaServer();
		}
		return instance;
	}

	public void start() {
		running = true;
		Log.v(TAG, "media server " + udn + " started");
	}

	public void stop() {
		running = false;
		Log.v(TAG, "media server stopped");
	}

	public boolean isRunning() {
		return running;
	}

	public String getUdn() {
		return udn;
	}

	/**
	 * One item for the file (title = file name, URL = MainService.link + the path with each
	 * segment URL-encoded, MIME type from the extension); null when the file does not exist or
	 * the phone has no address yet.
	 */
	public ArrayList<MediaServerItem> getLocalItemList(String filePath) {
		String link = MainService.link;
		if (filePath == null || link == null || !new File(filePath).isFile()) {
			Log.v(TAG, "cannot publish " + filePath);
			return null;
		}
		StringBuilder url = new StringBuilder(link);
		try {
			// Each segment is encoded on its own so the slashes stay as separators. URLEncoder
			// writes spaces as +, so /sdcard/My Pics/a b.jpg becomes link +
			// /sdcard/My+Pics/a+b.jpg. Empty segments from leading or doubled slashes are skipped.
			for (String segment : filePath.split("/")) {
				if (segment.length() > 0) {
					url.append('/').append(URLEncoder.encode(segment, "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not taken in
			// practice.
			return null;
		}
		String name = filePath.substring(filePath.lastIndexOf('/') + 1);
		// The type is guessed from the file name's extension; an unknown extension falls back to
		// application/octet-stream.
		String mime = URLConnection.guessContentTypeFromName(name);
		if (mime == null) {
			mime = "application/octet-stream";
		}
		ArrayList<MediaServerItem> list = new ArrayList<MediaServerItem>();
		list.add(new MediaServerItem(name, url.toString(), mime));
		return list;
	}
}
