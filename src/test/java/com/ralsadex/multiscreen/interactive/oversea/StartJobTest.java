/*
 * Covers the app start with and without Wi-Fi. With Wi-Fi, the home screen shows four grid items
 * and no alert, and the service binds its message helper. The app's HTTP server on port 7983
 * serves a cache-dir file by its absolute path and answers 403 for a files-dir file. After 15 s
 * with no TV, exactly one search thread of that class is alive, and closing the host ends every
 * device-search thread. Without Wi-Fi, an alert appears whose confirm button starts the system
 * Wi-Fi settings.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ralsadex.multiscreen.Host;

/** Job 1, the start: home grid, the background service, and the start without Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void startShowsTheGridAndRunsTheService() throws Exception {
		Host host = new Host().wifi("10.77.0.1");
		MainActivity home = host.open(MainActivity.class, new Intent());
		// The service's message helper is bound off the test thread, so this waits up to 5 s.
		host.until(() -> MainService.mIpMsgService != null, 5000, "NetThreadHelper bound");
		assertEquals(Arrays.asList("Media share", "Remote", "TV return", "Game"), Host.texts(home.findViewById(R.id.gridView1)));
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue("no alert with Wi-Fi on", shown == null || !shown.isShowing());
		File file = new File(home.getCacheDir(), "start-job.txt"); // where the app puts pictures for the TV
		Files.write(file.toPath(), "served".getBytes(StandardCharsets.UTF_8));
		// The same connection is polled for up to 5 s while the server starts; any exception
		// counts as not ready.
		HttpURLConnection c = get(file);
		host.until(() -> {
			try {
				return c.getResponseCode() == 200;
			} catch (Exception e) {
				return false;
			}
		}, 5000, "HTTP server on 7983");
		try (InputStream in = c.getInputStream()) {
			assertEquals("served", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		File other = new File(home.getFilesDir(), "start-job.txt"); // a file the app never hands to the TV
		Files.write(other.toPath(), "private".getBytes(StandardCharsets.UTF_8));
		// This file exists, yet its path outside the cache dir gets 403.
		assertEquals(403, get(other).getResponseCode());
		MainService service = host.service(MainService.class);
		host.run(15000); // no TV: the DLNA search reports "disconnected" every ten seconds
		// Counting live threads of the class shows the periodic search does not pile up instances.
		Host.idleUntil(() -> threads(MainService.SearchTCLTVThread.class) == 1, 6000, "one device search at a time");
		host.close();
		Host.idleUntil(() -> !service.privateDeviceSearchThread.isAlive() && threads(MainService.SearchTCLTVThread.class) == 0
				&& threads(MainService.dlnaDeviceSearchThread.class) == 0, 8000, "device searches end with the service");
	}

	private static HttpURLConnection get(File file) throws Exception {
		// The URL path is the file's absolute path after the loopback address and port 7983.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:7983" + file.getAbsolutePath()).openConnection();
		c.setConnectTimeout(3000);
		c.setReadTimeout(3000);
		return c;
	}

	/**
	 * Counts live threads that are instances of c, taking the keys of getAllStackTraces as the
	 * live threads.
	 */
	private static long threads(Class<?> c) {
		return Thread.getAllStackTraces().keySet().stream().filter(c::isInstance).count();
	}

	@Test
	public void withoutWifiTheAlertOpensTheWifiSettings() throws Exception {
		Host host = new Host().wifi(null);
		MainActivity home = host.open(MainActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertNotNull(alert);
		assertTrue(alert.isShowing());
		assertTrue(Host.texts(alert.getWindow().getDecorView()).contains(home.getString(R.string.No_WIFI)));
		View ok = alert.findViewById(R.id.btn_confirm);
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		// Skips intents with no action until one with an action arrives; if none comes, next is
		// null and the assertion below fails.
		while ((next = shadowOf(home).getNextStartedActivity()) != null && next.getAction() == null) {
			// services and own screens
		}
		assertNotNull(next);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, next.getAction());
		assertTrue(!alert.isShowing());
	}
}
