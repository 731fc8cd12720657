/*
 * Exercises the Game cell with no TV started. Without the game, the tap copies the bundled asset
 * into the files dir and starts an ACTION_VIEW intent that hands the copy to the package
 * installer, with no toast or dialog. With the game installed but nothing connected, an alert says
 * no TV is connected, and its confirm button opens ConnectSetupActivity. The main looper is idled
 * after each step so that posted work has run before the checks.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;

/** Job 8's branches without a TV: no game on the phone (it is installed), or the game but no TV connected. */
@RunWith(RobolectricTestRunner.class)
public class GameWithoutTvTest {

	@Test
	public void withoutTheGameItsAssetGoesToTheInstaller() throws Exception {
		MainActivity home = new Host().wifi("10.77.0.1").open(MainActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		GameJobTest.tap(home, GameJobTest.GAME);
		shadowOf(Looper.getMainLooper()).idle();
		File copy = new File(home.getFilesDir(), "AiwiMobile.apk");
		try (InputStream asset = home.getAssets().open("AiwiMobile.apk")) {
			// The copy must match the asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		Intent install;
		// Skips earlier started intents, such as service starts, until the first ACTION_VIEW; if
		// none comes, install is null and the next assertion throws.
		while ((install = shadowOf(home).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(install.getAction())) {
			// services
		}
		assertEquals(Uri.fromFile(copy), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Neither a toast nor the no-TV alert shows on the install path.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void withTheGameButNoTvTheAlertLeadsToConnectionSetup() throws Exception {
		Host host = new Host().wifi("10.77.0.1");
		MainActivity home = host.open(MainActivity.class, new Intent());
		shadowOf(home.getPackageManager()).installPackage(GameJobTest.game());
		shadowOf(Looper.getMainLooper()).idle();
		GameJobTest.tap(home, GameJobTest.GAME);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(alert.getWindow().getDecorView()).contains(home.getString(R.string.tips_DisConnectTV)));
		alert.findViewById(R.id.btn_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the alert must start the connection setup screen next.
		assertEquals(ConnectSetupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
