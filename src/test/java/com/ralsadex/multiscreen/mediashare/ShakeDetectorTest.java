/*
 * Checks ShakeDetector. Accelerometer readings sent through Robolectric's sensor manager reach
 * every registered listener as a direction flag, and they are always delivered on the main looper,
 * even when the sensor event comes from another thread. setUp adds the sensor before starting the
 * detector, and tearDown stops it. The second test sends samples with millisecond timestamps to
 * show that small movements are ignored and that swings closer together than a second count once.
 */
package com.ralsadex.multiscreen.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ShakeDetector detector;

	/** What one listener heard: its direction and whether it ran on the main thread. */
	private static class Recorder implements ShakeDetector.OnShakeListener {
		final List<String> heard = new ArrayList<String>();

		public void onShake(boolean direction) {
			// Tags each direction with @main or @other, so the tests can assert which thread
			// delivered it.
			heard.add(direction + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
		}
	}

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		detector = new ShakeDetector(app);
		detector.start();
	}

	@After
	public void tearDown() {
		detector.stop();
	}

	private void sample(float x, float y, float z, long ms) {
		// Timestamps are given in milliseconds and converted to the nanoseconds a sensor event
		// carries; for example, 1000 ms becomes 1000000000 ns.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, z })
				.setTimestamp(ms * 1000000L).build());
	}

	@Test
	public void shakeReachesEveryRegisteredListenerOnTheMainThread() throws Exception {
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		Recorder gone = new Recorder();
		detector.registerOnShakeListener(first);
		detector.registerOnShakeListener(second);
		detector.registerOnShakeListener(gone);
		// A listener unregistered before the shake must hear nothing.
		detector.unregisterOnShakeListener(gone);

		// The sensor thread reports a strong sideways swing to the right.
		Thread sensorThread = new Thread(new Runnable() {
			public void run() {
				sample(25f, 2f, 9.8f, 1000);
			}
		});
		sensorThread.start();
		sensorThread.join(5000);
		// Nothing is heard until the main looper runs, which shows that delivery is posted to the
		// main thread and not made on the sensor thread.
		assertTrue(first.heard.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[true@main]", first.heard.toString());
		assertEquals("[true@main]", second.heard.toString());
		assertTrue(gone.heard.isEmpty());
	}

	@Test
	public void smallMovementIsNoShakeAndOneSwingIsOneShake() {
		Recorder listener = new Recorder();
		detector.registerOnShakeListener(listener);

		// Readings with x at 0.5 and then -6 must not be reported.
		sample(0.5f, 9.8f, 1.0f, 1000);
		sample(-6f, 10f, 4f, 1100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(listener.heard.isEmpty());

		// A swing to the left and its rebound within the same second count once; the next
		// swing a second later counts again.
		sample(-22f, 3f, 9f, 2000);
		// The +20 rebound only 300 ms after the -22 swing is not reported; +21 at 3400 ms, 1400 ms
		// after the counted swing, is reported as true.
		sample(20f, 3f, 9f, 2300);
		sample(21f, 3f, 9f, 3400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[false@main, true@main]", listener.heard.toString());
	}
}
