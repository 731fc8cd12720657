/*
 * Checks the home screen's sliding menu and its quit dialog. The menu opens and closes with its
 * button and with the Menu key, and Back closes it. Its entries open the connection setup, what's
 * new and about screens, report by toast that there is no upgrade, and raise the quit dialog. In
 * the quit dialog, No keeps the activity running. Yes calls System.exit, which a temporary
 * SecurityManager turns into an Exit exception. The test can then check the status and the
 * finishing activity before removing the manager.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.about.AboutActivity;
import com.ralsadex.multiscreen.connectsetup.ConnectSetupActivity;
import com.ralsadex.multiscreen.guide.WhatsNewActivity;

/** Job 4, the sliding menu, and job 5, the quit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobTest {

	/** System.exit as the app calls it; the test JVM goes on. */
	static final class Exit extends SecurityException {
		/**
		 * The status passed to System.exit, kept for the assertion.
		 */
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	/**
	 * Sends down then up, as a real key press would, then idles the main looper so that work the
	 * handler posted has run before the caller checks.
	 */
	private static void key(MainActivity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks a menu entry and returns the class name of the next activity it started; if it
	 * started none, this throws NullPointerException.
	 */
	private static String opened(MainActivity a, int item) {
		a.findViewById(item).performClick();
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Takes the newest dialog and asserts that it is showing and contains the quit text.
	 */
	private static Dialog quitDialog(MainActivity a) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(Host.texts(d.getWindow().getDecorView()).contains(a.getString(R.string.quit_game)));
		return d;
	}

	@Test
	public void menuOpensClosesAndLeadsToItsScreens() throws Exception {
		MainActivity home = new Host().wifi("10.77.0.1").open(MainActivity.class, new Intent());
		// The SlidingMenu wraps the activity's layout as the first child of the content view.
		SlidingMenu menu = (SlidingMenu) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		home.findViewById(R.id.menuButtonId).performClick();
		assertTrue(menu.isMenuShowing());
		home.findViewById(R.id.menuButtonId).performClick();
		assertFalse(menu.isMenuShowing());
		key(home, KeyEvent.KEYCODE_MENU);
		assertTrue(menu.isMenuShowing());
		key(home, KeyEvent.KEYCODE_MENU);
		assertFalse(menu.isMenuShowing());
		// Opens the menu again so that the following Back has to close it.
		key(home, KeyEvent.KEYCODE_MENU);
		key(home, KeyEvent.KEYCODE_BACK);
		assertFalse(menu.isMenuShowing());
		assertEquals(ConnectSetupActivity.class.getName(), opened(home, R.id.submenuview1));
		assertEquals(WhatsNewActivity.class.getName(), opened(home, R.id.submenuview2));
		assertEquals(AboutActivity.class.getName(), opened(home, R.id.submenuview3));
		home.findViewById(R.id.submenuview4).performClick();
		// The upgrade check answers by toast, so the test waits up to 3 s with the looper running.
		Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 3000, "upgrade toast");
		assertEquals(home.getString(R.string.noupgrade_version), ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.submenuview5).performClick();
		quitDialog(home);
	}

	@Test
	public void quitDialogNoKeepsTheAppYesEndsIt() throws Exception {
		MainActivity home = new Host().wifi("10.77.0.1").open(MainActivity.class, new Intent());
		key(home, KeyEvent.KEYCODE_BACK);
		Dialog quit = quitDialog(home);
		quit.findViewById(R.id.negativeButton).performClick();
		assertFalse(quit.isShowing());
		assertFalse(home.isFinishing());
		key(home, KeyEvent.KEYCODE_BACK);
		quit = quitDialog(home);
		// Both checkPermission overloads allow everything, including the setSecurityManager(null)
		// in finally; only checkExit throws.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkPermission(Permission p, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		try {
			// The click must end in System.exit; if it returns normally, fail reports it.
			quit.findViewById(R.id.positiveButton).performClick();
			fail("Yes did not end the app");
		} catch (Exit e) {
			assertEquals(0, e.status);
		} finally {
			// Removed in finally so later tests in the same JVM run without it.
			System.setSecurityManager(null);
		}
		// The activity is finishing even though the exit never completed, so finish ran before
		// System.exit was called.
		assertTrue(home.isFinishing());
		assertFalse(quit.isShowing());
	}
}
