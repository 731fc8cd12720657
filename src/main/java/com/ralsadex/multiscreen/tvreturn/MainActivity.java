/*
 * Shows a connecting screen with an animation and a timed progress bar, reads the device IP and
 * name from the launching intent, then asks a socket client at that IP on port 8553 for a URL on a
 * worker thread. The worker reports each outcome to the main-thread handler as a message code. The
 * handler either opens the video player, retries once after three seconds, shows a retry dialog,
 * or shows a toast and kills the process two seconds later. The worker and handler share
 * mConnectErrorFlag: the worker sets it on any failure, and reload clears it before a new attempt.
 */
package com.ralsadex.multiscreen.tvreturn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralsadex.multiscreen.interactive.oversea.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.LibVlcUtil;

/**
 * This class is set to set up network connection and obtain the URL from
 * the server.
 */
public class MainActivity extends Activity {
	private Context mContext;
	private String mDeviceName = null; // the device name
	private String mUrl = null;
	/**
	 * Set on any failure; the worker's URL step only runs while it is still false.
	 */
	private boolean mConnectErrorFlag = false;
	
	private SocketClient mClient = null; // Connect to the server to get the url by client socket
	private VideoPlayerActivity mVplayer = null;
	private AnimationDrawable mDraw = null;
	private ImageView mDeviceconnect = null; // Device connection diagram

	private ProgressBar mProgressBar = null;

	private WorkThread mWorkThread = null;
	/**
	 * onDestroy needs both this and ActivityResult true to avoid killing the process.
	 */
	private boolean geturl = false;
	public static final String TAG = "tvreturn/MainActivity";
	/**
	 * Allows one automatic retry after a multi-client reply; onCreate resets it to true.
	 */
	private boolean MutiClient = true;
	/**
	 * Allows one automatic retry after a resource-unavailable reply; onCreate resets it to true.
	 */
	private boolean ReUnanvilibale = true;
	private int counter = 0;
	private boolean isChangeDevice = false;
	// Message identification (what)
	public static final int INIT_PLAYER = 8; // INIT VLC player
	private static final int mDevicePort = 8553; // Device Port
	/**
	 * Static and public, but onCreate overwrites it from the intent extras each time.
	 */
	public static String mDeviceIp = null; // Device IP
	/**
	 * No code in this class assigns it; only onDestroy reads it.
	 */
	public static boolean ActivityResult = false;
	private static final int GET_URL_OK = 0; // Access to the url of the
												// response
	private static final int GET_INFO_FAIL = 1; // Access to the url of the
												// failure response

	private static final int ERROR_UNCONNECT_TV = 5; // Can not connect to the
														// internet TV
	private static final int ERROR_UNKNOW = 0x10; // Unknown error
	/**
	 * These two values are compared with mClient.getConnectMessageId() and are also reused as
	 * handler message codes.
	 */
	private static final int ERRO_MUTLI_CLIENT = 3;
	private static final int ERRO_RESOURCE_UNANVILIBALE = 4;

	/**
	 * Built as a field, so it binds to the looper of the thread creating the activity, the main
	 * thread; worker messages are handled there, where UI calls are allowed.
	 */
	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs before every message; on an incompatible CPU it schedules the exit but still
			// goes on to handle the message.
			if (!LibVlcUtil.hasCompatibleCPU(MainActivity.this)) {
				DisplayToast(getString(R.string.tvreturn_seToastText));
				DelayExit();
			}

			switch (msg.what) {
			case INIT_PLAYER:
				mConnectErrorFlag = false;
				break;
			case GET_INFO_FAIL:
				catcherror();
				break;
			case GET_URL_OK:
				geturl = true;
				Log.i(TAG, "Here geturl is " + geturl);
				Intent intent = new Intent(MainActivity.this,
						VideoPlayerActivity.class);

				// Only the IP travels in the intent; the URL and device name were passed to
				// mVplayer through setters by the worker.
				Bundle bundle = new Bundle();
				bundle.putString("DeviceIP", mDeviceIp);
				intent.putExtras(bundle);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				MainActivity.this.startActivity(intent);
				MainActivity.this.finish();
				MainActivity.this.overridePendingTransition(R.anim.out_to_down,
						R.anim.in_to_up);

				break;
			case ERRO_MUTLI_CLIENT:
				Log.i(TAG, " MutiClient " + MutiClient);
				// The first such reply clears the flag and retries after 3000 ms. A second one
				// before a new onCreate shows the toast and exits.
				if (MutiClient) {
					MutiClient = false;
					ReConnect();
				} else {
					DisplayToast(getString(R.string.tvreturn_mutli_client));
					DelayExit();
				}
				break;
			case ERRO_RESOURCE_UNANVILIBALE:
				Log.i(TAG, " ReUnanvilibale " + ReUnanvilibale);
				if (ReUnanvilibale) {
					ReUnanvilibale = false;
					ReConnect();
				} else {
					DisplayToast(getString(R.string.tvreturn_resource_unavailable));
					DelayExit();
				}
				break;

			case ERROR_UNCONNECT_TV:
				DisplayToast(getString(R.string.tvreturn_unconnect_to_tv_check_net));
				DelayExit();
				break;
			default:
				break;
			}
		}
	};

	// catch error and notice user
	public void catcherror() {
		Log.i(TAG, "IN catcherror()");
		// The negative button finishes the activity; the positive one dismisses the dialog and
		// starts a new worker at once through reload.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

		alertBuilder
				.setTitle(getString(R.string.tvreturn_dialog_setTitle))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setMessage(getString(R.string.tvreturn_dialog_setMessage))
				.setNegativeButton(
						getString(R.string.tvreturn_dialog_setNegativeButton),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								MainActivity.this.finish();
							}
						})

				.setPositiveButton(
						getString(R.string.tvreturn_dialog_setPositiveButton),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								reload();
							}

						});
		Dialog dialog = alertBuilder.create();
		dialog.getLayoutInflater();
		dialog.show();
		Log.i(TAG, "OUT catcherror()");
	}

	/**
	 * Kills this app's own process 2000 ms later on a Timer thread, giving the toast time to
	 * appear; nothing cancels it.
	 */
	public void DelayExit() {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		timer.schedule(task, 2000);
	}

	public void DisplayToast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}

	// /////////////////////on Create//////////////////////////////
	protected void onCreate(Bundle savedInstanceState) {
		// Chooses the layout by screen width: exactly 1196 pixels uses tvreturn_main, any other
		// width uses tvreturn_main_new.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		Log.v("zwh", "height>>" + metric.heightPixels);
		Log.v("zwh", "weight>>" + metric.widthPixels);
		if(metric.widthPixels==1196){
		setContentView(R.layout.tvreturn_main);
		}else{
			setContentView(R.layout.tvreturn_main_new);	
		}
		super.onCreate(savedInstanceState);
		
		mContext = this;
		Log.e(TAG, "IN onCreate()");	
		mConnectErrorFlag = false;
		MutiClient = true;
		ReUnanvilibale = true;
		// set flash animation
		ImageView ImageViewAnimation = (ImageView) findViewById(R.id.imageviewanimation);
		// The cast requires the view's drawable to be an AnimationDrawable.
		mDraw = (AnimationDrawable) ImageViewAnimation.getDrawable();
		startAnimation();

		// advance the progress bar every 150 ms
		mProgressBar = (ProgressBar) findViewById(R.id.tvreturn_progressBar);
		Timer timer = new Timer();
		// Ticks every 150 ms starting at 0. On the tick where counter is 101, it cancels, still
		// sets 101 and increments to 102, so the bar covers 0 to 101 over about 15150 ms.
		timer.schedule(new TimerTask() {
			public void run() {
				if (counter == 101) {
					this.cancel();
				}
				mProgressBar.setProgress(counter);
				counter++;
			}
		}, 0, 150);
		Bundle bunde = this.getIntent().getExtras();
		// Missing extras or an empty DeviceIP send ERROR_UNCONNECT_TV, whose handler shows a toast
		// and exits, and no worker starts.
		mDeviceIp = bunde != null ? bunde.getString("DeviceIP") : null;
		mDeviceName = bunde != null ? bunde.getString("DeviceName") : null;

		if (mDeviceIp != null && mDeviceIp.length() > 0) {
			Log.d(TAG, "mDeviceIp:" + mDeviceIp + "mDeviceName:"+ mDeviceName);
			mDeviceconnect = (ImageView) findViewById(R.id.tvreturn_device_connect);
			mDeviceconnect.setImageResource(R.drawable.connect_image);
		} else {
			Log.e(TAG, "get mDeviceIp failed!");
			mConnectErrorFlag = true;
			Message msg = h.obtainMessage(ERROR_UNCONNECT_TV);
			h.sendMessage(msg);
		}

		// The work thread is set to connect to the server and obtain URL
		if (!mConnectErrorFlag) {

			mVplayer = new VideoPlayerActivity();
			mWorkThread = new WorkThread();
			mWorkThread.start();
			System.out.println("WorkThread.isAlive: "
					+ mWorkThread.isAlive());
		}
		Log.i(TAG, "OUT onCreate()");
	}

	// /////////////////////on onDestroy//////////////////////////
	public void onDestroy() {
		Log.i(TAG, "IN onDestroy()");
		// Without both flags set, it kills the process instead of calling super.onDestroy, so the
		// closing log is not reached on that path.
		if (geturl && ActivityResult) {
			super.onDestroy();
			Log.i(TAG, "Here ActivityResult is " + ActivityResult);
		} else {
			Log.i(TAG, "ActivityResult is " + ActivityResult);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		Log.i(TAG, "OUT onDestroy()");
	}

	// /////////////////////on onPause//////////////////////////
	public void onPause() {
		Log.i(TAG, "IN onPause()");
		super.onPause();
		Log.i(TAG, "OUT onPause()");
	}

	/**
	 * reload runs on the Timer's own thread after 3000 ms, not on the main thread.
	 */
	public void ReConnect() {
		Timer reconnect = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				reload();
			}
		};
		reconnect.schedule(task, 3000);
	}

	// work thread is set to Reconnect
	public void reload() {
		Log.i(TAG, "IN reload()");
		mConnectErrorFlag = false;
		// mWorkThread keeps the worker from onCreate and is read here only for the log; the new
		// worker is not stored.
		Log.i(TAG, "reload WorkThread.isAlive() is :" + mWorkThread.isAlive());
		new WorkThread().start();
		Log.i(TAG, "OUT reload()");
	}

	// //////////////// StartAnimation//////////////////////////
	@SuppressWarnings("deprecation")
	private void startAnimation() {
		Log.i(TAG, "IN startAnimation()");
		// Stops a running animation and restarts a stopped one, so each call toggles it.
		if (mDraw.isRunning()) {
			mDraw.stop();
		} else {
			mDraw.stop();
			mDraw.start();
		}
		Log.i(TAG, "OUT startAnimation()");
	}

	// //////////////// WorkThread//////////////////////////
	class WorkThread extends Thread {
		@Override
		public void run() {
			// connect to server and get url
			if (!mConnectErrorFlag) {
				// Each run replaces the shared mClient with a new client. Reply codes other than
				// 3, 4 and 0x10 leave the flag clear, so the URL step below runs.
				mClient = new SocketClient(MainActivity.this);
				mClient.setServerPort(mDevicePort);
				mClient.setServerIp(mDeviceIp);
				Message msg;
				try {
					mClient.go(); // connect
					switch (mClient.getConnectMessageId()) {
					case ERRO_MUTLI_CLIENT:
						Log.d(TAG, "TV has been occupancied by the existing terminal!");
						mConnectErrorFlag = true;
						msg = h.obtainMessage(ERRO_MUTLI_CLIENT);
						h.sendMessage(msg);
						break;
					case ERRO_RESOURCE_UNANVILIBALE:
						Log.d(TAG, "connect server and get url failed!");
						mConnectErrorFlag = true;
						msg = h.obtainMessage(ERRO_RESOURCE_UNANVILIBALE);
						h.sendMessage(msg);
						break;
					case ERROR_UNKNOW:
						Log.d(TAG, "connect server error unknow!");
						mConnectErrorFlag = true;
						// An unknown-error reply is mapped to GET_INFO_FAIL, which shows the retry
						// dialog.
						msg = h.obtainMessage(GET_INFO_FAIL);
						h.sendMessage(msg);
						break;
					default:
						break;
					}
				} catch (IOException e) {
					Log.e(TAG, "#####" + e);
					// A connection IOException is handled the same way as an unknown error,
					// through the retry dialog.
					mConnectErrorFlag = true;
					msg = h.obtainMessage(GET_INFO_FAIL);
					h.sendMessage(msg);

				}
			}

			// obtain url
			if (!mConnectErrorFlag) {
				// A null or empty URL counts as a failure and leads to the retry dialog, the same
				// as an I/O error.
				mUrl = mClient.getUrl();
				Log.d(TAG, "connect server OK mUrl:" + mUrl);
				if (mUrl != null && mUrl.length() > 0) {
					// Hand the device name and URL to the video player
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

}
