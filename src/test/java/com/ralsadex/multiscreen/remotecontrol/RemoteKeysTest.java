/*
 * Against a TV with the private protocol, each button must make the TV log a cmd 149 line with the
 * number paired with that button. The volume keys must give 21 and 22, and the mute button must
 * switch its icon and make the TV log "mute on".
 */
package com.ralsadex.multiscreen.remotecontrol;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;

/** Job 1: the remote screen's keys against a private TV in its namespace. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {
	private Host host;

	@After
	public void tearDown() throws Exception {
		if (host != null) {
			host.close();
		}
		Host.tvStop();
	}

	@Test
	public void keysReachPrivateTvAs149() throws Exception {
		host = Remote.connect();
		// Waits up to 10 s for the TV to log cmd 189 before the screen opens.
		Host.tvSaw("cmd 189", 10000);
		RemoteControlMainActivity a = Remote.open(host);
		// D-pad, OK, home, source (through the DLNA twin's remote session), lookback, menu, PC-back
		int[][] keys = { { R.id.upButton1, 11 }, { R.id.downButton1, 12 }, { R.id.leftButton1, 13 }, { R.id.rightButton1, 14 },
				{ R.id.okButton1, 15 }, { R.id.framelayout7, 19 }, { R.id.framelayout2, 29 }, { R.id.framelayout3, 26 },
				{ R.id.framelayout6, 18 }, { R.id.framelayout8, 16 } };
		// Each pair is a view id and the number the TV must log; each press is checked before the
		// next one is made.
		for (int[] k : keys) {
			a.findViewById(k[0]).performClick();
			Host.tvSaw("cmd 149 \"" + k[1] + "\"", 5000);
		}
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Host.tvSaw("cmd 149 \"21\"", 5000);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		Host.tvSaw("cmd 149 \"22\"", 5000);
		ImageView mute = a.findViewById(R.id.soundIcon);
		mute.performClick();
		// The icon is compared by the resource id it was loaded from.
		assertEquals(R.drawable.soundicon1, Remote.resId(mute.getDrawable()));
		Host.tvSaw("mute on", 5000);
	}
}
