/*
 * Runs the connect step before TV video playback: it reads the target device IP and name from the
 * launching intent, plays a waiting animation, and starts a WorkThread that asks a SocketClient on
 * port 8553 for a stream URL. The worker never touches views. It reports each outcome as a message
 * to the handler h, which runs on this activity's thread. On success the handler opens
 * TVReturnVideoPlayerActivity. On failure it shows a retry dialog, retries automatically once, or
 * shows a toast and kills the process. mConnectErrorFlag is shared by onCreate, the worker, reload
 * and the handler, and gates each later step.
 */
package com.ralsadex.multiscreen.tvreturn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.multiscreen.controller.RemoteController;
import com.ralsadex.multiscreen.interactive.oversea.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.LibVlcUtil;

/**
 * 真正的主activity，用于客户端与服务端socket通信
 * */
public class MainTVReturnActivity extends Activity {

	public static final String TAG = "tvreturn/MainActivity";

	/**
	 * 成功
	 * */
	private static final int GET_URL_OK = 0;
	/**
	 * 失败 
	 * */
	private static final int GET_INFO_FAIL = 1;

	/**
	 * 错误类型
	 * */
	/**
	 * 无法连接电视
	 * */
	private static final int ERROR_UNCONNECT_TV = 5; 
	
	/**
	 * 多终端
	 * */
	private static final int ERRO_MUTLI_CLIENT = 3; 
	
	/**
	 * 资源无法被使用
	 * */
	private static final int ERRO_RESOURCE_UNANVILIBALE = 4; 

	/**
	 * 第三方冲突
	 * */
	private static final int ERRO_RESOURCE_CONFLICT = 6; 

	/**
	 * 未知错误
	 * */
	private static final int ERROR_UNKNOW = 16;

	/**
	 * TV接收端的端口
	 * */
	private static final int mDevicePort = 8553;// TV接收端的端口

	/**
	 * 设备IP地址
	 * */
	private String mDeviceIp = null;

	/**
	 * 设备名
	 * */
	private String mDeviceName = null;

	/**
	 * url
	 * */
	private String mUrl = null;

	/**
	 * 遥控器
	 * */
	public static RemoteController rmc = null;

	/**
	 * 判断在Activity的onCreate()中是否出现异常
	 * */
	private boolean mConnectErrorFlag = false;

	/**
	 * Socket客户端
	 * */
	private SocketClient mClient = null;

	/**
	 * Receives the device IP, device name and URL from the worker before GET_URL_OK is posted.
	 */
	private TVReturnVideoPlayerActivity mVplayer = null;

	private AnimationDrawable mDraw = null;
	private TextView mDeviceconnect = null;

	/**
	 * Public and static. onDestroy reads it together with geturl, and no code shown in this class
	 * assigns it.
	 */
	public static boolean ActivityResult = false;
	
	/**
	 * Set to true by the GET_URL_OK timer task just before finish(). onDestroy then calls
	 * super.onDestroy() instead of killing the process, provided ActivityResult is also true.
	 */
	private boolean geturl = false;

	/**
	 * Each flag allows one automatic retry for its error code. The first occurrence reconnects and
	 * the second exits. onCreate sets both back to true.
	 */
	private boolean MutiClient = true; 
	private boolean ReUnanvilibale = true; 

	/**
	 * 工作线程
	 * */
	private WorkThread mWorkThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.tvreturn_mainold);

		super.onCreate(savedInstanceState);

		Log.i(TAG, "IN onCreate()");

		mConnectErrorFlag = false;
		
		MutiClient = true; 
		ReUnanvilibale = true; 

		rmc = RemoteController.getInstance();

		ImageView imv = (ImageView) findViewById(R.id.imageviewanimation);
		mDraw = (AnimationDrawable) imv.getDrawable();

		startAnimation();

		Bundle bundle = getIntent().getExtras();
		mDeviceIp = bundle.getString("DeviceIP");
		mDeviceName = bundle.getString("DeviceName");

		/**
		 * 判断设备IP地址和设备名是否存在
		 * */
		if ((null != mDeviceIp) && (mDeviceIp.length() > 0)) {
			Log.d(TAG, "mDeviceIp:" + mDeviceIp + "mDeviceName:" + mDeviceName);
			mDeviceconnect = (TextView) findViewById(R.id.tvreturn_device_connect);
			mDeviceconnect.setText(getString(R.string.tvreturn_already_connect_to) + mDeviceName);
		}else {
			Log.e(TAG, "get mDeviceIp failed!");
			// This flag stops WorkThread from being created. The message is queued on this thread,
			// so h handles it only after onCreate returns.
			mConnectErrorFlag = true;

			Message msg = h.obtainMessage(ERROR_UNCONNECT_TV); 
			h.sendMessage(msg);

		}
		
		if (!mConnectErrorFlag) {
			mVplayer = new TVReturnVideoPlayerActivity();
			// 判断设备是否连接
			if (!(rmc.isDeviceConnected())) {
				Log.e(TAG, "isDeviceConnected->false");
				// The remote-controller connection is started on its own thread, and WorkThread is
				// started without waiting for it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						rmc.enterRemoteServerByIP(mDeviceIp);
					}
				}).start();
			}
			
			/**
			 * 开启工作线程
			 * */
			mWorkThread = new WorkThread();
			mWorkThread.start();
			
			// onCreate does not wait for the socket exchange, so the screen and its animation stay
			// live. The thread reports only through messages to h, which runs on this activity's
			// thread.
			System.out.println("WorkThread.isAlive: " + mWorkThread.isAlive());

		}

		Log.i(TAG, "OUT onCreate()");

	}


	/**
	 * 退出程序
	 * */
	public void onDestroy() {
		Log.i(TAG, "IN onDestroy()");
		
		// Without a URL, or without ActivityResult, the process is killed outright. In that case
		// super.onDestroy() is never reached.
		if(this.geturl && this.ActivityResult) {
			super.onDestroy();
			Log.i(TAG, "Here ActivityResult is " + this.ActivityResult);
		} else {
			Log.i(TAG, "ActivityResult is " + this.ActivityResult);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		Log.i(TAG, "OUT onDestroy()");
	}

	/**
	 * 进入onPause,将客户端Activity进入后台
	 * */
	public void onPause() {
		Log.i(TAG, "IN onPause()");
		super.onPause();
		Log.i(TAG, "OUT onPause()");
	}

	private void startAnimation() {
		Log.i(TAG, "IN startAnimation()");

		// Toggles the animation: a running animation is stopped, and a stopped one is reset and
		// started. The call in onCreate therefore starts it unless it is already running.
		if (mDraw.isRunning()) {
			mDraw.stop();
		} else {
			mDraw.stop();
			mDraw.start();
		}

		Log.i(TAG, "OUT startAnimation()");
	}


	/**
	 * 工作线程
	 * */
	class WorkThread extends Thread {
		public void run() {

			/**
			 * 新建socket 连接server，获得url
			 * */
			if (!mConnectErrorFlag) {
				// Port and IP must be set before go(), which performs the exchange and may throw
				// IOException.
				mClient = new SocketClient(MainTVReturnActivity.this);
				mClient.setServerPort(mDevicePort);
				mClient.setServerIp(mDeviceIp);
				try {
					mClient.go();
					// The multi-client, unavailable and conflict codes are forwarded as their own
					// message ids. The unknown-error code is folded into GET_INFO_FAIL, which
					// shows the retry dialog.
					switch (mClient.getConnectMessageId()) {
					case ERRO_MUTLI_CLIENT:
						Log.d(TAG, "TV has been occupancied by the existing terminal!");
						mConnectErrorFlag = true;
						Message am = h.obtainMessage(ERRO_MUTLI_CLIENT);
						h.sendMessage(am);
						break;
					case ERRO_RESOURCE_UNANVILIBALE:
						Log.d(TAG, "connect server and get url failed!");
						mConnectErrorFlag = true;
						Message bm = h.obtainMessage(ERRO_RESOURCE_UNANVILIBALE);
						h.sendMessage(bm);
						break;
					case ERRO_RESOURCE_CONFLICT:
						Log.d(TAG, "TV resource conflict!");
						mConnectErrorFlag = true;
						Message cm = h.obtainMessage(ERRO_RESOURCE_CONFLICT);
						h.sendMessage(cm);
						break;
					case ERROR_UNKNOW:
						Log.d(TAG, "connect server error unknow!");
						mConnectErrorFlag = true;
						Message dm = h.obtainMessage(GET_INFO_FAIL);
						h.sendMessage(dm);
						break;
					// Any other code, success included, leaves the flag clear, so the URL step
					// below runs.
					default:
						break;
					}

				} catch (IOException e) {
					Log.e(TAG, "" + e);
					mConnectErrorFlag = true;
					Message m = h.obtainMessage(GET_INFO_FAIL);
					h.sendMessage(m);
				}
			}

			/**
			 * 服务端开启成功，获得mUrl
			 * */
			if (!mConnectErrorFlag) {

				mUrl = mClient.getUrl();
				Log.d(TAG, "connect server OK mUrl:" + mUrl);
				// A null or empty URL counts as a failure and goes to the same retry dialog as an
				// IOException.
				if ((null != mUrl) && (mUrl.length() > 0)) {
					mVplayer.setDeviceIp(mDeviceIp);
					mVplayer.setDeviceName(mDeviceName);
					mVplayer.setUrl(mUrl);

					Message msg = h.obtainMessage(GET_URL_OK);
					h.sendMessage(msg);
				} else {
					Log.e(TAG, "url is null!");
					mConnectErrorFlag = true;
					Message msg = h.obtainMessage(GET_INFO_FAIL);
					h.sendMessage(msg);
				}
			}

		}
	}

	/**
	 * Clears the error flag and starts a fresh WorkThread on every call, whether or not the
	 * earlier one is still alive. It is called from the dialog's retry button and from ReConnect's
	 * timer thread.
	 */
	public void reload() {
		Log.i(TAG, "IN reload()");
		mConnectErrorFlag = false;
		Log.i(TAG, "reload WorkThread.isAlive() is :" + mWorkThread.isAlive());
		new WorkThread().start();
		Log.i(TAG, "OUT reload()");
	}

	private Handler h = new Handler() {
		public void handleMessage(Message msg) {
			// This check runs before every message. When the CPU is incompatible, the toast and
			// delayed exit are queued, and the switch below still handles the message.
			if (!LibVlcUtil.hasCompatibleCPU(MainTVReturnActivity.this)) {
				DisplayToast(getString(R.string.tvreturn_seToastText));
				DelayExit();
			}
			switch (msg.what) {
			case GET_URL_OK:
				// The player is started 500 ms later from the timer's thread. geturl is set before
				// finish() so that onDestroy keeps the process alive.
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						geturl = true;
						Log.i(TAG, "Here geturl is " + geturl);
						Intent intent = new Intent(MainTVReturnActivity.this,
								TVReturnVideoPlayerActivity.class);
						MainTVReturnActivity.this.startActivity(intent);
						MainTVReturnActivity.this.finish();
					}
				};
				timer.schedule(task, 500);
				break;
			case GET_INFO_FAIL:
				catcherror();
				break;
			// Reached only when onCreate found no usable DeviceIP extra.
			case ERROR_UNCONNECT_TV:
				DisplayToast(getString(R.string.tvreturn_unconnect_to_tv_check_net));
				DelayExit();
				break;
			// For example, a first multi-client reply retries after 3 s. A second one, arriving
			// after that retry, shows the toast and exits 2 s later.
			case ERRO_MUTLI_CLIENT:
				Log.i(TAG, " MutiClient " + MutiClient);
				if (MutiClient){
					MutiClient = false;
					ReConnect();
				} else {
					DisplayToast(getString(R.string.tvreturn_mutli_client));
					DelayExit();
				}
				break;
			case ERRO_RESOURCE_UNANVILIBALE:
				Log.i(TAG, " ReUnanvilibale " + ReUnanvilibale);
				if (ReUnanvilibale){
					ReUnanvilibale = false;
					ReConnect();
				} else {
					DisplayToast(getString(R.string.tvreturn_resource_unavailable));
					DelayExit();
				}
				break;
			case ERRO_RESOURCE_CONFLICT:
				DisplayToast(getString(R.string.tvreturn_resource_conflict));
				DelayExit();
				break;
			}
		}
	};
	
	/**
	 * Cancel finishes the activity, and since geturl is still false, onDestroy then kills the
	 * process. Retry dismisses the dialog and calls reload().
	 */
	public void catcherror() {
		Log.i(TAG, "IN catcherror()");
		AlertDialog.Builder builder = new AlertDialog.Builder(MainTVReturnActivity.this);
		builder.setTitle(getString(R.string.tvreturn_dialog_setTitle))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setMessage(getString(R.string.tvreturn_dialog_setMessage))
				.setNegativeButton(getString(R.string.tvreturn_dialog_setNegativeButton),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MainTVReturnActivity.this.finish();
							}
						})
				.setPositiveButton(getString(R.string.tvreturn_dialog_setPositiveButton),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								reload();
							}
						});
		Dialog dialog = builder.create();
		dialog.getLayoutInflater();
		dialog.show();
		Log.i(TAG, "OUT catcherror()");
	}
	
	public void DisplayToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each call creates its own Timer and kills the whole process 2000 ms later, after the toast
	 * has been shown.
	 */
	public void DelayExit() {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		timer.schedule(task, 2000);
	}

	/**
	 * Waits 3000 ms, then calls reload() from the timer's thread.
	 */
	public void ReConnect() {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				reload();
			}
		};
		timer.schedule(task, 3000);
	}

	public String getDeviceIp() {
		return mDeviceIp;
	}
}
