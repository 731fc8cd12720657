/*
 * Remote control screen for media already sent to a DLNA renderer. It shows the title, elapsed and
 * total time and a seek bar, and sends pause, play, seek, stop, volume and previous/next commands
 * to the renderer. On creation it shows a preparing dialog and starts GetPlayStateThread, which
 * polls the play state once a second and, once playback begins, starts MainControlThread to keep
 * polling position and state and post results to myMessageHandler on the UI thread. The exit_flag,
 * guarded by mOnlyOneThread, tells the running monitor loop to keep going: switches clear it, and
 * the state thread waits for it to be false before setting it and starting a new monitor. Back,
 * the cast button, a renderer stop or repeated errors run Release_res, which stops the renderer
 * while the screen closes.
 */
package com.ralsadex.multiscreen.mediashare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.multiscreen.controller.RemoteController;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.music_player.MusicPlayerActivity;
import com.ralsadex.multiscreen.music_player.milist;
import com.ralsadex.multiscreen.util.Constant;
import com.ralsadex.multiscreen.video_player.VideoPlayActivity;

/**
 * DLNA播放控制界面
 */
public class PlayControl_DlnaActivity extends Activity
{
	// 主线程与下一首,上一首线程通信Handler
	private static final int prevplay = 2; // 播放上一首的handler
	/**
	 * Message codes for uiHandler: 1 and 2 start NextPlayThread and PrevPlayThread on a worker
	 * thread, 4 closes the shared dialog, 5 to 7 show it with a preparing text, 8 refreshes the
	 * title, 10 shows the picture-too-large toast, and 12, 13, 15 and 16 show no-previous or
	 * no-next toasts for music and movies.
	 */
	private static final int nextplay = 1; // 播放下一首的handler
	private static final int NextPicPreparing_showplay = 3; // 准备下一张图片
	private static final int closeplay = 4; // 关闭等待操作
	private static final int NextMusicPreparing_showplay = 5; // 准备下一首进度条
	private static final int NextMoviePreparing_showplay = 6; // 准备下一首进度条

	private static final int DataPreparing_showplay = 7; // 准备数据进度条
	private static final int changeTitle = 8; // 切歌时修改标题栏为下一首的名称
	private static final int changeBitmap = 9; // 切换背景图片
	private static final int showMessage = 10; // 显示信息
	private static final int NoprevImg = 11; // 无上一首图片
	private static final int NoprevMusic = 12; // 无上一首音乐
	private static final int NoprevMovie = 13; // 无上一首文件
	private static final int NonextImg = 14; // 无下一首图片
	private static final int NonextMusic = 15; // 无下一首音乐
	private static final int NonextMovie = 16; // 无下一首文件
	// UI更新
	protected static final int NET_ERROR = 263; // 网络正常断开消息
	/**
	 * Codes handled by myMessageHandler: MainControlThread sends 265 to refresh the times and bar,
	 * 264 when the item has stopped and 288 when the renderer reports STOP; 263 resets device
	 * search and closes the screen.
	 */
	protected static final int GUI_STOP_NOTIFIER = 264; // UI更新停止
	protected static final int GUI_THREADING_NOTIFIER = 265; // UI更新
	protected static final int TV_STOP_NOTIFIER = 288; // 电视正常断开

	private ImageView back_imageview;
	private ImageView radom_imageview;
	private ImageView tcast_imageview;
	private ImageView prev_imageview;
	private ImageView play_imageview;
	private ImageView next_imageview;
	private TextView songer_textView;
	private TextView sendto_TVText;
	private TextView titleview;
	TextView playedtime;
	TextView totaltime;
	private SeekBar seekTimebar;
	// 主线程互斥变量
	private static byte[] mOnlyOneThread = new byte[0];

	/**
	 * Filled from the launching intent; type is compared with "file" and "folder", while
	 * media_type is tested for substrings such as music, movie, picture, share and online_movie to
	 * choose the behaviour of every button and message.
	 */
	String type = null;
	String title=null;
	String path = null;
	String media_type = null;

	// Progress dialog
	private static ProgressDialog Progressshow;
	/**
	 * Flipped by the play button's worker thread after the pause or play call; init() reads it to
	 * pick the first icon.
	 */
	boolean ispause = false;
	private RemoteController RemoteContrl;
	/**
	 * Playback progress as a percentage of TotalTime, written by MainControlThread and applied to
	 * the seek bar on the UI thread.
	 */
	public int intCounter = 0;
	/**
	 * Duration and position as returned by the renderer; timeFormat divides them by 1000, so they
	 * are handled as milliseconds. Each successful switch resets both to 0 so the new duration is
	 * fetched again.
	 */
	long TotalTime = 0;
	long Curtime = 0;
	long CurPlayPosition;
	/**
	 * True while MainControlThread is meant to keep looping; read and written only through
	 * getThreadExitfalg and setThreadExitflag.
	 */
	private boolean exit_flag = false;
	String renderer_uuid;
	/**
	 * Set when a drag starts and cleared by dismissDialog 1.5 s after the seek is sent, so polled
	 * progress does not jump the thumb in between.
	 */
	boolean isseeking = false; // 是否正在seek
	boolean isShouldPlayNext = false;
	boolean prevOrNext = false; // 是播放下一首还是上一首 true or next false
	int playstatus = 0;
	long seekto = 0;
	PowerManager.WakeLock wakeLock;
	/**
	 * Created on the UI thread; it runs the delayed switch runnables, seekRun and dismissDialog
	 * there.
	 */
	Handler myhandler = new Handler();
	Vibrator vt;
	SeekBar.OnSeekBarChangeListener osbcl;

	ImageButton tvVolumeId;

	/**
	 * Set by WaitTimeThread on its own Looper; any message sent to it dismisses that thread's
	 * dialog.
	 */
	Handler interruptHandle;

	ShakeDetector mShakeDetector;
	
	// 音量
		public void updateVolume(int processValue) {
			// Scales the given value to the renderer's volume with integer math: 15 gives 100, and
			// 7 gives 700 / 15 = 46.
			SendFile2TV_DLNA.rmc.setVolume(renderer_uuid, processValue*100/15);
		}
	/**
	 * Holds the screen wake lock, acquired in onResume and released in onPause.
	 */
	MyPowerManager myPowerManager;
	/**
	 * Runs the state watch on its own thread; with type 1 it polls the renderer for up to time
	 * seconds and starts the monitor once playback begins.
	 */
	private void showWarning(int type, int time) { // 展示正在缓冲Dialog,检查播放状态标
		GetPlayStateThread getPlayStateThread = new GetPlayStateThread(type, time);
		getPlayStateThread.start();
	}

	// 切换到下一首,返回值不为1表示没有下一首
	private int playNext() {
		int ret;
		if (!media_type.contains("share") && !media_type.contains("online_movie")) {
			// Dropping pending switches first makes several requests within 1.2 s collapse into
			// one switch, timed from the last request.
			myhandler.removeCallbacks(prev_runnable);
			myhandler.removeCallbacks(next_runnable);
			ret = SendFile2TV_DLNA.hasnext();
			if (ret == 1)
			{
				// Clearing the flag makes the current monitor leave its loop, so it stops
				// reporting progress of the item being left.
				setThreadExitflag(false);
				uiHandler.removeMessages(changeTitle);
				Message m = Message.obtain(uiHandler, changeTitle);
				uiHandler.sendMessage(m);
				if(media_type.contains("picture"))
				{
					uiHandler.removeMessages(changeBitmap);
					Message m1 = Message.obtain(uiHandler, changeBitmap);
					uiHandler.sendMessage(m1);
				}
				// The title already shows the new item; the remote switch runs 1.2 s later from
				// next_runnable.
				myhandler.postDelayed(next_runnable, 1200);
			} else {
				if(media_type.contains("picture"))
				{
					uiHandler.removeMessages(NonextImg);
					Message m = Message.obtain(uiHandler, NonextImg);
					uiHandler.sendMessage(m);
				}
				if(media_type.contains("music"))
				{
					uiHandler.removeMessages(NonextMusic);
					Message m = Message.obtain(uiHandler, NonextMusic);
					uiHandler.sendMessage(m);
				}
				if(media_type.contains("movie"))
				{
					uiHandler.removeMessages(NonextMovie);
					Message m = Message.obtain(uiHandler, NonextMovie);
					uiHandler.sendMessage(m);
				}
				// When hasnext() reports no next item, a switch is still scheduled unless the
				// playing path equals the last entry of DL.
				if(!SendFile2TV_DLNA.playingPath.equals(SendFile2TV_DLNA.DL.getLast().value.toString()))
					myhandler.postDelayed(next_runnable, 1200);
			}
		} else {
			ret = -1;
		}
		return ret;
	}

	// 切换到上一首
	private void playPrev() {
		// Mirror of playNext for the previous item, bounded by the head of DL instead of the last
		// entry; it returns nothing, so a shake on the first item gives no vibration.
		if (!media_type.contains("share") && !media_type.contains("online_movie")) {
			myhandler.removeCallbacks(prev_runnable);
			myhandler.removeCallbacks(next_runnable);
			if (SendFile2TV_DLNA.hasprev() == 1)
			{
				setThreadExitflag(false);
				uiHandler.removeMessages(changeTitle);
				Message m = Message.obtain(uiHandler, changeTitle);
				uiHandler.sendMessage(m);
				if(media_type.contains("picture"))
				{
					uiHandler.removeMessages(changeBitmap);
					Message m1 = Message.obtain(uiHandler, changeBitmap);
					uiHandler.sendMessage(m1);
				}
				myhandler.postDelayed(prev_runnable, 1200);
			} else {
				if(media_type.contains("picture"))
				{
					uiHandler.removeMessages(NoprevImg);
					Message m = Message.obtain(uiHandler, NoprevImg);
					uiHandler.sendMessage(m);
				}
				if(media_type.contains("music"))
				{
					uiHandler.removeMessages(NoprevMusic);
					Message m = Message.obtain(uiHandler, NoprevMusic);
					uiHandler.sendMessage(m);
				}
				if(media_type.contains("movie"))
				{
					uiHandler.removeMessages(NoprevMovie);
					Message m = Message.obtain(uiHandler, NoprevMovie);
					uiHandler.sendMessage(m);
				}
				// Same boundary check as in playNext, against the first entry of DL.
				if(!SendFile2TV_DLNA.playingPath.equals(SendFile2TV_DLNA.DL.getHead().value.toString()))
					myhandler.postDelayed(prev_runnable, 1200);
			}
		}
	}

	/**
	 * Reads the intent, sets up the labels for music or movie, shows the preparing dialog and
	 * starts the 20 s state watch before wiring the controls in init().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Has to come before setContentView for the title bar to be removed.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_control);
		context = this;

		back_imageview = (ImageView) findViewById(R.id.back_imageview);
		radom_imageview = (ImageView) findViewById(R.id.radom_imageview);
		tcast_imageview = (ImageView) findViewById(R.id.tcast);
		prev_imageview = (ImageView) findViewById(R.id.prev);
		play_imageview = (ImageView) findViewById(R.id.play);
		next_imageview = (ImageView) findViewById(R.id.next);
		Log.w("shareIP", SearchDeviceService.tvVersionInfo);
		if(!SearchDeviceService.tvVersionInfo.equals("") && SearchDeviceService.tvVersionInfo!=null)
		{
			radom_imageview.setVisibility(View.GONE);
		}
		else {
			radom_imageview.setVisibility(View.GONE);
		}
		songer_textView = (TextView) findViewById(R.id.songer_name);
		titleview = (TextView) findViewById(R.id.file_name);
		sendto_TVText = (TextView) findViewById(R.id.sendto_TV);
		totaltime = (TextView) findViewById(R.id.total_time);
		playedtime = (TextView) findViewById(R.id.current_time);
		seekTimebar = (SeekBar) findViewById(R.id.seekBar1);

		// Volume keys go through MainService's controller, while playback commands go through
		// SendFile2TV_DLNA.rmc.
		RemoteContrl = MainService.rmc;
		// One dialog shared by buffering, seeking and switching; it is static, and next_runnable
		// and prev_runnable skip their switch while it is showing.
		Progressshow = new ProgressDialog(PlayControl_DlnaActivity.this);
		
		// The extras uuid, name, type, path and media_type are expected; type and media_type are
		// used later without null checks.
		Bundle bundle = getIntent().getExtras();
		renderer_uuid = bundle.getString("uuid");
		title = bundle.getString("name");
		type = bundle.getString("type");
		path = bundle.getString("path");
		media_type = bundle.getString("media_type");

		// Music starts with mm:ss placeholders and movies with hh:mm:ss, matching timeFormat_m and
		// timeFormat used by the progress updates.
		if (media_type.contains("music")) {
			totaltime.setText("00:00");
			playedtime.setText("00:00");
			songer_textView.setText(R.string.music);
			sendto_TVText.setText(getString(R.string.music)+" "+getString(R.string.remote_playonTV));
			radom_imageview.setVisibility(View.GONE);
	   } else if (media_type.contains("movie")) {
							totaltime.setText("00:00:00");
							playedtime.setText("00:00:00");
							songer_textView.setText(R.string.movie);
							sendto_TVText.setText(getString(R.string.movie)+" "+getString(R.string.remote_playonTV));
							radom_imageview.setVisibility(View.GONE);
		}
		// The full path is what the cast button matches against the music list or hands to the
		// local video player.
		SendFile2TV.PicPath = path + "/" + title;
		SendFile2TV.PlayingTitle = title;
		// GetPlayStateThread closes this dialog once the renderer plays, closes it anyway after
		// about 19 s, and stops and leaves after 20 s.
		Message m = Message.obtain(uiHandler, DataPreparing_showplay);
		uiHandler.sendMessage(m);// 显示准备数据对话框
		
		// 检查播放状态
		showWarning(1, 20);

		// 进度条设为确定模式
		seekTimebar.setIndeterminate(false);
		seekTimebar.setVisibility(View.VISIBLE);
		// The bar works in percent: MainControlThread maps position to 0 to 100 and the seek
		// listener maps a percent back to a time.
		seekTimebar.setMax(100);
		seekTimebar.setProgress(0);

		//震动
		vt = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		
		// init() needs the views found above and the title from the intent, since it sets their
		// listeners and text.
		myPowerManager = new MyPowerManager(this);
		init();
	}
	
	/**
	 * Stops any running vibration and cancels switches still waiting in myhandler.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(vt != null)
		 vt.cancel();
		// A prev/next switch still pending (1.2 s) would show its dialog on this closed screen
		// and send the item to the renderer after its stop.
		myhandler.removeCallbacks(prev_runnable);
		myhandler.removeCallbacks(next_runnable);
	}
	
	/**
	 * For shared media the separate share screen is closed when this one leaves the foreground;
	 * the shake listener stops with it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(type.contains("share")||media_type.contains("share")){
			shareActivity.share.finish();
		}	
		
		myPowerManager.releaseWakeLock();
		
		// The shake detector lives on MediaShareActivity and may not exist, so it is checked
		// before each use.
		if(MediaShareActivity.mShakeDetector!=null)
			MediaShareActivity.mShakeDetector.unregisterOnShakeListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// listener is created by init() during onCreate, so it already exists when the first
		// onResume registers it.
		if(MediaShareActivity.mShakeDetector!=null)
			MediaShareActivity.mShakeDetector.registerOnShakeListener(listener);
		
		Log.w("shareIP", SearchDeviceService.tvVersionInfo);
		if(radom_imageview!=null)
		radom_imageview.setVisibility(View.GONE);
		if(myPowerManager != null)
		myPowerManager.acquireWakeLock();
	}
	
	ShakeDetector.OnShakeListener listener;

	
	/**
	 * Builds the shake listener and every click and seek handler; must run once, after the views
	 * and intent fields are set.
	 */
	private void init() {
		
		// A shake with flag true goes to the previous item, otherwise to the next; a 300 ms
		// vibration marks a next request that did not switch, such as on the last item or for
		// share media.
		listener = new ShakeDetector.OnShakeListener() {			
			@Override
			public void onShake(boolean flag) {
				if(flag) {
					playPrev();
					Log.v("DlnaPlay","Shake Detected===>");
				} else {
					int ret= playNext();
					if(ret!=1)
					vt.vibrate(300);
					Log.v("DlnaPlay","Shake Detected===>");
				}
				
			}
		};
		
		// Stop icon while playing, play icon while paused.
		if (!ispause) {
			play_imageview.setImageResource(R.drawable.stop_image_bg);
		} else {
			play_imageview.setImageResource(R.drawable.play_image_bg);
		}
		titleview.setText(title);
		// Back arrow: the renderer stop runs on a worker thread while the screen closes at once,
		// without waiting for it.
		back_imageview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Release_res release_res = new Release_res();
				release_res.start();
				finish();

			}
		});
		
		radom_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		// Cast button: moves playback back to the phone for music and movies, starting the local
		// player at the last polled position, then stops the renderer and closes this screen.
		// Other media types do nothing.
		tcast_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Log.v("DlnaPlay", "media_type00000000000000>>"+media_type);
				if (media_type.contains("music")) {
					Log.v("DlnaPlay", "media_type>>"+media_type);
					milist m_milist=null;
					if(MediaShareActivity.sml!=null
							&&MediaShareActivity.sml.getMilist().size()>0)
					{
						// The entry whose path equals SendFile2TV.PicPath is chosen; if none
						// matches, m_milist stays null and is passed as it is.
						for(milist mt:MediaShareActivity.sml.getMilist())
						{
							Log.v("DlnaPlay", "mt.getMusicpath>>>"+mt.getMusicpath()+">>"+SendFile2TV.PicPath);
							if(mt.getMusicpath().equals(SendFile2TV.PicPath))
							{
								Log.e("DlnaPlay", "mt.getMusicpath1>>>"+mt.getMusicpath()+">>"+SendFile2TV.PicPath);
								m_milist=mt;
								break;
							}
						}			
						// The music player is started only when the shared list has entries;
						// otherwise the renderer is stopped and the screen closes without opening
						// it.
						Intent intent = new Intent(PlayControl_DlnaActivity.this, MusicPlayerActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("serial", m_milist);
						bundle.putSerializable("allserial", MediaShareActivity.sml);									
						bundle.putBoolean("isSendState", false);
						// isSendState false and currenttime let the local player continue from
						// Curtime instead of casting again.
						bundle.putDouble("currenttime", Curtime);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					new Release_res().start();
					PlayControl_DlnaActivity.this.finish();
				}else if (media_type.contains("movie")) {
					Log.v("DlnaPlay", "media_type>>"+media_type);
					// The video player gets the whole file and name lists, so it can move through
					// the same items locally.
					Intent intent = new Intent();
					intent.setClass(PlayControl_DlnaActivity.this,
							VideoPlayActivity.class);
					intent.putExtra("path", SendFile2TV.PicPath);
					intent.putExtra("name", SendFile2TV.PlayingTitle);
					intent.putStringArrayListExtra("alllist",
							MediaShareActivity.totalFile);
					
					intent.putStringArrayListExtra("allname",
							MediaShareActivity.totalFileName);
					intent.putExtra("isSendState", false);
					intent.putExtra("currenttime", Curtime);
					startActivity(intent);
					new Release_res().start();
					PlayControl_DlnaActivity.this.finish();
				}
			}
		});
		// Previous button: same flow as playPrev, except that online_movie shows a no-previous
		// toast instead of returning silently.
		prev_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(media_type.contains("online_movie")){
					Toast.makeText(context, getString(R.string.tips_NoAboveMovie), Toast.LENGTH_SHORT).show();
				}else{
				myhandler.removeCallbacks(prev_runnable);						
				myhandler.removeCallbacks(next_runnable);
				int ret = SendFile2TV_DLNA.hasprev();
				if (ret == 1)
				{
					setThreadExitflag(false);
					uiHandler.removeMessages(changeTitle);
					Message m = Message
							.obtain(uiHandler, changeTitle);
					uiHandler.sendMessage(m);           //更新标题
					if(media_type.contains("picture"))
					{
						uiHandler.removeMessages(changeBitmap);
						Message m1 = Message
								.obtain(uiHandler, changeBitmap);// 加载背景图片
						uiHandler.sendMessage(m1);
					}
					myhandler.postDelayed(prev_runnable,
							1200);
				} else {
					if(media_type.contains("picture"))
					{
						uiHandler.removeMessages(NoprevImg);
						Message m = Message.obtain(uiHandler, NoprevImg); 
						uiHandler.sendMessage(m);              //no prev file
					}
					if(media_type.contains("music"))
					{
						uiHandler.removeMessages(NoprevMusic);
						Message m = Message.obtain(uiHandler, NoprevMusic); //no prev music
						uiHandler.sendMessage(m);
					}
					if(media_type.contains("movie"))
					{
						uiHandler.removeMessages(NoprevMovie);
						Message m = Message.obtain(uiHandler,NoprevMovie); //no prev file
						uiHandler.sendMessage(m);
					}
					if(SendFile2TV_DLNA.playingPath.equals(SendFile2TV_DLNA.DL.getHead().value.toString()))
					{	
					}
					else
					myhandler.postDelayed(prev_runnable,1200);	//切换到上一首
				}
				}			
			}
		});
		// The icon is chosen from ispause before the worker thread flips it, so it shows the state
		// being switched to.
		play_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					if (!ispause)
					{
						play_imageview
								.setImageResource(R.drawable.play_image_bg);
					} else
					{
						play_imageview
								.setImageResource(R.drawable.stop_image_bg);
					}

					// The pause or play call is a network request, so it runs off the UI thread.
					new Thread(new Runnable()
					{
						public void run()
						{
							if (!ispause)
							{
								SendFile2TV_DLNA.rmc.pause(renderer_uuid);
								ispause = true;
							} else
							{
								SendFile2TV_DLNA.rmc.play(renderer_uuid);
								ispause = false;
							}
						}
					}).start();
				
			}
		});
		// Next button: same flow as playNext, except that online_movie shows a no-next toast.
		next_imageview.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				if(media_type.contains("online_movie")){
					Toast.makeText(context, getString(R.string.tips_NoNextMovie), Toast.LENGTH_SHORT).show();
				}else{
					myhandler.removeCallbacks(prev_runnable);						
					myhandler.removeCallbacks(next_runnable);
					int ret = SendFile2TV_DLNA.hasnext();
					if (ret == 1)
					{
						setThreadExitflag(false);
						uiHandler.removeMessages(changeTitle);
						Message m = Message
								.obtain(uiHandler, changeTitle);
						uiHandler.sendMessage(m);           //更新标题
						if(media_type.contains("picture"))
						{
							uiHandler.removeMessages(changeBitmap);
							Message m1 = Message.obtain(uiHandler,
									changeBitmap);   //加载图片
							uiHandler.sendMessage(m1);
						}
						myhandler.postDelayed(next_runnable,
								1200);                // 1.2秒后切换到下一首
					} else {
						if(media_type.contains("picture"))
						{
							uiHandler.removeMessages(NonextImg);
							Message m = Message.obtain(uiHandler, NonextImg);    //no next file
							uiHandler.sendMessage(m);
						}
						if(media_type.contains("music"))
						{
							uiHandler.removeMessages(NonextMusic);
							Message m = Message.obtain(uiHandler, NonextMusic);   //no next music
							uiHandler.sendMessage(m);
						}
						if(media_type.contains("movie"))
						{
							uiHandler.removeMessages(NonextMovie);
							Message m = Message.obtain(uiHandler, NonextMovie);   //no next file
							uiHandler.sendMessage(m);
						}
						if(SendFile2TV_DLNA.playingPath.equals(SendFile2TV_DLNA.DL.getLast().value.toString()))
						{	
						}
						else
						myhandler.postDelayed(next_runnable,1200);	//切换到下一首
					}
				}
					
					
				
			}
		});
		
		// Seeking: the drag only marks isseeking; on release the dialog is shown and seekRun sends
		// the seek.
		osbcl=new SeekBar.OnSeekBarChangeListener()
		{

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
				isseeking = true; 	
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				Progressshow.setMessage(getString(R.string.tips_DataCaching));
				Progressshow.show();
				int pos =seekTimebar.getProgress();
				// Maps the percent back to a position: TotalTime 240000 and pos 30 give seekto
				// 72000.
				seekto = TotalTime * pos / 100;	

					// At the end of the bar the seek targets the full duration and the dialog is
					// closed at once instead of after 1.5 s.
					if(pos>=100)
					{
						seekto=TotalTime;
						Progressshow.dismiss();
						myhandler.post(seekRun);								
					}	
					else
					myhandler.post(seekRun);

			}
		};
		// 绑定SeekBar拖动事件
		seekTimebar.setOnSeekBarChangeListener(osbcl);
	}

	/**
	 * Sends one key-down to the TV; the key goes out only when connectToTv finds a connection
	 * already open, so a press that has to reconnect first sends nothing.
	 */
	private void setKeyActionDown(Constant.TRKEYCODE keyCode)
	{
		// The target is the device uuid from SearchDeviceService, not renderer_uuid.
		if (connectToTv(SearchDeviceService.GetDeviceUuidID()))
		{
			if (RemoteContrl != null)
			{
				Log.v("DlnaPlay", "send key true");
				// !注意activity和服务耦合的地方
				RemoteContrl.sendKeyAction(Constant.TREVENTACTION.TR_DOWN, keyCode);

			}
		} else
		{
			Log.v("DlnaPlay", "connect to tv error!");
		}
	}

	/**
	 * Back closes the screen; volume keys steer the TV's volume for music and movie files and
	 * folders; all other keys keep their normal handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		// A held Back key repeats with a count above 0, so Release_res starts once per press.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			Log.v("DlnaPlay", "Back Button is clicked");

			Release_res release_res = new Release_res();
			release_res.start();
			finish();
			return ret;
		} else
		{
			// Returning true for the volume keys consumes them, so the phone's own volume stays
			// unchanged while they are sent to the TV.
			if (type.equals("file") || type.equals("folder")) {
				if(media_type.contains("music")||media_type.contains("movie")){
					// 声音减小
					if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
					{
						// 本地控制远程
						new Thread(new Runnable()
						{
	
							@Override
							public void run()
							{
								setKeyActionDown(Constant.TRKEYCODE.TR_KEY_VOL_DOWN);
							}
						}).start();
	
						// 增大
					} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
					{
						Log.i("11111", "======KEYCODE_VOLUME_UP======>>>");
						// 本地控制远程
						new Thread(new Runnable()
						{
	
							@Override
							public void run()
							{
								setKeyActionDown(Constant.TRKEYCODE.TR_KEY_VOL_UP);
							}
						}).start();
					} else
					{
						ret = super.onKeyDown(keyCode, event);
					}
				}else{
					ret = super.onKeyDown(keyCode, event);
				}
				
			} else
			{
				ret = super.onKeyDown(keyCode, event);
			}
		}

		return ret;
	}

	/**
	 * Returns true only when the controller is already connected; if it is not, it starts a
	 * connection through enterRemoteServer and returns false for this call.
	 */
	boolean connectToTv(String uuid)
	{
		boolean isConn = false;
		if (RemoteContrl != null && uuid != null)
		{
			if (!RemoteContrl.isDeviceConnected())
			{
				RemoteContrl.enterRemoteServer(uuid);// 连接Tv
				Log.v("DlnaPlay", "RemoteContrl is disconnected");
			} else
			{
				Log.v("DlnaPlay", "RemoteContrl is connected");
				isConn = true;
			}
		} else
		{
			Log.v("DlnaPlay", "enterRemoteServer RemoteContrl is null pointer");
		}

		return isConn;
	}

	/**
	 * Set in onCreate; the previous and next button toasts use it.
	 */
	static Context context = null;

	/**
	 * Created on the UI thread with the other fields, so its messages run there; worker threads
	 * send to it to touch the dialog, title and toasts, and each sender removes pending messages
	 * with the same code first so only the latest is queued.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both switch cases start the remote call on a new thread, keeping the UI thread free.
			case prevplay: // 上一首播放 没有警告动画
				new PrevPlayThread().start();
				break;
			case nextplay:
				new NextPlayThread().start();// 下一首播放 没有警告动画
				break;
			// Checked before dismissing because several paths send closeplay, and the dialog may
			// already be closed.
			case closeplay:
				if (Progressshow.isShowing())
					Progressshow.dismiss();  //关闭对话框
				break;
			// Sent by the switch threads when PlayNext or PlayPrev return -1.
			case showMessage:
				Toast.makeText(getApplicationContext(),
						getApplicationContext().getString(R.string.PicTooLarge), Toast.LENGTH_SHORT)
						.show();
				break;
			case NextMusicPreparing_showplay:
				Progressshow.setMessage(getString(R.string.tips_NextMusicPreparing));
				Progressshow.show();
				break;
			case NextMoviePreparing_showplay:
				Progressshow.setMessage(getString(R.string.tips_NextMoviePreparing));
				Progressshow.show();
				break;
			case DataPreparing_showplay:
				Progressshow.setMessage(getString(R.string.tips_DataPreparing));
				Progressshow.show();
				break;
			case changeTitle:
				title = SendFile2TV_DLNA.PlayingTitle;
				titleview.setText(title);
				break;
			case NoprevMusic:
				Toast.makeText(getApplicationContext(),
						getString(R.string.tips_NoAboveMusic), Toast.LENGTH_SHORT).show();				
				break;
			case NoprevMovie:
				Toast.makeText(getApplicationContext(),
						getString(R.string.tips_NoAboveMovie), Toast.LENGTH_SHORT).show();						
				break;
			case NonextMusic:
				Toast.makeText(getApplicationContext(),
						getString(R.string.tips_NoNextMusic), Toast.LENGTH_SHORT).show();					
				break;
			case NonextMovie:
				Toast.makeText(getApplicationContext(),
						getString(R.string.tips_NoNextMovie), Toast.LENGTH_SHORT).show();							
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Finishes the screen when it receives code 1 or 2.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				finish();
				break;
			case 2:
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Performs the switch after next_runnable. On 1 it resets the counters so MainControlThread
	 * fetches the new duration, and restarts the 20 s state watch, which closes the changing
	 * dialog once the renderer plays; on -1 it closes the dialog and shows the picture-too-large
	 * toast.
	 */
	private class NextPlayThread extends Thread
	{
		public void run()
		{
			int ret = SendFile2TV_DLNA.PlayNext(media_type);
			if (1 == ret)
			{	
				isShouldPlayNext = true;
				prevOrNext = false;

				if(media_type.contains("picture"))
				{
					showWarning(1, 20);
				}
				if(media_type.contains("music")){
					intCounter = 0;
					TotalTime = 0;
					Curtime = 0;
					showWarning(1, 20);				
				}
				if(media_type.contains("movie")){
					intCounter = 0;
					TotalTime = 0;
					Curtime = 0;
					showWarning(1, 20);				
				}				
			}
			if (-1 == ret)
			{
				uiHandler.removeMessages(closeplay);
				Message m1 = Message.obtain(uiHandler, closeplay);
				uiHandler.sendMessage(m1);
				uiHandler.removeMessages(showMessage);
				Message m2 = Message.obtain(uiHandler, showMessage);
				uiHandler.sendMessage(m2);
			}
		}
	}

	/**
	 * Same handling as NextPlayThread, but for SendFile2TV_DLNA.PlayPrev.
	 */
	private class PrevPlayThread extends Thread
	{
		public void run()
		{
			int ret = SendFile2TV_DLNA.PlayPrev(media_type);
			if (1 == ret)
			{
				isShouldPlayNext = true;
				prevOrNext = false;

				if(media_type.contains("picture"))
				{
					showWarning(1, 20);
				}	
				if(media_type.contains("music")){
					intCounter = 0;
					TotalTime = 0;
					Curtime = 0;
					showWarning(1, 20);				
				}
				if(media_type.contains("movie")){
					intCounter = 0;
					TotalTime = 0;
					Curtime = 0;
					showWarning(1, 20);					
				}
			}

			if (-1 == ret)
			{
				uiHandler.removeMessages(closeplay);
				Message m1 = Message.obtain(uiHandler, closeplay);
				uiHandler.sendMessage(m1);
				uiHandler.removeMessages(showMessage);
				Message m2 = Message.obtain(uiHandler, showMessage);
				uiHandler.sendMessage(m2);
			}
		}
	}

	/**
	 * Both accessors lock the static mOnlyOneThread, so the UI thread, the switch threads and the
	 * monitor see each other's writes to exit_flag.
	 */
	private boolean getThreadExitfalg()
	{
		synchronized (mOnlyOneThread)
		{
			return exit_flag;
		}
	}

	private void setThreadExitflag(boolean exitflag)
	{
		synchronized (mOnlyOneThread)
		{
			exit_flag = exitflag;
		}
	}

	/**
	 * Builds the toast on the calling thread, which needs a Looper; GetPlayStateThread prepares
	 * one for this, and MainControlThread goes through runOnUiThread.
	 */
	private void ShowMessage(String s)
	{
		Toast to = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		to.cancel();// 避免出现长的Toast
		to.show();
	}
	/**
	 * Runs 1.2 s after a next request. If the dialog is showing, for buffering, seeking or another
	 * switch, the request is dropped; otherwise the changing dialog is shown and uiHandler starts
	 * NextPlayThread.
	 */
	private Runnable next_runnable = new Runnable()    //next
	{

		public void run()
		{
			if (!Progressshow.isShowing())    //对话框
			{
				Progressshow.setMessage(getString(R.string.changing));
				Progressshow.show();
				uiHandler.removeMessages(nextplay);//移除下一曲的操作
				Message m = Message.obtain(uiHandler, nextplay);
				uiHandler.sendMessage(m);
			}
		}
	};
	/**
	 * Same as next_runnable for the previous item, through the prevplay message.
	 */
	private Runnable prev_runnable = new Runnable()   //prev
	{

		public void run()
		{
			if (!Progressshow.isShowing())
			{				
				Progressshow.setMessage(getString(R.string.changing));
				Progressshow.show();
				uiHandler.removeMessages(prevplay);
				Message m = Message.obtain(uiHandler, prevplay);
				uiHandler.sendMessage(m);
				
			}
		}
	};
	/**
	 * Ends a seek 1.5 s after it was sent: progress updates move the bar again and the dialog
	 * closes.
	 */
	private Runnable dismissDialog=new Runnable()
	{
		public void run()
		{
			isseeking=false;
			uiHandler.removeMessages(closeplay);
			Message m = Message.obtain(uiHandler, closeplay);
			uiHandler.sendMessage(m);
		}
	};
	private int state_num=0;
	private Runnable seekRun= new Runnable()
	{

		// The seek and the state query run on a worker thread. The UI thread does not wait for
		// them (the renderer may be paused or slow to play): it clears isseeking and closes the
		// dialog 1.5 s later, as the private-protocol screen does.
		public void run()
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					SendFile2TV_DLNA.rmc.seek(renderer_uuid, seekto);
					state_num = SendFile2TV_DLNA.rmc
							.getPlayState(renderer_uuid);
				}
			}).start();
			myhandler.postDelayed(dismissDialog,1500);
		}
	};

	/**
	 * Stops the renderer off the UI thread and clears exit_flag, so a running MainControlThread
	 * leaves its loop at its next check. Setting type to "file" first makes a stop report that
	 * arrives later take the single-file exit in myMessageHandler instead of starting the next
	 * folder item.
	 */
	class Release_res extends Thread
	{
		public Release_res() {

		}

		public void run() {
			type = "file";
			if (Progressshow.isShowing())
				Progressshow.dismiss(); //关闭对话框


			SendFile2TV_DLNA.rmc.stop(renderer_uuid);	//停止播放视频		
		
			GetPlayStateThread.currentThread().interrupt();			
			WaitTimeThread.currentThread().interrupt();				
			exit_flag = false;
		}
	}

	/**
	 * Polls the renderer while exit_flag is true: duration, position and play state for audio and
	 * video, play state and transport actions for pictures. Results reach the UI only through
	 * myMessageHandler; a stop, an end of item or three error states in a row end the loop.
	 */
	class MainControlThread extends Thread    //循环检查播放状态
	{

		public MainControlThread()
		{
		}

		public void run()
		{
			while (getThreadExitfalg())
			{
				try
				{

					// The duration is requested until the renderer returns a positive value and
					// then kept; pictures have neither duration nor position.
					if (TotalTime <= 0 && !media_type.contains("picture"))
					{
						TotalTime = SendFile2TV_DLNA.rmc
								.getMediaDuration(renderer_uuid);
					
					}					
					if(!media_type.contains("picture"))
					{
					Curtime = SendFile2TV_DLNA.rmc
							.getCurPlayPosition(renderer_uuid);
					
					if (TotalTime > 0 && Curtime > 0)
					{					
						// Example: Curtime 90000 of TotalTime 360000 gives 25; while either is 0
						// intCounter keeps its last value.
						intCounter = (int) ((Curtime * 100) / TotalTime);
						
					}					
					if(Curtime == 0)
						 Log.v("DlnaPlay", "curTime==0");
					}
					playstatus = SendFile2TV_DLNA.rmc
							.getPlayState(renderer_uuid);	
					
				// A STOP transport action closes the screen through TV_STOP_NOTIFIER and is
				// checked before the play state.
				String CurrentTransportActions = SendFile2TV_DLNA.rmc.getCurrentTransportActions(renderer_uuid);
				if(CurrentTransportActions!=null && CurrentTransportActions.equals("STOP"))
				{
					Message m = new Message();
					setThreadExitflag(false);
					m.what = TV_STOP_NOTIFIER;
					Log.v("DlnaPlay", "CURTRANSACTION_STOP");
					PlayControl_DlnaActivity.this.myMessageHandler.sendMessage(m);
					break;
				}else if (playstatus == 2 // 播放已停止
						&& !media_type.equals("picture_folder"))
				{
					// A stopped item hands over to GUI_STOP_NOTIFIER, which moves on in a folder
					// or exits; a picture_folder is not ended this way.
					setThreadExitflag(false);
					Log.v("DlnaPlay", "OPERATION_STATE_STOPPED");
					Message m = new Message();
					m.what = GUI_STOP_NOTIFIER;
					PlayControl_DlnaActivity.this.myMessageHandler.sendMessage(m);
					break;
				
				}else if (playstatus == -2010
						|| playstatus == -4) // 连接断开或网络错误
				{
					// An error state is polled twice more, after 1 s and then at once; only three
					// errors in a row close the screen, and a normal state lets the loop go on.
					Thread.sleep(1000);
					playstatus = SendFile2TV_DLNA.rmc
							.getPlayState(renderer_uuid);
					if (playstatus == -2010
							|| playstatus == -4)
					{
						playstatus = SendFile2TV_DLNA.rmc
								.getPlayState(renderer_uuid);
						if (playstatus == -2010
								|| playstatus == -4)
						{
							// The Toast is built on the UI thread; this monitor leaves its loop.
							// A retry that succeeds keeps the monitor polling.
							Log.v("DlnaPlay", "upnp or net error!");
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									ShowMessage(getString(R.string.net_err));
								}
							});

							new Release_res().start();	
							finish();
							break;
						}
					}
				} else
				{
					// For pictures nothing is sent, so the loop only watches for stop and error
					// states.
					if (!media_type.contains("picture"))
					{						
						Message m = new Message();
						m.what = GUI_THREADING_NOTIFIER;
						PlayControl_DlnaActivity.this.myMessageHandler.sendMessage(m);
					}
				}
				} catch (Exception e)
				{
					// An exception from any remote call is printed and the loop goes on with the
					// next poll.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Watches the start of playback: type 0 just waits time seconds and closes the dialog, while
	 * type 1 polls once per second and either starts the monitor or gives up.
	 */
	class GetPlayStateThread extends Thread
	{
		int state;
		int time;

		public GetPlayStateThread(int StateType, int Time)
		{
			this.state = StateType;
			this.time = Time;
		}

		public void run()
		{
			// Prepared so ShowMessage can build its toast on this thread when playback times out.
			Looper.prepare();// 必须加上这句
			if (state == 0)
			{
				for (int i = 0; i < time; i++)
				{
					try
					{
						sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				uiHandler.removeMessages(closeplay);
				Message m = Message.obtain(uiHandler, closeplay);
				uiHandler.sendMessage(m);// 关闭对话框,关闭对应的动态画面
				return;
			}
			if (state == 1)    //点击播放后
			{
				for (int i = 0; i < time; i++)
				{
					try
					{
						sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					int playstatus = SendFile2TV_DLNA.rmc
							.getPlayState(renderer_uuid);					
					// Pictures count as started on the second poll, about 2 s in, whatever state
					// the renderer reports.
					if (playstatus == 1
							|| (media_type.contains("picture") && i == 1))
					{
						uiHandler.removeMessages(closeplay);
						Message m = Message.obtain(uiHandler, closeplay);
						uiHandler.sendMessage(m);// 关闭对话框,关闭对应的动态画面
						Log.v("DlnaPlay", "close loading dialog");
						// Waits until the previous monitor has been told to stop before setting
						// the flag, so a new MainControlThread does not start while the old one is
						// still meant to loop.
						while (getThreadExitfalg())
						{
							try
							{
								Thread.sleep(10);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						setThreadExitflag(true);
						MainControlThread thread = new MainControlThread();
						thread.start();
						return;
					} else if (i == 18)
					{
						// After about 19 s without playback the dialog is closed; one poll later
						// the renderer is stopped, a timeout toast is shown and the screen closes.
						uiHandler.removeMessages(closeplay);
						Message m = Message.obtain(uiHandler, closeplay);
						uiHandler.sendMessage(m);// 关闭对话框,关闭对应的动态画面
					}
					if (i == 19)
					{
							SendFile2TV_DLNA.rmc.stop(renderer_uuid);
						ShowMessage(getApplicationContext().getString(
								R.string.time_out));
						Log.v("DlnaPlay", "time out,stop");
						finish();
						return;
					}
				}
			}
			Looper.loop();// 必须加上这句
		}
	}

	/**
	 * Runs on the UI thread and turns the monitor's reports into UI changes, item switches or
	 * closing the screen.
	 */
	Handler myMessageHandler = new Handler()
	{


		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case TV_STOP_NOTIFIER:
			{
				new Release_res().start();
				finish();
				break;
			}

			// Closes the dialog, resets device search through SearchDeviceService.InitDevice and
			// closes the screen.
			case NET_ERROR:
			{
				if (Progressshow.isShowing())
					Progressshow.dismiss();
				Thread.currentThread().interrupt();
				GetPlayStateThread.currentThread().interrupt();
				WaitTimeThread.currentThread().interrupt();
				MainControlThread.currentThread().interrupt();
				SearchDeviceService.InitDevice(PlayControl_DlnaActivity.this);
				PlayControl_DlnaActivity.this.finish();

			}
				break;
			case GUI_STOP_NOTIFIER:
			{
				// The bar and duration are reset so the next item starts at 0 and its duration is
				// fetched again.
				seekTimebar.setProgress(0);
				TotalTime = 0;
				// In a folder, hasnext() returning 0 means all items are done: the renderer is
				// stopped on a worker thread and the screen closes.
				if (type.equals("folder"))
				{
					int ret_ver = SendFile2TV_DLNA.hasnext();
					if (ret_ver == 0)
					{
						    Log.v("DlnaPlay", "all media played,exit!!!");
							if (Progressshow.isShowing())
								Progressshow.dismiss();
							Thread.currentThread().interrupt();
							GetPlayStateThread.currentThread().interrupt();
							WaitTimeThread.currentThread().interrupt();
							MainControlThread.currentThread().interrupt();
							// The remote stop call runs off the UI thread, as for a single file.
							new Thread(new Runnable()
							{
								public void run()
								{
									SendFile2TV_DLNA.rmc.stop(renderer_uuid);
								}
							}).start();
							PlayControl_DlnaActivity.this.finish();
							break;
					}
					// Otherwise the next item starts at once through NextPlayThread, with no 1.2 s
					// delay, while the changing dialog shows.
					Progressshow.setMessage(getString(R.string.changing));
					Progressshow.show();
					uiHandler.removeMessages(changeTitle);
					Message m = Message
							.obtain(uiHandler, changeTitle);
					uiHandler.sendMessage(m);
					new NextPlayThread().start();
				} else
				// 执行Exit操作
				{
					// A single file has nothing to follow, so it stops the renderer off the UI
					// thread and closes.
					Log.v("DlnaPlay", "Single File finished");
					if (Progressshow.isShowing())
						Progressshow.dismiss();
					Thread.currentThread().interrupt();
					GetPlayStateThread.currentThread().interrupt();
					WaitTimeThread.currentThread().interrupt();
					MainControlThread.currentThread().interrupt();
					new Thread(new Runnable()
					{
						public void run()
						{
							SendFile2TV_DLNA.rmc.stop(renderer_uuid);
						}
					}).start();
					PlayControl_DlnaActivity.this.finish();
				}

			}
				break;
			// Music shows mm:ss and other media hh:mm:ss; the played time changes only for a
			// positive Curtime, and neither it nor the bar moves during a seek.
			case GUI_THREADING_NOTIFIER:
				if (!media_type.contains("music")){	
					totaltime.setText(timeFormat(TotalTime));  //视频
				
					if (type.equals("file")
							)
						titleview.setText(title);  //标题
					if (!isseeking)
					{
						seekTimebar.setProgress(intCounter);
						if (Curtime > 0)
							playedtime.setText(timeFormat(Curtime));
					}
				}else{
						totaltime.setText(timeFormat_m(TotalTime));
					
						if (type.equals("file"))
							 titleview.setText(title);
						if (!isseeking)
						{
							seekTimebar.setProgress(intCounter);							
							if (Curtime > 0)
								playedtime.setText(timeFormat_m(Curtime));
					}
				}
				
				
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Example: 3725000 ms gives 1 h, 2 min and 5 s, printed 01:02:05; fields under 10 get a
	 * leading zero.
	 */
	private String timeFormat(long time)
	{
		int hour = (int) time / 1000 / 60 / 60;

		int min = (int) time / 1000 / 60 % 60;

		int sec = (int) time / 1000 % 60;
		String str_hour;
		String str_min;
		String str_sec;
		if (hour < 10)
			str_hour = "0" + hour;
		else
			str_hour = hour + "";

		if (min < 10)
			str_min = "0" + min;
		else
			str_min = min + "";
		if (sec < 10)
			str_sec = "0" + sec;
		else
			str_sec = sec + "";

		return str_hour + ":" + str_min + ":" + str_sec;
	}
	/**
	 * Hours are dropped by the modulo: 3725000 ms prints 02:05, so the result is exact only for
	 * items under an hour.
	 */
	private String timeFormat_m(long time)
	{
		int min = (int) time / 1000 / 60 % 60;

		int sec = (int) time / 1000 % 60;
		String str_min;
		String str_sec;	

		if (min < 10)
			str_min = "0" + min;
		else
			str_min = min + "";
		if (sec < 10)
			str_sec = "0" + sec;
		else
			str_sec = sec + "";

		return str_min + ":" + str_sec;
	}
	
	/**
	 * Shows a progress dialog with the given text from its own Looper thread and keeps that Looper
	 * running, so any message to interruptHandle can dismiss the dialog later.
	 */
	class WaitTimeThread extends Thread
	{
		String s;

		public WaitTimeThread(String string)
		{
			this.s = string;
		}

		public void run()
		{
			Looper.prepare();// 必须加上这句
			final ProgressDialog progressDialog = new ProgressDialog(
					PlayControl_DlnaActivity.this);
			progressDialog.setMessage(s);
			progressDialog.show();
			interruptHandle = new Handler()
			{
				public void handleMessage(Message msg)
				{
					progressDialog.dismiss();
				}
			};
			Looper.loop();// 必须加上这句
		}
	}

}
