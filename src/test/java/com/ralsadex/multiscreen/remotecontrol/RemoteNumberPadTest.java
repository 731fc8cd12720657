/*
 * Opens the number pad from the remote screen and checks that the pad's window is hosted as the
 * first child of containerBody. It then presses the ten digit views in order and expects the TV to
 * log cmd 149 with 1 through 10.
 */
package com.ralsadex.multiscreen.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** Job 5: the number pad inside the remote screen against a private TV in its namespace. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNumberPadTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		if (host != null) {
			host.close();
		}
		Host.tvStop();
	}

	@Test
	public void digitsReachPrivateTv() throws Exception {
		host = Remote.connect();
		Host.tvSaw("cmd 189", 10000);
		RemoteControlMainActivity a = Remote.open(host);
		a.findViewById(R.id.framelayout4).performClick();
		host.run(200);
		assertEquals(a.getString(R.string.number_keyboard), ((TextView) a.findViewById(R.id.title)).getText().toString());
		Activity pad = a.getLocalActivityManager().getCurrentActivity();
		ViewGroup body = a.findViewById(R.id.containerBody);
		// The same object, so the pad's decor view is embedded in the remote screen rather than
		// shown in a window of its own.
		assertSame("the pad shows inside the remote screen", pad.getWindow().getDecorView(), body.getChildAt(0));
		int[] digits = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6,
				R.id.imageView7, R.id.imageView8, R.id.imageView9, R.id.imageView10 };
		for (int i = 0; i < digits.length; i++) {
			// Each digit is looked up inside the embedded pad; imageView10 is expected to send 10.
			body.getChildAt(0).findViewById(digits[i]).performClick();
			Host.tvSaw("cmd 149 \"" + (i + 1) + "\"", 5000);
		}
	}
}
