/*
 * Holds two tests of the picture player on the phone alone. The first connects to a TV only so
 * that the rotate button shows, and reaches the player through the media-share grid. It then tells
 * which picture is on screen by drawing the view into a bitmap and reading single pixels. The
 * second opens the player directly without wifi and checks that toggling the slideshow off and on
 * mid-sleep leaves only one slideshow stepping. NATIVE graphics mode makes that drawing produce
 * real pixels.
 */
package com.ralsadex.multiscreen.picture_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.mediashare.MediaShareActivity;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the phone's pictures in the picture player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturePlayActivityTest {
	/**
	 * The tests expect each of these pictures to appear on screen in colour(its path).
	 */
	private static final String[] PICS = { "DCIM/Camera/p1.png", "DCIM/Camera/p2.png", "DCIM/Camera/p3.png" };
	private Host host;

	@After
	public void tearDown() throws Exception {
		if (host != null) {
			host.close();
		}
		// Host.tvStop runs after every test, including the one that never starts a TV.
		Host.tvStop();
	}

	@Test
	public void browseRotateAndSlideshowLocally() throws Exception {
		// The phone knows the TV (its version shows the rotate button); the pictures stay local.
		Host.tv();
		File sd = Environment.getExternalStorageDirectory();
		Host.put(sd, PICS);
		host = new Host().wifi("10.77.0.1").media(sd);
		host.service(MainService.class);
		// The wait includes a non-empty tvVersionInfo, not just a connection, because the rotate
		// button checked below depends on it.
		host.until(() -> SearchDeviceService.GetDeviceConnectState() && !SearchDeviceService.tvVersionInfo.isEmpty(), 30000, "TV connected, version known");

		// Media share: the folder, then its second picture (the grid shows the newest first).
		MediaShareActivity share = host.open(MediaShareActivity.class, new Intent());
		final FrameLayout pictures = (FrameLayout) share.findViewById(R.id.framelayoutpicturecontent);
		host.until(() -> grid(pictures) != null && grid(pictures).getChildCount() == 1, 10000, "the folder");
		grid(pictures).performItemClick(grid(pictures).getChildAt(0), 0, 0);
		host.until(() -> grid(pictures).getChildCount() == 3, 10000, "its 3 pictures");
		// In the newest-first grid, position 1 of p3, p2, p1 is p2, which is PICS[1].
		grid(pictures).performItemClick(grid(pictures).getChildAt(1), 1, 1);
		PicturePlayActivity player = (PicturePlayActivity) host.until(() -> PicturePlayActivity.pictureContext != null, 5000, "picture player").get(0);
		host.until(() -> player.findViewById(R.id.rotate).getVisibility() == View.VISIBLE, 5000, "rotate shown");
		View picture = player.findViewById(R.id.picture_layout);
		assertEquals(colour(PICS[1]), pixel(picture, 0.5f, 0.5f));

		// Swipe to the next picture (the folder's first) and back.
		swipe(picture, -1);
		assertEquals(colour(PICS[0]), pixel(picture, 0.5f, 0.5f));
		swipe(picture, 1);
		assertEquals(colour(PICS[1]), pixel(picture, 0.5f, 0.5f));

		// Rotate: the landscape picture turns upright and fills the height.
		assertEquals(0xff000000, pixel(picture, 0.5f, 0.2f));
		player.findViewById(R.id.rotate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(colour(PICS[1]), pixel(picture, 0.5f, 0.2f));

		// The slideshow steps on at once, and stops at the last picture.
		player.findViewById(R.id.play).performClick();
		// The first step comes within 3 s and shows PICS[0], the third picture in grid order.
		host.until(() -> pixel(picture, 0.5f, 0.5f) == colour(PICS[0]), 3000, "slideshow's first step");
		host.until(() -> "Slideshow stopped.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000, "slideshow stopped");
		// Index 2 is the last of the three pictures, which is where the slideshow stops and shows
		// its toast.
		assertEquals(2, PicturePlayActivity.mcurrentPic);
		assertEquals(colour(PICS[0]), pixel(picture, 0.5f, 0.5f));

		// Back closes the player.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
	}

	@Test
	public void playOffAndOnAgainWithinASleepLeavesOneSlideshow() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		java.util.ArrayList<String> paths = new java.util.ArrayList<>();
		// Six pictures leave the slideshow room to step to index 3 without reaching the last
		// picture during the test.
		for (int i = 0; i < 6; i++) {
			Host.put(sd, "DCIM/Show/s" + i + ".png");
			paths.add(new File(sd, "DCIM/Show/s" + i + ".png").getAbsolutePath());
		}
		host = new Host().wifi(null).media(sd);
		PicturePlayActivity player = host.open(PicturePlayActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				PicturePlayActivity.class).putStringArrayListExtra("pathes", paths).putExtra("index", 0));
		View play = player.findViewById(R.id.play);
		play.performClick(); // on: one step at once, then one each 6 s
		host.until(() -> PicturePlayActivity.mcurrentPic == 1, 3000, "first step");
		// Three seconds in, the first slideshow is halfway through its 6 s sleep.
		host.run(3000);
		play.performClick(); // off and on again while the first slideshow sleeps
		play.performClick();
		host.until(() -> PicturePlayActivity.mcurrentPic == 2, 3000, "step of the new slideshow");
		host.run(7000); // the new slideshow's next step comes after 6 s; the old one's (at 6 s from its start) must not
		// The new slideshow steps to 2 at about 3 s and to 3 at about 9 s. A leftover old
		// slideshow would step again at about 6 s and reach 4, so exactly 3 shows it stopped.
		assertEquals(3, PicturePlayActivity.mcurrentPic);
	}

	private static AbsListView grid(ViewGroup frame) {
		// Each call idles 20 ms so the grid can be swapped in; it returns null while the frame
		// holds no child or several.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return frame.getChildCount() == 1 ? (AbsListView) frame.getChildAt(0) : null;
	}

	private static int colour(String name) {
		// OR-ing in 0xff000000 forces full alpha, so the value matches an opaque pixel whatever
		// the hash's top byte is.
		return 0xff000000 | name.hashCode();
	}

	/** The colour the user sees at (fx, fy) of the view's size. */
	private static int pixel(View v, float fx, float fy) {
		// Pending layout and image loads run first; the point is taken as fractions of the view's
		// size, so 0.5 on a 480-pixel-wide view reads x = 240.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm.getPixel((int) (v.getWidth() * fx), (int) (v.getHeight() * fy));
	}

	/** A quick horizontal swipe across the picture: -1 to the left, 1 to the right. */
	private static void swipe(View picture, int direction) {
		// The swipe goes to the same inner gallery view that PictureCastJobTest.swipe targets.
		View target = ((ViewGroup) ((ViewGroup) picture).getChildAt(0)).getChildAt(0);
		float y = target.getHeight() / 2f;
		float from = target.getWidth() * (direction < 0 ? 0.8f : 0.2f);
		float to = target.getWidth() * (direction < 0 ? 0.2f : 0.8f);
		long t = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// Four moves 10 ms apart each cover a quarter of the way; from 0.8w to 0.2w they land at
		// 0.65w, 0.5w, 0.35w and 0.2w.
		for (int i = 1; i <= 4; i++) {
			target.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
		}
		target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
