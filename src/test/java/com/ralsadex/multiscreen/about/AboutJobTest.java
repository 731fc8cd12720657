/*
 * Starts the TV with Host.tv, opens the home screen on a Wi-Fi address, waits for the connection
 * toast, then opens About from the submenu. It checks the version text, and checks that the
 * connect icon follows the link as Host switches Wi-Fi off and back on. Leaving About must finish
 * the activity without killing the process, and the @After stops the TV whatever the outcome.
 */
package com.ralsadex.multiscreen.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.MainActivity;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** Job 6, About: the version and a connect icon that follows the connection. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {

	@After
	public void stopTv() throws Exception {
		Host.tvStop();
	}

	/**
	 * Robolectric records the resource id a drawable was loaded from, so icons are compared by id
	 * rather than by pixels.
	 */
	private static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aboutShowsTheVersionAndFollowsTheConnection() throws Exception {
		Host.tv();
		Host host = new Host().wifi("10.77.0.1");
		MainActivity home = host.open(MainActivity.class, new Intent());
		// Any toast at all is taken as the sign that the home screen has connected, with a 30 s
		// limit.
		host.until(() -> ShadowToast.getTextOfLatestToast() != null, 30000, "connected");
		home.findViewById(R.id.submenuview3).performClick();
		// host.run returns the activities started during the 300 ms it runs, and the first one
		// must be About.
		List<Activity> opened = host.run(300);
		AboutActivity about = (AboutActivity) opened.get(0);
		assertEquals("Version 2.1.1", ((TextView) about.findViewById(R.id.textView1)).getText().toString());
		ImageView connect = about.findViewById(R.id.connect_imageview);
		assertEquals(R.drawable.connect_image, icon(connect));
		// Passing null to wifi turns Wi-Fi off, and the icon must switch to the disconnected
		// drawable within 5 s.
		host.wifi(null);
		host.until(() -> icon(connect) == R.drawable.disconnect_image, 5000, "disconnected with Wi-Fi off");
		host.wifi("10.77.0.1");
		host.until(() -> icon(connect) == R.drawable.connect_image, 40000, "connected again");
		about.findViewById(R.id.back_imageview).performClick();
		assertTrue(about.isFinishing());
		host.close();
		// After host.close, ShadowProcess reports whether the app killed its own process.
		assertFalse("About's end leaves the app running", ShadowProcess.wasKilled(Process.myPid()));
	}
}
