/*
 * Starts the TV with --no-private and waits up to 30 s for the connect toast. The toast must name
 * whatever device the service reports, and the type must be 1. Once the connected icon shows, the
 * test stops the TV itself and polls until the icon goes back to the disconnected drawable.
 * Finally it checks that the service's connect state agrees.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import static com.ralsadex.multiscreen.interactive.oversea.ConnectJobTest.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.ralsadex.multiscreen.Host;

/**
 * Job 2 with the TV's private side off: the DLNA TV is joined as type 1, and dropped after the
 * online probes fail once it stops answering. (Its own class: the app's statics and threads live
 * as long as the test JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaConnectJobTest {

	@After
	public void stopTv() throws Exception {
		Host.tvStop();
	}

	@Test
	public void dlnaTvIsConnectedAndDroppedWhenItStopsAnswering() throws Exception {
		Host.tv("--no-private");
		Host host = new Host().wifi("10.77.0.1");
		MainActivity home = host.open(MainActivity.class, new Intent());
		ImageView connect = home.findViewById(R.id.connect_imageview);
		host.until(() -> ShadowToast.getTextOfLatestToast() != null, 30000, "connect toast");
		// The expected name comes from the service, since the test does not fix this TV's name.
		assertEquals("Connected to device " + SearchDeviceService.GetDeviceName(), ShadowToast.getTextOfLatestToast());
		assertEquals(1, SearchDeviceService.getDeviceType());
		host.run(300);
		assertEquals(R.drawable.connect_image, icon(connect));
		// The drop is timed from this stop; the After hook stops the TV again once the test ends.
		Host.tvStop();
		host.until(() -> icon(connect) == R.drawable.disconnect_image, 30000, "DLNA TV dropped");
		assertTrue(!SearchDeviceService.GetDeviceConnectState());
		host.close();
	}
}
