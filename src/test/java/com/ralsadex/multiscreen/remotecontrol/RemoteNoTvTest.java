/*
 * Runs the remote screen with discovery pointed at loopback and no TV started. The screen must
 * raise its connect prompt and lead to ConnectSetupActivity, and the voice button must answer a
 * press with a disconnected alert.
 */
package com.ralsadex.multiscreen.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** The remote screen with no TV on the network: it asks to connect. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNoTvTest {
	private Host host;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void withoutTvTheScreensAskToConnect() throws Exception {
		// Both discovery properties point at loopback, where nothing answers.
		System.setProperty("multiscreen.broadcast", "127.0.0.1");
		System.setProperty("multiscreen.ssdp", "127.0.0.1");
		host = new Host().wifi("127.0.0.1");
		RemoteControlMainActivity a = Remote.open(host);
		// The prompt is already shown when open returns, because open runs the looper after
		// binding.
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals(a.getString(R.string.connect_error), ((TextView) prompt.findViewById(R.id.message)).getText().toString());
		prompt.findViewById(R.id.positiveButton).performClick();
		// Robolectric records the started activity instead of launching it; only the target class
		// is checked.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ConnectSetupActivity.class.getName(), next.getComponent().getClassName());

		// voice (job 6): holding the button shows the connect alert
		a.findViewById(R.id.framelayout1).performClick();
		host.run(200);
		Activity voice = a.getLocalActivityManager().getCurrentActivity();
		long t = SystemClock.uptimeMillis();
		Remote.touch(voice.findViewById(R.id.touchAndspeak), MotionEvent.ACTION_DOWN, 10, 10, t);
		// Gives the down handler time to post the alert.
		host.run(200);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(a.getString(R.string.tips_DisConnectTV), ((TextView) alert.findViewById(R.id.txt_content)).getText().toString());
	}
}
