/*
 * Plays a list of local songs on the phone with a MediaPlayer and can hand the current song to the
 * TV. onCreate builds playList from the Intent, resolves the start entry and calls play. play
 * replaces the player and drives everything else through its prepared, completion and error
 * callbacks. The flags prepared, isPaused and isSeeking are shared by the buttons, the seek bar,
 * the shake listener and the 500 ms progress loop in myHandler, and every call on the player is
 * gated on player != null && prepared. release runs before each new player is built and again in
 * onDestroy, so no old player or pending tick outlives the screen.
 */
package com.ralsadex.multiscreen.music_player;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.multiscreen.common.ToastUtil;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.customdialog.alert;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.mediashare.MediaShareActivity;
import com.ralsadex.multiscreen.mediashare.MyPowerManager;
import com.ralsadex.multiscreen.mediashare.SendFile2TV;
import com.ralsadex.multiscreen.mediashare.SendFile2TV_DLNA;
import com.ralsadex.multiscreen.mediashare.ShakeDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The phone's music player, counterpart of VideoPlayActivity. Extras: "serial" (milist, may be
 * null), "allserial" (Serialmilist), "currenttime" (double, ms), "index" (int, entry of
 * allserial, from MediaShareActivity). It plays "serial", or entry "index", from "currenttime",
 * steps through "allserial" (prev/next, shake, end of a song by MainService.music_play_mode: 0
 * repeat one, 1 all with wrap, 2 random, 3 in order then stop), and sends the playing song to the
 * TV at its position (tcast).
 */
public class MusicPlayerActivity extends Activity {
	private static final String TAG = "MusicPlayer";
	/**
	 * Static handle to the live instance, set in onCreate; onDestroy clears it only while it still
	 * points to this instance.
	 */
	public static Context context;

	/**
	 * Message codes of myHandler. Connect_TV, Connect_Net and BACK_FALSE are handed to alert
	 * together with myHandler, but only the first two have a case in handleMessage.
	 */
	private static final int PROGRESS_CHANGED = 1;
	private static final int Connect_TV = 6;
	private static final int Connect_Net = 7;
	private static final int BACK_FALSE = 5;

	private TextView filename_text, songer_text, currenttime_text, totaltime_text;
	private ImageView mode_imageview, tcast_imageview, prev_imageview, play_imageview,
			next_imageview;
	private SeekBar seekBar;
	private MediaPlayer player = null;
	private List<milist> playList = new ArrayList<milist>();
	/**
	 * Index into playList of the song being played. onCreate uses -1 while the start entry is
	 * unresolved and finishes the activity if it stays -1.
	 */
	private int position = 0;
	/**
	 * True only between onPrepared of the current player and the next release; getCurrentPosition,
	 * seekTo and start are called only while it holds.
	 */
	private boolean prepared = false;
	/**
	 * The user's choice, not the player's state: it survives song changes, so a song that prepares
	 * while paused is left unstarted.
	 */
	private boolean isPaused = false;
	/**
	 * Set while a finger is on the seek bar, so the progress tick does not pull the thumb back
	 * under it.
	 */
	private boolean isSeeking = false;
	/**
	 * Start offset in ms, applied once to the first song that prepares.
	 */
	private double starttime = 0;
	/**
	 * Set once the song went to the TV: the player closes when the TV screen covers it.
	 */
	private boolean sentToTV = false;
	private MyPowerManager myPowerManager;
	private Vibrator vt;
	private ShakeDetector.OnShakeListener listener;

	/**
	 * Bound to the thread that built the activity, the UI thread. PROGRESS_CHANGED reschedules
	 * itself every 500 ms until release or onDestroy removes it.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				if (player != null && prepared) {
					int pos = player.getCurrentPosition();
					if (!isSeeking)
						seekBar.setProgress(pos);
					currenttime_text.setText(timeFormat(pos));
				}
				// Dropping queued ticks first keeps a single loop alive when onPrepared sends the
				// message again.
				removeMessages(PROGRESS_CHANGED);
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				break;
			case Connect_TV:
				startActivity(new Intent(MusicPlayerActivity.this, ConnectSetupActivity.class));
				break;
			case Connect_Net:
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_play);
		context = this;
		vt = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		myPowerManager = new MyPowerManager(this);

		filename_text = (TextView) findViewById(R.id.file_name);
		songer_text = (TextView) findViewById(R.id.songer_name);
		mode_imageview = (ImageView) findViewById(R.id.radom_imageview);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		currenttime_text = (TextView) findViewById(R.id.current_time);
		totaltime_text = (TextView) findViewById(R.id.total_time);
		tcast_imageview = (ImageView) findViewById(R.id.tcast);
		prev_imageview = (ImageView) findViewById(R.id.prev);
		play_imageview = (ImageView) findViewById(R.id.play);
		next_imageview = (ImageView) findViewById(R.id.next);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null)
			bundle = new Bundle();
		milist serial = (milist) bundle.getSerializable("serial");
		Serialmilist all = (Serialmilist) bundle.getSerializable("allserial");
		starttime = bundle.getDouble("currenttime", 0);
		if (all != null && all.getMilist() != null)
			playList.addAll(all.getMilist());
		// -1 marks no start entry. Example: allserial holds 3 songs and serial's path matches
		// entry 1, so position is 1; with no match, serial is appended as entry 3 and played from
		// there.
		position = -1;
		if (serial != null) {
			for (int i = 0; i < playList.size(); i++) {
				if (playList.get(i).getMusicpath() != null
						&& playList.get(i).getMusicpath().equals(serial.getMusicpath())) {
					position = i;
					break;
				}
			}
			if (position < 0) {
				playList.add(serial);
				position = playList.size() - 1;
			}
		} else {
			// Without serial, an index outside 0..size-1 keeps position at -1, which closes the
			// player below.
			int index = bundle.getInt("index", 0);
			if (index >= 0 && index < playList.size())
				position = index;
		}
		Log.v(TAG, "start at " + position + " of " + playList.size() + ", " + starttime + " ms");

		// The layout may hold a back button (the ids of music_play leave it open).
		View back_imageview = findViewById(R.id.back_imageview);
		if (back_imageview != null) {
			back_imageview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		// The mode is static in MainService, so a change made here holds for every later player.
		showPlayMode();
		mode_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cycles 0, 1, 2, 3, 0; the toast texts are indexed by the same value.
				MainService.music_play_mode = (MainService.music_play_mode + 1) % 4;
				showPlayMode();
				int[] tips = { R.string.play_one, R.string.play_all, R.string.play_random,
						R.string.play_order };
				ToastUtil.showMessage(MusicPlayerActivity.this,
						getString(tips[MainService.music_play_mode]), 1000);
			}
		});
		play_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPaused)
					resume();
				else
					pause();
			}
		});
		prev_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playPrev();
			}
		});
		next_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playNext();
			}
		});
		tcast_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendToTV();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser)
					currenttime_text.setText(timeFormat(progress));
			}

			public void onStartTrackingTouch(SeekBar bar) {
				isSeeking = true;
			}

			public void onStopTrackingTouch(SeekBar bar) {
				// One seekTo per drag, at release of the thumb; before onPrepared the drag is not
				// applied to the player.
				isSeeking = false;
				if (player != null && prepared)
					player.seekTo(bar.getProgress());
			}
		});
		listener = new ShakeDetector.OnShakeListener() {
			@Override
			public void onShake(boolean direction) {
				// true steps back, as in VideoPlayActivity.
				if (direction)
					playPrev();
				else
					playNext();
				if (vt != null)
					vt.vibrate(300);
			}
		};

		// The listeners are already in place, but finishing here means play is never called and no
		// player is made.
		if (position < 0) {
			Toast.makeText(this, getString(R.string.unsupport_file), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		play(position);
	}

	private void showPlayMode() {
		switch (MainService.music_play_mode) {
		case 0:
			mode_imageview.setImageResource(R.drawable.single_image_bg);
			break;
		case 1:
			mode_imageview.setImageResource(R.drawable.all_image_bg);
			break;
		case 2:
			mode_imageview.setImageResource(R.drawable.radom_image_bg);
			break;
		default:
			mode_imageview.setImageResource(R.drawable.order_image_bg);
			break;
		}
	}

	/**
	 * Starts entry index of the list from the start offset (only the first time) or from 0.
	 */
	private void play(int index) {
		position = index;
		milist mi = playList.get(index);
		filename_text.setText(mi.getMusicname() != null ? mi.getMusicname() : "unknown");
		songer_text.setText(mi.getSonger() != null ? mi.getSonger() : "unknown");
		currenttime_text.setText(timeFormat(0));
		totaltime_text.setText(timeFormat(0));
		seekBar.setProgress(0);
		// The old player is released before the new one is made, and prepared stays false, so no
		// control touches the new player before onPrepared.
		release();
		prepared = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Callbacks from a player that was already replaced are ignored; the completion
				// and error listeners make the same check.
				if (mp != player)
					return;
				prepared = true;
				int total = mp.getDuration();
				// A duration that is not positive gives a bar max of 0.
				seekBar.setMax(total > 0 ? total : 0);
				totaltime_text.setText(timeFormat(total));
				// starttime is zeroed after its first use, so later songs and repeats start at 0.
				if (starttime > 0)
					mp.seekTo((int) starttime);
				starttime = 0;
				if (isPaused) {
					play_imageview.setImageResource(R.drawable.play_image_bg);
				} else {
					mp.start();
					play_imageview.setImageResource(R.drawable.stop_image_bg);
				}
				myHandler.sendEmptyMessage(PROGRESS_CHANGED);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (mp == player)
					playOnCompletion();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "error " + what + "/" + extra);
				if (mp == player)
					fileError();
				// Returning true marks the error handled, so MediaPlayer does not also call
				// onCompletion.
				return true;
			}
		});
		try {
			player.setDataSource(mi.getMusicpath());
			// prepareAsync returns at once; the rest of the start happens in onPrepared.
			player.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + mi.getMusicpath() + ": " + e);
			fileError();
		}
	}

	/**
	 * Leaves player null; a later press of play goes through resume, which calls play(position)
	 * again for the same entry.
	 */
	private void fileError() {
		release();
		play_imageview.setImageResource(R.drawable.play_image_bg);
		Toast.makeText(this, getString(R.string.file_error), Toast.LENGTH_SHORT).show();
	}

	private void release() {
		myHandler.removeMessages(PROGRESS_CHANGED);
		if (player != null) {
			try {
				player.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			player = null;
		}
		prepared = false;
	}

	/**
	 * isPaused is set even before onPrepared, so a song still preparing is not started when it
	 * becomes ready.
	 */
	private void pause() {
		isPaused = true;
		if (player != null && prepared && player.isPlaying())
			player.pause();
		play_imageview.setImageResource(R.drawable.play_image_bg);
	}

	private void resume() {
		isPaused = false;
		// There is no player after fileError or after the last song in order mode, so resume
		// restarts the current entry from 0.
		if (player == null) {
			play(position);
			return;
		}
		if (prepared)
			player.start();
		play_imageview.setImageResource(R.drawable.stop_image_bg);
	}

	/**
	 * Buttons and shakes stop at the ends of the list; only playOnCompletion in mode 1 wraps.
	 */
	private void playNext() {
		if (position + 1 < playList.size()) {
			play(position + 1);
		} else {
			Toast.makeText(this, getString(R.string.tips_NoNextMusic), Toast.LENGTH_SHORT).show();
		}
	}

	private void playPrev() {
		if (position > 0) {
			play(position - 1);
		} else {
			Toast.makeText(this, getString(R.string.tips_NoAboveMusic), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * At the end of a song, by MainService.music_play_mode: 0 repeats it, 1 goes on and wraps to
	 * the first, 2 picks one at random, 3 goes on and stops after the last.
	 */
	private void playOnCompletion() {
		int n = playList.size();
		switch (MainService.music_play_mode) {
		case 0:
			play(position);
			break;
		case 1:
			// Example: with n = 3 and position 2, (2 + 1) % 3 gives 0.
			play((position + 1) % n);
			break;
		case 2:
			// May pick the song that just ended.
			play(new Random().nextInt(n));
			break;
		// Mode 3 and any value other than 0, 1 or 2 take this branch.
		default:
			if (position + 1 < n) {
				play(position + 1);
			} else {
				// After the last entry the player is freed and isPaused set, so pressing play
				// replays this last entry through resume.
				release();
				isPaused = true;
				seekBar.setProgress(0);
				currenttime_text.setText(timeFormat(0));
				play_imageview.setImageResource(R.drawable.play_image_bg);
			}
			break;
		}
	}

	/**
	 * Sends the playing song to the TV at its position, as VideoPlayActivity sends a video:
	 * private TV through SendFile2TV (type "music_play"), DLNA through SendFile2TV_DLNA. The local
	 * player pauses, and closes once the TV's control screen covers it.
	 */
	private void sendToTV() {
		// The alerts get myHandler with Connect_Net or Connect_TV, which handleMessage turns into
		// the Wi-Fi settings screen or ConnectSetupActivity.
		if (!checkNetworkInfo()) {
			alert at = new alert(this, myHandler, getString(R.string.warmTips),
					getString(R.string.No_WIFI), Connect_Net, BACK_FALSE);
			at.show();
		} else if (!SearchDeviceService.GetDeviceConnectState()) {
			alert at = new alert(this, myHandler, getString(R.string.warmTips),
					getString(R.string.disconnect_tv), Connect_TV, BACK_FALSE);
			at.show();
		} else {
			// pos is 0 while the song is still preparing. Only the private-TV path sends a
			// position; the DLNA call gets none.
			String path = playList.get(position).getMusicpath();
			int pos = (player != null && prepared) ? player.getCurrentPosition() : 0;
			if (SearchDeviceService.getDeviceType() == 0) {
				SendFile2TV st = new SendFile2TV();
				st.setHdle(myHandler);
				st.PlayOnTVAtTime(path, "music_play", pos);
			} else {
				SendFile2TV_DLNA st = new SendFile2TV_DLNA();
				st.setHdle(myHandler);
				st.PlayOnTV(path, "music_play");
			}
			pause();
			sentToTV = true;
		}
	}

	public boolean checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// No Wi-Fi network info at all counts as not connected.
		if (info == null)
			return false;
		NetworkInfo.State wifi = info.getState();
		// CONNECTING counts as connected, so a cast can start while Wi-Fi is still coming up.
		return wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING;
	}

	/**
	 * mm:ss, minutes wrapped at 60 as on the TV control screen: 3725000 gives "02:05".
	 */
	private String timeFormat(int time) {
		int sec = time / 1000;
		return String.format("%02d:%02d", (sec / 60) % 60, sec % 60);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back closes the player on key up, whatever is playing; onDestroy then releases the
		// player.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The wake lock is held only while the screen is in front. The shake listener uses the
		// detector owned by MediaShareActivity, which may be null.
		myPowerManager.acquireWakeLock();
		if (MediaShareActivity.mShakeDetector != null)
			MediaShareActivity.mShakeDetector.registerOnShakeListener(listener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		myPowerManager.releaseWakeLock();
		if (MediaShareActivity.mShakeDetector != null)
			MediaShareActivity.mShakeDetector.unregisterOnShakeListener(listener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only after a cast; a plain trip to another app keeps the player alive.
		if (sentToTV)
			finish();
	}

	@Override
	protected void onDestroy() {
		release();
		// Also drops anything else posted to myHandler, not only progress ticks.
		myHandler.removeCallbacksAndMessages(null);
		if (vt != null)
			vt.cancel();
		// Another instance may already have replaced the static reference, and it is then left
		// alone.
		if (context == this)
			context = null;
		super.onDestroy();
	}
}
