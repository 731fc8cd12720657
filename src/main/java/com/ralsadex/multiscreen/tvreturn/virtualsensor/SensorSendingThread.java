/*
 * Pushes accelerometer samples to the TV. addSample, called on the sensor thread, formats x, y and
 * z as text into a bounded queue. run, on this thread, takes samples out and sends each as an
 * ASCII datagram through the shared ClientInteraction. setClientInteraction must be called before
 * start().
 */
package com.ralsadex.multiscreen.tvreturn.virtualsensor;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends each accelerometer sample that ObtainSensorData hands over to the TV as one datagram "x,y,z".
 * Samples wait in a short queue; when the link is slower than the sensor the newest are dropped.
 * Runs until setThreadSwitch(false).
 */
public class SensorSendingThread extends Thread {
	public static final String TAG = "virtualsensor/SensorSendingThread";
	/**
	 * At most 32 samples wait to be sent.
	 */
	private static final int QUEUE_SIZE = 32;

	private final LinkedBlockingQueue<String> mSamples = new LinkedBlockingQueue<String>(QUEUE_SIZE);
	private ClientInteraction mClientInteraction = null;
	private volatile boolean mThreadSwitch = true;

	public SensorSendingThread() {
		super("SensorSendingThread");
	}

	public void setClientInteraction(ClientInteraction ci) {
		mClientInteraction = ci;
	}

	public void setThreadSwitch(boolean on) {
		mThreadSwitch = on;
	}

	/** One sample (sensor thread); dropped when the queue is full. */
	void addSample(float x, float y, float z) {
		// Produces text such as "0.1,9.8,0.3". When the queue is full, offer returns false and the
		// new sample is lost while the older queued ones stay.
		mSamples.offer(x + "," + y + "," + z);
	}

	@Override
	public void run() {
		while (mThreadSwitch) {
			String sample;
			try {
				// The 200 ms wait lets the loop see a switch-off within about that time even when
				// no samples arrive.
				sample = mSamples.poll(200, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				break;
			}
			// A sample taken just after switch-off is not sent.
			if (sample == null || !mThreadSwitch) {
				continue;
			}
			try {
				mClientInteraction.send(sample.getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				// A closed socket ends the thread; other send errors are logged and the next
				// sample is tried.
				if (mClientInteraction.isClosed()) {
					break;
				}
				Log.e(TAG, "send: " + e);
			}
		}
		Log.i(TAG, "stopped");
	}
}
