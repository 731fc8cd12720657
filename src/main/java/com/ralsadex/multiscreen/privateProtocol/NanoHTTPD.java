/*
 * Serves phone files to the TV over HTTP. Every request first passes serve's checks: the request
 * path must name an existing regular file that either lies under one of the configured folders or
 * is a row of the media store's image, audio or video tables. Only then does the library's file
 * serving send it. The context is used only for the media-store queries.
 */
package com.ralsadex.multiscreen.privateProtocol;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import fi.iki.elonen.SimpleWebServer;

/**
 * The phone's HTTP file server on the given port, so the TV can fetch the URLs the app sends: a
 * URL's path is the file's absolute path (paths arrive URL-encoded). It serves only the files the
 * app hands to the TV: the pictures, music and videos of the phone's media store, and the files
 * under the given folders; any other path gets 403.
 */
public class NanoHTTPD extends SimpleWebServer {
	private final Context context;
	private final File[] folders;

	public NanoHTTPD(int port, Context context, File... folders) {
		// With "/" as the root, a request path maps to the same absolute file path that serve
		// checks below.
		super(null, port, new File("/"), true);
		this.context = context;
		this.folders = folders;
	}

	@Override
	public Response serve(IHTTPSession session) {
		File file = new File(session.getUri().trim());
		// Directories and missing files fail isFile, so they get 403 as well and no directory
		// listing is produced.
		if (!file.isFile() || !(isInFolders(file) || isMedia(file.getPath()))) {
			return getForbiddenResponse("Not a shared file.");
		}
		return super.serve(session);
	}

	/**
	 * Compares canonical paths, so a path containing ".." or a link is judged by where it really
	 * leads.
	 */
	private boolean isInFolders(File file) {
		try {
			String path = file.getCanonicalPath();
			for (File folder : folders) {
				// The separator added after the folder keeps "/a/bc/f" from counting as under
				// folder "/a/b". A request for the folder itself never matches.
				if (path.startsWith(folder.getCanonicalPath() + File.separator)) {
					return true;
				}
			}
		} catch (IOException e) {
			// not served
		}
		return false;
	}

	/**
	 * Asks each of the three external media tables for a row whose DATA column equals the path
	 * exactly, with no canonical form applied. The first match wins.
	 */
	private boolean isMedia(String path) {
		for (Uri uri : new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
			Cursor cur = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA },
					MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
			// A table whose query gives no cursor is skipped rather than failing the request.
			if (cur == null) {
				continue;
			}
			try {
				while (cur.moveToNext()) {
					if (path.equals(cur.getString(0))) {
						return true;
					}
				}
			} finally {
				// The cursor is closed even when a match returns early.
				cur.close();
			}
		}
		return false;
	}
}
