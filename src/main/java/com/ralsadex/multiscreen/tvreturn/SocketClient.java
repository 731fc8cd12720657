/*
 * Runs the TV-return session. go() is blocking work for a worker thread: it connects, sends the
 * CONNECT line, parses the answer and, on acceptance, installs and starts a Session thread in the
 * static sSession. setExitFlag on any instance removes that session and ends it. Session.run
 * outlives the caller and sends the disconnect broadcasts when the TV side ends first.
 * mConnectMessageId and mUrl are per instance and describe only that instance's last go().
 */
package com.ralsadex.multiscreen.tvreturn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The TV-return session with the TV on TCP 8553. go() sends one line "CONNECT <model>" and reads the
 * TV's answer "<code> <url>": code 0 gives the stream URL, 3, 4, 6 and 16 are refusals (url "-").
 * An accepted session stays open after go() returns; it is static, so the players' own instances end it
 * with setExitFlag(1) (the TV gets "EXIT"). When the TV closes it or the link fails first, both
 * disconnect broadcasts are sent (ACTION_NETWORK_DISCONNECT and "network_disconnect").
 */
public class SocketClient {
	public static final String TAG = "tvreturn/SocketClient";
	public static final String ACTION_NETWORK_DISCONNECT = "com.ralsadex.multiscreen.tvreturn.SocketClient.ACTION_NETWORK_DISCONNECT";
	/** What the old-flow player listens for. */
	public static final String ACTION_DISCONNECT_OLD = "network_disconnect";

	private static final int CONNECT_OK = 0;
	private static final int CONNECT_TIMEOUT = 3000; // ms
	private static final int ANSWER_TIMEOUT = 3000; // ms

	/** The live session, shared by every instance. */
	private static Session sSession = null;

	private Context mContext;
	private String mServerIp = null;
	private int mServerPort = 8553;
	private int mConnectMessageId = -1;
	private String mUrl = null;

	public SocketClient(Context context) {
		mContext = context;
	}

	public void setServerIp(String ip) {
		mServerIp = ip;
	}

	public void setServerPort(int port) {
		mServerPort = port;
	}

	/** The TV's answer code of the last go(); -1 before. */
	public int getConnectMessageId() {
		return mConnectMessageId;
	}

	/** The stream URL of the last go(); null unless the TV accepted. */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * Connects and asks the TV for its picture (a worker's call; it blocks for at most a few seconds).
	 * IOException when the TV cannot be reached or gives no well-formed answer.
	 */
	public void go() throws IOException {
		// Reset first, so a go() that throws leaves -1 and null rather than the previous call's
		// results.
		mConnectMessageId = -1;
		mUrl = null;
		Log.i(TAG, "IN go() " + mServerIp + ":" + mServerPort);
		if (mServerIp == null || mServerIp.length() == 0) {
			throw new IOException("no TV address");
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(mServerIp, mServerPort), CONNECT_TIMEOUT);
			socket.setSoTimeout(ANSWER_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write(("CONNECT " + Build.MODEL + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.UTF_8));
			String line = in.readLine();
			if (line == null) {
				throw new IOException("TV closed before answering");
			}
			String[] answer = line.trim().split("\\s+", 2);
			int code;
			try {
				// An empty or blank line splits to a single "", which fails here and becomes an
				// IOException.
				code = Integer.parseInt(answer[0]);
			} catch (NumberFormatException e) {
				throw new IOException("bad answer \"" + line + "\"");
			}
			mConnectMessageId = code;
			Log.i(TAG, "answer " + line);
			// A refusal, or a bare "0" with no URL, closes the socket and returns normally. The
			// caller tells it apart by getConnectMessageId and a null getUrl.
			if (code != CONNECT_OK || answer.length < 2) {
				socket.close();
				return;
			}
			mUrl = answer[1].trim();
			// The session thread waits for the TV without limit; with the 3 s answer timeout still
			// set, a quiet TV would end the session.
			socket.setSoTimeout(0);
			Session old;
			// The application context is kept because the session may outlive the caller's
			// context.
			Session session = new Session(socket, out, in, mContext.getApplicationContext());
			// The new session is published before the old one is ended, so an old session that
			// finishes cannot clear the new one. Its exit() runs outside the lock.
			synchronized (SocketClient.class) {
				old = sSession;
				sSession = session;
			}
			if (old != null) {
				old.exit();
			}
			session.start();
		} catch (IOException e) {
			// Closes the socket on every failure path before rethrowing; an accepted socket stays
			// open because it now belongs to the Session.
			socket.close();
			throw e;
		}
	}

	/** 1 ends the live session, whichever instance opened it: "EXIT" to the TV, then close. */
	public void setExitFlag(int flag) {
		Session session;
		// Only 1 has a meaning; any other flag is ignored.
		if (flag != 1) {
			return;
		}
		synchronized (SocketClient.class) {
			// Taken out under the lock, so two callers cannot both end the same session.
			session = sSession;
			sSession = null;
		}
		if (session != null) {
			Log.i(TAG, "exit the session");
			session.exit();
		}
	}

	/** One accepted session: reads the TV until it ends; exit() is the phone ending it. */
	private static class Session extends Thread {
		private final Socket mSocket;
		private final OutputStream mOut;
		private final BufferedReader mIn;
		private final Context mAppContext;
		/**
		 * Written by exit() on the caller's thread and read by run() on the session thread.
		 */
		private volatile boolean mExiting = false;

		Session(Socket socket, OutputStream out, BufferedReader in, Context appContext) {
			super("tvreturn-session");
			setDaemon(true);
			mSocket = socket;
			mOut = out;
			mIn = in;
			mAppContext = appContext;
		}

		@Override
		public void run() {
			try {
				String line;
				// The TV's lines are only logged; the loop's real job is to notice when the TV
				// closes the link or the read fails.
				while ((line = mIn.readLine()) != null) {
					Log.i(TAG, "TV: " + line);
				}
				Log.i(TAG, "TV closed the session");
			} catch (IOException e) {
				Log.i(TAG, "session read: " + e);
			}
			close();
			synchronized (SocketClient.class) {
				// Cleared only while still current, so a session already replaced by a newer go()
				// leaves the newer one in place.
				if (sSession == this) {
					sSession = null;
				}
			}
			// exit() sets mExiting before closing the socket, so a session the phone ends never
			// broadcasts a disconnect.
			if (!mExiting) {
				Log.i(TAG, "network disconnect");
				mAppContext.sendBroadcast(new Intent(ACTION_NETWORK_DISCONNECT));
				mAppContext.sendBroadcast(new Intent(ACTION_DISCONNECT_OLD));
			}
		}

		/** Callers are on the UI thread: the write and close run on a thread of their own. */
		void exit() {
			mExiting = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mOut.write("EXIT\n".getBytes(StandardCharsets.UTF_8));
						mOut.flush();
					} catch (IOException e) {
						Log.e(TAG, "EXIT not sent: " + e);
					}
					// Closing the socket ends the session thread's blocked readLine, which then
					// runs its teardown.
					close();
				}
			}, "tvreturn-exit").start();
		}

		private void close() {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close: " + e);
			}
		}
	}
}
