/*
 * Plays a stream from the static mUrl with LibVLC on a full-screen SurfaceView and lays a
 * remote-control keypad over it. The keypad buttons send key-down actions to a TV through
 * MainTVReturnActivity.rmc, reconnecting by mDeviceIp when the link is down. Player events arrive
 * in eventHandler. Stop, end-of-stream and error set the SocketClient exit flag, and end-of-stream
 * and error then end the process, after a dialog or a two-second toast. A "network_disconnect"
 * broadcast leads to the same dialog, and the NetTimeOut flag makes sure the dialog is shown once.
 * Timer tasks and size callbacks post to mHandler, so view changes run on the main thread.
 */
package com.ralsadex.multiscreen.tvreturn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.util.Constant.TREVENTACTION;
import com.ralsadex.multiscreen.util.Constant.TRKEYCODE;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class TVReturnVideoPlayerActivity extends Activity implements View.OnClickListener,IVideoPlayer
{
	
	
	public static final String  ACTION_EXIT_MAIN = "action_exit_mainActivity";
	/**
	 * Message codes for mHandler. The SURFACE_* modes below are compared against mCurrentSize
	 * instead, so a shared number such as 3 does not clash.
	 */
	private  static final int SHOW_PROGRESS = 2;
	
	/**
	 * Layout modes read by changeSurfaceSize through mCurrentSize. It starts at 0,
	 * SURFACE_BEST_FIT, and no shown code changes it. SURFACE_FILL has no case there, so in that
	 * mode the surface would keep the full display size.
	 */
	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;
	private static final int SURFACE_SIZE = 3;
	
	private static final int STATUS_BAR_VIEW_GONE = 4;
	
	private static final int OVERLAY_TIMEOUT = 4000;
	
	public static final String TAG = "tvreturn/TVReturnVideoPlayerActivity";

	/**
	 * Static, so the values given to the setters are shared by every instance and are still there
	 * when onCreate and load read them.
	 */
	private  static String mUrl = null;
	private  static String mDeviceName = null; 
    private  static String mDeviceIp = null;

	private boolean mDragging;
	private SurfaceView mSurface; 
	private SurfaceHolder mSurfaceHolder;
	private PowerManager.WakeLock mWakeLock;
	private LibVLC mLibVLC;
	private int mVideoWidth;//视频宽度
	private int mVideoHeight;//视频高度
	private int mVideoVisibleWidth;
	private int mVideoVisibleHeight;
	private int mSarNum;
	private int mSarDen;
	private RelativeLayout tvreturn_statusbar = null;
	private RelativeLayout tvreturn_remote = null;
	private ImageButton button_open = null;
	private ImageButton button_close = null;
	private ImageButton button_ok = null;
	private ImageButton button_up = null;
	private ImageButton button_left = null;
	private ImageButton button_right = null;
	private ImageButton button_down = null;
	private ImageButton button_menu = null;
	private ImageButton button_home =null;
	private ImageButton button_back =null;
	private Timer mTimer=null;
	private TimerTask mTimerTask=null;
	private int mCurrentSize = 0;
	private SocketClient mClient;
	private boolean mShowing;
	private TextView mDeviceconnect = null;
	/**
	 * Whichever exit path comes first, end-of-stream or the disconnect broadcast, sets this flag,
	 * and the other path is then skipped. VTimeOut and NTimeOut record which path won, so
	 * NetTimeOut() picks the matching message.
	 */
	private boolean NetTimeOut = false;//网络异常退出
	private boolean VTimeOut = false;//视频获取异常退出
	private boolean NTimeOut = false;//在无数据退出后由于socket已断，产生的网络断开广播
	
	
	/**
	 * Registered with EventHandler in onCreate and removed in onDestroy. Each LibVLC event code is
	 * read from the message Bundle under "event".
	 */
	private Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		            int event = msg.getData().getInt("event");
		            switch (event) {
		            case EventHandler.MediaPlayerPlaying:
		                    Log.i(TAG, "MediaPlayerPlaying");
		                    break;
		            case EventHandler.MediaPlayerPaused:
		                    Log.i(TAG, "MediaPlayerPaused");
		                    break;
		            case EventHandler.MediaPlayerStopped:
		                    Log.i(TAG, "MediaPlayerStopped");
		                    //退出播放
		                    mClient.setExitFlag(1);
		                    break;
		            case EventHandler.MediaPlayerEndReached:
		                    //退出播放
		                    if(!NetTimeOut){
			                    Log.i(TAG, "MediaPlayerEndReached");
			                    NetTimeOut = true;
			                    VTimeOut  = true;
		                        mClient.setExitFlag(1);  
		                        NetTimeOut();
		                    }
		                   
		                    break;
		            case EventHandler.MediaPlayerEncounteredError:
		                    Log.i(TAG, "MediaPlayerEncounteredError");
		                    //退出播放
		                    mClient.setExitFlag(1);
		                    DisplayToast(getString(R.string.tvreturn_no_data_recv_exit));
		                    DelayExit();
		          
		                    break;
		    }
		}     
	};
	
	/**
	 * Created during construction on the main thread, so every message it handles runs on the UI
	 * thread, including those posted from Timer threads and from the player's size callback.
	 */
	private Handler mHandler = new Handler()
	{
		
		public void handleMessage(Message msg) 
		{
	
			switch (msg.what) 
			{
			case SHOW_PROGRESS:
				int pos = setOverlayProgress();
				if (!mDragging && mShowing && mLibVLC.isPlaying()) 
					{
						// Reschedules itself at the next whole second of play time. At pos 3250 ms
						// the delay is 1000 - 250 = 750 ms. The loop stops as soon as any
						// condition fails, and only showOverlay starts it again.
						msg  = obtainMessage(SHOW_PROGRESS);
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
				break;

			case SURFACE_SIZE:
				changeSurfaceSize();
				break;
				
			case STATUS_BAR_VIEW_GONE:
	        	    tvreturn_statusbar.setVisibility(View.GONE);
	          break;
			}
			
			
		}
	};

	//用于获取视频输出流
	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback()
	{
		
		public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) 
		{
	         // Attached on every change rather than on create, so LibVLC gets a surface that
	         // already has its format and size. Passing the activity as IVideoPlayer lets LibVLC
	         // call back setSurfaceSize.
	         mLibVLC.attachSurface(surfaceholder.getSurface(), TVReturnVideoPlayerActivity.this);
	       	
		}

		public void surfaceCreated(SurfaceHolder holder) 
		{
			
		}

		public void surfaceDestroyed(SurfaceHolder holder) 
		{
			
			// Detached before the surface is torn down, so LibVLC no longer draws to it.
			mLibVLC.detachSurface();
		}

	};
	
	/**
	 * Registered in onCreate for the "network_disconnect" action and unregistered in onDestroy.
	 */
	private BroadcastReceiver mDisNetworkReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Skipped if end-of-stream already set NetTimeOut. NTimeOut chooses the network
        	// message in NetTimeOut().
        	if (!NetTimeOut) {
        		 Log.i(TAG,"IN Recv SocketClient Broadcast");
            	NetTimeOut = true;
            	NTimeOut = true;
            	NetTimeOut();
				
			}
        }
        
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tvreturn_playerold);
		Log.i(TAG,"IN onCreate");
		Log.e(TAG, "videoplayeractivity onCreate");
		// Created here but held only while playing: it is taken in load or onResume and released
		// in onPause.
		mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK,TAG);

		mSurface = (SurfaceView) findViewById(R.id.player_surface);
		mSurfaceHolder = mSurface.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
		
	    
		mSurfaceHolder.addCallback(mSurfaceCallback);
		mDeviceconnect = (TextView) findViewById(R.id.tvreturn_device_connect);

		Log.d(TAG,"mDeviceName:"+mDeviceName);
        mDeviceconnect.setText(getString(R.string.tvreturn_already_connect_to)+mDeviceName);
        
        
        registerReceiver(mDisNetworkReceiver, new IntentFilter("network_disconnect"));
        
		try
		{
			Log.e(TAG, "Begin Util.getLibVlcInstance");
			// On failure mLibVLC stays null and the screen says so and ends (as on a player error),
			// since load(), onResume() and the progress handler need it.
			mLibVLC = org.videolan.vlc.Util.getLibVlcInstance();
		}
		catch (LibVlcException e1)
		{
			e1.printStackTrace();
			DisplayToast(getString(R.string.tvreturn_seToastText));
			DelayExit();
			finish();
			return;
		} 
		// A daemon timer, so its thread does not keep the process alive. It runs the status-bar
		// hide tasks scheduled in onTouchEvent.
		mTimer = new Timer(true);
		tvreturn_statusbar = (RelativeLayout) findViewById(R.id.tvreturn_statusbar); 
		// At start only the open button shows. The status bar, keypad and close button are hidden
		// until onClick swaps them.
		tvreturn_statusbar.setVisibility(View.GONE);
		tvreturn_remote = (RelativeLayout) findViewById(R.id.tvreturn_remote); 
		tvreturn_remote.setVisibility(View.GONE);
		button_open = (ImageButton) findViewById(R.id.imageButton_open);
		button_open.setVisibility(View.VISIBLE);
		button_close = (ImageButton) findViewById(R.id.imageButton_close);
		button_close.setVisibility(View.GONE);
		button_ok = (ImageButton) findViewById(R.id.imageButton_ok);
		button_up = (ImageButton) findViewById(R.id.ImageButton_up);
		button_left = (ImageButton) findViewById(R.id.ImageButton_left);
		button_right = (ImageButton) findViewById(R.id.imageButton_right);
		button_down = (ImageButton) findViewById(R.id.ImageButton_down);
		button_menu = (ImageButton) findViewById(R.id.ImageButton_menu);
		button_home = (ImageButton) findViewById(R.id.ImageButton_home);
		button_back = (ImageButton) findViewById(R.id.imageButton_back);
		button_open.setOnClickListener(this);
		button_close.setOnClickListener(this);
		button_ok.setOnClickListener(this);
		button_up.setOnClickListener(this);
		button_left.setOnClickListener(this);
		button_right.setOnClickListener(this);
		button_down.setOnClickListener(this);
		button_menu.setOnClickListener(this);
		button_home.setOnClickListener(this);
		button_back.setOnClickListener(this);
		
		// In the shown code mClient is used only to set the exit flag when playback stops, ends or
		// fails.
		mClient = new SocketClient(this);
		
		EventHandler em = EventHandler.getInstance();
		em.addHandler(eventHandler);
		// All size fields are still 0 here, so the zero guard in the six-argument setSurfaceSize
		// skips the resize. The real sizes come later from LibVLC.
		setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
		Log.e("libo", "showOverlay()");
		// 显示控制栏
		showOverlay();
		// Nothing plays if no URL was set before creation.
		load();
		Log.i(TAG,"OUT onCreate");
	}

	@Override
	public void onClick(View v) {
		Log.e("TAG", "onClick^^^^^^^^^^^^^^^^^^^^");
		switch (v.getId()) 
		{
		case R.id.imageButton_right:
			setKeyActionDown(TRKEYCODE.TR_KEY_RIGHT);
			break;
		case R.id.ImageButton_down:
			setKeyActionDown(TRKEYCODE.TR_KEY_DOWN);
			break;
		case R.id.ImageButton_left:
			setKeyActionDown(TRKEYCODE.TR_KEY_LEFT);
			break;
		case R.id.ImageButton_up:
			setKeyActionDown(TRKEYCODE.TR_KEY_UP);
			break;
		case R.id.imageButton_ok:
			setKeyActionDown(TRKEYCODE.TR_KEY_OK);
			break;
		case R.id.ImageButton_home:
			setKeyActionDown(TRKEYCODE.TR_KEY_SUBMENU);
			break;
		case R.id.ImageButton_menu:
			setKeyActionDown(TRKEYCODE.TR_KEY_MAINMENU);
			break;
		case R.id.imageButton_back:
			setKeyActionDown(TRKEYCODE.TR_KEY_BACK);
			break;
		case R.id.imageButton_close://close keypad
			tvreturn_statusbar.setVisibility(View.GONE);
			button_open.setVisibility(View.VISIBLE);
			button_close.setVisibility(View.GONE);
			tvreturn_remote.setVisibility(View.GONE);
			break;
		case R.id.imageButton_open://open keypad
			// Cancels a pending hide so the status bar stays up while the keypad is open.
			if (mTimerTask != null)
			{
				mTimerTask.cancel();
			}
			tvreturn_statusbar.setVisibility(View.VISIBLE);
			button_open.setVisibility(View.GONE);
			button_close.setVisibility(View.VISIBLE);
			tvreturn_remote.setVisibility(View.VISIBLE);
			break;
		}

	}
	/**
	 * With no device IP it opens ConnectSetupActivity instead, and the key press is not sent.
	 * Otherwise it reconnects through the shared rmc by IP when the link is down, then sends a
	 * TR_DOWN action only.
	 */
	private void setKeyActionDown(TRKEYCODE keyCode) {
		if (mDeviceIp == null)
		{
			Intent it = new Intent();
			it.setClass(TVReturnVideoPlayerActivity.this, ConnectSetupActivity.class);
			startActivity(it);
		}else{
			// reconnect only when the remote connection was lost
			if(!MainTVReturnActivity.rmc.isDeviceConnected())
			{
				Log.e("tvreturn/TVReturnVideoPlayerActivity","isDeviceConnected->false");
				MainTVReturnActivity.rmc.enterRemoteServerByIP(mDeviceIp);
			}
			MainTVReturnActivity.rmc.sendKeyAction(TREVENTACTION.TR_DOWN, keyCode);
		}
		
	}

	//触屏处理，触屏显示，一段时间后自动隐藏
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touch down shows the status bar and cancels any pending hide. Touch up schedules a hide
		// 1000 ms later, unless the keypad is shown, in which case the bar stays up.
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			if (mTimerTask != null)
			{
				mTimerTask.cancel();
			}
			tvreturn_statusbar.setVisibility(View.VISIBLE);	
		}
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			if (!tvreturn_remote.isShown())
			{
				//cancel all current tasks
				if (mTimerTask != null)
				{
					mTimerTask.cancel();
				}
				// The task runs on the timer thread, so it posts STATUS_BAR_VIEW_GONE to mHandler
				// instead of touching the view.
				mTimerTask = new TimerTask()
				{
					public void run()
					{
						Log.e(TAG, "run~~");
						Message msg = mHandler.obtainMessage(STATUS_BAR_VIEW_GONE);
	                    mHandler.sendMessage(msg);
					}

				};
				mTimer.schedule(mTimerTask,1000);
			}
		}
		// Consumes every touch event.
		return true;
	}

	@Override
	protected void onStart()
	{
		Log.i(TAG,"IN onStart()");
		super.onStart();
		Log.i(TAG,"OUT onStart()");
	}
	
	@Override
	protected void onResume()
	{
		Log.i(TAG,"IN onResume()");
		super.onResume();
		
		// Starts or resumes playback when it is not running. The isHeld check keeps the wake lock
		// from being taken twice after load already took it.
		if (!mLibVLC.isPlaying())
		{
			mLibVLC.play();
			if (!mWakeLock.isHeld()) 
			{
				mWakeLock.acquire();
			}
		}
		
		Log.i(TAG,"OUT onResume()");
		MainTVReturnActivity.ActivityResult = true;
	}

	@Override
	protected void onPause()
	{
		Log.i(TAG,"IN onPause()");
		// Pauses rather than stops so onResume can carry on with play(). The wake lock is released
		// whatever the player state.
		if (mLibVLC.isPlaying())
		{
			long time = mLibVLC.getTime() - 5000;
			
			mLibVLC.pause();
		}
		if (mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
		
		super.onPause();
		Log.i(TAG,"OUT onPause()");
	}

	@Override   
	protected void onDestroy()
	{
		Log.i(TAG,"IN onDestroy()");
		unregisterReceiver(mDisNetworkReceiver);
		EventHandler em = EventHandler.getInstance();
		
		em.removeHandler(eventHandler);
		
		// With a player instance the process is killed here, so super.onDestroy and the log after
		// it run only when mLibVLC is null.
		if (mLibVLC != null)
		{
		    //finish进程
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		super.onDestroy();
		Log.i(TAG,"OUT onDestroy()");
	}
	
	
	@Override  
	protected void onSaveInstanceState(Bundle outState) 
	{
		Log.i(TAG,"IN onSaveInstanceState()");
		// Saving state ends the whole process, so the super call after this line is not reached.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onSaveInstanceState(outState);
		Log.i(TAG,"OUT onSaveInstanceState()");
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		// Restarts the once-a-second progress loop.
		showOverlay();
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Recomputes the layout for the new display size from the last stored video size. It posts
		// only when that size is non-zero.
		setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 记录视频尺寸并请求调整surface大小
	 * @param width 宽度
	 * @param height 高度
	 */
	public void setSurfaceSize(int width, int height)
	{
		
		// Stores the size and posts SURFACE_SIZE, so the layout change runs on the main thread.
		// The visible size and sample aspect fields keep their earlier values.
		mVideoHeight = height;
		mVideoWidth= width;
		Message msg = mHandler.obtainMessage(SURFACE_SIZE);
        mHandler.sendMessage(msg);
	}
	
	public void setUrl(String url)
	{
		
		// A null or empty URL is ignored and the previous one is kept.
		if ((url != null) && (url.length() > 0))
		{
			mUrl = url;
		}
	}

	public String getUrl()
	{
		if ((mUrl != null) && (mUrl.length() > 0))
		{
			return mUrl;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Fits the video aspect ratio ar into the display. In best-fit mode a 1280x720 video (ar 1.78)
	 * on a 1080x1920 display (dar 0.56) takes dar < ar, so dh = 1080 / 1.78 = 607 and the surface
	 * becomes 1080x607.
	 */
	private void changeSurfaceSize() 
	{
		int dw = this.getWindowManager().getDefaultDisplay().getWidth();
		int dh = this.getWindowManager().getDefaultDisplay().getHeight();
		double ar = (double) mVideoWidth / (double) mVideoHeight;
		double dar = (double) dw / (double) dh;
		
		switch (mCurrentSize) {
		case SURFACE_BEST_FIT:
			if (dar < ar)
				dh = (int) ((double) dw / ar);
			else
				dw = (int) ((double) dh * ar);
			break;
		case SURFACE_FIT_HORIZONTAL:
			dh = (int) ((double) dw / ar);
			break;
		case SURFACE_FIT_VERTICAL:
			dw = (int) ((double) dh * ar);
			break;
		case SURFACE_16_9:
			ar = 16.0 / 9.0;
			if (dar < ar)
				dh = (int) ((double) dw / ar);
			else
				dw = (int) ((double) dh * ar);
			break;
		case SURFACE_4_3:
			ar = 4.0 / 3.0;
			if (dar < ar)
				dh = (int) ((double) dw / ar);
			else
				dw = (int) ((double) dh * ar);
			break;
		case SURFACE_ORIGINAL:
			dh = mVideoHeight;
			dw= mVideoWidth;
			break;
		}
		// The buffer keeps the video's pixel size while the layout params scale the view to dw x
		// dh.
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		lp.width = dw;
		lp.height = dh;
		mSurface.setLayoutParams(lp);
		mSurface.invalidate();
	}

	/**
	 * show overlay
	 */
	private void showOverlay() {
		showOverlay(OVERLAY_TIMEOUT);
	}

	/**
	 * show overlay; the timeout is not used
	 */
	private void showOverlay(int timeout) {
		
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		if (!mShowing) {
			mShowing = true;
		}
	}

	/**
	 * 获取当前播放时间
	 * @return 当前播放时间，播放器未初始化时为0
	 */
	private int setOverlayProgress() {
		if (mLibVLC == null)
			return 0;
		
		// The long millisecond time is cast to int. The progress loop uses it to line up its next
		// tick.
		return (int) mLibVLC.getTime();
	}

	/**
	 * 加载视频
	 */
	private void load() {
		String location = mUrl;
		long lastTime = 0;
		String lastLocation = null;
		
		Log.i(TAG,"IN load() url:" + mUrl );
		if ((location != null) && (location.length() > 0))
		{	
			// playMRL starts the stream straight away, so the wake lock is taken here and not only
			// in onResume.
			mLibVLC.playMRL(location);
			if (!mWakeLock.isHeld()) 
			{
				mWakeLock.acquire();
			}
			if (lastTime > 0 && location.equals(lastLocation)) {
				mLibVLC.setTime(lastTime);
			}
		}
		Log.i(TAG,"OUT load()");
	}
	
	public void setDeviceName(String name)
	{
		Log.i(TAG,"IN setDeviceName name:" + name);
		if (name != null)
		{
			mDeviceName = name;
		}
		else
		{
			mDeviceName = "";
		}
		Log.i(TAG,"IN setDeviceName mDeviceName:" + mDeviceName);
	}
	public void setDeviceIp(String ip)
	{
		Log.i(TAG,"IN setDeviceName name:" + ip);
		if (ip != null)
		{
			mDeviceIp = ip;
		}
		else
		{
			mDeviceIp = "";
		}
		Log.i(TAG,"IN setDevicIp mDeviceIp:" + mDeviceIp);
	}
	public void DisplayToast(String str)
	{
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * The process is killed 2000 ms later on a separate Timer thread, which leaves time for a
	 * toast shown just before to appear. In onCreate's failure path, finish() runs in the
	 * meantime.
	 */
	public void DelayExit(){
		Timer timer = new Timer();
		TimerTask task = new TimerTask(){
			  public void run(){
				  android.os.Process.killProcess(android.os.Process.myPid());
			  }
			};
			timer.schedule(task, 2000);
	}
	
	/**
	 * A one-button dialog whose button dismisses it and kills the process. VTimeOut is checked
	 * first, so if both flags are set the end-of-stream message wins.
	 */
	public void NetTimeOut(){
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.tvreturn_dialog_setTitle));
		builder.setPositiveButton(getString(R.string.tvreturn_TimeOut_PositiveButton), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //活动销毁 
                dialog.dismiss();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
		builder.setIcon(android.R.drawable.ic_dialog_info);
		if (VTimeOut) {
			builder.setMessage(getString(R.string.tvreturn_no_data_recv_exit));
		}else if (NTimeOut) {
			builder.setMessage(getString(R.string.tvreturn_recv_net_timeout_exit));
		}
		
        builder.show();
	}

	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den)
	{
		
		// The product is 0 when either side is 0, and such a call is ignored so the earlier size
		// stays. Only values are stored here and SURFACE_SIZE is posted, so the resize runs on
		// mHandler's thread whichever thread calls this. changeSurfaceSize reads only the width
		// and height.
		if (width * height != 0)
		{
			mVideoHeight = height;
			mVideoWidth = width;
			mVideoVisibleHeight= visible_height;
			mVideoVisibleWidth = visible_width;
			mSarNum = sar_num;
			mSarDen = sar_den;
			Message msg = mHandler.obtainMessage(SURFACE_SIZE);
	        mHandler.sendMessage(msg);
		}
		
	}
}
