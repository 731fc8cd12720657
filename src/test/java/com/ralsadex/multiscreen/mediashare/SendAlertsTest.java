/*
 * Checks the two alerts shown when media shared into shareActivity cannot be sent. With no Wi-Fi
 * the dialog shows No_WIFI, and its OK opens the Wi-Fi settings and finishes the activity. With
 * Wi-Fi but no connected TV it shows disconnect_tv, and its OK starts ConnectSetupActivity. Both
 * dialogs are read as ShadowDialog's latest dialog after a short host run.
 */
package com.ralsadex.multiscreen.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** Sending without Wi-Fi or without a connected TV shows the app's own alerts, whose OK leads on. */
@RunWith(RobolectricTestRunner.class)
public class SendAlertsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sendingWithoutWifiOrTvAlertsAndLeadsToTheSettings() throws Exception {
		File song = TvJob.media(tmp.newFolder("Music"), "alpha.mp3", 100);
		Host host = new Host().wifi(null).media(tmp.getRoot());
		// ShareJobTest.share delivers the file with its MIME type, and the 100 ms run gives the
		// alert time to appear.
		shareActivity s = ShareJobTest.share(host, "audio/mpeg", Uri.fromFile(song));
		host.run(100);
		Dialog d = ShadowDialog.getLatestDialog();
		String noWifi = RuntimeEnvironment.getApplication().getString(R.string.No_WIFI);
		assertEquals(noWifi, ((TextView) d.findViewById(R.id.txt_content)).getText().toString());
		d.findViewById(R.id.btn_confirm).performClick();
		// Idles the looper so the work of the click finishes before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
		assertTrue(s.isFinishing());

		// Wi-Fi is turned on for the same host but no TV is connected, so the second share reaches
		// the no-TV alert instead.
		host.wifi("10.77.0.1");
		s = ShareJobTest.share(host, "video/mp4", Uri.fromFile(TvJob.media(tmp.getRoot(), "clip.mp4", 100)));
		host.run(100);
		d = ShadowDialog.getLatestDialog();
		String noTv = RuntimeEnvironment.getApplication().getString(R.string.disconnect_tv);
		assertEquals(noTv, ((TextView) d.findViewById(R.id.txt_content)).getText().toString());
		d.findViewById(R.id.btn_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(ConnectSetupActivity.class.getName(), next.getComponent().getClassName());
		host.close();
	}
}
