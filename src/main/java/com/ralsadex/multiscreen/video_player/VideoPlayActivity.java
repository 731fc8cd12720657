/*
 * Plays a list of video files with an overlay of controls that hides itself five seconds after
 * use, and can hand the current file to a TV. onCreate reads the file list and start offset from
 * the intent extras, fills the static playList via getVideoFile, wires the listeners and loads the
 * selected item. The VideoView's prepared callback then starts playback and begins the 100 ms
 * progress loop in myHandler. The next, previous, shake, completion and error callbacks all move
 * the shared position index through playList. myHandler also receives the result codes handed to
 * alert dialogs, which match its cases.
 */
package com.ralsadex.multiscreen.video_player;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.customdialog.CustomDialog;
import com.ralsadex.multiscreen.customdialog.alert;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.mediashare.MediaShareActivity;
import com.ralsadex.multiscreen.mediashare.MyPowerManager;
import com.ralsadex.multiscreen.mediashare.SendFile2TV;
import com.ralsadex.multiscreen.mediashare.SendFile2TV_DLNA;
import com.ralsadex.multiscreen.mediashare.ShakeDetector;

import java.util.LinkedList;
import java.util.List;

public class VideoPlayActivity extends Activity {
	private ImageView back_imageview, tcast_imageview, prev_imageview,
			play_imageview, next_imageview;
	private TextView filename_text, currenttime_text, totaltime_text;
	private MyPowerManager myPowerManager = null;
	private SeekBar seekBar = null;
	private VideoView vv = null;
	private String videopath = "";
	/**
	 * Static, so it outlives any single activity instance; getVideoFile appends to it, and it is
	 * emptied in onDestroy and when the user confirms the playback-error dialog.
	 */
	public static LinkedList<MovieInfo> playList = new LinkedList<MovieInfo>();
	/**
	 * Index into playList of the item loaded now; set by getVideoFile and moved by the next,
	 * previous, shake and completion paths.
	 */
	private int position = 0;
	/**
	 * Tells the error listener how to react: 0 once an item has prepared, 1 after a move forward,
	 * 2 after a move back. The starting 3 matches no branch, so an error before the first prepare
	 * is only logged.
	 */
	private int isnext = 3;
	/**
	 * True while the VideoView plays the intent's URI; only then does the progress loop show
	 * buffering as secondary progress.
	 */
	private boolean isOnline = false;
	/**
	 * Set by the play button, long press, onPause and casting; onResume restarts playback whenever
	 * it is true.
	 */
	private boolean isPaused = false;
	/**
	 * Milliseconds, because the bar's max is set to the video duration in onPrepared.
	 */
	private int seekProgress = 0;
	private GestureDetector mGestureDetector = null;
	private RelativeLayout top_relativelayout;
	private LinearLayout bottom_linearlayout;
	private boolean isFullScreen = false;
	private static final int SCREEN_FULL = 0;
	private static final int SCREEN_DEFAULT = 1;
	/**
	 * Display size captured in onCreate; SCREEN_DEFAULT scaling fits the video inside these.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static final int PROGRESS_CHANGED = 2;
	private static final int HIDE_CONTROLER = 3;
	private static final int BACK_TRUE = 4;
	private static final int BACK_FALSE = 5;
	private static final int SeekTo_Progress = 1;
	private Context context;
	private static final int Connect_TV = 6;
	private static final int Connect_Net = 7;
	public static Context mContext;
	/**
	 * Handed to the SendFile2TV senders when casting.
	 */
	private Handler hdle = new Handler();

	/**
	 * Runs on the main thread and serves both the activity's own timed work (seeking, the progress
	 * loop, auto-hiding the controls) and the result codes passed to alert dialogs.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SeekTo_Progress:
				// seekProgress holds the last position the user dragged to, in ms, and stays 0 if the
				// bar was never dragged.
				vv.seekTo(seekProgress);
				break;
			case PROGRESS_CHANGED:
				int i = vv.getCurrentPosition();
				seekBar.setProgress(i);
				if (isOnline) {
					int j = vv.getBufferPercentage();
					// Buffer percentage is scaled to the bar's millisecond range: with a 120000 ms
					// duration and 50% buffered, secondary progress is 60000.
					seekBar.setSecondaryProgress(j * seekBar.getMax() / 100);
				} else {
					seekBar.setSecondaryProgress(0);
				}
				currenttime_text.setText(GetFomartTime(i));
				// Reposting itself keeps the time and bar updating every 100 ms until onDestroy
				// removes pending PROGRESS_CHANGED messages.
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 100);
				break;
			case HIDE_CONTROLER:
				hideController();
				break;
			// BACK_FALSE, the other code given to alert, has no case, so that choice triggers
			// nothing in this handler.
			case BACK_TRUE:
				vv.stopPlayback();
				vv.destroyDrawingCache();
				VideoPlayActivity.this.finish();
				break;
			case Connect_TV:
				Intent it = new Intent(VideoPlayActivity.this,
						ConnectSetupActivity.class);
				startActivity(it);
				break;
			case Connect_Net:
				startActivity(new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS));
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.video_play);
		context = this;
		mContext = this;
		// vt is taken here because the shake listener built later vibrates on each shake.
		vt = (Vibrator) getApplication().getSystemService(
				Service.VIBRATOR_SERVICE);
		myPowerManager = new MyPowerManager(this);
		back_imageview = (ImageView) findViewById(R.id.back_imageview);
		tcast_imageview = (ImageView) findViewById(R.id.tcast);
		prev_imageview = (ImageView) findViewById(R.id.prev);
		play_imageview = (ImageView) findViewById(R.id.play);
		next_imageview = (ImageView) findViewById(R.id.next);
		filename_text = (TextView) findViewById(R.id.file_name);
		currenttime_text = (TextView) findViewById(R.id.current_time);
		totaltime_text = (TextView) findViewById(R.id.total_time);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		vv = (VideoView) findViewById(R.id.videoview);
		top_relativelayout = (RelativeLayout) findViewById(R.id.relative_layout_video);
		bottom_linearlayout = (LinearLayout) findViewById(R.id.linearLayout_video);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String videoname = bundle.getString("name");
		// Extras read: name and path of the chosen file, the parallel lists alllist (paths) and
		// allname (names), and currenttime, a start offset in milliseconds used once on the first
		// prepare.
		videopath = bundle.getString("path");
		List<String> AllFile = bundle.getStringArrayList("alllist");
		List<String> AllName = bundle.getStringArrayList("allname");
		position = 0;
		starttime = bundle.getLong("currenttime");
		filename_text.setText(videoname);
		Log.v("video", "starttime>>begin>>" + starttime);
		// Must run before the block below that reads playList at the position this call sets.
		getVideoFile(playList, videoname, videopath, AllFile, AllName);
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("videoplay", "what>>>" + what);
				// An error on an item that had prepared ends the screen through a dialog. An error
				// right after next or previous skips on in the same direction; isnext stays set
				// until an item prepares, so a run of failing files is passed over until one plays
				// or the list ends.
				if (isnext == 0) {
					vv.stopPlayback();
					isOnline = false;
					Dialog dialog = new CustomDialog.Builder(
							VideoPlayActivity.this)
							.setTitle(getString(R.string.warnning))
							.setIcon(
									getResources().getDrawable(
											R.drawable.dialog_icon1))
							.setMessage(getString(R.string.file_error))
							.setPositiveButton(getString(R.string.known),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int which) {
											vv.stopPlayback();
											playList.clear();
											finish();
											dialogInterface.dismiss();
										}
									}).create();
					dialog.setCancelable(false);
					SetDialogWidth(dialog).show();

				} else if (isnext == 1) {
					int pos = position + 1;
					if (pos < playList.size()) {
						position = pos;
						vv.setVideoPath(playList.get(pos).path);
						filename_text.setText(playList.get(pos).displayName);
						videopath = playList.get(pos).path;
						cancelDelayHide();
						hideControllerDelay();
					} else {

						alert at = new alert(context, myHandler,
								getString(R.string.vido_exit),
								getString(R.string.vido_exit_next), BACK_TRUE,
								BACK_FALSE);
						at.show();
					}
				} else if (isnext == 2) {
					int pos = position - 1;
					if (pos >= 0) {
						position = pos;
						vv.setVideoPath(playList.get(pos).path);
						filename_text.setText(playList.get(pos).displayName);
						videopath = playList.get(pos).path;
						cancelDelayHide();
						hideControllerDelay();
					} else {

						alert at = new alert(context, myHandler,
								getString(R.string.vido_exit),
								getString(R.string.vido_exit_last), BACK_TRUE,
								BACK_FALSE);
						at.show();
					}
				}
				return false;
			}
		});

		// A data URI in the intent is played instead of the selected file and marks the session as
		// a stream, switching the play icon to its playing state.
		Uri uri = this.getIntent().getData();
		if (uri != null) {
			vv.stopPlayback();
			vv.setVideoURI(uri);
			isOnline = true;
			play_imageview.setImageResource(R.drawable.stop_image_bg);

		} else {
			play_imageview.setImageResource(R.drawable.play_image_bg);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				// Only drags are recorded; the progress loop's own setProgress calls arrive with
				// fromUser false and must not overwrite the seek target.
				if (fromUser) {
					seekProgress = progress;
				}
			}

			public void onStartTrackingTouch(SeekBar seekbar) {

			}

			// Seeking happens once on release rather than on every drag step, and the controls are
			// scheduled to hide five seconds later.
			public void onStopTrackingTouch(SeekBar seekBar) {
				myHandler.sendEmptyMessage(SeekTo_Progress);
				myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, 5000);
			}
		});
		// When the video size changes it is rescaled for the current orientation, since
		// SCREEN_DEFAULT depends on the video's dimensions.
		vv.setMySizeChangeLinstener(new VideoView.MySizeChangeLinstener() {

			@Override
			public void doMyThings() {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setVideoScale(SCREEN_FULL);
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					setVideoScale(SCREEN_DEFAULT);
				}
			}
		});

		tcast_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Casting needs Wi-Fi first and then a connected device; each failing check shows
				// an alert whose positive code makes myHandler open Wi-Fi settings or the
				// connection screen.
				if (checkNetworkInfo() == false) {

					alert at = new alert(context, myHandler,
							getString(R.string.warmTips),
							getString(R.string.No_WIFI), Connect_Net, BACK_FALSE);
					at.show();

				} else if (SearchDeviceService.GetDeviceConnectState() == false) {

					alert at = new alert(context, myHandler,
							getString(R.string.warmTips),
							getString(R.string.disconnect_tv), Connect_TV,
							BACK_FALSE);
					at.show();

				} else {
					// Device type 0 gets the current playback position so the TV starts there;
					// other types are sent only the path and the movie label.
					if (SearchDeviceService.getDeviceType() == 0) {
						SendFile2TV st = new SendFile2TV();
						st.setHdle(hdle);
						st.PlayOnTVAtTime(videopath, "movie", vv.getCurrentPosition());
					} else {
						SendFile2TV_DLNA st = new SendFile2TV_DLNA();
						st.setHdle(hdle);
						st.PlayOnTV(videopath, "movie");
					}
					// Local playback is paused before the activity closes.
					if (isPaused == false) {
						vv.pause();
						play_imageview.setImageResource(R.drawable.play_image_bg);
						isPaused = true;
					}
					VideoPlayActivity.this.finish();
				}

			}
		});
		next_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting isnext before loading lets the error listener keep moving forward if
				// this item fails.
				isnext = 1;
				int n = playList.size();
				// List items are paths, not the intent stream, so the buffer display is turned
				// off.
				isOnline = false;
				int pos = position + 1;
				// Past the last item, an alert offers BACK_TRUE, which makes myHandler stop
				// playback and close the player.
				if (pos < n) {
					position = pos;
					vv.setVideoPath(playList.get(pos).path);
					filename_text.setText(playList.get(pos).displayName);
					videopath = playList.get(pos).path;
					cancelDelayHide();
					hideControllerDelay();
				} else {

					alert at = new alert(context, myHandler,
							getString(R.string.vido_exit),
							getString(R.string.vido_exit_next), BACK_TRUE,
							BACK_FALSE);
					at.show();

				}
			}
		});
		play_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelDelayHide();
				if (isPaused) {
					vv.start();
					play_imageview.setImageResource(R.drawable.stop_image_bg);
					hideControllerDelay();
					isPaused = false;
				} else {
					vv.pause();
					play_imageview.setImageResource(R.drawable.play_image_bg);
					isPaused = true;
				}
			}
		});

		prev_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				isnext = 2;
				isOnline = false;
				int pos = position - 1;
				if (pos >= 0) {
					position = pos;
					vv.setVideoPath(playList.get(pos).path);
					filename_text.setText(playList.get(pos).displayName);
					videopath = playList.get(pos).path;
					cancelDelayHide();
					hideControllerDelay();
				} else {

					alert at = new alert(context, myHandler,
							getString(R.string.vido_exit),
							getString(R.string.vido_exit_last), BACK_TRUE,
							BACK_FALSE);
					at.show();

				}

			}
		});

		back_imageview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Screen size is read once here; setVideoScale's default mode relies on it.
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		setVideoScale(SCREEN_DEFAULT);

		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				isFullScreen = false;
				bottom_linearlayout.setVisibility(View.VISIBLE);
				top_relativelayout.setVisibility(View.VISIBLE);
				int totaltime = vv.getDuration();
				seekBar.setMax(totaltime);
				totaltime_text.setText(GetFomartTime(totaltime));
				Log.v("video", "starttime>>" + starttime);
				// starttime applies only to the first prepared item; resetting it to 0 makes later
				// items start from the beginning.
				if (starttime > 0.0) {
					vv.seekTo((int) starttime);
					starttime = 0d;
				} else {
					starttime = 0d;
					vv.seekTo((int) starttime);
				}
				vv.start();
				// Marks that an item has played, so a later error ends with the file-error dialog
				// instead of skipping.
				isnext = 0;
				play_imageview.setImageResource(R.drawable.stop_image_bg);

				hideControllerDelay();
				// Starts the 100 ms progress loop.
				myHandler.sendEmptyMessage(PROGRESS_CHANGED);
			}

		});

		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				int n = playList.size();
				isOnline = false;
				// Completion always advances; after the last item the player stops and the
				// activity closes without asking.
				position++;
				if (position < n) {
					vv.setVideoPath(playList.get(position).path);

					videopath = playList.get(position).path;
					filename_text.setText(playList.get(position).displayName);
				} else {
					vv.stopPlayback();
					VideoPlayActivity.this.finish();
				}
			}
		});

		// An empty list cannot play anything, so only a warning is shown. A stream from the
		// intent URI (isOnline) keeps its place; the list item is not loaded over it.
		if (playList.size() > 0) {
			if (!isOnline) {
				vv.setVideoPath(playList.get(position).path);
				videopath = playList.get(position).path;
			}

			cancelDelayHide();
			hideControllerDelay();
		} else {
			Dialog dialog = new CustomDialog.Builder(this)
					.setTitle(getString(R.string.warnning))
					.setIcon(
							getResources()
									.getDrawable(R.drawable.dialog_icon1))
					.setMessage(getString(R.string.unsupport_file))
					.setPositiveButton(getString(R.string.known),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
									vv.stopPlayback();
									dialogInterface.dismiss();
								}
							}).create();
			dialog.setCancelable(false);
			SetDialogWidth(dialog).show();

		}
		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						Log.v("zwh", "Clicked down");

						// A tap toggles both control bars together; showing them also restarts the
						// five-second hide timer.
						if (bottom_linearlayout.getVisibility() == View.VISIBLE) {
							cancelDelayHide();
							bottom_linearlayout.setVisibility(View.GONE);
							top_relativelayout.setVisibility(View.GONE);
						} else {
							cancelDelayHide();
							bottom_linearlayout.setVisibility(View.VISIBLE);
							top_relativelayout.setVisibility(View.VISIBLE);
							hideControllerDelay();
						}

						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Double tap toggles between display-sized scaling and aspect-fitted
						// scaling, and always shows the controls.
						if (isFullScreen) {
							setVideoScale(SCREEN_DEFAULT);
						} else {
							setVideoScale(SCREEN_FULL);
						}
						isFullScreen = !isFullScreen;
						cancelDelayHide();
						bottom_linearlayout.setVisibility(View.VISIBLE);
						top_relativelayout.setVisibility(View.VISIBLE);
						hideControllerDelay();
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						// Long press toggles pause like the play button, keeping the controls
						// visible when pausing.
						if (isPaused) {
							vv.start();
							play_imageview
									.setImageResource(R.drawable.stop_image_bg);
							cancelDelayHide();
							hideControllerDelay();
						} else {
							vv.pause();
							play_imageview
									.setImageResource(R.drawable.play_image_bg);
							cancelDelayHide();
							bottom_linearlayout.setVisibility(View.VISIBLE);
							top_relativelayout.setVisibility(View.VISIBLE);
							hideControllerDelay();
						}
						isPaused = !isPaused;
					}
				});

		listener = new ShakeDetector.OnShakeListener() {

			@Override
			public void onShake(boolean direction) {
				// true moves to the previous item and false to the next one, each following the
				// same steps as the matching button, plus a 300 ms vibration.
				if (direction) {
					isnext = 2;
					isOnline = false;
					int pos = position - 1;
					if (pos >= 0) {
						position = pos;
						vv.setVideoPath(playList.get(pos).path);
						filename_text.setText(playList.get(pos).displayName);
						videopath = playList.get(pos).path;
						cancelDelayHide();
						hideControllerDelay();
					} else {

						alert at = new alert(context, myHandler,
								getString(R.string.vido_exit),
								getString(R.string.vido_exit_last), BACK_TRUE,
								BACK_FALSE);
						at.show();

					}
					Log.v("zwh", "Shake Detected===>the next");
					vt.vibrate(300);
				} else {
					isnext = 1;
					int n = playList.size();
					isOnline = false;
					int pos = position + 1;
					if (pos < n) {
						position = pos;
						vv.setVideoPath(playList.get(pos).path);
						filename_text.setText(playList.get(pos).displayName);
						videopath = playList.get(pos).path;
						cancelDelayHide();
						hideControllerDelay();
					} else {

						alert at = new alert(context, myHandler,
								getString(R.string.vido_exit),
								getString(R.string.vido_exit_next), BACK_TRUE,
								BACK_FALSE);
						at.show();

					}

					vt.vibrate(300);

					Log.v("zwh", "Shake Detected===> the prev");

				}

			}
		};

	}

	/**
	 * Counts Wi-Fi as available when connected or still connecting; other network types are not
	 * consulted.
	 */
	public boolean checkNetworkInfo() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Appends one MovieInfo per entry of AllFile, taking the name at the same index from AllName,
	 * and sets position to the index whose path equals vpath; if several match, the last one wins.
	 * If none matches, a non-cancelable dialog closes the activity once confirmed.
	 */
	private void getVideoFile(LinkedList<MovieInfo> list, String vname,
			String vpath, List<String> AllFile, List<String> AllName) {
		boolean ishave = false;
		for (int j = 0; j < AllFile.size(); j++) {
			String videoname = AllName.get(j);
			String videopath = AllFile.get(j);
			MovieInfo mi = new MovieInfo();
			mi.displayName = videoname;
			mi.path = videopath;
			list.add(mi);
			if (vpath.equals(videopath)) {
				position = list.size() - 1;
				ishave = true;
			}
		}
		if (!ishave) {
			Dialog dialog = new CustomDialog.Builder(this)
					.setTitle(getString(R.string.warnning))
					.setIcon(
							getResources()
									.getDrawable(R.drawable.dialog_icon1))
					.setMessage(getString(R.string.unsupport_file))
					.setPositiveButton(getString(R.string.known),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
									dialogInterface.dismiss();
									finish();
								}
							}).create();
			dialog.setCancelable(false);
			SetDialogWidth(dialog).show();

		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("zwh", "land");
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.v("zwh", "land");
			setVideoScale(SCREEN_FULL);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.v("zwh", "port");
			setVideoScale(SCREEN_DEFAULT);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back closes the screen on key release; onDestroy then stops playback and clears the
		// list.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Sets the dialog width to 87.5% of the shorter screen side, e.g. 945 px on a 1080×1920
	 * display, and returns the same dialog so show() can be chained.
	 */
	private Dialog SetDialogWidth(Dialog dialog) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

		if (screenHeight < screenWidth) {

			params.width = (int) (screenHeight * 0.875);

		} else {

			params.width = (int) (screenWidth * 0.875);

		}

		dialog.getWindow().setAttributes(params);
		return dialog;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees every touch first; default handling runs only when it did not
		// consume the event.
		boolean result = mGestureDetector.onTouchEvent(event);
		if (!result) {
			event.getAction();
			result = super.onTouchEvent(event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		if (vv.isPlaying()) {
			vv.stopPlayback();
		}
		// playList is static, so clearing it here keeps the next instance from appending onto this
		// one's items.
		playList.clear();
		// Stops the self-reposting progress loop and any pending hide.
		myHandler.removeMessages(PROGRESS_CHANGED);
		myHandler.removeMessages(HIDE_CONTROLER);
		if (vt != null)
			vt.cancel();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing here sets isPaused, so onResume restarts playback when the activity returns.
		if (isPaused == false) {
			vv.pause();
			play_imageview.setImageResource(R.drawable.play_image_bg);
			isPaused = true;
		}
		// The wake lock and the listener on MediaShareActivity's shared shake detector are held
		// only while the activity is in front.
		myPowerManager.releaseWakeLock();
		if (MediaShareActivity.mShakeDetector != null) {
			MediaShareActivity.mShakeDetector.unregisterOnShakeListener(listener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isPaused) {
			vv.start();
			play_imageview.setImageResource(R.drawable.stop_image_bg);
			hideControllerDelay();
			isPaused = false;
		}
		myPowerManager.acquireWakeLock();
		if (MediaShareActivity.mShakeDetector != null) {
			MediaShareActivity.mShakeDetector.registerOnShakeListener(listener);
		}
	}

	/**
	 * SCREEN_FULL scales to the current display size and sets the fullscreen window flag;
	 * SCREEN_DEFAULT keeps the video's aspect inside screenWidth by screenHeight minus 25 and
	 * clears that flag.
	 */
	private void setVideoScale(int flag) {
		vv.getLayoutParams();
		switch (flag) {
		case SCREEN_FULL:
			getRequestedOrientation();
			int port_screenWidth;
			int port_screenHeight;
			int land_screenWidth;
			int land_screenHeight;
			Display display;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				display = getWindowManager().getDefaultDisplay();
				land_screenHeight = display.getHeight();
				land_screenWidth = display.getWidth();
				Log.d("orient", "now the screen orient is landscape");
				vv.setVideoScale(land_screenWidth, land_screenHeight);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.d("orient", "now the screen orient is portrait");
				display = getWindowManager().getDefaultDisplay();
				port_screenHeight = display.getHeight();
				port_screenWidth = display.getWidth();
				vv.setVideoScale(port_screenWidth, port_screenHeight);
			}

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		case SCREEN_DEFAULT:
			int videoWidth = vv.getVideoWidth();
			int videoHeight = vv.getVideoHeight();
			int mWidth = screenWidth;
			int mHeight = screenHeight - 25;
			if (videoWidth > 0 && videoHeight > 0) {
				// Compares aspect ratios by cross-multiplying: on a 720×1280 screen (height 1255)
				// a 1920×1080 video is wider, so height becomes 720*1080/1920 = 405, giving
				// 720×405. A narrower video keeps the height and shrinks the width; equal ratios
				// or unknown video sizes keep the full box.
				if (videoWidth * mHeight > mWidth * videoHeight) {
					mHeight = mWidth * videoHeight / videoWidth;
				} else if (videoWidth * mHeight < mWidth * videoHeight) {
					mWidth = mHeight * videoWidth / videoHeight;
				}
			}
			vv.setVideoScale(mWidth, mHeight);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;
		}
	}

	private void hideController() {
		if (top_relativelayout.getVisibility() == View.VISIBLE)
			top_relativelayout.setVisibility(View.GONE);
		if (bottom_linearlayout.getVisibility() == View.VISIBLE)
			bottom_linearlayout.setVisibility(View.GONE);
	}

	/**
	 * Called before hideControllerDelay so a restarted timer replaces the pending one rather than
	 * adding a second.
	 */
	private void cancelDelayHide() {
		myHandler.removeMessages(HIDE_CONTROLER);
	}

	private void hideControllerDelay() {
		myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, 5000);
	}

	/**
	 * Formats milliseconds as HH:MM:SS; ms holds whole seconds. 3725000 gives 3725 s, so 01:02:05;
	 * hours are not wrapped at 24.
	 */
	public String GetFomartTime(int time) {
		int ms = time / 1000;
		int sec = ms % 60;
		int minute = (ms / 60) % 60;
		int hour = (ms / 60) / 60;
		return String.format("%02d:%02d:%02d", hour, minute, sec);

	}

	/**
	 * Vibrator used for shake feedback.
	 */
	Vibrator vt;
	/**
	 * Built in onCreate, registered with the shared shake detector in onResume and unregistered in
	 * onPause.
	 */
	ShakeDetector.OnShakeListener listener;
	ShakeDetector mShakeDetector;
	/**
	 * Start offset in milliseconds from the currenttime extra; cleared after the first prepare.
	 */
	private double starttime = 0;

	/**
	 * One playlist entry: the name shown in filename_text and the path given to the VideoView.
	 */
	public class MovieInfo {
		String displayName;
		String path;
	}

}
