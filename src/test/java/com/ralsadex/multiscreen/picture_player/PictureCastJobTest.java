/*
 * Makes three pictures and connects to a TV started once for the class. It then opens
 * PicturePlayActivity with the extras the picture grid passes. The test checks that each phone
 * button makes the TV log its command, and that each TV control command changes the phone's
 * screen. It ends by closing the host, letting time run on and checking that Host recorded no
 * crashes.
 */
package com.ralsadex.multiscreen.picture_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.mediashare.TvJob;

/** Job 5: pictures on a private TV from the picture player, and the TV's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class PictureCastJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void tv() throws Exception {
		Host.tv();
	}

	@AfterClass
	public static void tvOff() throws Exception {
		Host.tvStop();
	}

	@Test
	public void castOnSendsEachPictureAndTheTvButtonsReachTheScreen() throws Exception {
		File dir = tmp.newFolder("DCIM");
		ArrayList<String> paths = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// TvJob.color alternates red and blue by index, so p0, p1 and p2 each differ from
			// their neighbours.
			paths.add(TvJob.picture(dir, "p" + i + ".jpg", 64, 48, TvJob.color(i)).getAbsolutePath());
		}
		Host host = new Host().wifi("10.77.0.1").media(dir);
		TvJob.connect(host, 0, 30000);
		// Waiting for cmd 189 keeps the player from opening before the connection is set up on the
		// TV's side.
		Host.tvSaw("cmd 189", 20000);
		// The picture grid opens the player so (MediaShareActivity).
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PicturePlayActivity.class).putStringArrayListExtra("pathes", paths)
				.putExtra("index", 0).putExtra("deviceType", SearchDeviceService.getDeviceType()).putExtra("isSend2TV", false);
		// "isSend2TV" false opens the player without casting; casting starts only with the tcast
		// click below.
		PicturePlayActivity a = host.open(PicturePlayActivity.class, it);
		host.run(1000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rotate).getVisibility()); // the TV told its version

		click(a, R.id.tcast);
		// Casting on makes the TV log cmd 133 "Image" and then fetch the current picture, index 0,
		// as /0.png.
		Host.tvSaw("cmd 133 \"Image\"", 5000);
		Host.tvSaw("/0.png 200", 5000);
		swipe(a.findViewById(R.id.picture_layout));
		// The swipe moves the player to index 1, which the TV then fetches as /1.png.
		Host.tvSaw("/1.png 200", 5000);
		assertEquals(1, PicturePlayActivity.mcurrentPic);
		click(a, R.id.rotate);
		Host.tvSaw("cmd 180 \"\"", 5000);
		click(a, R.id.save);
		// Save sends the absolute path of the picture now shown, paths.get(1).
		Host.tvSaw("cmd 158 \"" + paths.get(1) + "\"", 5000);
		click(a, R.id.play);
		// Play turns the slideshow on and the TV logs "1"; the second click turns it off and the
		// TV logs "0".
		Host.tvSaw("cmd 181 \"1\"", 5000);
		click(a, R.id.play);
		Host.tvSaw("cmd 181 \"0\"", 5000);

		// The TV's own buttons.
		Host.tvControl("next");
		// The TV's commands reach the phone asynchronously, so each effect is polled with
		// host.until rather than asserted at once.
		host.until(() -> PicturePlayActivity.mcurrentPic == 2, 5000, "PicturePlayActivity.mcurrentPic == 2");
		Host.tvSaw("/2.png 200", 5000);
		Host.tvControl("prev");
		host.until(() -> PicturePlayActivity.mcurrentPic == 1, 5000, "PicturePlayActivity.mcurrentPic == 1");
		Host.tvControl("rotate 2");
		// "rotate 2" must leave the gallery's drawn angle at -180.
		host.until(() -> angle(a) == -180, 5000, "angle(a) == -180");
		Host.tvControl("slideshow 1");
		host.until(() -> icon(a, R.id.play) == R.drawable.stop_image_bg, 5000, "icon(a, R.id.play) == R.drawable.stop_image_bg");
		Host.tvControl("slideshow 0");
		host.until(() -> icon(a, R.id.play) == R.drawable.play_image_bg, 5000, "icon(a, R.id.play) == R.drawable.play_image_bg");

		// The mark limits the check to lines after cast-off, where cmd 129 "" and stop must appear
		// as consecutive lines.
		int m = TvJob.mark();
		click(a, R.id.tcast); // cast off
		TvJob.saw(host, "cmd 129 \"\"\nstop", m, 5000);
		// After cast-off the tcast button shows tcast_image_bg again.
		assertEquals(R.drawable.tcast_image_bg, icon(a, R.id.tcast));
		Host.tvControl("exit");
		host.until(a::isFinishing, 5000, "a::isFinishing");
		host.close();
		host.run(2000); // the TV-state polls end without a crash once the service is unbound
		// The list of crashes is the failure message, so a failure shows what was recorded.
		assertEquals(Host.CRASHES.toString(), 0, Host.CRASHES.size());
	}

	/** A click, then the 900 ms lockout of the tcast and rotate buttons passes. */
	static void click(PicturePlayActivity a, int id) {
		// performClick returns true only when the view had a click listener to call.
		assertTrue(a.findViewById(id).performClick());
		// The 1000 ms idle is longer than the 900 ms lockout, so the next click is not ignored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	static int icon(PicturePlayActivity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The angle the gallery draws the picture at. */
	static int angle(PicturePlayActivity a) {
		// The gallery is the first child of the first child of picture_layout; getDeclaredField
		// looks only at that view's own class, and a missing field fails the test.
		View v = ((ViewGroup) ((ViewGroup) a.findViewById(R.id.picture_layout)).getChildAt(0)).getChildAt(0);
		try {
			Field f = v.getClass().getDeclaredField("angle");
			f.setAccessible(true);
			return f.getInt(v);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A finger swipe from right to left over the gallery: the next picture. */
	static void swipe(View layout) {
		View v = ((ViewGroup) ((ViewGroup) layout).getChildAt(0)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		float w = v.getWidth();
		// The finger goes down at 90% of the width, passes 50% at 20 ms and lifts at 10% at 40 ms.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.5f, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
	}
}
