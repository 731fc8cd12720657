/*
 * Two standby checks. Against a private TV, the question dialog appears, and its yes button sends
 * cmd 149 "20" and closes the dialog. Without a TV and after the service link is dropped, the
 * button must still ask the question.
 */
package com.ralsadex.multiscreen.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** Job 3: standby against a private TV in its namespace. */
@RunWith(RobolectricTestRunner.class)
public class RemoteStandbyTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		if (host != null) {
			host.close();
		}
		Host.tvStop();
	}

	@Test
	public void yesSendsPowerKeyToPrivateTv() throws Exception {
		host = Remote.connect();
		Host.tvSaw("cmd 189", 10000);
		RemoteControlMainActivity a = Remote.open(host);
		a.findViewById(R.id.framelayout5).performClick();
		host.run(200);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.standby), ((TextView) d.findViewById(R.id.message)).getText().toString());
		d.findViewById(R.id.positiveButton).performClick();
		Host.tvSaw("cmd 149 \"20\"", 5000);
		assertFalse(d.isShowing());
	}

	@Test
	public void standbyAfterTheServiceIsLostStillAsks() throws Exception {
		System.setProperty("multiscreen.broadcast", "127.0.0.1");
		System.setProperty("multiscreen.ssdp", "127.0.0.1");
		host = new Host().wifi("127.0.0.1");
		RemoteControlMainActivity a = Remote.open(host);
		Application app = RuntimeEnvironment.getApplication();
		// Picks the activity's own connections by class name prefix, which covers its nested and
		// anonymous classes, and tells them the service is gone.
		for (ServiceConnection c : shadowOf(app).getBoundServiceConnections())
			if (c.getClass().getName().startsWith(RemoteControlMainActivity.class.getName()))
				c.onServiceDisconnected(new ComponentName(app, MainService.class));
		// No looper run follows, so the dialog is expected at once.
		a.findViewById(R.id.framelayout5).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.standby), ((TextView) d.findViewById(R.id.message)).getText().toString());
	}
}
