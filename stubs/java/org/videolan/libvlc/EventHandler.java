/*
 * Stands in for org.videolan.libvlc.EventHandler of the libVLC Android library (no registry serves it):
 * one instance per process; each player event reaches every added Handler as a Message whose Bundle
 * holds the event number under "event".
 */
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
	public static final int MediaPlayerPlaying = 0x104;
	public static final int MediaPlayerPaused = 0x105;
	public static final int MediaPlayerStopped = 0x106;
	public static final int MediaPlayerEndReached = 0x109;
	public static final int MediaPlayerEncounteredError = 0x10a;

	private static final EventHandler sInstance = new EventHandler();

	private final ArrayList<Handler> mHandlers = new ArrayList<Handler>();

	private EventHandler() {
	}

	public static EventHandler getInstance() {
		return sInstance;
	}

	public synchronized void addHandler(Handler handler) {
		if (handler != null && !mHandlers.contains(handler))
			mHandlers.add(handler);
	}

	public synchronized void removeHandler(Handler handler) {
		mHandlers.remove(handler);
	}

	/** Posts event to every handler (from any thread). */
	void callback(int event) {
		ArrayList<Handler> handlers;
		synchronized (this) {
			handlers = new ArrayList<Handler>(mHandlers);
		}
		for (Handler h : handlers) {
			Bundle b = new Bundle();
			b.putInt("event", event);
			Message msg = Message.obtain(h);
			msg.setData(b);
			h.sendMessage(msg);
		}
	}
}
