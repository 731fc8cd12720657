/*
 * Sends local media files to a connected remote player over MainService commands and keeps a
 * shared playlist for next and previous steps. PlayOnTV, PlayOnTVAtTime, PlayFolderOnTv and
 * PlayShareMediaOnTV pick a context, check Wi-Fi and the device link, then send MEDIA_stop,
 * MEDIA_preparePlay with a media kind, and MEDIA_play with link plus the URL-encoded path, before
 * opening a local control screen. The static DL list and its current node are shared by every
 * instance. hasnext and hasprev move current according to a play mode, and PlayNext and PlayPrev
 * send whatever current then holds, so one of the first pair must run before each call of the
 * second. Large pictures are shrunk into one JPEG in the app cache before sending, and music URLs
 * get album, artist and title appended.
 */
package com.ralsadex.multiscreen.mediashare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.widget.Toast;

import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.customdialog.alert;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.music_player.MusicPlayerActivity;
import com.ralsadex.multiscreen.music_player.Serialmilist;
import com.ralsadex.multiscreen.picture_player.PicturePlayActivity;
import com.ralsadex.multiscreen.privateProtocol.IpMessageConst;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SendFile2TV {
	/**
	 * 150*1024*1024 is 157,286,400 bytes. isPicCanBeSend refuses only files strictly larger than
	 * this, so a file of exactly this size is still sent.
	 */
	protected static final long PicSize = 150*1024*1024;   // picture's max size
	static String share_path = "";
	/**
	 * Cursor into DL shared by all instances. PlayOnTV and PlayFolderOnTv set it; hasnext, hasprev
	 * and findNextRightPic move it; PlayNext and PlayPrev read it.
	 */
	static Node current = null;
	/**
	 * Last path sent. For pictures this is the original file, not the cache copy.
	 */
	static String playingPath = null;
	/**
	 * Base URL prefix copied from MainService.link by the PlayOnTV-style entries. PlayNext and
	 * PlayPrev rely on it already being set.
	 */
	static String link = null;
	static DoubleLinked DL = new DoubleLinked();
	/**
	 * Static context chosen by type in the play entries. hd, checkNetworkInfo, getTransImageName
	 * and transImage_large all read it, so it must be set before they run.
	 */
	private static Context context = null;
	/**
	 * PlayingTitle and PicPath are refreshed by hasnext and hasprev to the file name and full path
	 * of the new current node.
	 */
	static String PlayingTitle = "";
	static String PicPath = null;
	private static String DeviceType = null;
	/**
	 * isfolder holds "file" or "folder" and is passed to the control screen as its "type" extra.
	 */
	String FolderName, isfolder = null;
	ProgressDialog dialog = null;
	/**
	 * Path is the parent directory of the file being played, and Title is its file name.
	 */
	String Path = "";
	String Title;
	Thread checkUpdate = new Thread();
	/**
	 * Path actually sent. It may be replaced by the cache JPEG path after conversion.
	 */
	private String path2play = null;
	/**
	 * Each construction refreshes this static from SearchDeviceService.
	 */
	static String ip = null;
	int ret = -1;
	String FileID = "";

	/**
	 * The cursor is returned open on the row whose DATA column equals Path, and the caller reads
	 * from it and closes it. If no row matches, null is returned.
	 */
	private static Cursor getCursorfromPath(String Path){
		 Cursor cur = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null,
				Media.DEFAULT_SORT_ORDER);
		 if(cur != null){
			 if(cur.moveToFirst()){
					// The loop stops on the first row whose DATA equals Path. If moveToNext fails,
					// the cursor is left past the end, and the isAfterLast test below turns that
					// into null.
					while(!cur.getString(cur.getColumnIndexOrThrow(Media.DATA)).equals(Path)){
						if(!cur.moveToNext())
							break;
					}
				}
			 // isAfterLast is also true for an empty result, so an empty audio table gives null
			 // too.
			 if(cur.isAfterLast()){
				 cur.close();
				 cur = null;
			 }
		 }
		
		 return cur;
	}
	public SendFile2TV() {
		ip = SearchDeviceService.GetDeviceIP();
	}
	
	/**
	 * Builds the suffix added to a music URL: "->" + album + "->" + artist + "->" + title. Missing
	 * values become "Unknown", and a missing title becomes the file name. So "/sdcard/m/a.mp3"
	 * with no media-store row yields "->Unknown->Unknown->a.mp3".
	 */
	private static String getMusicInfo(String pathe){
		String path = pathe;
		String mytitle=path.substring(path.lastIndexOf("/")+1);
		String Album = null,Artist = null,MusicTitle = null;
		
		Cursor cur =getCursorfromPath(path);
		if(cur != null){
			Album = cur.getString(cur.getColumnIndexOrThrow(Media.ALBUM));
			Artist = cur.getString(cur.getColumnIndexOrThrow(Media.ARTIST));
			MusicTitle = cur.getString(cur.getColumnIndexOrThrow(Media.TITLE));
			cur.close();
		}
		
				if(Album==null)
					Album = "Unknown";
				if(Artist==null)
					Artist ="Unknown";
				if(MusicTitle==null)
					MusicTitle = mytitle;
				
				Log.v("zxs",MusicTitle+"===MusicTitle");
				Log.v("zxs",Album+"===Album");
				Log.v("zxs",Artist+"===Artist");

		return "->"+Album + "->"+Artist + "->" + MusicTitle;
	}
	
	/**
	 * Builds key/value metadata for a file: the device model, or "Unknown Device", plus the file
	 * name. For types containing "music", the name is the media-store title, and album and artist
	 * are added with the same fallbacks as getMusicInfo. The model is also stored in the static
	 * DeviceType.
	 */
	private static HashMap<String, String> getExtraInfo(String mediaType,String pathe) {
		HashMap<String, String> extraInfo = new HashMap<String, String>();
		String path = pathe;
		String mytitle=path.substring(path.lastIndexOf("/")+1);
		extraInfo.clear();
		String model=Build.MODEL;
		if(model==null){
			DeviceType="Unknown Device";
		}else{
			DeviceType=model;
		}
		extraInfo.put("tcl_extrainfo_remotedevicename", DeviceType);
		
		if (mediaType.contains("music")) {
			String Album = null, Artist = null, MusicTitle = null;
			Cursor cur = getCursorfromPath(path);
			if (cur != null) {
				Album = cur.getString(cur.getColumnIndexOrThrow(Media.ALBUM));
				Artist = cur.getString(cur.getColumnIndexOrThrow(Media.ARTIST));
				MusicTitle = cur.getString(cur.getColumnIndexOrThrow(Media.TITLE));
				cur.close();
			}
			if(Album==null)
				Album = "Unknown";
			if(Artist==null)
				Artist ="Unknown";
			if(MusicTitle==null)
				MusicTitle = mytitle;
			extraInfo.put("tcl_extrainfo_remotefilename",
					MusicTitle);
			extraInfo.put("tcl_extrainfo_media_albume", Album);
			extraInfo.put("tcl_extrainfo_media_artist", Artist);
			Log.v("zxs",MusicTitle+"===MusicTitle");
			Log.v("zxs",Album+"===Album");
			Log.v("zxs",Artist+"===Artist");
		} else {
			extraInfo.put("tcl_extrainfo_remotefilename",
					mytitle);
		}

		return extraInfo;
	}

	/**
	 * Moves current to the item to play next. Returns 1 if an item was chosen and 0 if not. Types
	 * containing "movie" only step forward and never wrap, and "online_movie" (what PlayStreamOnTV
	 * passes) returns 0 without touching current. Other types follow Play_Mode: 1 steps and wraps,
	 * 2 jumps to a random node, 0 stays put, and any other value steps but stops at the end.
	 */
	public static int hasnext(int Play_Mode, String type) {
		int ret = 0;
		if (type.contains("movie")) {
			if (!type.equals("online_movie"))
			if (DL.hasNext(current)) {
				current = DL.getNext(current);
				String tmp_path = current.value.toString();
				PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
				PicPath = tmp_path;
				ret = 1;
			}
		} else {
			if (DL.hasNext(current)) {
				if (Play_Mode == 1) {
					current = DL.getNext(current);
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
				} else if (Play_Mode == 2) {
					// Math.random()*100, truncated, gives 0..99, which is then taken modulo the
					// length. With 7 entries and a draw of 0.53, 53 % 7 picks index 4. Lists
					// longer than 100 can only land in their first 100 entries.
					current = DL.getNode(((int) (Math.random() * 100))
							% DL.GetDoubleLinkedLength());
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
				} else if (Play_Mode == 0) {
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
				} else {
					current = DL.getNext(current);
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
				}
				ret = 1;
			} else {
				// At the end of the list, mode 1 wraps to the head, 2 still picks at random, and 0
				// repeats current. Any other mode leaves ret at 0, so the caller sees the end.
				if (Play_Mode == 1) {
					current = DL.getHead();
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
					ret = 1;
				} else if (Play_Mode == 2) {
					current = DL.getNode(((int) (Math.random() * 100))
							% DL.GetDoubleLinkedLength());
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
					ret = 1;
				} else if (Play_Mode == 0) {
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
					ret = 1;
				}
			}
		}
		return ret;
	}

	/**
	 * Mirror of hasnext going backwards, with the same modes and return values. The one
	 * difference: at the head, mode 1 wraps to the last node.
	 */
	public static int hasprev(int Play_Mode, String type) {
		int ret = 0;

		if (type.contains("movie")) {
			if (!type.equals("online_movie"))
			if (DL.hasPrev(current)) {
				current = DL.getPrev(current);
				String tmp_path = current.value.toString();
				PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
				PicPath = tmp_path;
				ret = 1;
			}
		} else {
			if (DL.hasPrev(current)) {
				if (Play_Mode == 1) {
					current = DL.getPrev(current);
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
				} else if (Play_Mode == 2) {
					current = DL.getNode(((int) (Math.random() * 100))
							% DL.GetDoubleLinkedLength());
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
				} else if (Play_Mode == 0) {
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
				} else {
					current = DL.getPrev(current);
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
				}
				ret = 1;
			} else {
				if (Play_Mode == 1) {
					current = DL.getLast();
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
					ret = 1;
				} else if (Play_Mode == 2) {
					current = DL.getNode(((int) (Math.random() * 100))
							% DL.GetDoubleLinkedLength());
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
					ret = 1;
				} else if (Play_Mode == 0) {
					String tmp_path = current.value.toString();
					PlayingTitle = tmp_path.substring(tmp_path.lastIndexOf("/") + 1);
					PicPath = tmp_path;
					ret = 1;
				}

			}
		}
		return ret;
	}
	/**
	 * A path that is missing or is a directory leaves len at 0 and passes. Only regular files over
	 * PicSize are refused.
	 */
	private static boolean isPicCanBeSend(String picPath){
		long len = 0;
			 File pic = new File(picPath);
			 if(pic.exists() && pic.isFile()){
				   len = pic.length();
			 }
			 if(len > PicSize)
				 return false;
			 else
				 return true;
	}
	/**
	 * Sends the node that hasnext just selected and does not move current itself. Returns -1 for
	 * an oversize picture, -2 when the picture could not be decoded for shrinking, and 1 once the
	 * commands are sent.
	 */
	public static int PlayNext(String type) {
		int ret = -2;
		String path = current.value.toString();
		if(type.contains("picture")){
			if(!isPicCanBeSend(path))
				return -1;
			 
		}
		
		// playingPath keeps the original file path even when a picture is swapped for the cache
		// copy below.
		playingPath = path;
		if (type.contains("movie")) {
			MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Video"); // set media type
		} else if (type.contains("music")) {
			MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Audio"); // set media type
		} else {
			// transImage results: 0 means under 600 KB, sent as is. 1 means the cache JPEG was
			// written. -1 means a stream failed, and the original is sent. -2 means decoding gave
			// no bitmap, and nothing is sent.
			int res = transImage(path);
			if(1 == res)
				path = getTransImageName(path);
			else if(-2 == res)
				return ret;
			// For pictures, the media kind is sent only after conversion, so an undecodable image
			// sends no command at all.
			MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Image"); // set media type
		}
		// The music suffix is looked up by the original path, which must equal a media-store DATA
		// value exactly to yield real tags.
		if (type.contains("music")) {
			MainService.sendCommand(
					IpMessageConst.MEDIA_play, // set media url
					enCodePath(link + path) + getMusicInfo(path));
		} else {
			MainService.sendCommand(IpMessageConst.MEDIA_play, // set media url
					enCodePath(link + path));
		}
		ret = 1;
		return ret;
	}

	/**
	 * Same steps and return codes as PlayNext, for the node that hasprev selected.
	 */
	public static int PlayPrev(String type) {
		int ret = -2;
		String path = current.value.toString();
		if(type.contains("picture")){
			if(!isPicCanBeSend(path))
				return -1;
		}
		playingPath = path;
		Log.v("zxs", "PrevPath = " + path);
		if (type.contains("movie")) {
			MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Video"); // set media type
		} else if (type.contains("music")) {
			MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Audio"); // set media type
		} else {
			int res = transImage(path);
			if(1 == res)
				path = getTransImageName(path);
			else if(-2 == res)
				return ret;
			MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Image"); // set media type
		}

		if (type.contains("music")) {
			MainService.sendCommand(
					IpMessageConst.MEDIA_play, // set media url
					enCodePath(link + path) + getMusicInfo(path));
		} else {
			MainService.sendCommand(IpMessageConst.MEDIA_play, // set media url
					enCodePath(link + path));
		}
		ret = 1;
		return ret;
	}

	/**
	 * Bound to the looper of the thread that constructs this object, so construction must happen
	 * on a thread with a Looper, such as the main thread. It reads the static context, not any
	 * context argument.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 3 is the first number handed to the no-Wi-Fi alert. It opens the system Wi-Fi
			// settings and then finishes the screen, which requires context to be an Activity.
			case 3:
				SearchDeviceService.InitDevice(context);
				Intent wifiSettingsIntent = new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(wifiSettingsIntent);
				((Activity) context).finish();

				break;
			// 1 is the first number handed to the disconnected-device alert. It opens the
			// connection setup screen.
			case 1:
				SearchDeviceService.InitDevice(context);
				Intent intent = new Intent();
				intent.setClass(context, ConnectSetupActivity.class);
				context.startActivity(intent);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Reads the static context, so that must be set first. CONNECTING counts as connected, so a
	 * Wi-Fi link still being set up lets sending go ahead.
	 */
	public boolean checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING) {
			return true;
		}
		return false;
	}

	/**
	 * UUID.randomUUID never returns null, so this yields a fresh random 36-character UUID string.
	 */
	private static String createUDN() {
		UUID uuid = java.util.UUID.randomUUID();
		return uuid != null ? uuid.toString() : null;
	}

	/**
	 * Steps current forward past oversize pictures and returns the first path that fits, leaving
	 * current on that node. The starting node is not rechecked. When nothing fits, null is
	 * returned and current stays on the last node examined.
	 */
	private String findNextRightPic() {
		String path = null;
		while (DL.hasNext(current)) {
			current = DL.getNext(current);
			path = current.value.toString();
			if (isPicCanBeSend(path))
				return path;
		}
		return null;
	}
	private Handler hdle;
	public Handler getHdle() {
		return hdle;
	}
	public void PlayFolderOnTv(String filepath, String type) {
		// Replaces the shared playlist with the folder's files and starts from the head. type is
		// passed on unchanged, so PlayOnTV keeps this list only when type contains "folder".
		// Otherwise it rebuilds DL from the head file's parent directory.
		DL = MediaShareActivity.GetAllFilePath(type, filepath);
		if(DL != null){
			current = DL.getHead();
			PlayOnTV(current.value.toString(), type);
		}
	}
	
	/**
	 * Entry for media arriving through a share. It uses shareActivity's context and builds no
	 * playlist. For pictures it only opens PicturePlayActivity on the single shared path and sends
	 * no MEDIA_preparePlay or MEDIA_play here.
	 */
	public void PlayShareMediaOnTV(String pathe,String type) {
		String path = pathe;
		Log.v("zxs", "path ==" + path);
		
		isfolder = "file";
		if (path != null) {
			path2play = path;
			// path must contain "/". Otherwise lastIndexOf returns -1 and substring(0, -1) throws.
			Path = path2play.substring(0, path2play.lastIndexOf("/"));
			Title = path2play.substring(path2play.lastIndexOf("/") + 1);
			FolderName = Path.substring(Path.lastIndexOf("/") + 1);
			if (type.contains("share"))
				link = MainService.link;
			else {
				link = MainService.link;
			}
			context = shareActivity.sharecontext;
			// Wi-Fi is checked before the device link. Each failure shows an alert whose first
			// number selects the matching case in hd.
			if (!checkNetworkInfo()) {
				SearchDeviceService.InitDevice(context);
				alert at = new alert(context, hd,
						context.getString(R.string.warmTips),
						context.getString(R.string.No_WIFI), 3, 4);
				at.show();
			} else if (!SearchDeviceService.GetDeviceConnectState()) {
				alert at = new alert(context, hd,
						context.getString(R.string.warmTips),
						context.getString(R.string.disconnect_tv), 1, 2);
				at.show();
			} else {
				playingPath = path2play;
				// Order on every play path here: MEDIA_stop, then the media kind, then the URL.
				if (type.contains("movie")) {
					MainService.sendCommand(IpMessageConst.MEDIA_stop, null); // stop remote playback
					MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Video"); // set media type
				} else if (type.contains("music")) {
					MainService.sendCommand(IpMessageConst.MEDIA_stop, null); // stop remote playback
					MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Audio"); // set media type
				} else {
					// For types other than music and movie, a large file is converted here. Only a
					// -2 result changes the flow, by returning before the viewer opens.
					int res = transImage(path2play);
					if(1 == res)
						path2play = getTransImageName(path2play);
					else if(-2 == res)
						return;
				}

				if (type.contains("music")) {
					MainService.sendCommand(
							IpMessageConst.MEDIA_play, // set media url
							enCodePath(link + path2play) + getMusicInfo(path));

					// 启动播放界面
					Intent intent = new Intent();
					intent.setClass(context, PlayControl_Activity.class);

					Bundle bundle = new Bundle();
					bundle.putString("name", Title);
					bundle.putString("type", isfolder);
					bundle.putString("path", Path);
					bundle.putString("media_type", type);

					intent.putExtras(bundle);
					context.startActivity(intent);
				} else if (type.contains("movie")) {
					MainService.sendCommand(
							IpMessageConst.MEDIA_play, // set media url
							enCodePath(link + path2play));
					// 启动播放界面
					Intent intent = new Intent();
					intent.setClass(context, PlayControl_Activity.class);

					Bundle bundle = new Bundle();
					bundle.putString("name", Title);
					bundle.putString("type", isfolder);
					bundle.putString("path", Path);
					bundle.putString("media_type", type);

					intent.putExtras(bundle);
					context.startActivity(intent);
				}else if(type.contains("picture")){
					// This local list shadows the static share_path field, which is left as it
					// was. It holds only the shared file.
					ArrayList<String> share_path = new ArrayList<String>();
					if(share_path.size()>0)
						share_path.clear();
					share_path.add(pathe);
					Intent it1 = new Intent(context, PicturePlayActivity.class);
					it1.putStringArrayListExtra("pathes",
							share_path);
					it1.putExtra("index", 0);
					it1.putExtra("isSend2TV", true);
					it1.putExtra("deviceType",
							SearchDeviceService.getDeviceType());
					it1.putExtra("uuid", SearchDeviceService.GetDeviceUuidID());
					it1.putExtra("udn",
							MainService.ms.getUdn());
					context.startActivity(it1);
					// Closes the share screen after handing off, but only when the type marks a
					// share.
					if(type.contains("share"))
					shareActivity.share.finish();
				}
			}
		}
	}

	/**
	 * Main entry point. It sets up the playlist, picks a context by type, screens pictures for
	 * size and checks connectivity. It then sends the commands on a worker thread behind a
	 * non-cancelable progress dialog and opens the matching control screen.
	 */
	public void PlayOnTV(String pathe, String type) {
		String path = pathe;
		
		Log.v("zxs", "path ==" + path);
		
		if (path != null) {
			path2play = path;
			// For "/sdcard/Music/a.mp3", Path is "/sdcard/Music", Title is "a.mp3" and FolderName
			// is "Music". A path without "/" throws here.
			Path = path2play.substring(0, path2play.lastIndexOf("/"));
			Title = path2play.substring(path2play.lastIndexOf("/") + 1);
			FolderName = Path.substring(Path.lastIndexOf("/") + 1);
			if (type.contains("share"))
				link = MainService.link;
			else {
				link = MainService.link;
			}
			// Folder types keep the DL that PlayFolderOnTv built. A single file rebuilds DL from
			// its parent directory, and the method returns silently if that gives null.
			if (type.contains("folder")) {
				isfolder = "folder";
			} else {
				isfolder = "file";
				DL = MediaShareActivity.GetAllFilePath(type, Path);
				if (Path != null && DL != null) {
					current = DL.getHead();// head
				}else 
					return;
			}
			// Context is picked by exact type name. Any other type keeps the static context from a
			// previous call, which the toasts, dialogs and activity starts below then use.
			if (type.equals("movie") || type.equals("picture")
					|| type.equals("music_folder")
					|| type.equals("picture_folder")
					|| type.equals("movie_folder") || type.equals("music")) {
				context = MediaShareActivity.mediashare_context;

			} else if (type.equals("music_play")) {
				context = MusicPlayerActivity.context;
			} else if (type.equals("picture_mode")) {
				context = PicturePlayActivity.pictureContext;
			} else if (type.equals("picture_share")
					|| type.equals("music_share") || type.equals("movie_share")) {
				context = shareActivity.sharecontext;
			}
			
			// Oversize picture: a single file stops with a toast. A folder skips forward with
			// findNextRightPic, which also moves current, and stops only if no later picture fits.
			if (type.contains("picture")) {
				if (!isPicCanBeSend(path2play)) {
					if(!type.contains("folder")){
						Toast.makeText(context, context.getString(R.string.PicTooLarge), Toast.LENGTH_SHORT).show();
						return;
					}else {
						path2play = findNextRightPic();
						if(path2play == null){
							Toast.makeText(context, context.getString(R.string.PicTooLarge), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
			}

			if (!checkNetworkInfo()) {
				SearchDeviceService.InitDevice(context);
				alert at = new alert(context, hd,
						context.getString(R.string.warmTips),
						context.getString(R.string.No_WIFI), 3, 4);
				at.show();
			} else if (!SearchDeviceService.GetDeviceConnectState()) {
				alert at = new alert(context, hd,
						context.getString(R.string.warmTips),
						context.getString(R.string.disconnect_tv), 1, 2);
				at.show();
			} else {
				// The dialog is created on the calling thread and dismissed from the worker when
				// it finishes or bails out.
				dialog = new ProgressDialog(context);
				dialog.setMessage(
						context.getString(R.string.tips_DataCaching) + Title);
				dialog.setCancelable(false);
				dialog.show();
				// When it runs, the worker reads the instance fields path2play, Path, Title and
				// isfolder, so it sees whatever the latest call on this object stored there.
				checkUpdate = new Thread() {
					@Override
					public void run() {
						if (isfolder.equals("file")) {
							// DL is rebuilt and searched for the node whose value equals
							// path2play. That node becomes current, so hasnext and hasprev step
							// from the chosen file rather than the head.
							DL = MediaShareActivity.GetAllFilePath(type, Path);
							if (DL != null) {
								Node cur = DL.getHead();// 遍歷 双向链表
								boolean flag = true;
								while (flag) {
									if (!DL.hasNext(cur)
											&& cur != DL.getLast()) {
										flag = false;
										continue;
									}
									if (cur.value.toString().equals(path2play)) {
										current = cur;
										flag = false;
										continue;
									}
									cur = cur.next;
								}
							}
						}
						
						// This is the pre-conversion path; the picture viewer's index below is
						// looked up with it.
						playingPath = path2play;
						MainService.sendCommand(IpMessageConst.MEDIA_stop, null); // stop remote playback
						if (type.contains("movie")) {
							MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Video"); // set media type
						} else if (type.contains("music")) {
							MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Audio"); // set media type
						} else {
							// A -2 result ends the worker after dismissing the dialog. 0 and -1
							// send the original file, and 1 sends the cache copy.
							int res = transImage(path2play);
							if(1 == res)
								path2play = getTransImageName(path2play);
							else if(-2 == res){
								dialog.dismiss();
								// A Toast needs a Looper, and this is a worker thread: hd (the
								// creating thread's) shows it.
								hd.post(new Runnable() {
									public void run() {
										Toast.makeText(context, context.getString(R.string.file_error), Toast.LENGTH_LONG).show();
									}
								});
								return;
							}
							MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Image"); // set media type
						}
						if (type.contains("music")) {
							MainService.sendCommand(
									IpMessageConst.MEDIA_play, // set media url
									enCodePath(
											link + path2play)
											+ getMusicInfo(path));
							// 启动播放界面
							Serialmilist sml = new Serialmilist(
									MediaShareActivity.mlist_i);
							Intent intent = new Intent();
							// CLEAR_TOP closes any activities above an existing control screen in
							// the task instead of stacking another copy.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(context, PlayControl_Activity.class);
							Bundle bundle = new Bundle();
							// The control screen receives the drag list's playlist and the full
							// media list as serializable extras.
							bundle.putSerializable("serial", DragListView.m_milist);
							bundle.putSerializable("allserial", sml);
							bundle.putBoolean("isSendState", true);
							bundle.putString("name", Title);
							bundle.putString("type", isfolder);
							bundle.putString("path", Path);
							bundle.putString("media_type", type);

							intent.putExtras(bundle);
							context.startActivity(intent);
						} else if (type.contains("movie")) {
							MainService.sendCommand(
									IpMessageConst.MEDIA_play, // set media url
									enCodePath(
											link + path2play));
							Intent intent = new Intent();
							intent.setClass(context, PlayControl_Activity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// 启动播放界面
							Bundle bundle = new Bundle();
							bundle.putString("name", Title);
							bundle.putString("type", isfolder);
							bundle.putString("path", Path);
							bundle.putString("media_type", type);

							intent.putExtras(bundle);
							context.startActivity(intent);
						}else if(type.contains("picture")){
							// MEDIA_play carries path2play, which may be the cache JPEG, while the
							// viewer gets every image in the original folder.
							MainService.sendCommand(
									IpMessageConst.MEDIA_play, // set media url
									enCodePath(
											link + path2play));
							Intent it1 = new Intent(context, PicturePlayActivity.class);
							it1.putStringArrayListExtra("pathes",
									MediaShareActivity.getImageList(path.substring(0, path
											.lastIndexOf("/"))));
							// indexOf gives -1 when playingPath is not in the list, and Math.max
							// turns that into 0, the first image.
							it1.putExtra("index", Math.max(0,
									it1.getStringArrayListExtra("pathes").indexOf(playingPath)));
							it1.putExtra("isSend2TV", true);
							it1.putExtra("deviceType",
									SearchDeviceService.getDeviceType());
							it1.putExtra("uuid", SearchDeviceService.GetDeviceUuidID());
							it1.putExtra("udn",
									MainService.ms.getUdn());
							context.startActivity(it1);
						}
						dialog.dismiss();						
					}
				};
				checkUpdate.start();
			}
		}
	}
	
	
	/**
	 * Same flow as PlayOnTV, except that for music and movies it sends PLAY_SEEKTO with
	 * currenttime right after MEDIA_play. Pictures get no seek.
	 */
	public void PlayOnTVAtTime(String pathe, String type, final int currenttime) {
		String path = pathe;
		
		Log.v("zxs", "path ==" + path);
		
		if (path != null) {
			path2play = path;
			Path = path2play.substring(0, path2play.lastIndexOf("/"));
			Title = path2play.substring(path2play.lastIndexOf("/") + 1);
			FolderName = Path.substring(Path.lastIndexOf("/") + 1);
			if (type.contains("share"))
				link = MainService.link;
			else {
				link = MainService.link;
			}
			if (type.contains("folder")) {
				isfolder = "folder";
			} else {
				isfolder = "file";
				DL = MediaShareActivity.GetAllFilePath(type, Path);
				if (Path != null && DL != null) {
					current = DL.getHead();// head
				}else 
					return;
			}

			if (type.equals("movie") || type.equals("picture")
					|| type.equals("music_folder")
					|| type.equals("picture_folder")
					|| type.equals("movie_folder") || type.equals("music")) {
				context = MediaShareActivity.mediashare_context;

			} else if (type.equals("music_play")) {
				context = MusicPlayerActivity.context;
			} else if (type.equals("picture_mode")) {
				context = PicturePlayActivity.pictureContext;
			} else if (type.equals("picture_share")
					|| type.equals("music_share") || type.equals("movie_share")) {
				context = shareActivity.sharecontext;
			}
			
			if (type.contains("picture")) {
				if (!isPicCanBeSend(path2play)) {
					if(!type.contains("folder")){
						Toast.makeText(context, context.getString(R.string.PicTooLarge), Toast.LENGTH_SHORT).show();
						return;
					}else {
						path2play = findNextRightPic();
						if(path2play == null){
							Toast.makeText(context, context.getString(R.string.PicTooLarge), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
			}

			if (!checkNetworkInfo()) {
				SearchDeviceService.InitDevice(context);
				alert at = new alert(context, hd,
						context.getString(R.string.warmTips),
						context.getString(R.string.No_WIFI), 3, 4);
				at.show();
			} else if (!SearchDeviceService.GetDeviceConnectState()) {
				alert at = new alert(context, hd,
						context.getString(R.string.warmTips),
						context.getString(R.string.disconnect_tv), 1, 2);
				at.show();
			} else {
				dialog = new ProgressDialog(context);
				dialog.setMessage(
						context.getString(R.string.tips_DataCaching) + Title);
				dialog.setCancelable(false);
				dialog.show();
				checkUpdate = new Thread() {
					@Override
					public void run() {
						if (isfolder.equals("file")) {
							DL = MediaShareActivity.GetAllFilePath(type, Path);
							if (DL != null) {
								Node cur = DL.getHead();// 遍歷 双向链表
								boolean flag = true;
								while (flag) {
									if (!DL.hasNext(cur)
											&& cur != DL.getLast()) {
										flag = false;
										continue;
									}
									if (cur.value.toString().equals(path2play)) {
										current = cur;
										flag = false;
										continue;
									}
									cur = cur.next;
								}
							}
						}
						
						playingPath = path2play;
						MainService.sendCommand(IpMessageConst.MEDIA_stop, null); // stop remote playback
						if (type.contains("movie")) {
							MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Video"); // set media type
						} else if (type.contains("music")) {
							MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Audio"); // set media type
						} else {
							int res = transImage(path2play);
							if(1 == res)
								path2play = getTransImageName(path2play);
							else if(-2 == res){
								dialog.dismiss();
								hd.post(new Runnable() {
									public void run() {
										Toast.makeText(context, context.getString(R.string.file_error), Toast.LENGTH_LONG).show();
									}
								});
								return;
							}
							MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Image"); // set media type
						}
						if (type.contains("music")) {
							MainService.sendCommand(
									IpMessageConst.MEDIA_play, // set media url
									enCodePath(
											link + path2play)
											+ getMusicInfo(path));
							// currenttime + "" sends the number as decimal text, so 95000 becomes
							// "95000", with no unit conversion.
							MainService
									.sendCommand(
											IpMessageConst.PLAY_SEEKTO, currenttime+""); // set play position
							
							// 启动播放界面
							Serialmilist sml = new Serialmilist(
									MediaShareActivity.mlist_i);
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(context, PlayControl_Activity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("serial", DragListView.m_milist);
							bundle.putSerializable("allserial", sml);
							bundle.putBoolean("isSendState", true);
							bundle.putString("name", Title);
							bundle.putString("type", isfolder);
							bundle.putString("path", Path);
							bundle.putString("media_type", type);

							intent.putExtras(bundle);
							context.startActivity(intent);
						} else if (type.contains("movie")) {
							MainService.sendCommand(
									IpMessageConst.MEDIA_play, // set media url
									enCodePath(
											link + path2play));
							MainService
									.sendCommand(
											IpMessageConst.PLAY_SEEKTO, currenttime+""); // set play position
							Intent intent = new Intent();
							intent.setClass(context, PlayControl_Activity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// 启动播放界面
							Bundle bundle = new Bundle();
							bundle.putString("name", Title);
							bundle.putString("type", isfolder);
							bundle.putString("path", Path);
							bundle.putString("media_type", type);

							intent.putExtras(bundle);
							context.startActivity(intent);
						}else if(type.contains("picture")){
							MainService.sendCommand(
									IpMessageConst.MEDIA_play, // set media url
									enCodePath(
											link + path2play));
							Intent it1 = new Intent(context, PicturePlayActivity.class);
							it1.putStringArrayListExtra("pathes",
									MediaShareActivity.getImageList(path.substring(0, path
											.lastIndexOf("/"))));
							it1.putExtra("index", Math.max(0,
									it1.getStringArrayListExtra("pathes").indexOf(playingPath)));
							it1.putExtra("isSend2TV", true);
							it1.putExtra("deviceType",
									SearchDeviceService.getDeviceType());
							it1.putExtra("uuid", SearchDeviceService.GetDeviceUuidID());
							it1.putExtra("udn",
									MainService.ms.getUdn());
							context.startActivity(it1);
						}
						dialog.dismiss();						
					}
				};
				checkUpdate.start();
			}
		}
	}

	/**
	 * Plays a ready-made URL. Only the device link is checked, not Wi-Fi, and the URL is sent
	 * without link or encoding. The control screen gets media_type "online_movie", which makes
	 * hasnext and hasprev return 0. hd's cases still use the static context, not this parameter.
	 */
	public void PlayStreamOnTV(Context context, String device_uuid, URL url,
			String title) {
		if (!SearchDeviceService.GetDeviceConnectState()) {
			alert at = new alert(context, hd,
					context.getString(R.string.warmTips),
					context.getString(R.string.disconnect_tv), 1, 2);
			at.show();
		} else {
			// MEDIA_stop carries an empty string here, whereas the other play paths pass null.
			MainService
					.sendCommand(IpMessageConst.MEDIA_stop, ""); // stop remote playback
			MainService.sendCommand(IpMessageConst.MEDIA_preparePlay, "Video"); // set media type

			MainService.sendCommand(IpMessageConst.MEDIA_play, // set media url
					url.toString());
			Intent intent = new Intent();
			intent.setClass(context, PlayControl_Activity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uuid", device_uuid);
			bundle.putString("name", title);
			bundle.putString("type", "file");
			bundle.putString("path", "");
			bundle.putString("media_type", "online_movie");

			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}
	
	public void setHdle(Handler hdle) {
		this.hdle = hdle;
	}

	/**
	 * Needs the static context to be set. A null argument is the only case that gives null.
	 */
	public static String getTransImageName(String srcPath) {
		if (srcPath != null) {
			// All conversions share a single cache file, JPEG as they write it. "/sdcard/a/b.png"
			// and "/sdcard/c/d.jpg" both map to "<cache>/trans.jpg", so each conversion replaces
			// the last.
			return context
					.getCacheDir()
					+ "/trans.jpg";
		}
		return null;
	}

	/**
	 * Lowers JPEG quality until the encoding is at most 200 KB, re-decodes that data and writes it
	 * to the cache file at quality 90. The loop's first pass encodes at 100 again, so the
	 * qualities tried run 100, 100, 90, 80 and so on. Returns 1 unless something throws.
	 */
	private static int compressImage(Bitmap image, String srcPath) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;

		while (baos.toByteArray().length / 1024 > 200) { // 循环判断如果压缩后图片是否大于200kb,大于继续压缩
			baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}

		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

		// The nested call gives the same cache path as a single call, since the result ignores its
		// argument apart from null.
		String desPath = getTransImageName(getTransImageName(srcPath));
		File myCaptureFile = new File(desPath);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(myCaptureFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!bitmap.isRecycled()) {
			bitmap.recycle(); // 回收图片所占的内存
		}

		return 1;
	}

	/**
	 * Downsamples by an integer factor and hands the bitmap to compressImage; files under 400 KB
	 * return 0 untouched. Landscape images wider than 1280 use width/1280, so 4000x3000 gives
	 * (int)(4000/1280) = 3. Portrait images taller than 720 use height/720. Square images match
	 * neither branch and keep factor 1.
	 */
	private static int getimage1(String srcPath) {
		File file = new File(srcPath);
		if (file.length() < 400 * 1024)
			return 0;
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		// This bounds-only decode fills outWidth and outHeight without loading pixels.
		BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		// 现在主流手机比较多是宽720高1280的分辨率，所以高和宽我们设置为*
		float hh = 720f;// 这里设置高度为720f
		float ww = 1280f;// 这里设置宽度为1280f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		// 压缩好比例大小后再进行质量压缩
		int res = compressImage(bitmap, srcPath);
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return res;
	}

	/**
	 * Resizes files of 400 KB or more, keeping the aspect ratio: portrait or square pictures
	 * become 720 high, and landscape ones 1080 wide. 3000x4000 becomes 540x720, and 4000x3000
	 * becomes 1080x810. Writes a quality-100 JPEG to the cache file. Returns 0 when skipped, 1
	 * when written and -1 on file errors.
	 */
	public static int transImage_small(String fromFile) {

		try {
			File file = new File(fromFile);
			if (file.length() < 400 * 1024)
				return 0;
			Bitmap bitmap = BitmapFactory.decodeFile(fromFile);
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// 设置想要的大小
			int newWidth;
			int newHeight;
			if (bitmapHeight >= bitmapWidth) {
				newWidth = bitmapWidth * 720 / bitmapHeight;
				newHeight = 720;
			} else {
				newWidth = 1080;
				newHeight = bitmapHeight * 1080 / bitmapWidth;
			}

			// 计算缩放比例
			float scaleWidth = ((float) newWidth) / bitmapWidth;
			float scaleHeight = ((float) newHeight) / bitmapHeight;
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// 得到新的图片
			Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth,
					bitmapHeight, matrix, false);

			String desPath = getTransImageName(fromFile);
			File myCaptureFile = new File(desPath);
			FileOutputStream out = new FileOutputStream(myCaptureFile);
			if (resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				out.flush();
				out.close();
			}

			if (!bitmap.isRecycled()) {
				bitmap.recycle(); // 回收图片所占的内存
			}

			if (!resizeBitmap.isRecycled()) {
				resizeBitmap.recycle(); // 回收图片所占的内存
			}
			return 1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return -1;
	}

	/**
	 * 600 KB is 614,400 bytes. Smaller files, and missing ones whose length reads as 0, are sent
	 * as they are with result 0.
	 */
	private static int transImage(String path) {
		File file = new File ( path ); 
		if (file.length() < 600 * 1024)
			return 0;
		else
			return transImage_large(path);
	}

	/**
	 * Decodes at the smallest power-of-two sample size that brings both sides to 1500 pixels or
	 * less, then writes a quality-90 JPEG to the cache file. Returns 1 after writing, -1 when a
	 * stream cannot be opened or a final close fails, and -2 when the full decode yields no
	 * bitmap.
	 */
	private static int transImage_large(String path) {
		int size = 1500;

		InputStream temp;
		try {
			temp = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds pass consumes this stream, so the file is reopened for the real decode.
		BitmapFactory.decodeStream(temp, null, options);
		try {
			temp.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int i = 0;
		String desPath = context.getCacheDir() + "";
		// find the power-of-two sample size that fits both sides within the limit
		while (true) {
			// For 4000x3000: shift 0 gives 4000, shift 1 gives 2000, and shift 2 gives 1000 and
			// 750. So i = 2 and inSampleSize is 4. An undecodable file leaves both sizes at -1,
			// which fits at i = 0 and then decodes to null.
			if ((options.outWidth >> i <= size) && (options.outHeight >> i <= size)) {
				break;
			}
			i += 1;
		}

		try {
			temp = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		options.inSampleSize = (int) Math.pow(2.0D, i);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(temp, null, options);
		try {
			temp.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// -2 tells the callers to send nothing.
		if(bitmap == null)
			return -2;

		desPath = getTransImageName(path);
		File myCaptureFile = new File(desPath);
		FileOutputStream out;
		try {
			out = new FileOutputStream(myCaptureFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		
		if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return 1;
	}

	private static String enCodePath(String path) {
		String temp = null;
		String[] str;
		try {
			str = path.split("/");
			int count = str.length;
			// str[1] is the empty text between the two slashes after the scheme, which is rebuilt
			// here as "//".
			temp = str[0] + "//" + str[2];
			for (int i = 3; i < count; i++) {
				System.out.println(str[i]);
				temp += "/" + URLEncoder.encode(str[i], "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return temp;
	}
}
