/*
 * Loops on receive and turns each outcome into one empty handler message: 7 for a datagram, 6 for
 * a timeout, and 2 for another read error, followed by a one-second pause. The received bytes are
 * never looked at; only the arrival counts. setClientInteraction must run before start(), while
 * the handler is optional.
 */
package com.ralsadex.multiscreen.tvreturn.virtualsensor;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Reads the TV's answers on the sensor socket: what 7 to the handler for each datagram, what 6 for each
 * receive timeout (the socket's SoTimeout, the player's watchdog tick). Runs until
 * setThreadSwitch(false) or the socket is closed.
 */
public class SensorRecieveThread extends Thread {
	public static final String TAG = "virtualsensor/SensorRecieveThread";
	public static final int MSG_SOCKET_DISCONNECT = 2;
	public static final int MSG_TIMEOUT = 6;
	public static final int MSG_DATA = 7;
	private static final int ERROR_PAUSE = 1000; // ms after a failed read, so errors do not spin

	private ClientInteraction mClientInteraction = null;
	private Handler mHandler = null;
	private volatile boolean mThreadSwitch = true;

	public SensorRecieveThread() {
		super("SensorRecieveThread");
	}

	public void setClientInteraction(ClientInteraction ci) {
		mClientInteraction = ci;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setThreadSwitch(boolean on) {
		mThreadSwitch = on;
	}

	@Override
	public void run() {
		byte[] buf = new byte[1024];
		while (mThreadSwitch) {
			int what;
			try {
				// With a SoTimeout of 0 this waits until a datagram comes, so MSG_TIMEOUT is
				// posted only when a timeout was set.
				mClientInteraction.receive(buf);
				what = MSG_DATA;
			} catch (SocketTimeoutException e) {
				what = MSG_TIMEOUT;
			} catch (IOException e) {
				// An error after switch-off or closeSocket ends the loop quietly instead of
				// reporting a disconnect.
				if (!mThreadSwitch || mClientInteraction.isClosed()) {
					break;
				}
				Log.e(TAG, "receive: " + e);
				what = MSG_SOCKET_DISCONNECT;
				try {
					Thread.sleep(ERROR_PAUSE);
				} catch (InterruptedException ie) {
					break;
				}
			}
			// Nothing is posted once the switch is off, even for a result that was already read.
			if (mThreadSwitch && mHandler != null) {
				mHandler.sendEmptyMessage(what);
			}
		}
		Log.i(TAG, "stopped");
	}
}
