/*
 * Exercises the connection set-up screen against the TV started by Host.tv. After the home screen
 * connects and the TV logs cmd 159, the test opens set-up from the connect icon and checks the
 * single row, the signal icon and the Wi-Fi name. It then checks that tapping the row makes a new
 * link, counted by links in the TV's log file, and that the saved connection name matches
 * MainService's device list. Last, it checks that refresh shows progress, then restores the label
 * and list, and that back finishes the activity.
 */
package com.ralsadex.multiscreen.connectsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.MainActivity;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** Job 3, connection set-up: the list of TVs, connecting by tapping a row, refresh and back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectSetupJobTest {

	@After
	public void stopTv() throws Exception {
		Host.tvStop();
	}

	private static int icon(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Re-reads the whole log on each call. Splitting with limit -1 keeps trailing empty pieces, so
	 * pieces minus one always equals the number of occurrences; for example "a cmd 150 b cmd 150 "
	 * gives three pieces, so the count is 2.
	 */
	private static int links() throws Exception {
		String log = new String(Files.readAllBytes(Paths.get("target/tv.log")), StandardCharsets.UTF_8);
		return log.split("cmd 150 ", -1).length - 1;
	}

	@Test
	public void listConnectsRefreshesAndCloses() throws Exception {
		Host.tv();
		Host host = new Host().wifi("10.77.0.1");
		MainActivity home = host.open(MainActivity.class, new Intent());
		host.until(() -> ShadowToast.getTextOfLatestToast() != null, 30000, "connected");
		Host.tvSaw("cmd 159", 10000);
		home.findViewById(R.id.connect_imageview).performClick();
		List<Activity> opened = host.run(300);
		ConnectSetupActivity setup = (ConnectSetupActivity) opened.get(0);
		// An extra second lets the list fill before the row and the link count are checked.
		host.run(1000);
		// Exactly one cmd 150 has been logged so far, so opening the list did not start another
		// link.
		assertEquals("opening the list keeps the link", 1, links());
		ListView list = setup.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals(Arrays.asList("TCL-TV-2"), Host.texts(row));
		assertEquals(R.drawable.connect, icon(row.findViewById(R.id.connect_image)));
		assertEquals(R.drawable.tvreturn_signal_8, icon(setup.findViewById(R.id.device_connect)));
		assertEquals("WiFi: \"HomeNet\"", ((TextView) setup.findViewById(R.id.wifi_name)).getText().toString());

		// The tap must first close the old connection, seen in the TV log, and then raise the link
		// count to 2.
		list.performItemClick(row, 0, 0);
		Host.tvSaw("tcp6553 closed", 5000);
		// links throws a checked exception, which the lambda can't pass on, so a failed read
		// counts as not yet and Host keeps polling until the 10 s limit.
		host.until(() -> {
			try {
				return links() == 2;
			} catch (Exception e) {
				return false;
			}
		}, 10000, "new link after the tap");
		String listed = MainService.getDeviceList().get(0).getName();
		// ConnectInfo reads back the name saved to file by the tap, and it must equal the first
		// device's name in the list.
		assertEquals(listed, new ConnectInfo(setup).GetConnectInfoFromFile());

		// Refresh shows the progress bar and the flushing text at once, and after 2 s both are
		// back to normal with the one TV still listed.
		setup.findViewById(R.id.flush_relativelayout).performClick();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(setup.getString(R.string.flushing_text), ((TextView) setup.findViewById(R.id.flush_text)).getText().toString());
		host.run(2000);
		assertEquals(View.GONE, setup.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(setup.getString(R.string.flush_text), ((TextView) setup.findViewById(R.id.flush_text)).getText().toString());
		assertEquals(1, list.getAdapter().getCount());

		setup.findViewById(R.id.back_Button).performClick();
		assertTrue(setup.isFinishing());
		host.close();
	}
}
