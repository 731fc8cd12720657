/*
 * Full-screen player activity that plays a stream URL with LibVLC on a SurfaceView and links the
 * device to a remote host: a UDP remote-control client and a virtual-sensor socket are started on
 * a worker thread after playback begins. LibVLC callbacks come in two ways. Player events arrive
 * on eventHandler, and new video sizes arrive through setSurfaceSize, which posts SURFACE_SIZE so
 * that changeSurfaceSize resizes the view on the UI thread. A network-disconnect broadcast or the
 * end of the stream shows a single exit dialog, guarded by NetTimeOut. A "change.device" broadcast
 * returns to MainActivity. Pause and resume hold or release the wake lock and stop or start
 * FloatService.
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
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.tvreturn.imageview.ImageViewTouch;
import com.ralsadex.multiscreen.tvreturn.virtualsensor.ClientInteraction;
import com.ralsadex.multiscreen.tvreturn.virtualsensor.ObtainSensorData;
import com.ralsadex.multiscreen.tvreturn.virtualsensor.SensorRecieveThread;
import com.ralsadex.multiscreen.tvreturn.virtualsensor.SensorSendingThread;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.Util;

public class VideoPlayerActivity extends Activity implements IVideoPlayer {
	public final static String TAG = "tvreturn/VideoPlayerActivity";
    public final static String ACTION_EXIT_MAIN = "action_exit_mainActivity"; 
	private LibVLC mLibVLC;
	private static String mUrl = null;
    private SurfaceView mSurface;
    private SurfaceHolder mSurfaceHolder;
    private int mCurrentSize = 0;//默认的显示窗口的大小
    private PowerManager.WakeLock mWakeLock;
    private SocketClient mClient;
    /**
     * Filled in onCreate from the display metrics, with width taken from heightPixels and height
     * from widthPixels.
     */
    public static int width = 0;
    public static int height = 0;
    private static String mDeviceName = null;
    private String mDeviceIp;
    private boolean NetTimeOut = false;
    private boolean VTimeOut = false;
    private boolean NTimeOut = false; 
    private WindowManager wm = null;
    private WindowManager.LayoutParams wmParams = null;
    
    /**
     * Display modes chosen by mCurrentSize in changeSurfaceSize; SURFACE_SIZE below is a message
     * code for mHandler, not a mode, even though it shares a value with SURFACE_FILL.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    private static final int SURFACE_SIZE = 3;

    private static final int SHOW_PROGRESS = 2;
    private static final int EXIT = 7;
    private static final int OVERLAY_TIMEOUT = 4000;   
    /**
     * Static, so it can be reached without an instance; it is created on the worker thread started
     * in onCreate and stays null until then.
     */
    public static RemoteControlCommandByUDP rcc = null;
	ImageViewTouch imageView1;
	Bitmap old_image;
	static GestureOverlayView gestureView;
	int viewWidth,viewHeight;
	
    private int mSarNum,mSarDen;
    private boolean mShowing;
    private boolean mDragging;
    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    private Handler mHandler_sensor;
    
    int position = 0;
    
    /**
     * Counts MSG_DATA messages from the receive thread between two MSG_TIMEOUT messages;
     * handlerMessageMethod resets it at each timeout.
     */
    private int sensorCount = 0;
    /** Virtual Sensor */
    private ClientInteraction mSensorInteraction = null;
    private SensorSendingThread mSensorSendingThread = null;
    private SensorRecieveThread mSensorRecieveThread = null;
    private ObtainSensorData mGetSensorData = null;
    private SensorManager mSensorManager = null;
        
    /**
     * Runs on the worker thread after Looper.prepare, so the handler made by setHandler is bound
     * to that thread's looper. The threads and sensor registration are set up only if the socket
     * to port 9078 was created; otherwise the failure is only logged and every sensor field except
     * the manager and data object stays null.
     */
    private void initSensorController(String ip) {
    	
        setHandler();
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mGetSensorData = new ObtainSensorData(mSensorManager);
        mSensorInteraction = new ClientInteraction(ip, 9078);
        if(mSensorInteraction.isSuccessfullyCreated())
        {
            mSensorInteraction.setSoTimeout(1000);
            mSensorSendingThread = new SensorSendingThread();
            mSensorSendingThread.setClientInteraction(mSensorInteraction);
        	
        	mSensorRecieveThread = new SensorRecieveThread();
        	mSensorRecieveThread.setClientInteraction(mSensorInteraction);
        	mSensorRecieveThread.setHandler(mHandler_sensor);
        	
        	if( !mSensorSendingThread.isAlive() ) {
        		mSensorSendingThread.start();
        	}       	

        	if( !mSensorRecieveThread.isAlive() ) {
        		mSensorRecieveThread.start();
        	}
        	
        	// Sensors are registered before the sending thread is handed to mGetSensorData.
        	mGetSensorData.registSensor();
        	
    		mGetSensorData.setThread(mSensorSendingThread);
        }else 
        {
        	Log.e(TAG,"Sensor socket create fail!");
        }
    }
        /**
         * Each step checks for null because initialization may have failed or may never have run,
         * for example when no IP was available. Threads are stopped through their switch flag, and
         * then the shared socket is closed.
         */
        private void stopSensorController() {
            if( mGetSensorData != null)
                mGetSensorData.unRegistSensor();
            
            if( mSensorRecieveThread != null ) {
                mSensorRecieveThread.setThreadSwitch( false);
            }
        	if( mSensorSendingThread != null )
        		mSensorSendingThread.setThreadSwitch( false);
        	
        	if( mSensorInteraction != null)
        		mSensorInteraction.closeSocket();
        }
    
 
    
    /**
     * handler for libVLC event
     */
   	private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG,"eventHandler msg:"+msg.getData().getInt("event"));
            switch (msg.getData().getInt("event")) {
            case EventHandler.MediaPlayerPlaying:
                Log.i(TAG, "MediaPlayerPlaying");
                break;
            case EventHandler.MediaPlayerPaused:
                Log.i(TAG, "MediaPlayerPaused");
                break;
            case EventHandler.MediaPlayerStopped:
                Log.i(TAG, "MediaPlayerStopped");
                mClient.setExitFlag(1);
                break;
            case EventHandler.MediaPlayerEncounteredError://出现错误时，提示信息，并退出PC端程序
                Log.i(TAG, "MediaPlayerEncounteredError");             
                mClient.setExitFlag(1);
                DisplayToast(getString(R.string.tvreturn_no_data_recv_exit));
                DelayExit();
                break;
            case EventHandler.MediaPlayerEndReached://播放结束
                // NetTimeOut is shared with the disconnect receiver, so only the first of
                // end-of-stream or network loss shows the exit dialog; VTimeOut makes that dialog
                // show the no-data message.
                if(!NetTimeOut)
                {
                    Log.i(TAG, "MediaPlayerEndReached"); 
                	NetTimeOut = true;
                    VTimeOut = true;
                    mClient.setExitFlag(1);
                    NetTimeOut(); 
                }
                break;
            default:
                Log.v(TAG, "Event not handled");
                break;
            }
        };
    };
    
    /**
     * The kill runs on a Timer thread 2000 ms later, which leaves time for a toast shown just
     * before to appear.
     */
    public void DelayExit()
    {
    	Timer timer = new Timer();
    	TimerTask task = new TimerTask() {
			
			@Override
			public void run() {			
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		timer.schedule(task, 2*1000);
    }
    
    
    public void DisplayToast(final String str)
    {
    	Toast toastCenter =Toast.makeText(this, str, Toast.LENGTH_LONG);
	    toastCenter.show();	
    }
    
    /** Handle message from handler to manage operation job */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
				// Reschedules itself to land on the next whole second of playback time: at 3250 ms
				// the delay is 1000 - 250 = 750 ms. The loop stops once mShowing or playback is
				// false, or mDragging is true.
				case SHOW_PROGRESS:
					int pos = setOverlayProgress();
			    	if (!mDragging && mShowing && mLibVLC.isPlaying()) 
                    {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
				    break;
				// Reached from the "change.device" broadcast; it opens MainActivity with
				// changedevice=true and closes this player.
				case EXIT:
			        Intent intent = new Intent(VideoPlayerActivity.this,
			                MainActivity.class);
			        intent.putExtra("changedevice", true);
			        startActivity(intent);
			        VideoPlayerActivity.this.finish();
					break;
				case SURFACE_SIZE:
					changeSurfaceSize();
					break;
				default:
				    break;
        	}
        }
    };

    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder,int format,
                final int width, final int height) {
        	// The surface is attached again on every size or format change, and detached when it
        	// is destroyed.
        	mLibVLC.attachSurface(holder.getSurface(), VideoPlayerActivity.this);
            Log.e("zxs", "surfaceChanged->("+width+","+height+")");
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mLibVLC.detachSurface();
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }
    };
    
    public String getUrl() 
    {
        // Empty and null both come back as null; mUrl is static, so a URL set earlier stays in
        // place for later instances.
        return (mUrl != null && mUrl.length() > 0)  ? mUrl : null;
    }
          
    /**
     * Starts playback only when a non-empty URL was set before onCreate reached this call, and
     * takes the wake lock then. lastTime is 0, so the setTime branch is not taken.
     */
    private void load() {
        String location = mUrl;
        Log.i(TAG,"IN load() url:"+mUrl);
        
        long lastTime = 0 ;
        String lastLocation = null ;
        if (location != null && location.length() > 0) {
            mLibVLC.playMRL(location);
            Log.i(TAG, "Sarah:player:"+mUrl);
            if(!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
            if(lastTime>0 && location.equals(lastLocation)) 
            {
               mLibVLC.setTime(lastTime);
            }
         }
         Log.i(TAG,"OUT load()");
     }
     
    private BroadcastReceiver mDisNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            // Any other action registered in onCreate, which here is the SocketClient
            // network-disconnect action, counts as lost network.
            if("change.device".equals(action))
            {
                Message msg = new Message();
                msg.what = EXIT;
                mHandler.sendMessage(msg);
            }
            else
            {
                if(!NetTimeOut)
                {//其他断网情况，提示无网络，退出播放程序。
				    Log.i(TAG, "IN Recv SocketClient Broadcast");
				    NetTimeOut = true;
				    NTimeOut = true;
				    NetTimeOut();
                }
			}
	    }	
           
    };  
    
    /**
     * The message depends on which flag the caller set, and VTimeOut is checked first. When
     * neither flag is set, as on the worker thread's no-IP path, the dialog shows only its title
     * and the button. The button disconnects rcc if it exists and then ends the process.
     */
    public void NetTimeOut() 
    {//AlertDialog  
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.tvreturn_dialog_setTitle));

    	//设置对话框内容  
    	builder.setPositiveButton(getString(R.string.tvreturn_TimeOut_PositiveButton),
    			 			   new DialogInterface.OnClickListener() {
    			              @Override 
    			              public void onClick(DialogInterface dialog, int which) {//监听对话狂按钮 
    			            	  dialog.dismiss();
                                  if(rcc!=null)
                                    rcc.disconnect2Server();
    			            	  android.os.Process.killProcess(android.os.Process.myPid());
			              }
		});
	    builder.setIcon(android.R.drawable.ic_dialog_info);

        if(VTimeOut)
        {
	    	builder.setMessage(getString(R.string.tvreturn_no_data_recv_exit));
	    }
	    else if(NTimeOut)
	    {
	        builder.setMessage(getString(R.string.tvreturn_recv_net_timeout_exit));
	    } 
	    builder.show();
	}
    
    
@Override
public void onConfigurationChanged(Configuration newConfig) {
	// Reuses the last reported video dimensions; before any were reported they are zero and the
	// call returns at once.
	setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
    Log.e("zxs", "onConfigurationChanged->setSurfaceSize(mVideoWidth, mVideoHeight)->("+mVideoWidth+","+mVideoHeight+")");
	super.onConfigurationChanged(newConfig);
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
	setContentView(R.layout.tvreturn_player);
	DisplayMetrics metric = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metric);
	width = metric.heightPixels;
	height = metric.widthPixels;
	
	Log.v("zwh", "height>>" + metric.heightPixels);
	Log.v("zwh", "weight>>" + metric.widthPixels);
	// This IP is used for the sensor socket, while the worker thread checks MainActivity.mDeviceIp
	// to decide whether to connect at all.
	mDeviceIp = getIntent().getExtras().getString( "DeviceIP");
	
	Log.i(TAG,"IN onCreate");
	mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
	                .newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
	mSurface = (SurfaceView) findViewById(R.id.player_surface);
	mSurfaceHolder = mSurface.getHolder();
	mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
	mSurfaceHolder.addCallback(mSurfaceCallback);
	IntentFilter mIntentFilter = new IntentFilter();
	mIntentFilter.addAction("com.ralsadex.multiscreen.tvreturn.SocketClient.ACTION_NETWORK_DISCONNECT");
	mIntentFilter.addAction("change.device");
	registerReceiver(mDisNetworkReceiver, mIntentFilter);
	try {
	    Log.e(TAG, "Begin Util.getLibVlcInstance");
	    mLibVLC = Util.getLibVlcInstance();
	} catch (LibVlcException e) {
	    e.printStackTrace();
	    // Without a player nothing here can run: say so and exit, as on a player error.
	    DisplayToast(getString(R.string.tvreturn_seToastText));
	    DelayExit();
	    finish();
	    return;
	}
	
	// The event handler is registered only after mClient exists, because eventHandler calls
	// mClient on stop, error and end events.
	mClient = new SocketClient(this);
	EventHandler em = EventHandler.getInstance();
	em.addHandler(eventHandler);
	imageView1 = (ImageViewTouch)findViewById(R.id.imageView1); 
	// All sizes are still zero here, so this returns at its zero check; the real size arrives
	// later through LibVLC's setSurfaceSize callback.
	setSurfaceSize(mVideoWidth, mVideoHeight,
            mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
    // Posts the first SHOW_PROGRESS; it runs after showOverlay has set mShowing, so the progress
    // loop can continue once playing.
    showOverlay();
	load();
	// Network setup runs off the UI thread. Looper.prepare must come before initSensorController,
	// whose Handler needs a looper, and Looper.loop then blocks to deliver sensor messages for as
	// long as the looper runs.
	new Thread(
			  new Runnable ( ) 
			  {
			           public void run ( ) {
			        	     DisplayMetrics dm = new DisplayMetrics();
		        	         getWindowManager().getDefaultDisplay().getMetrics(dm);
		        	         rcc = new RemoteControlCommandByUDP(dm.widthPixels,
		        		    				                     dm.heightPixels,imageView1);
                             String ip = MainActivity.mDeviceIp;
		        	         if(ip!=null && ip.length()>0) {
		        	             rcc.connect2Server(VideoPlayerActivity.this,ip);
		        	             Looper.prepare();
		        	             initSensorController(mDeviceIp);
		        	             Looper.loop();
                             }
		        	         else {
		        	        	 // The dialog is built and shown on the UI thread, not this worker.
		        	        	 runOnUiThread(new Runnable() {
		        	        		 public void run() {
		        	        			 NetTimeOut();
		        	        		 }
		        	        	 });
		        	         }
			           }
			  } ). start ( ); 
}

/**
 * Acts only when gestureView is non-null.
 */
public static void changeGestureViewVisibility() {
	if(gestureView!=null){
		gestureView.setVisibility(~gestureView.getVisibility());
	}
}


@Override
protected void onStop() {
	super.onStop();
}

@Override
protected void onDestroy() {
    Log.i(TAG,"IN onDestroy()");
    unregisterReceiver(mDisNetworkReceiver);
    // Teardown runs in this order: receiver, UDP link, LibVLC event handler, sensors. After that
    // the process is ended whenever a player instance exists.
    if(rcc!=null) rcc.disconnect2Server();
    EventHandler em = EventHandler.getInstance();
    em.removeHandler(eventHandler);
    stopSensorController();
    if(mLibVLC != null) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    super.onDestroy();
    Log.i(TAG,"OUT onDestroy()");
}

@Override
protected void onPause() {
    Log.i(TAG,"IN onPause()");
    // Pausing keeps the position, so onResume can continue with play().
    if(mLibVLC.isPlaying())
    {
        long l = mLibVLC.getTime() - 5000 ;
        mLibVLC.pause();
    }  
	// FloatService runs only while the player is in the foreground; it starts again in onResume.
	Intent serviceStop = new Intent();
	serviceStop.setClass(this, FloatService.class);
    this.stopService(serviceStop);
    
    if(mWakeLock.isHeld()) 
    {
        mWakeLock.release();
    }
    super.onPause();
    Log.i(TAG,"OUT onPause()");
}

@Override
protected void onResume() {
    Log.i(TAG,"IN onResume()");
    super.onResume();
    if(!mLibVLC.isPlaying()) 
    {
        mLibVLC.play();
        if(!mWakeLock.isHeld()) 
        {
           mWakeLock.acquire();
        }
    } 
	Intent service = new Intent();
	service.setClass(this, FloatService.class);
    this.startService(service);
    Log.i(TAG,"OUT onResume()");
    // Sets MainActivity's static ActivityResult flag to true each time the player comes to the
    // front.
    MainActivity.ActivityResult = true;
}

@Override
protected void onSaveInstanceState(Bundle outState)
{
    Log.i(TAG,"IN onSaveInstanceState()");
    // The process is ended before any state is saved, so this activity is never rebuilt from a
    // saved bundle.
    android.os.Process.killProcess(android.os.Process.myPid());
    super.onSaveInstanceState(outState);
    Log.i(TAG,"OUT onSaveInstanceState()");
}

@Override
protected void onStart() {
    Log.i(TAG,"IN onStart()");
    super.onStart();
    Log.i(TAG,"OUT onStart()");
}

@Override 
public boolean onTrackballEvent(MotionEvent event) {
 	showOverlay();	
	return true;
}

public void setDeviceName(String name) {
	Log.i(TAG,"IN setDeviceName name:"+name);
	// A null name is stored as "" so that later reads of mDeviceName get a non-null value.
	if(null != name ) {
        mDeviceName = name ;
    }
    else {
        mDeviceName ="";
    }
	Log.i(TAG, "IN setDeviceName mDeviceName:"+mDeviceName);
}

/**
 * Returns the playback time in ms, or 0 before LibVLC exists; the SHOW_PROGRESS loop uses it for
 * timing.
 */
private int setOverlayProgress() {
	return (mLibVLC == null)  ? 0 : (int) mLibVLC.getTime();
}

/**
 * Unlike the six-argument version, this one does not reject zero sizes, so changeSurfaceSize can
 * then see a zero video dimension.
 */
public void setSurfaceSize(int width, int height)
{
    mVideoHeight = height;
    mVideoWidth = width;
    Message msg = mHandler.obtainMessage(SURFACE_SIZE);
    mHandler.sendMessage(msg);
}

/**
 * The video aspect ratio is compared with the screen's. For best fit with a 1920x1080 screen (dar
 * 1.78) and 640x480 video (ar 1.33), dar is not below ar, so dw = 1080 * 1.33 = 1440 and the view
 * becomes 1440x1080. With mCurrentSize 0 the mode is SURFACE_BEST_FIT.
 */
private void changeSurfaceSize() 
{
    // get screen size 
    int dw = getWindowManager().getDefaultDisplay().getWidth();
    int dh = getWindowManager().getDefaultDisplay().getHeight();
    // calculate aspect ratio
    double ar, dar;
    ar = (double) mVideoWidth / (double) mVideoHeight;
    dar = (double) dw / (double) dh;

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
    case SURFACE_FILL:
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
            dw = mVideoWidth;
        break;
    }
    // The buffer keeps the native video size while the layout params set the size on screen; rcc
    // is told the size on screen.
    mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
    ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
    lp.width = dw;
    lp.height = dh;
    Log.e("zxs", "mVideoWidth=="+mVideoWidth+",mVideoHeight=="+mVideoHeight);
    Log.e("zxs", "dw=="+dw+",dh=="+dh);
    if( rcc!=null) rcc.setPictureSize(dw,dh);
    mSurface.setLayoutParams(lp);
    mSurface.invalidate();
}

private void showOverlay() {
	showOverlay(OVERLAY_TIMEOUT);
}

/**
 * The timeout argument is not read; the call only starts a progress update and marks the overlay
 * as showing.
 */
private void showOverlay(int timeout) {
    
    mHandler.sendEmptyMessage(SHOW_PROGRESS);
    
    if( !mShowing )
        mShowing = true;
}

public void setUrl(String url) 
{
    // Null or empty input leaves the earlier static URL unchanged.
    if(null != url && url.length()>0) 
    {
        mUrl = url;
    }
}

/**
 * LibVLC callback that can arrive off the UI thread; it only stores the values and posts
 * SURFACE_SIZE, so the view is resized on mHandler's thread. A zero width or height is ignored.
 */
@Override
public void setSurfaceSize(int width, int height, int visible_width,
        int visible_height, int sar_num, int sar_den) {
    if(width*height == 0)
        return;        
    mVideoHeight = height;
    mVideoWidth = width;
    mVideoVisibleHeight = visible_height;
    mVideoVisibleWidth = visible_width;
    mSarNum = sar_num;
    mSarDen = sar_den;        
    Message msg = mHandler.obtainMessage(SURFACE_SIZE);
    mHandler.sendMessage(msg);        
}


/**
 * Must be called on a thread that has a Looper, which is why initSensorController runs between
 * Looper.prepare and Looper.loop.
 */
private void setHandler() {
    mHandler_sensor = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	handlerMessageMethod( msg);
        }
    };
}

private void handlerMessageMethod( Message msg) {
	
    msg.getData();
    switch ( msg.what) {
        case 1:
            Log.e(TAG,"SOCKET_unCONNECT");

            break;
            
        case SensorRecieveThread.MSG_SOCKET_DISCONNECT:
        	Log.e(TAG,"SOCKET_DISCONNECT");
            break;
            
        // A timeout with no data since the last one posts a disconnect message, which is only
        // logged. For example, two MSG_DATA then a timeout resets the count from 2 to 0; a second
        // timeout with no data between them posts the disconnect.
        case SensorRecieveThread.MSG_TIMEOUT:

            if( sensorCount != 0 ) {         	
            	sensorCount = 0;            	
            } else {
            	mHandler_sensor.sendEmptyMessage( SensorRecieveThread.MSG_SOCKET_DISCONNECT);
            }
            
            break;
        case SensorRecieveThread.MSG_DATA:
            sensorCount++;
        	break;
        default:
            break;
    }
}

}
