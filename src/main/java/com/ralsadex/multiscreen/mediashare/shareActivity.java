/*
 * Resolves the shared Uri to a file path and a share type, then hands both to one of the two
 * senders and stays open behind their dialogs. It publishes itself in static fields first, because
 * the senders look it up there for their context. A share with no readable file path or an
 * unsupported type shows a toast and finishes at once.
 */
package com.ralsadex.multiscreen.mediashare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;

/**
 * Receives a picture, song or video shared by another app (ACTION_SEND with EXTRA_STREAM) and
 * plays it on the connected TV: a private TV through SendFile2TV.PlayShareMediaOnTV, a DLNA one
 * through SendFile2TV_DLNA (pictures go through PlayShareMediaOnTV for both, which opens the
 * picture player; that player casts to either kind of TV). The senders check Wi-Fi and the
 * connection and show their alerts on this screen; PlayControl_* and the picture sender close it.
 */
public class shareActivity extends Activity {
	public static Context sharecontext = null;
	public static Activity share = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before the send, since PlayOnTV reads sharecontext to pick its context.
		share = this;
		sharecontext = this;

		Intent intent = getIntent();
		Uri uri = null;
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			// Other actions leave uri null, which ends in the unsupported toast below.
			uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		String path = getPath(uri);
		String type = getShareType(intent.getType(), uri, path);
		Log.v("zxs", "share " + uri + " -> " + path + " as " + type);
		if (path == null || type == null) {
			Toast.makeText(this, getString(R.string.unsupport_file), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Example: a song shared while getDeviceType() is 1 goes to SendFile2TV_DLNA as
		// "music_share"; with any other device type it goes to PlayShareMediaOnTV.
		if (SearchDeviceService.getDeviceType() == 1 && !type.equals("picture_share")) {
			new SendFile2TV_DLNA().PlayOnTV(path, type);
		} else {
			new SendFile2TV().PlayShareMediaOnTV(path, type);
		}
	}

	/**
	 * File path of a file:// Uri, or the DATA column of a content:// one; null otherwise.
	 */
	private String getPath(Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		if (!"content".equals(uri.getScheme()))
			return null;
		// A content Uri whose provider has no DATA column, returns no row, or whose query throws
		// gives null.
		Cursor cur = null;
		try {
			cur = getContentResolver().query(uri, new String[] {
					MediaStore.MediaColumns.DATA }, null, null, null);
			// Only the first row is read.
			if (cur != null && cur.moveToFirst()) {
				int i = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (i >= 0)
					return cur.getString(i);
			}
		} catch (Exception e) {
			Log.w("zxs", "share query failed: " + e);
		} finally {
			if (cur != null)
				cur.close();
		}
		return null;
	}

	/**
	 * "picture_share", "music_share" or "movie_share" from the MIME type (the intent's, the
	 * provider's, else the file extension's); null for anything else.
	 */
	private String getShareType(String mime, Uri uri, String path) {
		if ((mime == null || mime.indexOf('*') >= 0) && uri != null) {
			try {
				String t = getContentResolver().getType(uri);
				if (t != null)
					mime = t;
			} catch (Exception e) {
				Log.w("zxs", "share type failed: " + e);
			}
		}
		// If the type is still unknown, the file extension decides, lower-cased: "/x/clip.MP4" is
		// looked up as "mp4".
		if ((mime == null || mime.indexOf('*') >= 0) && path != null
				&& path.lastIndexOf('.') >= 0) {
			String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					path.substring(path.lastIndexOf('.') + 1).toLowerCase());
			if (t != null)
				mime = t;
		}
		if (mime == null)
			return null;
		if (mime.startsWith("image/"))
			return "picture_share";
		if (mime.startsWith("audio/"))
			return "music_share";
		if (mime.startsWith("video/"))
			return "movie_share";
		// Any other MIME type, such as application/pdf, is rejected.
		return null;
	}
}
