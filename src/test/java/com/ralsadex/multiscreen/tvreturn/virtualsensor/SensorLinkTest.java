/*
 * Tests the sensor link over UDP: ClientInteraction holds the socket, SensorSendingThread sends
 * samples handed to it by ObtainSensorData, and SensorRecieveThread reports to a handler. Answers
 * and time-outs reach the handler as message codes. The handler runs on the main looper, so the
 * codes arrive only while the test idles it.
 */
package com.ralsadex.multiscreen.tvreturn.virtualsensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import tv.StandInTv;

/** The phone's accelerometer to the TV's UDP 9078, the TV's answers and silences to the handler. */
@RunWith(RobolectricTestRunner.class)
public class SensorLinkTest {
	/**
	 * Filled on the main looper and read by the test on the same thread, as idleUntilWhat idles
	 * the looper itself.
	 */
	private final List<Integer> whats = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			whats.add(msg.what);
		}
	};
	private StandInTv tv;
	private ClientInteraction link;
	private SensorSendingThread sending;
	private SensorRecieveThread receiving;

	@After
	public void tearDown() {
		// Both threads are switched off before the shared socket is closed.
		if (receiving != null)
			receiving.setThreadSwitch(false);
		if (sending != null)
			sending.setThreadSwitch(false);
		if (link != null)
			link.closeSocket();
		if (tv != null)
			tv.stop();
	}

	/**
	 * The socket's read time-out, timeoutMs, sets how soon silence is reported. Both threads share
	 * the one link, so it must exist before either starts.
	 */
	private void open(int port, int timeoutMs) {
		link = new ClientInteraction("127.0.0.1", port);
		assertTrue(link.isSuccessfullyCreated());
		link.setSoTimeout(timeoutMs);
		sending = new SensorSendingThread();
		sending.setClientInteraction(link);
		receiving = new SensorRecieveThread();
		receiving.setClientInteraction(link);
		receiving.setHandler(handler);
		sending.start();
		receiving.start();
	}

	/**
	 * Sleeps and idles the main looper every 20 ms until what has arrived or ms pass. The final
	 * check is returned, so a message arriving late is still counted.
	 */
	private boolean idleUntilWhat(int what, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!whats.contains(what) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return whats.contains(what);
	}

	@Test
	public void sampleReachesTheTvAndItsAnswerIsCounted() throws Exception {
		tv = new StandInTv("--bind", "127.0.0.1", "--no-dlna", "--no-private");
		tv.start();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		ObtainSensorData data = new ObtainSensorData(sm);
		open(9078, 1000);
		data.registSensor();
		// The sending thread is handed to ObtainSensorData after registration; a sample before
		// this point is not sent.
		data.setThread(sending);
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, 9.75f, -1.0f}).build());
		assertTrue(tv.waitForLog("udp9078 \"0.5,9.75,-1.0\"", 3000));
		// The TV's reply to the sample is expected as code 7.
		assertTrue(whats.toString(), idleUntilWhat(7, 3000));
		data.unRegistSensor();
		assertTrue(!shadowOf(sm).hasListener(data));
	}

	@Test
	public void silenceIsReportedAsWhat6() throws Exception {
		int port;
		// The free port is released at once, so no TV answers there.
		try (DatagramSocket s = new DatagramSocket()) {
			port = s.getLocalPort();
		}
		// With a 200 ms time-out, silence from the TV is expected to be reported as code 6 well
		// within 3 s.
		open(port, 200);
		assertTrue(whats.toString(), idleUntilWhat(6, 3000));
	}
}
