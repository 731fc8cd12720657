/*
 * Turns the phone into a TV remote. Arrow, OK, menu and other buttons, a touch pad, a text box and
 * a volume bar all forward input to the bound MainService through the static IService, while a
 * sliding drawer and two embedded child activities (a voice pad and a number pad) share the upper
 * screen area. onCreate binds the service, registers the connect/disconnect receiver and wires the
 * drawer and module tabs, then calls findViews before initListener. Several background threads
 * spin until onServiceConnected fills iService, then post to the main-thread handler to update the
 * connection icon, the commit button and the volume bar. Connection type 0 sends IpMessageConst
 * commands through SendCmd, while type 1 goes through the RemoteController singleton or the
 * service's text call.
 */
package com.ralsadex.multiscreen.remotecontrol;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.multiscreen.MultiDirection.MultiDirectionSlidingDrawer;
import com.ralsadex.multiscreen.MultiDirection.MultiDirectionSlidingDrawer.OnDrawerCloseListener;
import com.ralsadex.multiscreen.MultiDirection.MultiDirectionSlidingDrawer.OnDrawerOpenListener;
import com.ralsadex.multiscreen.MultiDirection.MultiDirectionSlidingDrawer.OnDrawerScrollListener;
import com.ralsadex.multiscreen.common.Constants;
import com.ralsadex.multiscreen.common.ToastUtil;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.controller.RemoteController;
import com.ralsadex.multiscreen.customdialog.CustomDialog;
import com.ralsadex.multiscreen.customdialog.CustomDialog.Builder;
import com.ralsadex.multiscreen.interactive.oversea.IService;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.privateProtocol.IpMessageConst;
import com.ralsadex.multiscreen.util.Constant;

/**
 * 遥控主类，主要是关于布局的各种控制模块入口的设置
 */
public class RemoteControlMainActivity extends ActivityGroup implements OnGestureListener {
	

	private static final String TAG = "RC_Main";
	/**
	 * Singleton taken in onCreate and shared statically; connectToTv, disconnectFromTv and the
	 * drawer-close listener act on it only when it is non-null.
	 */
	public static RemoteController rmc = null;
	
	/**
	 * Starts at -1 and is handed to the seek bar in initListener; the bar clamps negative progress
	 * to 0, so the bar first shows empty.
	 */
	public static int tvVolume = -1;
	
	

	private MultiDirectionSlidingDrawer mDrawer;// 遥控主面板拖动画上下滚动

	/**
	 * touch_button is the marker image that the touch-pad listener moves under the finger and
	 * hides on release.
	 */
	private ImageView btn_home, btn_back, btn_menu, connectImage,
			btn_source, btn_lookback,
			btn_standby, btn_ok, touch_button,btn_mute;

	private TextView  textView, icon_voice_text, icon_number_text;// 界面中底部语音控制模块片段跳转内容切换

	private ScrollView container;

	private ImageButton btn_up, btn_down, btn_right, btn_left, view_touch;

	private LinearLayout ll, lm;

	/**
	 * Width and height of the touch-pad view, read 100 ms after initListener posts the
	 * measurement; the marker's right and bottom edges are clamped to them, and both stay 0 until
	 * that runnable runs.
	 */
	int screenWidth,screenHeight;
	/**
	 * Which child activity fills container: module1_open for the voice pad, module4_open for the
	 * number pad. Every path that sets one true sets the other false, so at most one is true;
	 * together they choose the title and tab colours when the drawer closes or back is pressed.
	 */
	private boolean module1_open = false, module4_open = false;

	private FrameLayout framelayout1, framelayout2, framelayout3, framelayout4,
			framelayout5,framelayout6,framelayout7,framelayout8;

	int count = 0;
	long firClick = 0;
	long secClick = 0;
	boolean isDouble=false;
	private EditText inputView;
	private Button commit_button; 
	/**
	 * Text of inputView after the previous change, kept only so the TextWatcher can log which
	 * characters were deleted.
	 */
	String lastWord=null;
	/**
	 * Touch-pad coordinates: x1/y1 is the last finger position seen, x2/y2 the current MOVE
	 * position, and x0/y0 the doubled step sent to the service.
	 */
	int x1,y1,x0,y0,x2,y2;
	/**
	 * volume
	 */
	private SeekBar volume;	
	/**
	 * Shared by all arrow long-press loops; any arrow's ACTION_UP or ACTION_CANCEL stops whichever
	 * loop is running.
	 */
	private boolean up_flag = true;
	private boolean button_flag = true;
	/**
	 * Set true only in onDestroy, which ends the one-second volume polling loop started for
	 * connection type 0.
	 */
	private boolean thread_flag=false;
	
	/**
	 * Filled by conn when the bind completes and cleared when the service drops. It is static so
	 * the worker threads and listeners read the same binder; the startup threads spin-wait until
	 * it is non-null.
	 */
	public static IService iService;
	// Handler 消息类型
	private final int Progress_Volume=2;
	private final int SHOW_DIALOG = 3;
	private final int SHOW_COMMIT = 4;
	/**
	 * Mute icon state flipped by each btn_mute tap. It follows local taps only and is never read
	 * back from the TV.
	 */
	private boolean novoice=false;
	/** 手势动作查看器 */
	private GestureDetector gestureScanner;

	/**
	 * Built as a field of the activity, so it is bound to the main thread's looper; the worker
	 * threads post here because only this thread may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				RemoteControlMainActivity.this.connectImage.setImageResource(R.drawable.connect_image);
				Log.v(TAG, "connect");
				break;
			case 1:
				RemoteControlMainActivity.this.connectImage.setImageResource(R.drawable.disconnect_image);
				Log.v(TAG, "disconnect");
				break;
			case Progress_Volume:
				try {
					// Reads the volume again from the service rather than from the message, which
					// carries no value; the polling thread only posts after it saw a non-negative
					// reading.
					volume.setProgress(iService.gettvVolume());
					Log.v(TAG, "tvVolume:>>" + iService.gettvVolume());
				} catch (RemoteException e) {
					e.printStackTrace();
				} 
				break;
			case SHOW_DIALOG:
				// No break follows, so after the dialog is shown control falls into SHOW_COMMIT
				// and the commit button's visibility is refreshed as well.
				dialog();
			case SHOW_COMMIT:
				try {
					if(null!=iService){
						// The commit button shows only while connected over type 1; for type 0 the
						// TextWatcher already streams each edit.
						if(iService.GetConnectState()&&(iService.getConnectionType()==1)){
							commit_button.setVisibility(View.VISIBLE);
						}else{
							commit_button.setVisibility(View.GONE);
						}	
					}
					
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			
				break;
			}
		};
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		rmc = RemoteController.getInstance();
		
		if (rmc != null)
			Log.v(TAG, ">>>>>>>>rmc!=null");

		// 取得窗口属性
		final DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		setContentView(R.layout.remote_activity_main);

		// 启动service
		Intent iservice_intent = new Intent(this, MainService.class);
		// Binding is asynchronous: iService stays null until conn.onServiceConnected runs, which
		// is why the threads below poll for it.
		bindService(iservice_intent, conn, Context.BIND_AUTO_CREATE);

		//注册广播TCLDevDisconnect
		IntentFilter filter = new IntentFilter();
		filter.addAction("TCLDevDisconnect");
		filter.addAction("TCLDevConnect");
		// The receiver br only swaps the connection icon for these two actions; onDestroy
		// unregisters it.
		registerReceiver(br, filter);

		mDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);

		mDrawer.getHandle().setBackgroundResource(R.drawable.drag_down);
		thread_flag=false;

		textView = (TextView) findViewById(R.id.title);
		ll = (LinearLayout) findViewById(R.id.linear_layout);
		lm = (LinearLayout) findViewById(R.id.seekbar);
		icon_voice_text = (TextView) findViewById(R.id.voice_text);	
		icon_number_text = (TextView) findViewById(R.id.number_text);
		connectImage = (ImageView) findViewById(R.id.connect_imageview);
		container = (ScrollView) findViewById(R.id.containerBody);
		// Starts with an empty body area; a module tab later fills it with a child activity's
		// decor view.
		container.removeAllViews();
		
		// Waits for the binding in 10 ms steps, then queues the connection-setup dialog if the
		// service reports no TV. It always queues SHOW_COMMIT last. Views are touched only through
		// the handler, because this code runs off the main thread.
		new Thread(new Runnable() {
			public void run() {
				while(RemoteControlMainActivity.iService==null){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					if(!iService.isConnected2Tv()){
						android.os.Message msg=handler.obtainMessage();
						msg.what=SHOW_DIALOG;
						handler.sendMessage(msg);				
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(SHOW_COMMIT);				
			}
		}).start();
		
		
		// 当遥控面板被打开时,隐藏主界面部分组件
		mDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				// While the drawer covers the screen the bottom tab row and the volume row are
				// hidden, and the drawer-close listener shows them again.
				ll.setVisibility(View.INVISIBLE);
				lm.setVisibility(View.INVISIBLE);

				mDrawer.getHandle().setBackgroundResource(R.drawable.drag_up);
				textView.setText(getString(R.string.touch_board));
			}
		});
		
		// 遥控面板滚动时,可以触发的事件
		mDrawer.setOnDrawerScrollListener(new OnDrawerScrollListener() {

			public void onScrollEnded() {
			}

			public void onScrollStarted() {
			}
		});
		
		// 当遥控面板被关闭时,显示主界面部分组件
		mDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				// The title follows the open module; when neither flag is set it falls back to the
				// plain remote title.
				ll.setVisibility(View.VISIBLE);
				lm.setVisibility(View.VISIBLE);
				if (module4_open) {					
					textView.setText(R.string.number_keyboard);
				}
				if (module1_open) {					
					textView.setText(R.string.voice_control);				
				}
				if (!module4_open && !module1_open) {					
					textView.setText(R.string.remote_control);
				}
				// Each close calls disconnectFromTv, which drops the RemoteController link only if
				// one is up, whatever module is shown.
				disconnectFromTv(rmc);
				mDrawer.getHandle().setBackgroundResource(R.drawable.drag_down);

			}
		});
		
		
		// 当前遥控器连接，跳转连接页面
		connectImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RemoteControlMainActivity.this, ConnectSetupActivity.class);
				startActivity(intent);
			}
		});
		
		// 底部各模块入口的点击事件
		framelayout1 = (FrameLayout) findViewById(R.id.framelayout1);
		framelayout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opening clears container and embeds the voice activity under the id "Module1",
				// closes the drawer if it is open, and highlights the voice tab while clearing the
				// number flag. A second tap destroys "Module1" and empties container.
				if (!module1_open) {							
					container.removeAllViews();
					container.addView(getLocalActivityManager().startActivity(
							"Module1",
							new Intent(RemoteControlMainActivity.this,
									VoiceControlActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView());
					container.setAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.popup_enter_up));					
					if (mDrawer.isOpened()) {
						mDrawer.animateClose();
					}
							
					textView.setText(getString(R.string.voice_control));
					module1_open = true;
					icon_voice_text.setTextColor(getResources().getColor(R.color.menu_text_color));
					icon_number_text.setTextColor(getResources().getColor(R.color.menu_color));					
									
					module4_open = false;
				} else {
					getLocalActivityManager().destroyActivity("Module1", true);
					container.removeAllViews();									
					module1_open = false;
					icon_voice_text.setTextColor(getResources().getColor(R.color.menu_color));
						
					if (mDrawer.isOpened()) {
						mDrawer.animateClose();
					}
					textView.setText(getString(R.string.remote_control));
				}
			}
		});

		framelayout4 = (FrameLayout) findViewById(R.id.framelayout4);
		framelayout4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The service's disconnectFromTv runs on every tap of this tab, before either
				// branch below.
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				
				// Mirror of the voice tab under the id "Module2"; opening it clears module1_open
				// and swaps the tab colours.
				if (!module4_open) {		
					container.removeAllViews();
					container.addView(getLocalActivityManager().startActivity(
							"Module2",
							new Intent(RemoteControlMainActivity.this,
									NumberControlActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView());
					container.setAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.popup_enter_up));					
					if (mDrawer.isOpened()) {
						mDrawer.animateClose();
					}				
					textView.setText(getString(R.string.number_keyboard));
					
					
					module4_open = true;
					module1_open = false;
					icon_voice_text.setTextColor(getResources().getColor(R.color.menu_color));
					icon_number_text.setTextColor(getResources().getColor(R.color.menu_text_color));				
				} else {
					module4_open = false;	
					icon_number_text.setTextColor(getResources().getColor(R.color.menu_color));					
					getLocalActivityManager().destroyActivity("Module2", true);
					container.removeAllViews();
					
					if (mDrawer.isOpened()) {
						mDrawer.animateClose();
					}
					textView.setText(getString(R.string.remote_control));
				}
			}
		});
		
		// 实现遥控界面及语音界面的自由切换
		ImageView backButton = (ImageView) findViewById(R.id.back_Button);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Three levels of back. An open drawer is closed and the title and tabs follow the
				// open module. With the drawer shut, an open module is cleared from container and
				// both flags reset. Otherwise the activity finishes. dispatchKeyEvent repeats the
				// same steps for the hardware back key.
				if (mDrawer.isOpened()) {
					mDrawer.animateClose();
					if (module4_open) {				
						textView.setText(R.string.number_keyboard);					
						icon_number_text.setTextColor(getResources().getColor(R.color.menu_text_color));	
						icon_voice_text.setTextColor(getResources().getColor(R.color.menu_color));
						
					}
					if (module1_open) {					
						textView.setText(R.string.voice_control);	
						icon_voice_text.setTextColor(getResources().getColor(R.color.menu_text_color));												
						icon_number_text.setTextColor(getResources().getColor(R.color.menu_color));
					}
					if (!module4_open && !module1_open ) {					
						textView.setText(R.string.remote_control);
						icon_number_text.setTextColor(getResources().getColor(R.color.menu_color));
						icon_voice_text.setTextColor(getResources().getColor(R.color.menu_color));
					}
				} else {
					if ((module4_open || module1_open ) && !mDrawer.isOpened()) {
						// Only the container views are removed here; the local activity is not
						// destroyed, unlike on a second tab tap.
						container.removeAllViews();
						textView.setText(getString(R.string.remote_control));
						module1_open = false;
						module4_open = false;									
						icon_number_text.setTextColor(getResources().getColor(R.color.menu_color));
						icon_voice_text.setTextColor(getResources().getColor(R.color.menu_color));
					} else {
						finish();
					}
				}
			}
		});

		// findViews must come first, because initListener dereferences every view it assigns.
		findViews();// 寻找相应的控件
		initListener();// 初始化监听器（各按钮的点击）

		// Like the thread above, but it prepares its own Looper, which loop() keeps running after
		// the work ends. It posts 0 or 1 for the connection icon, and for a type 1 link it opens
		// the RemoteController session on this thread with the service's device UUID.
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();

				while(RemoteControlMainActivity.iService==null){
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				Message msg = null;
				try {
					if (iService.isConnected2Tv()) {
						msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
						
						if(iService.getConnectionType() == 1){
							connectToTv(rmc, iService.getDeviceUUID());
						}				
					} else if(!iService.isConnected2Tv()) {
						msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Looper.loop();
			};
		}).start();
	}
	/**
	 * Asks whether to open connection setup. Yes dismisses the dialog and starts
	 * ConnectSetupActivity, and no only dismisses it. SetDialogWidth sizes the dialog, and its
	 * return value is what gets shown.
	 */
	private void dialog(){
		Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(getString(R.string.connect_error));
		builder.setIcon(R.drawable.dialog_icon1);
		builder.setTitle(R.string.inquire);
		builder.setPositiveButton(getString(R.string.yes),
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(RemoteControlMainActivity.this, ConnectSetupActivity.class);
						startActivity(intent);
					}
				});

		builder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// 设置dialog的大小
		Dialog dialog = builder.create();
		Constants.SetDialogWidth(dialog, this)
				.show();
	}
	@Override
	protected void onDestroy() {
		// Unregisters the receiver, unbinds, stops the volume polling loop through thread_flag,
		// and then kills the whole process, which also ends the spin-wait and looper threads.
		unregisterReceiver(br);
		super.onDestroy();
		unbindService(conn);
		thread_flag=true;
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}

	@Override
	protected void onPause() {		
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Refreshes the connection icon and the commit button on every return to the screen. If
		// iService is still null on the first resume, both refreshes are skipped and the startup
		// threads set these views instead.
		if (iService != null) {
			try {
				if(!iService.GetConnectState()) {				
					connectImage.setImageResource(R.drawable.disconnect_image);
					
				} else {	
					connectImage.setImageResource(R.drawable.connect_image);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		try {
			if(null!=iService){
				if(iService.GetConnectState()&&(iService.getConnectionType()==1)){
					commit_button.setVisibility(View.VISIBLE);
				}else{
					commit_button.setVisibility(View.GONE);
				}	
			}			
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}		

		super.onResume();
	}

	@Override
	protected void onStop() {		
		super.onStop();
	}
	
	/* 连接TV */
	boolean connectToTv(RemoteController rmc, String uuid) {

		// Returns true without contacting anything when the controller is already connected.
		// Otherwise it tries enterRemoteServer and returns the state that leaves. Example: a
		// controller is present but not connected and enterRemoteServer throws
		// IllegalStateException; the error is logged and ret becomes whatever isDeviceConnected()
		// then reports. A null controller or null uuid gives false.
		boolean ret = true;

		if (rmc != null && uuid!=null) {			
			if (!rmc.isDeviceConnected()) {			
				try{
					rmc.enterRemoteServer(uuid);	
				}catch(IllegalStateException e){
					Log.v(TAG, "enterRemoteServer error!");
					e.printStackTrace();
				}

				Log.v(TAG, "RemoteContrl is disconnected-->" + uuid);
				ret = rmc.isDeviceConnected();	   
			}	
		} else {
			Log.v(TAG, "enterRemoteServer RemoteContrl is null pointer");
			ret=false;
		}

		return ret;
	}

	/* 关闭连接 */
	void disconnectFromTv(RemoteController rmc) {
		// Disconnects only an active session, so calling it twice or while idle only reads the
		// state.
		if (rmc != null) {
			if (rmc.isDeviceConnected()) {
				rmc.disconnectRemoteServer();
			}
		} else {
			Log.v(TAG, "disconnectRemoteServer RemoteContrl is null pointer");
		}
	}

	/* 发送DLNA触摸鼠标动作 */
	private void sendTouchAction(int x, int y) {
		// Type 1 connects if needed and sends a TR_MOVE from a new thread, off the caller's
		// thread. Type 0 joins x and y with ">>" into a MOUSE command, so (12, -4) becomes
		// "12>>-4". Any other type only logs an error.
		try {
				if(iService.getConnectionType() == 1)
				{
					new Thread(new Runnable(){

					@Override
					public void run() {
							try {
								if (connectToTv(rmc, iService.getDeviceUUID())) {
								if (rmc != null) {
									rmc.sendTouchAction(Constant.TREVENTACTION.TR_MOVE, x, y);
									Log.v(TAG, "sendKeyActionByDLNA-->"+x+","+y);
								} else {
									Log.v(TAG, "connect to tv error!");
								}
							}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}).start();
				
				}else if(iService.getConnectionType() == 0){
					iService.SendCmd(IpMessageConst.MOUSE, ""+x+">>"+y);
					Log.v(TAG, "touch in T-cast mode:"+x+","+y);
				}else{
					Log.e(TAG, "Error in sendTouchAction： the connection is unkown,maybe the connection is unavailable");
				}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/* 私有协议发送遥信码 */
	private void sendKeyActionByTCast(Constant.TRKEYCODE keyCode) {
		//translate key code into string params.
		String keyCodeString = translateKeyCode(keyCode);
		
		
		// The KEY command carries the decimal string from translateKeyCode; for TR_KEY_HOME or an
		// unmapped key that string is null and is passed on as it is.
		try {
			if(iService != null)
			{
				iService.SendCmd(IpMessageConst.KEY, keyCodeString);	
			}			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		
		Log.v(TAG, "sendKeyActionByTCast");
	}

	/**
	 * translate key code into the string sent by socket
	 * */
	private String translateKeyCode(Constant.TRKEYCODE keyCode) {
		// Maps each TRKEYCODE to a decimal string. Digits 1 to 9 keep their own value, TR_KEY_0
		// becomes 10, and the remaining keys count on from 11 (UP) to 41 (INFOWINDOW). The literal
		// sendKeyAction arguments elsewhere in this class use the same numbers, for example 11 for
		// up and 20 for power.
		String keyCodeString = null;
		switch (keyCode) {
		case TR_KEY_1:
			keyCodeString = String.valueOf(1);
			break;
		case TR_KEY_2:
			keyCodeString = String.valueOf(2);
			break;
		case TR_KEY_3:
			keyCodeString = String.valueOf(3);
			break;
		case TR_KEY_4:
			keyCodeString = String.valueOf(4);
			break;
		case TR_KEY_5:
			keyCodeString = String.valueOf(5);
			break;
		case TR_KEY_6:
			keyCodeString = String.valueOf(6);
			break;
		case TR_KEY_7:
			keyCodeString = String.valueOf(7);
			break;
		case TR_KEY_8:
			keyCodeString = String.valueOf(8);
			break;
		case TR_KEY_9:
			keyCodeString = String.valueOf(9);
			break;
		case TR_KEY_0:
			keyCodeString = String.valueOf(10);
			break;
		case TR_KEY_UP:
			keyCodeString = String.valueOf(11);
			break;
		case TR_KEY_DOWN:
			keyCodeString = String.valueOf(12);
			break;
		case TR_KEY_LEFT:
			keyCodeString = String.valueOf(13);
			break;
		case TR_KEY_RIGHT:
			keyCodeString = String.valueOf(14);
			break;
		case TR_KEY_OK:
			keyCodeString = String.valueOf(15);
			break;
		case TR_KEY_BACK:
			keyCodeString = String.valueOf(16);
			break;
		case TR_KEY_3D:
			keyCodeString = String.valueOf(17);
			break;
		case TR_KEY_SUBMENU:
			keyCodeString = String.valueOf(18);
			break;
		case TR_KEY_MAINMENU:
			keyCodeString = String.valueOf(19);
			break;
		case TR_KEY_POWER:
			keyCodeString = String.valueOf(20);
			break;
		case TR_KEY_VOL_UP:
			keyCodeString = String.valueOf(21);
			break;
		case TR_KEY_VOL_DOWN:
			keyCodeString = String.valueOf(22);
			break;
		case TR_KEY_MUTE:
			keyCodeString = String.valueOf(23);
			break;
		case TR_KEY_EPG:
			keyCodeString = String.valueOf(24);
			break;
		case TR_KEY_DISPLAY:
			keyCodeString = String.valueOf(25);
			break;
		case TR_KEY_PLAYBACK:
			keyCodeString = String.valueOf(26);
			break;
		case TR_KEY_CH_UP:
			keyCodeString = String.valueOf(27);
			break;
		case TR_KEY_CH_DOWN:
			keyCodeString = String.valueOf(28);
			break;
		case TR_KEY_SOURCE:
			keyCodeString = String.valueOf(29);
			break;
		case TR_KEY_SCALE:
			keyCodeString = String.valueOf(30);
			break;
		case TR_KEY_PICTURE:
			keyCodeString = String.valueOf(31);
			break;
		case TR_KEY_FAVORITE:
			keyCodeString = String.valueOf(32);
			break;
		case TR_KEY_SEARCH:
			keyCodeString = String.valueOf(33);
			break;
		case TR_KEY_RED:
			keyCodeString = String.valueOf(34);
			break;
		case TR_KEY_GREEN:
			keyCodeString = String.valueOf(35);
			break;
		case TR_KEY_YELLOW:
			keyCodeString = String.valueOf(36);
			break;
		case TR_KEY_BLUE:
			keyCodeString = String.valueOf(37);
			break;
		case TR_KEY_BACKSPACE:
			keyCodeString = String.valueOf(38);
			break;
		case TR_KEY_MOUSELEFT:
			keyCodeString = String.valueOf(39);
			break;
		case TR_KEY_MOUSERIGHT:
			keyCodeString = String.valueOf(40);
			break;
		case TR_KEY_INFOWINDOW:
			keyCodeString = String.valueOf(41);
			break;
		// No assignment here, so TR_KEY_HOME returns null just like the default case.
		case TR_KEY_HOME:
			break;
		default:
			keyCodeString = null;
			break;
		}
		return keyCodeString;
	}

	// 初始化
	private void findViews() {
		
		
		// btn_home is looked up, but the home action is wired to framelayout7 in initListener.
		btn_home = (ImageView) findViewById(R.id.btnHome);
		view_touch = (ImageButton) findViewById(R.id.touchview);
		commit_button=(Button)findViewById(R.id.commit);
		touch_button=(ImageView)findViewById(R.id.touchbutton);

		btn_up = (ImageButton) findViewById(R.id.upButton1);
		btn_down = (ImageButton) findViewById(R.id.downButton1);
		btn_right = (ImageButton) findViewById(R.id.rightButton1);
		btn_left = (ImageButton) findViewById(R.id.leftButton1);
		btn_ok = (ImageView) findViewById(R.id.okButton1);

		framelayout2 = (FrameLayout) findViewById(R.id.framelayout2);
		framelayout3 = (FrameLayout) findViewById(R.id.framelayout3);
		framelayout5 = (FrameLayout) findViewById(R.id.framelayout5);
		framelayout6 = (FrameLayout) findViewById(R.id.framelayout6);		
		framelayout7 = (FrameLayout) findViewById(R.id.framelayout7);
		framelayout8 = (FrameLayout) findViewById(R.id.framelayout8);
		
		btn_mute = (ImageView) findViewById(R.id.soundIcon);
		volume = (SeekBar) findViewById(R.id.seekBar1);
		inputView = (EditText) findViewById(R.id.inputView);

	}

	//控件监听主页
	private void initListener() {
		// GestureDetector(this) calls this activity's OnGestureListener methods at the end of the
		// class, which all do nothing; only the double-tap listener below sends codes.
		gestureScanner = new GestureDetector(this);	
		gestureScanner.setOnDoubleTapListener(new OnDoubleTapListener() {
			// Fires only once the detector is sure no second tap follows. It sends 39, the code
			// translateKeyCode gives TR_KEY_MOUSELEFT.
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Log.v(TAG, "onSingleTapConfirmed");
				try {
					if (iService != null) {	
						iService.sendKeyAction(39);
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				return true;
			}

			// Sends 40, translateKeyCode's code for TR_KEY_MOUSERIGHT. Because
			// onSingleTapConfirmed does not fire for a double tap, a double tap sends only 40.
			public boolean onDoubleTap(MotionEvent e) {

				Log.v(TAG, "onDoubleTap");

				try {
					if (iService != null) {	
						iService.sendKeyAction(40);
					}
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				return true;
			}

			public boolean onDoubleTapEvent(MotionEvent e) {

				Log.v(TAG, "onDoubleTapEvent");

				return true;
			}
		});
		
		// HomeButton
		framelayout7.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends 19, which translateKeyCode lists as TR_KEY_MAINMENU, after the service's
				// disconnectFromTv call.
				Log.v(TAG, "btn_Home has been clicked~");
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}

				try {
					if (iService != null) {
						iService.sendKeyAction(19);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		// MuteButton
		btn_mute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_Mute has been clicked~");
			// The icon toggles locally on each tap, while the code 23 (TR_KEY_MUTE) is sent every
			// time regardless of which way the icon went.
			if(novoice){
				btn_mute.setImageResource(R.drawable.soundicon);	
				Log.v(TAG, "R.drawable.soundicon~");
				novoice=false;
			}else{
				btn_mute.setImageResource(R.drawable.soundicon1);
				Log.v(TAG, "R.drawable.soundicon1~");
				novoice=true;
				}
				
				
				try {
					if (iService != null) {
						iService.sendKeyAction(23);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		//up_button 长按时连续发送
		 btn_up.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Log.v(TAG, "btn_Up has been clicked~");
 				// up_flag is shared by all four arrow buttons. The loop sends key 11 every 200 ms
 				// until any arrow's touch listener sees ACTION_UP or ACTION_CANCEL. Returning false
 				// leaves the long press unconsumed, so the click listener still runs on release and
 				// sends one more 11.
 				up_flag = true;
	            Thread mLongPressRunnable = new Thread(new Runnable() {
	            
					@Override
					public void run() {
						while (up_flag) {
							try {
								if (iService != null) {
									iService.sendKeyAction(11);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							Log.v(TAG, "long_click_Actiondown");							
							try {
								// The 200 ms pause sets the repeat rate at about five key codes a
								// second until up_flag turns false.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				mLongPressRunnable.start();	
				
				
				return false;
			}
		});
		 
		 btn_up.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                // Finger up or a cancelled touch ends the repeat. Returning false lets the
	                // button's own click and long-click handling still receive the event.
	                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	                    up_flag = false;
	                    Log.v(TAG, "false=======up_flag");
	                }
	                return false;
	            }
	        });
		 
		 
		 
		 //up_button
		btn_up.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_Up has been clicked~");
				try {
					if (iService != null) {
						// As with the other key buttons, the service's disconnectFromTv runs first
						// and the key code is sent after it.
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					if (iService != null) {
						iService.sendKeyAction(11);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		//down_button
		btn_down.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Log.v(TAG, "btn_down has been clicked~");
 				// Same repeat scheme as btn_up, but with code 12 (TR_KEY_DOWN); it shares up_flag
 				// and relies on its own touch listener to clear it.
 				up_flag = true;
	            Thread mLongPressRunnable = new Thread(new Runnable() {
	            
					@Override
					public void run() {
						while (up_flag) {
							try {
								if (iService != null) {
									iService.sendKeyAction(12);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							Log.v(TAG, "long_click_Actiondown");							
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				mLongPressRunnable.start();	
				
				
				return false;
			}
		});
		 
		 btn_down.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	                    up_flag = false;
	                    Log.v(TAG, "false=======up_flag");
	                }
	                return false;
	            }
	        });
		
		btn_down.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_Down has been clicked~");
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					if (iService != null) {
						iService.sendKeyAction(12);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		//left_button
		btn_left.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Log.v(TAG, "btn_left has been clicked~");
 				// Same repeat scheme as btn_up, with code 13 (TR_KEY_LEFT).
 				up_flag = true;
	            Thread mLongPressRunnable = new Thread(new Runnable() {
	            
					@Override
					public void run() {
						while (up_flag) {
							try {
								if (iService != null) {
									iService.sendKeyAction(13);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							Log.v(TAG, "long_click_Actiondown");							
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				mLongPressRunnable.start();	
				
				
				return false;
			}
		});
		 
		 btn_left.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	                    up_flag = false;
	                    Log.v(TAG, "false=======up_flag");
	                }
	                return false;
	            }
	        });
		
		btn_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_Left has been clicked~");
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					if (iService != null) {
						iService.sendKeyAction(13);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		});

		//right_button
		btn_right.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Log.v(TAG, "btn_right has been clicked~");
 				// Same repeat scheme as btn_up, with code 14 (TR_KEY_RIGHT).
 				up_flag = true;
	            Thread mLongPressRunnable = new Thread(new Runnable() {
	            
					@Override
					public void run() {
						while (up_flag) {
							try {
								if (iService != null) {
									iService.sendKeyAction(14);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							Log.v(TAG, "long_click_Actiondown");							
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				mLongPressRunnable.start();	
				
				
				return false;
			}
		});
		 
		 btn_right.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	                    up_flag = false;
	                    Log.v(TAG, "false=======up_flag");
	                }
	                return false;
	            }
	        });
		
		btn_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_Right has been clicked~");
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					if (iService != null) {
						iService.sendKeyAction(14);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		// okButton
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK has no long-press repeat; one tap sends one code 15 (TR_KEY_OK).
				Log.v(TAG, "btn_OK has been clicked~");
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					if (iService != null) {	
						iService.sendKeyAction(15);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		// SourceButton
		framelayout2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends 29, the TR_KEY_SOURCE code.
				Log.v(TAG, "btn_Source has been clicked~");
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					if (iService != null) {	
						iService.sendKeyAction(29);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		// LookbackButton
		framelayout3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends 26, the TR_KEY_PLAYBACK code.
				Log.v(TAG, "btn_Lookback has been clicked~");
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					if (iService != null) {	
						iService.sendKeyAction(26);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		// StandbyButton
		framelayout5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "btn_Standby has been clicked~");	
				// For a type 1 link a toast is shown and the method returns before any dialog.
				// Other types get a confirmation first, and only its yes button sends the code.
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}
					if(iService != null && iService.getConnectionType() == 1){
						ToastUtil.showMessage(RemoteControlMainActivity.this, getString(R.string.tv_low_version));
						return;
					}
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}				
				Builder builder = new CustomDialog.Builder(RemoteControlMainActivity.this);
				builder.setMessage(getString(R.string.standby));
				builder.setIcon(R.drawable.dialog_icon1);
				builder.setTitle(R.string.inquire);
				builder.setPositiveButton(getString(R.string.yes),
						new android.content.DialogInterface.OnClickListener() {
		
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try {
									if (iService != null) {	
										// Code 20 is TR_KEY_POWER in translateKeyCode.
										iService.sendKeyAction(20);					
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
					});
				builder.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
		
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
					});
				// 设置dialog的大小
				Dialog dialog = builder.create();
				Constants.SetDialogWidth(dialog, RemoteControlMainActivity.this)
						.show();
				
			}
		});
		
		// MenuButton
		framelayout6.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends 18, the TR_KEY_SUBMENU code.
				Log.v(TAG, "btn_Menu has been clicked~");
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					if (iService != null) {	
						iService.sendKeyAction(18);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		
		// PCBackButton
		framelayout8.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends 16, the TR_KEY_BACK code.
				Log.v(TAG, "btn_Back has been clicked~");
				try {
					if (iService != null) {
						iService.disconnectFromTv();
					}

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					if (iService != null) {	
						iService.sendKeyAction(16);					
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		inputView.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// start, before and count feed only the logs. The command sent is the field's
				// whole current text, so in type 0 each keystroke resends everything typed so far:
				// typing "ab" sends "a" and then "ab".
				Log.e(TAG,"起止位置："+start+","+before+","+count);
				if(before<count){
					Log.e(TAG,"输入："+s.subSequence(before, count));
				}else if(before>count){
					Log.e(TAG,"删除："+lastWord.subSequence(count, before));
				}
				// Saved after logging so the next deletion can be sliced from the previous text.
				lastWord=s.toString();
				Log.e(TAG,"目前状态："+s);
				try {
					if(null!=iService&&(iService.getConnectionType()==0)){
						if(iService.GetConnectState()){
							iService.SendCmd(IpMessageConst.INPUTSTR, s.toString());		
						}
					}
				} catch (RemoteException e2) {
					e2.printStackTrace();
				}	

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			});
		// Acts on ACTION_DOWN and returns false, so the button's normal press handling still runs.
		// Type 0 sends the text as INPUTSTR when connected. Type 1 passes it to sendEditTextToTv
		// on a new thread, which reads inputView's text from that thread.
		commit_button.setOnTouchListener(new OnTouchListener() {		
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
			    Log.v(TAG, "commit>>send>>>??"+inputView.getText().toString());
			    
			    try {
					if(null!=iService){	
			    		if(iService.getConnectionType()==0){
			    			if(iService.GetConnectState()){
			    				iService.SendCmd(IpMessageConst.INPUTSTR, inputView.getText().toString());		
			    			}
			    		} else if(iService.getConnectionType()==1){
			    			new Thread(new Runnable(){

								@Override
								public void run() {
									try {
										iService.sendEditTextToTv(inputView.getText().toString());
									} catch (RemoteException e) {
										e.printStackTrace();
									}
									Log.v(TAG, "dlna>>send>>>??"+inputView.getText().toString());
								}
							
					        }).start();
			    		}
			    		
					}else{
						Log.v(TAG,"iservice====null");
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					}
		   }
			Log.v("dbg", "ontouch");
			return false;
		}
		});
		
		// Delayed by 100 ms so the pad has been laid out and reports real sizes; the clamps below
		// use these values.
		view_touch.postDelayed(new Runnable() {
		
			@Override
			public void run() {
				screenWidth = view_touch.getWidth();
				screenHeight = view_touch.getHeight();
				Log.v("dbg", "screentwidth"+screenWidth+"screenheight"+screenHeight);
				
			}
		}, 100);  
		
			
		view_touch.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
			
				// DOWN centres the marker near the finger using the fixed offsets 90 and 60, then
				// clamps it. Example: the marker sits in its reset box (0,0,160,160) and a touch
				// lands at (50,30). left = 0+50-90 = -40, which becomes 0 with right = 160. top =
				// 0+30-60 = -30, which becomes 0 with bottom = 160.
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					x1=(int) event.getX();
					y1=(int) event.getY();
					Log.v("dbg","first"+x1+"    "+y1);
					int left=touch_button.getLeft()+x1-90;
					int top=touch_button.getTop()+y1-60;
					int right=touch_button.getRight()+x1-90;
					int bottom=touch_button.getBottom()+y1-60;
					
					
					
					if(left<0){
						left=0;
						right=left+touch_button.getWidth();
					}
					// Each overflow keeps the marker's width by moving the opposite edge along
					// with the clamped one.
					if(right>screenWidth){
						right=screenWidth;
						left=right-touch_button.getWidth();
					}
					if(top<0){
						top=0;
						bottom=top+touch_button.getHeight();
					}
					// At the bottom edge the marker ends 10 pixels above screenHeight and its top
					// is placed a further height+10 above that.
					if(bottom>screenHeight){
						bottom=screenHeight-10;
						top=bottom-touch_button.getHeight()-10;
					}
					Log.v("dbg","second"+left+"    "+right);					
					touch_button.setVisibility(View.VISIBLE);
					touch_button.layout(left,top,right, bottom);

					
				}else if(event.getAction()==MotionEvent.ACTION_MOVE) {
					
					x2=(int)event.getX();
					y2=(int)event.getY();
					// The step sent to the TV is twice the finger's step. Moving from x 100 to x
					// 115 moves the marker 15 pixels and sends x0 = 30.
					x0=(x2-x1)*2;
					y0=(y2-y1)*2;
					Log.v("dbg", x0+"    "+y0);
					int left=touch_button.getLeft()+(x2-x1);
					int top=touch_button.getTop()+(y2-y1);
					int right=touch_button.getRight()+(x2-x1);
					int bottom=touch_button.getBottom()+(y2-y1);
					
					
					if(left<0){
						left=0;
						right=left+touch_button.getWidth();
					}
					if(right>screenWidth){
						right=screenWidth;
						left=right-touch_button.getWidth();
					}
					if(top<0){
						top=0;
						bottom=top+touch_button.getHeight();
					}
					if(bottom>screenHeight){
						bottom=screenHeight-10;
						top=bottom-touch_button.getHeight()-10;
					}
					Log.v("dbg","thrid"+(y2-60)+"    "+top);
					touch_button.setVisibility(View.VISIBLE);
					touch_button.layout(left,top,right, bottom);
					
					if(iService != null)
					{
						try {
							iService.sendTouchAction(x0, y0);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// Storing x2/y2 as the new base makes each MOVE send only the step since the
					// previous MOVE, not the total drag.
					x1=x2;
					y1=y2;
					// MOVE is consumed here but still shown to the gesture detector, so a drag
					// past the touch slop is not taken for a tap.
					gestureScanner.onTouchEvent(event);
					return true;
					
				} else if(event.getAction()==MotionEvent.ACTION_UP){
					// On release the marker is hidden and reset to a 160-pixel box at the origin,
					// which the next DOWN offsets from.
					touch_button.setVisibility(View.INVISIBLE);
					touch_button.layout(0,0,160,160);
					Log.v("dbg", "up has been running");
				} else {
					touch_button.setVisibility(View.INVISIBLE);
					touch_button.layout(0,0,160,160);
					Log.v("dbg", "else has been running");
				}
				
				// DOWN, UP and the other events reach the gesture detector here (MOVE above). A
				// single tap there sends 39 and a double tap sends 40.
				return gestureScanner.onTouchEvent(event);
			}
		});
		
	
		 // Volume is kept on a 0–100 scale, the same range the seek bar shows.
		 volume.setMax(100);
		
			// Waits for the binding in 300 ms steps. Type 1 only logs. Type 0 requests the TV
			// volume once and starts a loop that repeats the request every second until
			// thread_flag is set, posting Progress_Volume whenever the service holds a
			// non-negative value.
			new Thread(new Runnable() {
				public void run() {
					while(RemoteControlMainActivity.iService==null){
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					try {
						if(iService.getConnectionType()==1){
							Log.v(TAG, "GetDlnaVolume:" + tvVolume);
							
						}else if(iService.getConnectionType()==0){
							iService.SendCmd(IpMessageConst.GET_SYSTEM_VOLUME, "");
							new Thread(new Runnable(){
								
								@Override
								public void run() {
									while(!thread_flag){
										if(null!=iService){
											try {
												iService.SendCmd(IpMessageConst.GET_SYSTEM_VOLUME, "");
											} catch (RemoteException e) {
												e.printStackTrace();
											}
											try {
												if(iService.gettvVolume()>=0){
													android.os.Message msg=handler.obtainMessage();
													msg.what=Progress_Volume;
													handler.sendMessage(msg);					
													Log.v(TAG, "GetT_CASTVolume:" + iService.gettvVolume());
												}				
											} catch (RemoteException e) {
												e.printStackTrace();
											} 
										}		
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}		
									}				
								}
								
							  }).start();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
					try {
						// Runs after the branch above for every type; a negative stored volume,
						// for example one not yet reported, is replaced with 0.
						if(iService.gettvVolume()<0){
							iService.SettvVolume(0);
						}		
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}).start();
		
		
		volume.setProgress(tvVolume);
		volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			// Holds the bar value minus one; it is updated only when progress is above 0, so
			// dragging to 0 leaves the previous value in place.
			int mVolume=0;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					if (null != iService) {	
						if(iService.GetConnectState()){		
							if(iService.getConnectionType()==1){
								Toast.makeText(RemoteControlMainActivity.this, getString(R.string.Use_phoneVolume), Toast.LENGTH_SHORT).show();
								Log.v(TAG, "DlnasendVolume>>success");
							}else if(iService.getConnectionType()==0){
								// For type 0 this stores mVolume+1, which is the bar value when
								// the drag ended. For example, a release at 40 stores 40.
								iService.SettvVolume(mVolume+1);
							}
							Log.v(TAG, "sendVolume:" + iService.gettvVolume());	
						}else{					
							Toast.makeText(RemoteControlMainActivity.this, getString(R.string.disconnect_to_tv), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				btn_mute.setImageResource(R.drawable.soundicon);
				
			}	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// On touch start, type 0 sends SET_SYSTEM_VOLUME with one less than the bar value,
				// stores the bar value, and 100 ms later sends 21 (TR_KEY_VOL_UP) from its own
				// thread. For example, a bar at 40 sends "39" and then code 21.
				if(seekBar.getProgress()>0){
					mVolume=seekBar.getProgress() - 1;
					Log.v(TAG, "sendVolume:"+seekBar.getProgress());
				}
				try {
					if (null != iService) {	
						if(iService.GetConnectState()){		
							if(iService.getConnectionType()==1){
								Log.v(TAG, "DlnasendVolume>>success");
							}else if(iService.getConnectionType()==0){								
								iService.SendCmd(IpMessageConst.SET_SYSTEM_VOLUME, String.valueOf(mVolume));
								Log.v(TAG, "PrivatesendVolume>>success");
								try {
									iService.SettvVolume(seekBar.getProgress());
									 // The 100 ms pause orders the volume-up key after the set
									 // command from this thread's point of view; the main thread
									 // does not wait for it.
									 new Thread(new Runnable(){
										public void run() {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
											e.printStackTrace();
												}
											try {
												iService.sendKeyAction(21);	
											} catch (RemoteException e) {
												e.printStackTrace();
												}
										}
									}).start();
								} catch (RemoteException e) {									
								e.printStackTrace();
								}	
							}
							Log.v(TAG, "sendVolume:" + iService.gettvVolume());	
						}	
							
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				btn_mute.setImageResource(R.drawable.soundicon);
			}	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags send anything, so the setProgress calls from the polling handler
				// never echo volume commands back to the TV. Each type 0 drag step repeats the
				// same set, store and delayed-21 sequence as onStartTrackingTouch.
				if(fromUser){
					if(progress>0){
						mVolume=progress-1;
					}
					Log.v(TAG, "sendVolume:"+progress);
					try {
						if (null != iService) {	
							if(iService.GetConnectState()){
								if(iService.getConnectionType()==1){
									Log.v(TAG, "DlnasendVolume>>success");
								}else if(iService.getConnectionType()==0){
									iService.SendCmd(IpMessageConst.SET_SYSTEM_VOLUME, String.valueOf(mVolume));
									Log.v(TAG, "PrivatesendVolume>>success");
									try {
										iService.SettvVolume(progress);
										 new Thread(new Runnable(){

												@Override
												public void run() {
														   try {
																Thread.sleep(100);
															} catch (InterruptedException e) {
															e.printStackTrace();
														}
														try {
																iService.sendKeyAction(21);	
															} catch (RemoteException e) {
															e.printStackTrace();
														}
												}
												
										  }).start();
									} catch (RemoteException e) {
										e.printStackTrace();
									}					
								}
								Log.v(TAG, "sendVolume:" + iService.gettvVolume());
							}

						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}	
				}
			}
		});	

	}
	
	
	/** BroadcastReceiver实现 */
	private BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "receiveBroadcast>>" + intent.getAction());

			// The action string is compared exactly; any other action reaching this receiver is
			// ignored.
			if (intent.getAction().equals("TCLDevDisconnect")) {
				RemoteControlMainActivity.this.connectImage.setImageResource(R.drawable.disconnect_image);
			}

			if (intent.getAction().equals("TCLDevConnect")) {	
				RemoteControlMainActivity.this.connectImage.setImageResource(R.drawable.connect_image);
			}
		}
	};
	
	//ServiceConnection实现
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the static field makes the null checks elsewhere skip service calls until a
			// new bind completes.
			RemoteControlMainActivity.iService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v(TAG, "Service bind now");
			// Wraps the binder in the AIDL proxy; the threads spinning on iService == null
			// continue once this assignment happens.
			RemoteControlMainActivity.iService = IService.Stub.asInterface(service);		
			Log.v(TAG, "Service bind ok");
		}
	};

	// 实现按键监听：实现遥控音量加减
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// The hardware back key repeats the back button's three levels and is always consumed, so
		// the platform's default back handling never runs here.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mDrawer.isOpened()) {
				mDrawer.animateClose();
				if (module4_open) {	
					textView.setText(R.string.number_keyboard);					
					icon_number_text.setTextColor(getResources().getColor(R.color.menu_text_color));	
					icon_voice_text.setTextColor(getResources().getColor(R.color.menu_color));
					
				}
				if (module1_open) {					
					textView.setText(R.string.voice_control);	
					icon_voice_text.setTextColor(getResources().getColor(R.color.menu_text_color));												
					icon_number_text.setTextColor(getResources().getColor(R.color.menu_color));
				}
				if (!module4_open && !module1_open ) {					
					textView.setText(R.string.remote_control);
					icon_number_text.setTextColor(getResources().getColor(R.color.menu_color));
					icon_voice_text.setTextColor(getResources().getColor(R.color.menu_color));
				}
			} else {
				if ((module4_open || module1_open ) && !mDrawer.isOpened()) {
					container.removeAllViews();
					textView.setText(getString(R.string.remote_control));
					module1_open = false;
					module4_open = false;									
					icon_number_text.setTextColor(getResources().getColor(R.color.menu_color));
					icon_voice_text.setTextColor(getResources().getColor(R.color.menu_color));
				} else {
					finish();
				}
			}
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Only ACTION_DOWN of a volume key sends a code (21 for up, 22 for down) and is
			// consumed; the matching ACTION_UP falls through to super.dispatchKeyEvent.
			try {
				if (iService != null) {
					iService.sendKeyAction(21);
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			try {
				if (iService != null) {
					iService.sendKeyAction(22);
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The GestureDetector built in initListener reports to these OnGestureListener methods.
		// Each one either does nothing or returns false, so scrolls, flings and long presses on
		// the pad trigger nothing beyond the touch listener's own handling.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


}
