/*
 * PlayOnTV runs its checks on the UI thread, then a worker builds the static playlist, sends the
 * first item and posts the result back, which either shows an error toast or opens the control
 * screen. After that the control screen steps with hasnext or hasprev and then sends with PlayNext
 * or PlayPrev, in that order, since the send methods play whatever current holds. rendererUdn is
 * set once per PlayOnTV and reused by every later send and stop.
 */
package com.ralsadex.multiscreen.mediashare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.controller.RemoteController;
import com.ralsadex.multiscreen.customdialog.alert;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.mediacontrol.MediaServerItem;
import com.ralsadex.multiscreen.music_player.MusicPlayerActivity;
import com.ralsadex.multiscreen.picture_player.PicturePlayActivity;
import com.ralsadex.multiscreen.picture_player.SendImage2TV;

import java.io.File;
import java.util.ArrayList;

/**
 * DLNA twin of SendFile2TV: plays a file of the phone on the connected DLNA renderer through the
 * phone's media server, then opens PlayControl_DlnaActivity. The playlist, the current node, the
 * renderer and the titles are static and shared with PlayControl_DlnaActivity, which moves
 * through the list with hasnext/hasprev (UI, no network) and sends with PlayNext/PlayPrev
 * (worker). Every move also sets SendFile2TV.PicPath and SendFile2TV.PlayingTitle, which the
 * hand-back to the phone reads.
 */
public class SendFile2TV_DLNA {
	/**
	 * Shared remote controller; when it is null every send reports -3.
	 */
	static RemoteController rmc = RemoteController.getInstance();
	/**
	 * Starts empty with current null, so hasnext and hasprev return 0 until PlayOnTV has set a
	 * playlist.
	 */
	static DoubleLinked DL = new DoubleLinked();
	static Node current = null;
	static String playingPath = "";
	static String PlayingTitle = "";
	private static String rendererUdn = null;
	/**
	 * Static, so the alert handler and checkNetworkInfo use whichever screen the latest PlayOnTV
	 * chose.
	 */
	private static Context context = null;
	private Handler hdle;
	private ProgressDialog dialog = null;
	private String path2play = null;
	private String Path = "";
	private String Title = "";

	public SendFile2TV_DLNA() {
	}

	public void setHdle(Handler hdle) {
		this.hdle = hdle;
	}

	/**
	 * Codes of the alerts, as in SendFile2TV: 3 opens Wi-Fi settings and finishes the screen, 1
	 * opens ConnectSetupActivity; 4 and 2 (cancel) do nothing.
	 */
	Handler hd = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				// Resets the device search before leaving for Wi-Fi settings; finish() applies
				// only when context is an Activity, because a plain Context has none.
				SearchDeviceService.InitDevice(context);
				Intent wifiSettingsIntent = new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(wifiSettingsIntent);
				if (context instanceof Activity)
					((Activity) context).finish();
				break;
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

	public boolean checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network counts, and a device with no Wi-Fi network info gives false.
		NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info == null)
			return false;
		NetworkInfo.State wifi = info.getState();
		// CONNECTING passes too, so a link that is still being set up counts as usable.
		return wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING;
	}

	/**
	 * type is "music" or "movie" (also "music_play" from the music player and "*_share" from the
	 * share screen). Called on the UI thread: the checks and alerts run here, the renderer is
	 * driven from a worker thread.
	 */
	public void PlayOnTV(String pathe, final String type) {
		Log.v("zxs", "dlna path ==" + pathe);
		// A path with no '/' is ignored, so the substrings below always find one.
		if (pathe == null || pathe.lastIndexOf("/") < 0)
			return;
		path2play = pathe;
		Path = path2play.substring(0, path2play.lastIndexOf("/"));
		Title = path2play.substring(path2play.lastIndexOf("/") + 1);

		// A type that matches none of these leaves context as the previous call set it.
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
		// Null when the chosen screen has not published its context; then nothing is shown.
		if (context == null)
			return;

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
			// Copied into finals so the worker and the posted result use the values of this call,
			// not those of a later PlayOnTV.
			final Context ctx = context;
			final String path = path2play;
			final String folder = Path;
			final String title = Title;
			// The renderer is read on the UI thread, before the worker starts.
			final String renderer = SearchDeviceService.GetDeviceUuidID();
			final Handler ui = new Handler(Looper.getMainLooper());
			dialog = new ProgressDialog(ctx);
			dialog.setMessage(ctx.getString(R.string.tips_DataCaching) + title);
			// Not cancelable: the dialog stays up until the worker's result is posted back.
			dialog.setCancelable(false);
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					// The playlist is rebuilt before sending, so it reflects this path even when
					// the send fails.
					setPlaylist(type, folder, path);
					rendererUdn = renderer;
					final int ret = sendToRenderer(path, type, true);
					// Back on the main looper, where the dialog, the toast and startActivity are
					// used.
					ui.post(new Runnable() {
						@Override
						public void run() {
							if (dialog != null && dialog.isShowing())
								dialog.dismiss();
							if (ret != 1) {
								// Example: ret -1 shows PicTooLarge, -2 shows net_err, and -3 or
								// any other value shows file_error.
								int text = R.string.file_error;
								if (ret == -1)
									text = R.string.PicTooLarge;
								else if (ret == -2)
									text = R.string.net_err;
								Toast.makeText(ctx, ctx.getString(text),
										Toast.LENGTH_SHORT).show();
								return;
							}
							Intent intent = new Intent();
							intent.setClass(ctx, PlayControl_DlnaActivity.class);
							// If a control screen is already in the task, the screens above it
							// close and it receives this intent.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Bundle bundle = new Bundle();
							bundle.putString("uuid", renderer);
							bundle.putString("name", title);
							bundle.putString("type", "file");
							// path carries the folder, not the file; the file name travels as
							// name.
							bundle.putString("path", folder);
							bundle.putString("media_type", type);
							intent.putExtras(bundle);
							ctx.startActivity(intent);
						}
					});
				}
			}.start();
		}
	}

	/**
	 * DL becomes the media of that kind (pictures: the folder's), current the node of path. When
	 * the media list is not loaded or does not hold path, the list is path alone.
	 */
	private static void setPlaylist(String type, String folder, String path) {
		// Any failure to build the list from MediaShareActivity falls back below to a one-item
		// list, so DL and current are never left null here.
		DoubleLinked dl = null;
		try {
			if (MediaShareActivity.lm != null)
				dl = MediaShareActivity.GetAllFilePath(type, folder);
		} catch (Exception e) {
			Log.w("zxs", "no playlist for " + folder + ": " + e);
			dl = null;
		}
		Node found = null;
		if (dl != null) {
			Node cur = dl.getHead();
			while (cur != null) {
				// Exact match on the full path string; the first equal node wins.
				if (cur.value.toString().equals(path)) {
					found = cur;
					break;
				}
				cur = dl.getNext(cur);
			}
		}
		if (found == null) {
			dl = new DoubleLinked();
			found = new Node(path);
			dl.addLast(found);
		}
		// Assigned only once the node is known, so current always belongs to the list assigned
		// with it.
		DL = dl;
		current = found;
		setTitles(path);
	}

	private static void setTitles(String path) {
		// Example: "/sdcard/Music/a.mp3" gives "a.mp3".
		PlayingTitle = path.substring(path.lastIndexOf("/") + 1);
		SendFile2TV.PicPath = path;
		SendFile2TV.PlayingTitle = PlayingTitle;
	}

	/**
	 * Network (worker only). 1 when the renderer took the item, -1 for a picture above
	 * SendFile2TV.PicSize, -3 when the media server cannot publish the file, -2 when the renderer
	 * refused it. A first send stops what the renderer plays, as SendFile2TV sends 129 first.
	 */
	private static int sendToRenderer(String path, String type, boolean stopFirst) {
		// Every type containing "picture" (picture, picture_folder, picture_mode, picture_share)
		// gets the size check; a missing file skips it.
		if (type.contains("picture")) {
			File pic = new File(path);
			if (pic.isFile() && pic.length() > SendFile2TV.PicSize)
				return -1;
		}
		// Set before the server checks, so it names the attempted file even when the send then
		// fails.
		playingPath = path;
		if (MainService.ms == null || rmc == null)
			return -3;
		// The phone's media server has to publish the path as items before the renderer can be
		// told to play it; null means it could not.
		ArrayList<MediaServerItem> items = MainService.ms.getLocalItemList(path);
		if (items == null)
			return -3;
		// Only the first send from PlayOnTV stops the renderer; steps through the list go straight
		// to play.
		if (stopFirst)
			rmc.stop(rendererUdn);
		int ret = rmc.playWithExtraInfo(MainService.ms.getUdn(), rendererUdn, items,
				SendImage2TV.getExtraInfo(type, path));
		Log.v("zxs", "dlna playWithExtraInfo " + path + " -> " + ret);
		// Any non-negative result counts as taken: 0 gives 1, and -5 gives -2.
		return ret >= 0 ? 1 : -2;
	}

	/**
	 * Moves current to the next item: 1 when there is one, else 0. No network.
	 */
	public static int hasnext() {
		// At the tail, or with no playlist, current is left unchanged and 0 is returned.
		if (DL.hasNext(current)) {
			current = DL.getNext(current);
			setTitles(current.value.toString());
			return 1;
		}
		return 0;
	}

	public static int hasprev() {
		// Works like hasnext towards the head: at the head current stays and 0 is returned.
		if (DL.hasPrev(current)) {
			current = DL.getPrev(current);
			setTitles(current.value.toString());
			return 1;
		}
		return 0;
	}

	/**
	 * Sends the item hasnext placed in current (worker): 1 sent, -1 picture too large. The control
	 * screen knows only these two (any other value would leave its "changing" dialog open), so a
	 * send that fails otherwise stops the renderer and reports 1: the screen's wait for the
	 * renderer to play then ends in its time-out message and closes it.
	 */
	public static int PlayNext(String mediaType) {
		// Both directions send current, since hasnext or hasprev has already moved it.
		return playCurrent(mediaType);
	}

	public static int PlayPrev(String mediaType) {
		return playCurrent(mediaType);
	}

	private static int playCurrent(String mediaType) {
		// A missing current node counts as -3 and takes the stop path below.
		int ret = current == null ? -3 : sendToRenderer(current.value.toString(), mediaType, false);
		// -1 passes through so the screen can report a picture that is too large; -2 and -3 turn
		// into a stop plus 1.
		if (ret == 1 || ret == -1)
			return ret;
		Log.w("zxs", "dlna send failed (" + ret + "), renderer stopped");
		if (rmc != null)
			rmc.stop(rendererUdn);
		return 1;
	}
}
