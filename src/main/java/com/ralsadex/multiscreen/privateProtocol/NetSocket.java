/*
 * Keeps one TCP command link to a TV. QueryConnect must succeed first: it opens the socket and
 * does the ISONLINE handshake on the calling thread, then starts the reader and writer threads.
 * sendCommand only queues work for the writer. The reader delivers each incoming message to the
 * listener, or stores it in pending until registerOnMSGReceiveListener replays it. close is the
 * single teardown path. It clears connected, wakes the writer with END and closes the socket,
 * which ends a blocked read.
 */
package com.ralsadex.multiscreen.privateProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import android.util.Log;

/**
 * The private-protocol command link to a TV: TCP to port IpMessageConst.Port_Command. Every
 * message, both ways, is writeInt(cmd) then writeUTF(info). Writes are queued for a writer thread
 * so that callers on the UI thread never block; a reader thread hands each TV message to the
 * listener (messages that come before a listener is registered are kept for it).
 */
public class NetSocket {
	private static final String TAG = "NetSocket";
	/**
	 * Milliseconds, used for the connect, for each handshake read and for the overall handshake
	 * deadline.
	 */
	private static final int TIMEOUT = 3000;

	public interface OnMSGReceiveListener {
		void OnMSGReceive(int cmdType, String payload);

		void OnError(int errorType);

		void OnDeviceDisconnected();
	}

	private static final class Message {
		final int cmd;
		final String info;

		Message(int cmd, String info) {
			this.cmd = cmd;
			this.info = info;
		}
	}

	/**
	 * A sentinel, compared by identity: close puts it in the outbox so a writer blocked in take()
	 * wakes up and leaves.
	 */
	private static final Message END = new Message(-1, null);

	private final String tvIp;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private volatile boolean connected;
	private volatile boolean stopped;
	private final LinkedBlockingQueue<Message> outbox = new LinkedBlockingQueue<Message>();
	/**
	 * Holds messages that arrived before any listener was registered. It is guarded by this once
	 * the reader thread runs.
	 */
	private final List<Message> pending = new ArrayList<Message>();
	private OnMSGReceiveListener listener;

	public NetSocket(String tvIp) {
		this.tvIp = tvIp;
	}

	/**
	 * Connects, asks whether the TV is online (ISONLINE) and waits for its "YES". True when the
	 * link is up; the reader and writer threads run from then on.
	 */
	public boolean QueryConnect() {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(tvIp, IpMessageConst.Port_Command), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			// Written directly rather than queued, because the writer thread does not run yet and
			// sendCommand refuses while connected is false.
			write(new Message(IpMessageConst.ISONLINE, ""));
			// The deadline is checked only between reads, and each read may wait TIMEOUT on its
			// own. A read begun at 2.9 s can therefore end the handshake near 5.9 s.
			long end = System.currentTimeMillis() + TIMEOUT;
			while (System.currentTimeMillis() < end) {
				int cmd = in.readInt();
				String info = in.readUTF();
				if (cmd == IpMessageConst.ISONLINE && IpMessageConst.ONLINE.equals(info)) {
					// From here a quiet TV is normal: with no read timeout the reader waits for
					// the next message instead of ending the link after 3 s.
					socket.setSoTimeout(0);
					// Set before the threads start, because both loops run only while it is true.
					connected = true;
					new Thread(this::readLoop, "NetSocket-reader").start();
					new Thread(this::writeLoop, "NetSocket-writer").start();
					return true;
				}
				// Messages other than the "YES" answer are kept, so the listener still sees them.
				pending.add(new Message(cmd, info));
			}
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "QueryConnect: no answer from " + tvIp);
		} catch (IOException e) {
			Log.e(TAG, "QueryConnect: " + e.getMessage());
		}
		close();
		return false;
	}

	/** Queues a message for the TV; false when the link is not up. A null info is sent as "". */
	public boolean sendCommand(int cmdType, String info) {
		if (!connected) {
			return false;
		}
		// The outbox is unbounded, so offer never blocks and never refuses.
		outbox.offer(new Message(cmdType, info == null ? "" : info));
		return true;
	}

	/**
	 * The listener is set and pending is emptied under the lock, so each message goes either into
	 * the copy or to the reader's direct call, never both. Kept messages are delivered on the
	 * caller's thread, outside the lock.
	 */
	public void registerOnMSGReceiveListener(OnMSGReceiveListener l) {
		List<Message> kept;
		synchronized (this) {
			listener = l;
			kept = new ArrayList<Message>(pending);
			pending.clear();
		}
		for (Message m : kept) {
			l.OnMSGReceive(m.cmd, m.info);
		}
	}

	/** Closes the link without calling the listener. */
	public void stop() {
		// Set before close so readLoop, woken by the closed socket, skips OnDeviceDisconnected.
		stopped = true;
		close();
	}

	private void write(Message m) throws IOException {
		out.writeInt(m.cmd);
		out.writeUTF(m.info);
		out.flush();
	}

	private void writeLoop() {
		try {
			while (connected) {
				Message m = outbox.take();
				if (m == END) {
					break;
				}
				write(m);
			}
		} catch (InterruptedException e) {
			// closing
		} catch (IOException e) {
			Log.e(TAG, "write failed: " + e.getMessage());
			close();
		}
	}

	private void readLoop() {
		try {
			while (connected) {
				int cmd = in.readInt();
				String info = in.readUTF();
				OnMSGReceiveListener l;
				synchronized (this) {
					l = listener;
					if (l == null) {
						pending.add(new Message(cmd, info));
					}
				}
				if (l != null) {
					l.OnMSGReceive(cmd, info);
				}
			}
		} catch (IOException e) {
			Log.v(TAG, "link to " + tvIp + " ended: " + e.getMessage());
		}
		// Read before close, so a stop() that lands during this teardown still counts.
		boolean report = !stopped;
		close();
		OnMSGReceiveListener l;
		synchronized (this) {
			l = listener;
		}
		if (report && l != null) {
			l.OnDeviceDisconnected();
		}
	}

	/**
	 * It may run from the reader, the writer, stop() and a failed QueryConnect; being synchronized
	 * keeps those calls from overlapping, and a second call only repeats harmless steps.
	 */
	private synchronized void close() {
		connected = false;
		outbox.offer(END);
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
