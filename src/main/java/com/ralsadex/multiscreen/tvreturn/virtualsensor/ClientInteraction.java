/*
 * Owns the one UDP socket to the TV's sensor port. The sending and receiving threads both call it,
 * and the socket is created once in the constructor. A failed creation leaves mSocket null:
 * isSuccessfullyCreated then returns false, send and receive throw SocketException, and isClosed
 * returns true so both thread loops can stop.
 */
package com.ralsadex.multiscreen.tvreturn.virtualsensor;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The UDP socket to the TV's virtual-sensor port, shared by SensorSendingThread (send) and
 * SensorRecieveThread (receive). It is connected to ip:port, so only the TV's datagrams are read.
 */
public class ClientInteraction {
	public static final String TAG = "virtualsensor/ClientInteraction";

	private DatagramSocket mSocket = null;

	public ClientInteraction(String ip, int port) {
		try {
			DatagramSocket socket = new DatagramSocket();
			// Connecting fixes the only peer, so send needs no address in the packet.
			socket.connect(new InetSocketAddress(ip, port));
			mSocket = socket;
		} catch (SocketException e) {
			Log.e(TAG, "cannot open the sensor socket to " + ip + ":" + port + ": " + e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "bad sensor address " + ip + ":" + port + ": " + e);
		}
	}

	public boolean isSuccessfullyCreated() {
		return mSocket != null;
	}

	public void setSoTimeout(int timeout) {
		try {
			if (mSocket != null) {
				mSocket.setSoTimeout(timeout);
			}
		} catch (SocketException e) {
			Log.e(TAG, "setSoTimeout: " + e);
		}
	}

	/** One datagram to the TV. */
	void send(byte[] data) throws IOException {
		DatagramSocket socket = mSocket;
		if (socket == null) {
			throw new SocketException("no socket");
		}
		// Each call is one datagram holding the whole array.
		socket.send(new DatagramPacket(data, data.length));
	}

	/**
	 * One datagram from the TV into buf; its length. SocketTimeoutException when the timeout passes
	 * without one.
	 */
	int receive(byte[] buf) throws IOException {
		DatagramSocket socket = mSocket;
		if (socket == null) {
			throw new SocketException("no socket");
		}
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		socket.receive(packet);
		// A datagram longer than buf is cut to buf's length.
		return packet.getLength();
	}

	boolean isClosed() {
		return mSocket == null || mSocket.isClosed();
	}

	/**
	 * Closing makes a receive blocked on another thread fail, and isClosed then tells the loops to
	 * stop.
	 */
	public void closeSocket() {
		if (mSocket != null) {
			mSocket.close();
		}
	}
}
