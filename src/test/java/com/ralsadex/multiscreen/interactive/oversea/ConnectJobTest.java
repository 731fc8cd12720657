/*
 * Checks connecting to a scripted TV that Host starts with a given client type. The home screen
 * first shows the disconnected icon. The app then finds the TV, shows a connect toast and sends
 * commands that the TV records. The test then checks the device type, the kept client type, the
 * connected icon, the shortened grid, and that the version text the app stored matches the TV's
 * log. The After hook stops the TV even when an assertion fails, so the next test starts without
 * one.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import android.content.Intent;
import android.os.Build;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.ralsadex.multiscreen.Host;

/** Job 2, find and connect: the private TV in its namespace, found and joined by the app itself. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

	/**
	 * Reads, through the Robolectric shadow, the resource id the view's current drawable was made
	 * from; DlnaConnectJobTest reuses it.
	 */
	static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@After
	public void stopTv() throws Exception {
		Host.tvStop();
	}

	@Test
	public void privateTvIsFoundAndConnected() throws Exception {
		Host.tv("--client-type", "TCL-AU-NT667K-S1");
		Host host = new Host().wifi("10.77.0.1");
		MainActivity home = host.open(MainActivity.class, new Intent());
		ImageView connect = home.findViewById(R.id.connect_imageview);
		assertEquals(R.drawable.disconnect_image, icon(connect));
		// Waits up to 30 s for any toast, because finding and joining the TV runs away from the
		// test thread.
		host.until(() -> ShadowToast.getTextOfLatestToast() != null, 30000, "connect toast");
		assertEquals("Connected to device TCL-TV-In", ShadowToast.getTextOfLatestToast());
		assertEquals(0, SearchDeviceService.getDeviceType());
		Host.tvSaw("cmd 150", 10000);
		Host.tvSaw("cmd 189 \"" + Build.MODEL + "\"", 5000);
		Host.tvSaw("cmd 159", 5000);
		host.until(() -> MainService.clienttype.equals("TCL-AU-NT667K-S1"), 5000, "client type kept");
		host.run(300);
		assertEquals(R.drawable.connect_image, icon(connect));
		// With this client type the grid keeps two items, where StartJobTest expects four.
		assertEquals(Arrays.asList("Media share", "Remote"), Host.texts(home.findViewById(R.id.gridView1)));
		host.until(() -> !SearchDeviceService.tvVersionInfo.isEmpty(), 5000, "TV version text");
		// The TV's log file must hold a version line carrying exactly the text the app stored.
		String log = new String(Files.readAllBytes(Paths.get("target/tv.log")), StandardCharsets.UTF_8);
		assertTrue(log.contains("tcp6550 version \"" + SearchDeviceService.tvVersionInfo + "\""));
		host.close();
	}
}
