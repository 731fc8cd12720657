/*
 * Resolves the app's launcher activity from the manifest, opens it through Host, then steps Host
 * once a second until the run time ends or nothing is on screen. Each step picks the newest
 * unfinished activity, or the latest dialog if it is showing. It describes that screen by class,
 * visible texts and last toast, and saves a numbered PNG only when the description changes.
 */
package com.ralsadex.multiscreen;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens the manifest's launcher activity and plays the host's part for a while
 * (launcher.seconds, 60 by default), printing each screen that opens or changes (activity,
 * visible texts, toasts) and saving a PNG of it under target/screens. Run by the README's start
 * command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	private final File screens = new File("target/screens");
	private int shot;

	@Test
	public void start() throws Exception {
		screens.mkdirs();
		// System properties choose the phone address and the folder of media files, so a run can
		// be pointed elsewhere without code changes.
		Host host = new Host().wifi(System.getProperty("multiscreen.phone", "10.77.0.1"))
				.media(new File(System.getProperty("multiscreen.media", "target/phone-media")));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// The first matching activity is taken, so the app must declare at least one launcher
		// activity.
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		List<Activity> open = new ArrayList<>();
		open.add(host.open(launcher, main.setClassName(RuntimeEnvironment.getApplication(), launcher.getName())));
		String last = "";
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launcher.seconds", 60);
		while (System.currentTimeMillis() < end) {
			open.addAll(host.run(1000));
			Activity top = null;
			// The last live activity in opening order counts as the top one.
			for (Activity a : open) {
				if (!a.isFinishing() && !a.isDestroyed()) {
					top = a;
				}
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
					: top != null ? top.getWindow().getDecorView() : null;
			// Nothing left to show ends the run early.
			if (root == null) {
				break;
			}
			List<String> texts = Host.texts(root);
			CharSequence toast = ShadowToast.getTextOfLatestToast();
			String screen = (top != null ? top.getClass().getName() : "") + (root != top.getWindow().getDecorView() ? " (dialog)" : "")
					+ " " + texts + (toast != null ? " toast: " + toast : "");
			// An unchanged screen is not saved again, so a second without change produces no file.
			if (!screen.equals(last)) {
				last = screen;
				// The counter prefix keeps files in order: the third change, shown by a class
				// named MainActivity, gives 03-MainActivity.png.
				File png = new File(screens, String.format("%02d-%s.png", ++shot, top.getClass().getSimpleName()));
				save(root, png);
				System.out.println("SCREEN " + screen + " -> " + png);
			}
		}
		host.close();
	}

	private static void save(View root, File png) throws Exception {
		// A view not yet laid out would need a zero-sized bitmap, so nothing is saved.
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
