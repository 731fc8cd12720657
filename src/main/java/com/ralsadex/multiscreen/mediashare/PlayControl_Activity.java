/*
 * Drives playback of one music or movie item on a TV from the phone, acting as a remote control.
 * onCreate reads the item from the intent, sends the play mode to the TV and starts a
 * GetPlayStateThread that polls once a second until the TV reports PLAYING. That event starts
 * MainControlThread, which keeps polling volume, position, duration, name and state, and posts to
 * myMessageHandler to redraw the seek bar and time labels or to advance or close when playback
 * stops. Button, shake and key input go through playNext/playPrev, which ask SendFile2TV whether a
 * neighbouring item exists and then switch on a worker thread through playerHandler. Shared state
 * lives in static fields of this class, MainService and SendFile2TV, and the static Progressshow
 * dialog blocks new switches while it is showing.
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

import com.ralsadex.multiscreen.common.ToastUtil;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.controller.RemoteController;
import com.ralsadex.multiscreen.customdialog.alert;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.music_player.MusicPlayerActivity;
import com.ralsadex.multiscreen.music_player.milist;
import com.ralsadex.multiscreen.privateProtocol.IpMessageConst;
import com.ralsadex.multiscreen.video_player.VideoPlayActivity;

public class PlayControl_Activity extends Activity{
	/**
	 * Codes 1–18 are the what values handled by playerHandler; several of them end in a toast
	 * followed by finish, so each value must stay unique within that handler.
	 */
	private static final int NonextMusic = 15;
	private static final int NoprevMusic = 12;

	private static final int NonextMovie = 16;
	private static final int NoprevMovie = 13;
	private static final int DataPreparing_showplay = 7;
	private static final int NextMoviePreparing_showplay = 6;
	private static final int NextMusicPreparing_showplay = 5;
	private static final int closeplay = 4;
	private static final int NextPicPreparing_showplay = 3;
	private static final int NonextImg = 14;
	private static final int NoprevImg = 11;
	private static final int nextplay = 1;
	private static final int prevplay = 2;
	
	private static final int changeTitle = 8;
	private static final int changeBitmap = 9;
	private static final int showMessage = 10;

	private static final int Play_Mode = 17;
	private static final int SET_PLAYING_FILENAME = 18;

	/**
	 * These three, with NET_ERROR, are handled by myMessageHandler rather than playerHandler, so
	 * they only need to be distinct from each other.
	 */
	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int TV_STOP_NOTIFIER = 0x120;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;

	/**
	 * Shake callback; it is registered on MediaShareActivity's shared detector in onResume and
	 * removed in onPause.
	 */
	ShakeDetector.OnShakeListener listener;
	Vibrator vibrator;
	ShakeDetector mShakeDetector;
	MyPowerManager myPowerManager;
	PowerManager.WakeLock wakeLock;
	long CurPlayPosition;
	/**
	 * Set when the user toggles play/pause. MainControlThread then ignores one poll whose TV state
	 * disagrees with ispause, instead of flipping the icon back before the TV reports the change.
	 */
	boolean ispauseStatusChanged=false;
	/**
	 * Static and shared by every path that shows progress. next_runnable, prev_runnable and tcast
	 * ignore requests while it is showing, so it also acts as a busy flag.
	 */
	private static ProgressDialog Progressshow;


	public static int lay_style=0;
	static Context context= null;
	public static String laystatus = "";
	private RemoteController RemoteContrl;

	private ImageView back_imageview;
	private ImageView tcast_imageview; 
	private ImageView prev_imageview; 
	private ImageView play_imageview; 
	private ImageView next_imageview; 
	private ImageView radom_imageview; 


	private TextView titleview;
	private TextView songer_textView;
	private TextView sendto_TVText;
	private SeekBar seekTimebar;

	private  boolean isFirst= true;

	

	/**
	 * Track length and position. timeFormat divides by 1000, so both are in milliseconds. They are
	 * reset to 0 on each successful switch so the bar does not show the previous track's numbers.
	 */
	public	static long TotalTime=0;
	public static long Curtime=0;

	public static boolean sPlayerExit=false;
	private static final int TIME = 6868;

	String	title= "";
	/**
	 * Either file or folder, as tested in onKeyDown and GUI_STOP_NOTIFIER. Only folder lets a
	 * finished item advance to the next one.
	 */
	String  type=null;
	String  path=null;
	/**
	 * Matched by substring (music, movie, picture, share), except online_movie, which is compared
	 * exactly and has no previous or next item.
	 */
	String  media_type =null;
	String  renderer_uuid;

	boolean ispause=false;
	/**
	 * Seek bar progress in percent, computed by MainControlThread from Curtime and TotalTime.
	 */
	public int intCounter = 0;

	TextView playedtime;
	TextView totaltime;
	ImageButton tvVolumeId;
	Handler interruptHandle;
	private boolean exit_flag=false;
	/**
	 * Ends the listener thread started in onCreate once onDestroy sets it to true.
	 */
	private boolean thead_exitflag=false;
	/**
	 * True while the user drags the seek bar and for 1.5 s after a seek is sent, so polled
	 * positions do not move the thumb in that time.
	 */
	boolean isseeking = false;
	boolean isShouldPlayNext = false;
	boolean prevOrNext = false;
	long seekto =0;
	/**
	 * Loop condition of MainControlThread. It is cleared on destroy, on player exit, on a stop and
	 * on a network error.
	 */
	private boolean start =true;
	/**
	 * Lock object for setThreadExitflag; a zero-length array serves as a cheap monitor.
	 */
	private static byte[] mOnlyOneThread = new byte[0];
	protected static final int NET_ERROR = 263;


	/**
	 * Created on the activity's thread, so the runnables posted here (next_runnable,
	 * prev_runnable, seekRun, dismissDialog) run on the UI thread even when posted from a worker.
	 */
	Handler myhandler =new Handler();

	/**
	 * Worker threads post codes to this handler so that changes to the dialog, title and mode icon
	 * happen on the UI thread.
	 */
	private Handler playerHandler = new Handler(){
		public void handleMessage(Message msg) {
			int what =msg.what;
				switch(what){
				case showMessage:{
					ToastUtil.showMessage(context, context.getString(R.string.PicTooLarge),1000);		
					break;
				}				
				// PlayNext and PlayPrev run on a new thread so the UI thread is not blocked while
				// SendFile2TV does its work.
				case nextplay:{
					new NextPlayThread().start();
					break;
				}
				case prevplay:{
					new PrevPlayThread().start();
					break;
				}
								
				case DataPreparing_showplay:{
					
					Progressshow.setMessage(getString(R.string.tips_DataPreparing));
					Progressshow.show();
					break;
				}
				case  closeplay:{
						if(Progressshow.isShowing()){
							Progressshow.dismiss();
						}
				    break;
				}
				case NextMusicPreparing_showplay:{
					Progressshow.setMessage(getString(R.string.tips_NextMusicPreparing));
					Progressshow.show();
					break;
				}
				case NextMoviePreparing_showplay:{
					Progressshow.setMessage(getString(R.string.tips_NextMoviePreparing));
					Progressshow.show();
					break;
				}
				// arg1 carries mode 0–3 from the listener thread. The mode is stored in
				// MainService.music_play_mode and mirrored in the icon and a toast; values outside
				// 0–3 change nothing.
				case Play_Mode:
				  int value =msg.arg1;  
				  if(value==0){
					    MainService.music_play_mode=0;
						radom_imageview.setImageResource(R.drawable.single_image_bg);
						ToastUtil.showMessage(context,getString(R.string.play_one),1000);
					}else if(value==1){
						MainService.music_play_mode=1;
						radom_imageview.setImageResource(R.drawable.all_image_bg);
						ToastUtil.showMessage(context,getString(R.string.play_all),1000);
					}else if(value==2){
					    MainService.music_play_mode=2;
						radom_imageview.setImageResource(R.drawable.radom_image_bg);
						ToastUtil.showMessage(context,getString(R.string.play_random),1000);
					}else if(value==3){
						MainService.music_play_mode=3;
						radom_imageview.setImageResource(R.drawable.order_image_bg);
						ToastUtil.showMessage(context,getString(R.string.play_order),1000);
					} 			  
					break;
					
				// A null title is replaced by an empty string first, so setText and later equals
				// calls on title do not see null.
				case changeTitle:
					if (SendFile2TV.PlayingTitle == null)
						SendFile2TV.PlayingTitle = "";
					title = SendFile2TV.PlayingTitle;
					titleview.setText(title);
					Log.v("zwh", "message_set_name!===="+title);
					break;

					// Posted every 800 ms by the listener thread. If MainService has no name yet
					// (empty or the text null), PlayingTitle is adopted as that name. Otherwise
					// MainService's name is shown: the two inner branches differ only when the two
					// names are equal, so both show the same text.
					case SET_PLAYING_FILENAME:
						if(MainService.playing_filename.equals("") || MainService.playing_filename.equals("null")){
							MainService.playing_filename = SendFile2TV.PlayingTitle;
							titleview.setText(SendFile2TV.PlayingTitle);
							Log.e("zwh", "MainService.playing_filename2>>"+MainService.playing_filename);
						}else{
							if(!SendFile2TV.PlayingTitle.equals(MainService.playing_filename)){							
							titleview.setText(MainService.playing_filename);
							}else{
								titleview.setText(SendFile2TV.PlayingTitle);
							}
						}
						Log.e("zwh", "MainService.playing_filename1>>"+MainService.playing_filename);
						break;
					
				// There is no neighbouring item in the requested direction. The code tells the
				// user, stops the TV on a worker thread and closes this screen.
				case NonextMusic:
					ToastUtil.showMessage(context, context.getString(R.string.tips_NoNextMusic), 1000);
					new Release_res().start();
					finish();
						break;
					case NoprevMusic:
						ToastUtil.showMessage(context, context.getString(R.string.tips_NoAboveMusic), 1000);
						new Release_res().start();
						finish();
						break;
					case NonextMovie:
						ToastUtil.showMessage(context, context.getString(R.string.tips_NoNextMovie), 1000);
						new Release_res().start();
						finish();
						break;
					case NoprevMovie:
						ToastUtil.showMessage(context, context.getString(R.string.tips_NoAboveMovie), 1000);
						new Release_res().start();
						finish();
						break;
				}
				super.handleMessage(msg);
		}		
	};

	/**
	 * Requires intent extras uuid, name, type, path and media_type; media_type is used below
	 * without a null check.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_control);

		// Cleared so the title logic falls back to this item's name until the TV reports one.
		MainService.playing_filename = "";
		thead_exitflag=false;
		context=this;
		// Play_style carries a request from elsewhere: 1 for previous, 2 for next. Starting at 0
		// means no switch is pending.
		MainService.Play_style=0;


		//init View
		back_imageview = (ImageView) findViewById(R.id.back_imageview);
		radom_imageview = (ImageView) findViewById(R.id.radom_imageview);
		tcast_imageview = (ImageView) findViewById(R.id.tcast);
		prev_imageview = (ImageView) findViewById(R.id.prev);
		play_imageview = (ImageView) findViewById(R.id.play);
		next_imageview = (ImageView) findViewById(R.id.next);
		titleview = (TextView) findViewById(R.id.file_name);
		songer_textView = (TextView) findViewById(R.id.songer_name);
		sendto_TVText = (TextView) findViewById(R.id.sendto_TV);
		totaltime = (TextView) findViewById(R.id.total_time);
		playedtime = (TextView) findViewById(R.id.current_time);
		seekTimebar = (SeekBar) findViewById(R.id.seekBar1);


		RemoteContrl =MainService.rmc;

		// A new dialog is created for each activity but held in a static field, so the newest
		// instance replaces the previous one.
		Progressshow = new ProgressDialog(this);
		Progressshow.setCanceledOnTouchOutside(false);

		Bundle bundle=this.getIntent().getExtras();

		renderer_uuid =  bundle.getString("uuid");
		title =  bundle.getString("name");
		type = bundle.getString("type");  
		path = bundle.getString("path");  
		media_type = bundle.getString("media_type");  

		// Full path of the item. For example, path /sdcard/Music and name a.mp3 give
		// /sdcard/Music/a.mp3; tcast matches music list entries against this path.
		SendFile2TV.PicPath=path+"/"+title;
		SendFile2TV.PlayingTitle = title;

		// Music shows mm:ss and the mode button, while movie shows hh:mm:ss and hides the button.
		// Any other media_type leaves the layout defaults.
		if(media_type.contains("music")){
			radom_imageview.setVisibility(View.VISIBLE);
			totaltime.setText("00:00");
			playedtime.setText("00:00");
			songer_textView.setText(R.string.music);
			sendto_TVText.setText(getString(R.string.music)+" "+getString(R.string.remote_playonTV));
		}else if(media_type.contains("movie")){
			radom_imageview.setVisibility(View.GONE);
			totaltime.setText("00:00:00");
			playedtime.setText("00:00:00");
			songer_textView.setText(R.string.movie);
			sendto_TVText.setText(getString(R.string.movie)+" "+getString(R.string.remote_playonTV));
		}
		
		// command 182 tells the TV the current play mode
		if(MainService.music_play_mode==0){
			radom_imageview.setImageResource(R.drawable.single_image_bg);
			MainService.sendCommand(IpMessageConst.MEDIA_SET_MUSIC_PLAY_MODE, "0");
		}else if(MainService.music_play_mode==1){
			radom_imageview.setImageResource(R.drawable.all_image_bg);
			MainService.sendCommand(IpMessageConst.MEDIA_SET_MUSIC_PLAY_MODE, "1");
		}else if(MainService.music_play_mode==2){
			radom_imageview.setImageResource(R.drawable.radom_image_bg);
			MainService.sendCommand(IpMessageConst.MEDIA_SET_MUSIC_PLAY_MODE, "2");
		}else{
			radom_imageview.setImageResource(R.drawable.order_image_bg);
			MainService.sendCommand(IpMessageConst.MEDIA_SET_MUSIC_PLAY_MODE, "3");
		}
		//judge if every file send success,then control the video
		Message m = Message.obtain(playerHandler,
				DataPreparing_showplay);
		// The loading dialog goes up first, then GetPlayStateThread(1, 30) polls the TV for up to
		// 30 seconds. With time 30 it closes the dialog at i = 27 and gives up with a stop and a
		// timeout toast at i = 29, unless PLAYING arrives first.
		playerHandler.sendMessage(m);
			showWarning(1,30);

		seekTimebar.setIndeterminate(false);
		seekTimebar.setVisibility(View.VISIBLE);
		// A maximum of 100 makes progress a percentage, matching intCounter and the seekto
		// formula.
		seekTimebar.setMax(100);
		seekTimebar.setProgress(0);

		vibrator = (Vibrator) getApplication()
				.getSystemService(Context.VIBRATOR_SERVICE);
		// The wake lock is taken in onResume and released in onPause.
		myPowerManager = new MyPowerManager(this);
		init();
		// Listener thread that acts every 800 ms on requests left in MainService. Play_style 1 or
		// 2 triggers playPrev or playNext and is reset to 0. Music_Play_Style 0–3 is forwarded as
		// a Play_Mode message and reset to -1, so each request is handled once. The thread then
		// asks the UI for a title refresh and keeps running until onDestroy sets thead_exitflag.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(!thead_exitflag){
					if(MainService.Play_style == 1){
						playPrev();
						Log.v("zwh1", "TV play===>the prev");
						MainService.Play_style =0;
					}
					else if(MainService.Play_style == 2){
						playNext();	
						Log.v("zwh1", "TV play===>the next");
						MainService.Play_style =0;
					}
					if (MainService.Music_Play_Style ==0) {
						Message msg = playerHandler.obtainMessage();
						msg.arg1 = 0;
						msg.what = Play_Mode;
						playerHandler.sendMessage(msg);
						MainService.music_play_mode = 0;
						MainService.Music_Play_Style=-1;
					}
					else if(MainService.Music_Play_Style==1) {
						Message msg = playerHandler.obtainMessage();
						msg.arg1 = 1;
						msg.what = Play_Mode;
						playerHandler.sendMessage(msg);
						MainService.Music_Play_Style=-1;
						MainService.music_play_mode = 1;
					}
					else if(MainService.Music_Play_Style==2) {
						Message msg = playerHandler.obtainMessage();
						msg.arg1 = 2;
						msg.what = Play_Mode;
						playerHandler.sendMessage(msg);
						MainService.Music_Play_Style=-1;
						MainService.music_play_mode = 2;
					}
					else if(MainService.Music_Play_Style==3) {
						Message msg = playerHandler.obtainMessage();
						msg.arg1 = 3;
						msg.what = Play_Mode;
						playerHandler.sendMessage(msg);
						MainService.Music_Play_Style=-1;
						MainService.music_play_mode = 3;
					}
					
					
					//UI线程，显示播放文件名
					try {
						Thread.sleep(800);
						Message msg = playerHandler.obtainMessage();
						msg.what = SET_PLAYING_FILENAME;
						playerHandler.sendMessage(msg);
						Log.v("zwh1", "listen thread is alive");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}


	/**
	 * Wires all input handlers and the shake listener; onCreate calls it once, after the views are
	 * found.
	 */
	public void init() {
		listener = new ShakeDetector.OnShakeListener() {
			// When direction is true the shake goes back one item. Otherwise it goes forward, and
			// vibrates for 300 ms when playNext did not return 1 (no next item, or an online
			// movie).
			public void onShake(boolean direction) {
					if (direction) {
						playPrev();
						Log.v("zwh", "Shake Detected===>the next");
					} else {
						if(playNext()!=1){
							vibrator.vibrate(300);
						}
						Log.v("zwh", "Shake Detected===> the prev");
					}
				}
		};
		// The icon shows the action the button will take: stop while playing, play while paused.
		if (ispause == false) {
			play_imageview.setImageResource(R.drawable.stop_image_bg);
		} else {
			play_imageview.setImageResource(R.drawable.play_image_bg);
		}
		titleview.setText(title);

		back_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Release_res().start();
				finish();
			}
		});

		// Moves playback back to the phone, but only when no progress dialog is up. For music it
		// looks up the list entry whose path equals SendFile2TV.PicPath and passes that entry, the
		// whole list and Curtime to MusicPlayerActivity; if nothing matches, serial is null. If
		// the list is missing or empty, no player starts, but this screen still stops the TV and
		// closes.
		tcast_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!Progressshow.isShowing()){
					if(media_type.contains("music")){

						if (MediaShareActivity.sml!=null &&MediaShareActivity.sml.getMilist().size()>0) {
							milist m_milist = null;
							for (milist mt : MediaShareActivity.sml.getMilist()) {
								Log.v("zwh", "mt.getMusicpath>>>"+mt.getMusicpath()+">>"+SendFile2TV.PicPath);
								if (mt.getMusicpath().equals(SendFile2TV.PicPath)) {
									Log.e("zwh", "mt.getMusicpath1>>>"+mt.getMusicpath()+">>"+SendFile2TV.PicPath);
									m_milist = mt;
									break;
								}
							}
							Intent intent = new Intent(PlayControl_Activity.this,MusicPlayerActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							Bundle bundle = new Bundle();
							bundle.putSerializable("serial",m_milist);
							bundle.putSerializable("allserial",MediaShareActivity.sml);
							bundle.putBoolean("isSendState",false);
							bundle.putDouble("currenttime", Curtime);
							intent.putExtras(bundle);
							startActivity(intent);
						}
						new Release_res().start();
						finish();
						// Reset after the bundle has copied the value, so the next item here
						// starts from 0.
						Curtime=0;
					}else if(media_type.contains("movie")){
						
						Intent intent = new Intent();
						intent.setClass(PlayControl_Activity.this, VideoPlayActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						// For a movie, the code passes the path, the title, the full file and name
						// lists and the current position, with isSendState set to false.
						intent.putExtra("path", SendFile2TV.PicPath);
						intent.putExtra("name", SendFile2TV.PlayingTitle);
						intent.putStringArrayListExtra("alllist", MediaShareActivity.totalFile);
						intent.putStringArrayListExtra("allname", MediaShareActivity.totalFileName);
						intent.putExtra("currenttime", Curtime);
						intent.putExtra("isSendState", false);
						startActivity(intent);
						new Release_res().start();
						finish();
						Curtime=0;
						Log.v("video", "Curtime>>"+Curtime);
					}
				}
			}
		});

		// Same flow as playPrev, except that the title is refreshed here before the check and the
		// online-movie toast is shown directly.
		prev_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					MainService.playing_filename = "";
					if(media_type.equals("online_movie")){
						ToastUtil.showMessage(context, getString(R.string.tips_NoAboveMovie),1000);
					}else{

						// Drops any switch still queued, so only the latest press is acted on.
						myhandler.removeCallbacks(prev_runnable);
						myhandler.removeCallbacks(next_runnable);
					
						// 1 means a previous item exists in this play mode. Any other value takes
						// the no-previous path, which closes the screen for music and movie.
						int ret1=SendFile2TV.hasprev(MainService.music_play_mode,media_type);
						
						titleview.setText(SendFile2TV.PlayingTitle);
						if(ret1==1){
							playerHandler.removeMessages(changeTitle);
							Message m = Message.obtain(playerHandler,
									changeTitle);
							playerHandler.sendMessage(m);
							
							if(media_type.contains("picture")){
								playerHandler.removeMessages(changeBitmap);
								m = Message.obtain(playerHandler,
										changeBitmap);
								playerHandler.sendMessage(m);
							}
							// Posted rather than run inline, so it runs after the changeTitle
							// message queued above on the same main looper.
							myhandler.postDelayed(prev_runnable, 0);
						
						}else{
							if(media_type.contains("picture")){
								playerHandler.removeMessages(NoprevImg);
								Message m = Message.obtain(playerHandler,
										NoprevImg);
								playerHandler.sendMessage(m);
							}
							if(media_type.contains("music")){
								playerHandler.removeMessages(NoprevMusic);
								Message m = Message.obtain(playerHandler,
										NoprevMusic);
								playerHandler.sendMessage(m);
							}
							if(media_type.contains("movie")){
								playerHandler.removeMessages(NoprevMovie);
								Message m = Message.obtain(playerHandler,
										NoprevMovie);
								playerHandler.sendMessage(m);
							}

						}
					}
			}
		});

		// Mirror of the previous button, going forward with hasnext and next_runnable.
		next_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					MainService.playing_filename = "";
					if(media_type.equals("online_movie")){
						ToastUtil.showMessage(context, getString(R.string.tips_NoNextMovie),1000);
					}else{
						
						myhandler.removeCallbacks(prev_runnable);
						myhandler.removeCallbacks(next_runnable);
						
						int ret1=SendFile2TV.hasnext(MainService.music_play_mode,media_type);
						
						titleview.setText(SendFile2TV.PlayingTitle);
						if(ret1==1){
							playerHandler.removeMessages(changeTitle);
							Message m = Message.obtain(playerHandler,
									changeTitle);
							playerHandler.sendMessage(m);
							
							if(media_type.contains("picture")){
								playerHandler.removeMessages(changeBitmap);
								m = Message.obtain(playerHandler,
										changeBitmap);
								playerHandler.sendMessage(m);
							}
							myhandler.postDelayed(next_runnable, 0);
							
						}else{
							if(media_type.contains("picture")){
								playerHandler.removeMessages(NonextImg);
								Message m = Message.obtain(playerHandler,
										NonextImg);
								playerHandler.sendMessage(m);
							}
							if(media_type.contains("music")){
								playerHandler.removeMessages(NonextMusic);
								Message m = Message.obtain(playerHandler,
										NonextMusic);
								playerHandler.sendMessage(m);
							}
							if(media_type.contains("movie")){
								playerHandler.removeMessages(NonextMovie);
								Message m = Message.obtain(playerHandler,
										NonextMovie);
								playerHandler.sendMessage(m);
							}

						}

					}

			}
		});

		// Toggles ispause and updates the icon before the TV confirms. ispauseStatusChanged lets
		// MainControlThread tolerate one stale poll, and a status request is sent at once.
		play_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// 135 pauses and 134 resumes playback on the TV
				if (ispause == false) {
					MainService.sendCommand(IpMessageConst.MEDIA_pause, "");
					play_imageview.setImageResource(R.drawable.play_image_bg);
					ispause = true;
				} else {
					MainService.sendCommand(IpMessageConst.MEDIA_play, "");
					play_imageview
							.setImageResource(R.drawable.stop_image_bg);
					ispause = false;
				}
				ispauseStatusChanged = true;
				MainService.sendCommand(IpMessageConst.MEDIA_getPlayStatus, "");
			}
		});

		// Cycles the play mode 0→1→2→3→0; the modulo wraps 3 + 1 = 4 back to 0. The new mode is
		// shown and sent to the TV.
		radom_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainService.music_play_mode++;
				MainService.music_play_mode=MainService.music_play_mode%4;
				if(MainService.music_play_mode==0){
					radom_imageview.setImageResource(R.drawable.single_image_bg);
					ToastUtil.showMessage(context,getString(R.string.play_one),1000);
					MainService.sendCommand(IpMessageConst.MEDIA_SET_MUSIC_PLAY_MODE, "0");
				}else if(MainService.music_play_mode==1){
					radom_imageview.setImageResource(R.drawable.all_image_bg);
					ToastUtil.showMessage(context,getString(R.string.play_all),1000);
					MainService.sendCommand(IpMessageConst.MEDIA_SET_MUSIC_PLAY_MODE, "1");
				}else if(MainService.music_play_mode==2){
					radom_imageview.setImageResource(R.drawable.radom_image_bg);
					ToastUtil.showMessage(context,getString(R.string.play_random),1000);
					MainService.sendCommand(IpMessageConst.MEDIA_SET_MUSIC_PLAY_MODE, "2");
				}else{
					radom_imageview.setImageResource(R.drawable.order_image_bg);
					ToastUtil.showMessage(context,getString(R.string.play_order),1000);
					MainService.sendCommand(IpMessageConst.MEDIA_SET_MUSIC_PLAY_MODE, "3");
				}
			}
		});

		seekBarListener= new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {			

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isseeking =true;
			}

			// Converts the thumb position to a time with seekto = TotalTime * pos / 100; for
			// example, 200000 ms at 25 gives 50000. At 100 or more it seeks to the end and drops
			// the caching dialog at once. Otherwise the dialog stays until dismissDialog runs
			// after the seek.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

					Progressshow.setMessage(getString(R.string.tips_DataCaching));
					Progressshow.show();
					int pos = seekTimebar.getProgress();
					seekto = TotalTime * pos / 100;
					if (pos >= 100) {
						seekto = TotalTime;
						Progressshow.dismiss();		
						myhandler.post(seekRun);
					} else {
						myhandler.post(seekRun);
					}

			}
		};

		seekTimebar.setOnSeekBarChangeListener(seekBarListener);

	}

	/**
	 * Shows the switching dialog and queues nextplay. It does nothing if a dialog is already up,
	 * so a second press during a switch is lost rather than queued.
	 */
	private Runnable next_runnable=new Runnable() {
		
		@Override
		public void run() {
			if(!Progressshow.isShowing()){
				Progressshow.setMessage(getString(R.string.changing));
				Progressshow.show();
				playerHandler.removeMessages(nextplay);
				Message m = Message.obtain(playerHandler,nextplay);
				playerHandler.sendMessage(m);
			}
			
		}
	};
	private Runnable prev_runnable=new Runnable() {
		
		@Override
		public void run() {
			if(!Progressshow.isShowing()){
				Progressshow.setMessage(getString(R.string.changing));
				Progressshow.show();
				playerHandler.removeMessages(prevplay);
				Message m = Message.obtain(playerHandler,prevplay);
				playerHandler.sendMessage(m);
			}
		}
	};
	
	/**
	 * Formats milliseconds as hh:mm:ss with two-digit padding; for example, 3723000 gives
	 * 01:02:03. More than 99 hours prints more digits.
	 */
	private String timeFormat(long time) {
		int hour = (int) time / 1000 / 60 / 60;
		int min = (int) time / 1000 / 60 % 60;
		int sec = (int) time / 1000 % 60;

		String str_hour, str_min, str_sec;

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
	 * Same as timeFormat without the hour field. Minutes wrap at 60, so 3723000 ms shows 02:03.
	 */
	private String timeFormat_m(long time) {
		int min = (int) time / 1000 / 60 % 60;
		int sec = (int) time / 1000 % 60;

		String str_min, str_sec;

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

	SeekBar.OnSeekBarChangeListener seekBarListener;

	
	/**
	 * Stop-and-leave sequence, run on its own thread by the back button, the alert handler, the
	 * no-neighbour messages, TV_STOP_NOTIFIER and a lost connection. It closes the dialog, stops
	 * the TV and ends image autoplay.
	 */
	class Release_res extends Thread{
		public Release_res(){
			
					}
		public void run(){
			Log.v("zwh", "Exit by Release_res thread");
			type = "file";
			isPlayingImg=false;
			if(Progressshow.isShowing()){
				Progressshow.dismiss();
			}
			// 129 stops playback on the TV
			MainService.sendCommand(IpMessageConst.MEDIA_stop, "");
			Thread.currentThread().interrupt();
			setThreadExitflag(false);
			autoPlayImageThread.currentThread().interrupt();
			GetPlayStateThread.currentThread().interrupt();
			WaitTimeThread.currentThread().interrupt();
			MainControlThread.currentThread().interrupt();
			// Also closes shareActivity.share when either type string contains share.
			if (type.contains("share")
					|| media_type.contains("share")) {
				shareActivity.share.finish();
			}
		}
	}
	
	/**
	 * Both flags stop polling loops: start ends MainControlThread and thead_exitflag ends the
	 * listener thread. Each loop exits at its next check, up to about a second later.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(Progressshow.isShowing()){
			Progressshow.dismiss();
		}

		vibrator.cancel();

				
		start = false;
		thead_exitflag=true;
	}
	
	/**
	 * Shake input and the wake lock apply only while the screen is visible. The detector belongs
	 * to MediaShareActivity, so only this listener is removed from it.
	 */
	protected void onPause() {
		super.onPause();
		if (myPowerManager != null) {
			myPowerManager.releaseWakeLock();
		}

		if(MediaShareActivity.mShakeDetector!=null)
			MediaShareActivity.mShakeDetector.unregisterOnShakeListener(listener);
		
	}

	/**
	 * The mode button is hidden when the TV reported no version info; otherwise its visibility
	 * follows media_type.
	 */
	protected void onResume() {

		if(MediaShareActivity.mShakeDetector!=null)
			MediaShareActivity.mShakeDetector.registerOnShakeListener(listener);
		myPowerManager.acquireWakeLock();

			Log.w("shareIP", SearchDeviceService.tvVersionInfo);
			if(SearchDeviceService.tvVersionInfo.equals("")||SearchDeviceService.tvVersionInfo==null){
				radom_imageview.setVisibility(View.GONE);
			}else{

				if(media_type.contains("music")){
					radom_imageview.setVisibility(View.VISIBLE);
				}else if(media_type.contains("movie")){
					radom_imageview.setVisibility(View.GONE);
				}

			}
		super.onResume();

	}


	/**
	 * Back (first press only, repeat count 0) stops playback and closes the screen. For file or
	 * folder music and movie, volume keys are forwarded to the TV while no dialog is showing, and
	 * returning true keeps the phone's own volume unchanged. Every other key goes to default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean state = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Log.v("zwh", "Back Button is clicked");
			new Release_res().start();
			finish();
			state = true;
		} else {
			if ((type.equals("file") ||type.equals("folder"))&&(media_type.contains("music") || media_type.contains("movie"))){
				if(!Progressshow.isShowing()){
					// volume keys are forwarded to the TV as key indexes 22 (down) and 21 (up)
					if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
						Log.v("zwh", "======KEYCODE_VOLUME_Down======>>>");
						setKeyActionDown(String.valueOf(IpMessageConst.TR_KEY_VOL_DOWN));

						state = true;
					} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
						Log.v("zwh", "======KEYCODE_VOLUME_UP======>>>");
						setKeyActionDown(String.valueOf(IpMessageConst.TR_KEY_VOL_UP));
						state = true;
					}else{
						state = super.onKeyDown(keyCode, event);
					} 
			}else{
				state = super.onKeyDown(keyCode, event);
			
			}
			}else{
				state = super.onKeyDown(keyCode, event);
			
			}
		}
		return state;
	}


	/**
	 * Checks the link first. When disconnected, it reinitialises device search and asks the user
	 * through alertHandler instead of sending the key.
	 */
	private void setKeyActionDown(final String keyCode) {


			SearchDeviceService.GetDeviceUuidID();
		    boolean state = SearchDeviceService.GetDeviceConnectState();

			if (!state) {
				
				SearchDeviceService.InitDevice(this);
				alert at = new alert(this, alertHandler,
						getString(R.string.warmTips),
						getString(R.string.tips_DisConnectTV), 1, 2);

				at.show();
			}else{
				MainService.sendCommand(IpMessageConst.KEY, keyCode);

			}

	
	}


	/**
	 * Results from the disconnect alert: 1 opens the connection setup screen before leaving, and 2
	 * just leaves. Both stop the TV through Release_res.
	 */
	Handler alertHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 1:{
				Intent intent = new Intent();
				intent.setClass(PlayControl_Activity.this,
						ConnectSetupActivity.class);
				startActivity(intent);
				
				new Release_res().start();
				finish();
				break;
			}

			case 2:	
				new Release_res().start();
				finish();
				break;
			}
			super.handleMessage(msg);

		}

	};

	/**
	 * Watchdog for startup and switches. stateType 0 waits time seconds and closes the dialog.
	 * stateType 1 asks for the state every second and ends on player exit, on PLAYING or on
	 * timeout. Looper.loop is reached only if neither branch returned.
	 */
	class GetPlayStateThread extends Thread {
		int state, time;

		public GetPlayStateThread(int stateType, int waitTime) {
			state = stateType;
			time = waitTime;

		}

		@Override
		public void run() {
			Looper.prepare();
			if (state == 0) {
				for (int i = 0; i < time; i++) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				playerHandler.removeMessages(closeplay);
				Message m = Message.obtain(playerHandler, closeplay);
				playerHandler.sendMessage(m);

				return;
			} else if (state == 1) {
				
				// Cleared first so an exit flag left over from an earlier item does not end this
				// wait at once.
				MainService.isPlayerExit = false;
				for (int i = 0; i <= time; i++) {

					MainService.sendCommand(IpMessageConst.MEDIA_getPlayState,
							"");
					MainService.sendCommand(IpMessageConst.MEDIA_getPlayStatus, "");
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					Log.w("zwh", "IpMessageConst.MEDIA_getPlayState>>>>>>" + MainService.play_status);
					if (MainService.isPlayerExit ) {
						Log.v("zwh", "isPlayerExit");
						// Clearing start also stops any running MainControlThread, and the screen
						// then closes.
						start = false;
						if(Progressshow.isShowing()){
							Progressshow.dismiss();
						}
						Thread.currentThread().interrupt();
						currentThread().interrupt();
						WaitTimeThread.currentThread().interrupt();
						MainControlThread.currentThread().interrupt();
						if (type.contains("share")
								|| media_type.contains("share")) {
							shareActivity.share.finish();
						}
						finish();
						return;
					}
					// PLAYING closes the dialog and, the first time, starts MainControlThread.
					// isFirst then keeps later switches from starting a second poller.
					if (MainService.play_status.equals("PLAYING")) {
						playerHandler.removeMessages(closeplay);
						Message m = Message.obtain(playerHandler, closeplay);
						playerHandler.sendMessage(m);
						Log.v("zwh", "close loading dialog");
						if(isFirst || !MainControlThread.currentThread().isAlive()){
							new MainControlThread().start();
	                        isFirst =false;
						}
						return;
					} else {
						// With time 25, the dialog closes at i = 22 and the timeout fires at i =
						// 24, one step before the loop bound.
						if (i == (time - 3)) {
							playerHandler.removeMessages(closeplay);
							Message m = Message.obtain(playerHandler, closeplay);
							playerHandler.sendMessage(m);
						}
						else if (i == (time - 1)) {
							MainService.sendCommand(IpMessageConst.MEDIA_stop, "");
							ShowMessage(getApplicationContext().getString(R.string.time_out));
							Log.v("zwh", "time out,stop");
							if (type.contains("share")
									|| media_type.contains("share")) {
								shareActivity.share.finish();
							}
							finish();
							return;
						}
					}
				}
			}
			Looper.loop();
		}
	}

	/**
	 * type selects the GetPlayStateThread mode, and time is in seconds.
	 */
	private void showWarning(int type, int time) {
		new GetPlayStateThread(type, time).start();

	}

	/**
	 * Shows a ProgressDialog on its own looper thread; interruptHandle, bound to that looper,
	 * dismisses it.
	 */
	class WaitTimeThread extends Thread {
		String s;

		public WaitTimeThread(String message) {
			s = message;
		}

		@Override
		public void run() {
			Looper.prepare();
			final ProgressDialog progressDialog = new ProgressDialog(
					PlayControl_Activity.this);
			progressDialog.setMessage(s);
			progressDialog.show();

			interruptHandle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					progressDialog.dismiss();
				}
			};

			Looper.loop();

		}
	}

	/**
	 * Blocks the caller for time ms while the dialog shows. The new thread assigns
	 * interruptHandle, so this relies on that thread having run before the sleep ends.
	 */
	private void SleepTime(int time, String string) {
		new WaitTimeThread(string).start();
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		interruptHandle.sendEmptyMessage(0);

	}

	/**
	 * Runs on the UI thread through myhandler. isseeking stays true for 1.5 s after the seek,
	 * until dismissDialog clears it together with the dialog.
	 */
	private Runnable seekRun = new Runnable() {
		public void run() {

			// 132 seeks the TV player to the given position
			MainService.sendCommand(IpMessageConst.MEDIA_seek, String
					.valueOf(seekto));
			myhandler.postDelayed(dismissDialog, 1500);
		}
	};

	private Runnable dismissDialog = new Runnable() {
		public void run() {
			isseeking = false;
			playerHandler.removeMessages(closeplay);
			Message m = Message.obtain(playerHandler, closeplay);
			playerHandler.sendMessage(m);
		}
	};

	/**
	 * Return codes from SendFile2TV.PlayNext: 1 started the next item, -1 shows the PicTooLarge
	 * toast and -2 the file_error toast, and both failures close the dialog. On success the
	 * counters reset and a 25-second GetPlayStateThread waits for PLAYING, which closes the
	 * dialog.
	 */
	class NextPlayThread extends Thread {
		public void run() {

			int ret = SendFile2TV.PlayNext(media_type);

			if (1 == ret) {
				isShouldPlayNext = true;
				prevOrNext = false;

				// Pictures close the dialog at once but still wait for PLAYING before polling
				// starts.
				if(media_type.contains("picture")){
					playerHandler.removeMessages(closeplay);
					Message m1 = Message.obtain(playerHandler, closeplay);
					playerHandler.sendMessage(m1);

					showWarning(1,25);
				}
				// Zeroing the shared times stops GUI_THREADING_NOTIFIER from drawing the previous
				// track's length until the new duration arrives.
				if(media_type.contains("music")){

					intCounter =0;
					TotalTime =0;
					Curtime =0;
					
					showWarning(1,25);
				}

				if(media_type.contains("movie")){

					intCounter =0;
					TotalTime =0;
					Curtime =0;

					showWarning(1,25);
				}
			}

			if (-1 == ret) {

				playerHandler.removeMessages(closeplay);
				Message m1 = Message.obtain(playerHandler, closeplay);
				playerHandler.sendMessage(m1);
				playerHandler.removeMessages(showMessage);
				Message m = Message.obtain(playerHandler,
						showMessage);
				playerHandler.sendMessage(m);
			}

			if (-2 == ret) {
				playerHandler.removeMessages(closeplay);
				Message m1 = Message.obtain(playerHandler, closeplay);
				playerHandler.sendMessage(m1);
				
				// ToastUtil shows the toast on the main thread, so this thread ends here.
				ToastUtil.showMessage(context, getApplicationContext().getString(R.string.file_error),1000);
			}

		}
	}

	/**
	 * Same as NextPlayThread, but using SendFile2TV.PlayPrev.
	 */
	private class PrevPlayThread extends Thread {
		public void run() {

			int ret = SendFile2TV.PlayPrev(media_type);

			if (1 == ret) {
				isShouldPlayNext = true;
				prevOrNext = false;
				
				if(media_type.contains("picture")){
					playerHandler.removeMessages(closeplay);
					Message m1 = Message.obtain(playerHandler, closeplay);
					playerHandler.sendMessage(m1);

					showWarning(1,25);
				}
				if(media_type.contains("music")){

					intCounter =0;
					TotalTime =0;
					Curtime =0;
					
					showWarning(1,25);
					
				}
				
				if(media_type.contains("movie")){

					intCounter =0;
					TotalTime =0;
					Curtime =0;
					
					showWarning(1,25);

				}

			}
			if (-1 == ret) {

				playerHandler.removeMessages(closeplay);
				Message m1 = Message.obtain(playerHandler, closeplay);
				playerHandler.sendMessage(m1);
				playerHandler.removeMessages(showMessage);

				Message m = Message.obtain(playerHandler,
						showMessage);
				playerHandler.sendMessage(m);
			}
			if (-2 == ret) {
				playerHandler.removeMessages(closeplay);
				Message m1 = Message.obtain(playerHandler, closeplay);
				playerHandler.sendMessage(m1);
				
				ToastUtil.showMessage(context, getApplicationContext().getString(R.string.file_error),1000);
			}

		}
	}

	 /**
	  * Poller that runs once a second, started after PLAYING is confirmed, for as long as start is
	  * true. Each pass requests the volume, the duration and name when playing, then the position
	  * and state, and reacts to the statuses that earlier replies left in MainService.
	  */
	 class MainControlThread extends Thread{
		String CurrentTransportActions =null;
		boolean stopNotified = false;

		public MainControlThread() {
		}

		public void run() {
			while (start) {
				
				MainService.sendCommand(IpMessageConst.MEDIA_getVolume,
						"");
				
				// Keeps ispause in step when the TV pauses or resumes on its own. Right after a
				// local toggle, the first disagreeing poll only clears ispauseStatusChanged.
				if(MainService.play_status.equals("PAUSED_PLAYBACK") && (ispause==false)){
					if(ispauseStatusChanged){
						ispauseStatusChanged = !ispauseStatusChanged;
					}else {
						ispause = true;
						runOnUiThread(new Runnable() {
							public void run() {
								play_imageview.setImageResource(R.drawable.play_image_bg);
							}
						});
					}
				}
				if(MainService.play_status.equals("PLAYING") && (ispause==true)){
					if(ispauseStatusChanged){
						ispauseStatusChanged = !ispauseStatusChanged;
					}else {
						ispause = false;
						runOnUiThread(new Runnable() {
							public void run() {
								play_imageview.setImageResource(R.drawable.stop_image_bg);
							}
						});
					}
				}

					try {
						if(!media_type.contains("picture")){
							if(MainService.play_status.equals("PLAYING")){								
								MainService.sendCommand(IpMessageConst.MEDIA_getMediaDuration, "");
								MainService.sendCommand(IpMessageConst.GET_PLAYING_NAME,"");
								Log.v("zwh", "send>>IpMessageConst.GET_PLAYING_NAME");
							}						
							if(!media_type.contains("picture")){
								MainService.sendCommand(IpMessageConst.MEDIA_getCurPlayPosition, "");
								// Percent of the track played; for example, Curtime 30000 of
								// TotalTime 120000 gives 25. The step is skipped unless both
								// values are positive, which avoids a division by zero and keeps
								// the previous value.
								if(TotalTime>0 &&Curtime>0){	
									intCounter=(int)(Curtime * 100 / TotalTime);
								}
								if(Curtime==0){
								Log.v("zwh", "curTime==0");
								}
							}		
						}
						// State and status are requested on every pass, including for pictures, so
						// stop and exit detection covers them too.
						MainService.sendCommand(IpMessageConst.MEDIA_getPlayState, "");
						MainService.sendCommand(IpMessageConst.MEDIA_getPlayStatus, "");

						if(CurrentTransportActions !=null && CurrentTransportActions.equals("STOP")){
							Message m = new Message();
							setThreadExitflag(false);
							m.what = TV_STOP_NOTIFIER;
							Log.v("zwh", "CURTRANSACTION_STOP");
							myMessageHandler.sendMessage(m);

							return;
						}

						// The TV reported that its player closed. The code stops polling, ends
						// image autoplay and closes the screen.
						if (MainService.isPlayerExit) {

							Log.v("zwh", "isPlayerExit");

							start = false;
							type = "file";
							isPlayingImg=false;
							if(Progressshow.isShowing()){
								Progressshow.dismiss();
							}

							Thread.currentThread().interrupt();
							setThreadExitflag(false);
							autoPlayImageThread.currentThread().interrupt();
							GetPlayStateThread.currentThread().interrupt();
							WaitTimeThread.currentThread().interrupt();
							currentThread().interrupt();

							if (type.contains("share")
									|| media_type.contains("share")) {
								shareActivity.share.finish();
							}

							finish();
						}
						// STOPPED hands over to GUI_STOP_NOTIFIER, which either moves to the next
						// folder item or closes the screen. It is sent once per stop: polls that
						// still see STOPPED before the next item plays send nothing more.
						if (MainService.play_status.equals("STOPPED") ) {
							if (!stopNotified) {
								stopNotified = true;
								setThreadExitflag(false);
								Log.v("zwh", "OPERATION_STATE_STOPPED");
								Message m = new Message();
								m.what = GUI_STOP_NOTIFIER;
								myMessageHandler.sendMessage(m);
							}
						} else if (MainService.play_status.equals("PLAYING")) {
							stopNotified = false;
						}
						// Any status other than ERROR_OCCURRED asks the UI to redraw times and
						// progress, except for pictures, which have no timeline.
						if (!MainService.play_status.equals("ERROR_OCCURRED")) {
							if(!media_type.contains("picture")){
								Message m = new Message();
								m.what = GUI_THREADING_NOTIFIER;
								myMessageHandler.sendMessage(m);
							}
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				// ShowMessage posts the toast to the main thread; the polling loop ends after a
				// disconnect.
				if(!SearchDeviceService.GetDeviceConnectState()){
						Log.v("zwh", "upnp or net error!");
						ShowMessage(getString(R.string.net_err));
						new Release_res().start();
						finish();
						break;
					}
			}
		}
	}

	private void ShowMessage(String s) {
		ToastUtil.showMessage(context, s,1000);
	}

	
	/**
	 * Handler on the UI thread for notices from MainControlThread.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TV_STOP_NOTIFIER:
				Log.v("zwh", "TV_STOP_NOTIFIER");
				new Release_res().start();
				finish();
				break;
			// End of an item. In a folder, hasnext decides: 0 stops the TV and closes, and any
			// other value switches to the next item. A single file always stops and closes.
			case GUI_STOP_NOTIFIER:
				seekTimebar.setProgress(0);
				if (type.equals("folder")) {
					int ret_ver=SendFile2TV.hasnext(MainService.music_play_mode, media_type);
					if(ret_ver==0){
						Log.v("zwh", "all media played,exit!!!");
						if(Progressshow.isShowing()){
							Progressshow.dismiss();
						}
						Thread.currentThread().interrupt();
						GetPlayStateThread.currentThread().interrupt();
						WaitTimeThread.currentThread().interrupt();
						start = false;
						MainControlThread.currentThread().interrupt();
						MainService.sendCommand(IpMessageConst.MEDIA_stop, null);
						finish();
						break;
					}else{
						Progressshow.setMessage(getString(R.string.changing));
						Progressshow.show();
						playerHandler.removeMessages(changeTitle);
						Message m = Message.obtain(playerHandler, changeTitle);
						playerHandler.sendMessage(m);
						
						new NextPlayThread().start();				
					}
				}else{
					Log.v("zwh", "Single File finished");
					if(Progressshow.isShowing()){
						Progressshow.dismiss();
					}
					Thread.currentThread().interrupt();
					GetPlayStateThread.currentThread().interrupt();
					WaitTimeThread.currentThread().interrupt();
					start = false;
					MainControlThread.currentThread().interrupt();
					MainService.sendCommand(IpMessageConst.MEDIA_stop, null);
					finish();
					break;
				}
				break;
			// Lost connection: resets device search and closes without sending a stop command.
			case NET_ERROR:

				if (Progressshow.isShowing()) {
					Progressshow.dismiss();
				}
				Thread.currentThread().interrupt();
				GetPlayStateThread.currentThread().interrupt();
				WaitTimeThread.currentThread().interrupt();
				start = false;
				MainControlThread.currentThread().interrupt();

				SearchDeviceService.InitDevice(PlayControl_Activity.this);
				finish();

				break;
			// Redraws the time labels, title and progress from the shared fields. Music uses mm:ss
			// and everything else hh:mm:ss. For a single file, the TV-reported name replaces the
			// intent title once it is known. Progress and played time are left alone while
			// isseeking is true.
			case GUI_THREADING_NOTIFIER:
				
				if(media_type.contains("music")){
					if(TotalTime>0){
						totaltime.setText(timeFormat_m(TotalTime));
					}
					if(type.equals("file")){
						if(!MainService.playing_filename.equals("") && !MainService.playing_filename.equals("null")){//保证当前正在播放的文件名称正确
							titleview.setText(MainService.playing_filename);
							Log.e("zwh", "MainService.playing_filename>>"+MainService.playing_filename);
						}else{

							titleview.setText(title);
							Log.e("zwh", "title>>"+title);
						}
					}
				if (!isseeking) {
					String cur_time = timeFormat_m(Curtime);
					seekTimebar.setProgress(intCounter);
					if (Curtime > 0) {
						playedtime.setText(cur_time);
					}
				}
				}else{
					if(TotalTime>0){
						totaltime.setText(timeFormat(TotalTime));
					}
					if(type.equals("file")){
						if(!MainService.playing_filename.equals("") && MainService.playing_filename !=null){//保证当前正在播放的文件名称正确
							titleview.setText(MainService.playing_filename);
						}else{

							titleview.setText(title);
						}
					}
				if (!isseeking) {
					String cur_time = timeFormat(Curtime);
					seekTimebar.setProgress(intCounter);
					if (Curtime > 0) {
						playedtime.setText(cur_time);
					}
				}
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Keeps autoPlayImageThread running; Release_res and player exit clear it.
	 */
	boolean isPlayingImg=false;

	/**
	 * Slideshow loop for pictures that moves to the next image every 4 s. It rechecks isPlayingImg
	 * after the sleep, so a stop during the wait skips the switch.
	 */
	class autoPlayImageThread extends Thread {
		public void run() {
			if (media_type.contains("picture")) {
				while (isPlayingImg) {
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (isPlayingImg)
						playNext();
				}
			}
			super.run();
		}
	}

	/**
	 * Returns hasnext's result, or 0 for an online movie. On 1 it queues the title change and
	 * next_runnable. Otherwise it posts the no-next message, which ends the screen for music and
	 * movie. Called from the shake listener, the listener thread and the slideshow.
	 */
	private int playNext() {
		int ret=0;
		MainService.playing_filename = "";
		if(media_type.equals("online_movie")){
			ShowMessage(getString(R.string.tips_NoNextMovie));
		}else{

			myhandler.removeCallbacks(prev_runnable);
			myhandler.removeCallbacks(next_runnable);
			
			ret=SendFile2TV.hasnext(MainService.music_play_mode,media_type);
			if(ret==1){
				playerHandler.removeMessages(changeTitle);
				Message m = Message.obtain(playerHandler,changeTitle);
				playerHandler.sendMessage(m);
				
				if(media_type.contains("picture")){
					playerHandler.removeMessages(changeBitmap);
					m = Message.obtain(playerHandler,changeBitmap);
					playerHandler.sendMessage(m);
				}
				myhandler.postDelayed(next_runnable, 0);
				
			}else{
				if(media_type.contains("picture")){
					playerHandler.removeMessages(NonextImg);
					Message m = Message.obtain(playerHandler, NonextImg);
					playerHandler.sendMessage(m);
				}
				if(media_type.contains("music")){
					playerHandler.removeMessages(NonextMusic);
					Message m = Message.obtain(playerHandler,NonextMusic);
					playerHandler.sendMessage(m);
				}
				if(media_type.contains("movie")){
					playerHandler.removeMessages(NonextMovie);
					Message m = Message.obtain(playerHandler, NonextMovie);
					playerHandler.sendMessage(m);
				}

			}
		}
		return ret;
	}

	/**
	 * Same steps as playNext in the backward direction, with no result returned.
	 */
	private void playPrev() {
		MainService.playing_filename = "";
		if(media_type.equals("online_movie")){
			ShowMessage(getString(R.string.tips_NoAboveMovie));
		}else{

			myhandler.removeCallbacks(prev_runnable);
			myhandler.removeCallbacks(next_runnable);

			int ret1=SendFile2TV.hasprev(MainService.music_play_mode,media_type);
			if(ret1==1){
				playerHandler.removeMessages(changeTitle);
				Message m = Message.obtain(playerHandler,changeTitle);
				playerHandler.sendMessage(m);
				
				if(media_type.contains("picture")){
					playerHandler.removeMessages(changeBitmap);
					m = Message.obtain(playerHandler,
							changeBitmap);
					playerHandler.sendMessage(m);
				}
				myhandler.postDelayed(prev_runnable, 0);
			
			}else{
				if(media_type.contains("picture")){
					playerHandler.removeMessages(NoprevImg);
					Message m = Message.obtain(playerHandler,NoprevImg);
					playerHandler.sendMessage(m);
				}
				if(media_type.contains("music")){
					playerHandler.removeMessages(NoprevMusic);
					Message m = Message.obtain(playerHandler,NoprevMusic);
					playerHandler.sendMessage(m);
				}
				if(media_type.contains("movie")){
					playerHandler.removeMessages(NoprevMovie);
					Message m = Message.obtain(playerHandler,NoprevMovie);
					playerHandler.sendMessage(m);
				}

			}
		}
	}

	/**
	 * Writes exit_flag while holding the mOnlyOneThread lock, so writes from the worker threads
	 * are serialised.
	 */
	private void setThreadExitflag(boolean exitflag) {
		synchronized (mOnlyOneThread) {
			exit_flag = exitflag;
		}
	}

	
}
