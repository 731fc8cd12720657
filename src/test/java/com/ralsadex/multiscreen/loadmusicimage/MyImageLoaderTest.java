/*
 * Checks MyImageLoader's callback order and what it leaves in an ImageView. Each test writes or
 * names a file in a temporary folder. load runs DisplayImage with a LoadImageState that records
 * each callback. A 40 by 30 PNG must end as a bitmap 40 wide after start and end. A missing file
 * must end in error after start and leave the placeholder resource in the view.
 */
package com.ralsadex.multiscreen.loadmusicimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyImageLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set as the loader's drawable id; the missing-file test expects exactly this resource id.
	 */
	private static final int PLACEHOLDER = android.R.drawable.ic_menu_gallery;

	/**
	 * Starts empty in each test, because JUnit creates a new instance for every test method.
	 */
	private final List<String> states = new ArrayList<String>();

	/** Loads path into a fresh view and waits (main looper running) for the end or the error. */
	private ImageView load(String path) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView iv = new ImageView(activity);
		MyImageLoader loader = new MyImageLoader(activity);
		loader.setImageDrawableId(PLACEHOLDER);
		loader.DisplayImage(path, activity, iv, new LoadImageState() {
			public void loadImageStart() {
				states.add("start");
			}

			public void loadImageEnd() {
				states.add("end");
			}

			public void loadImageError() {
				states.add("error");
			}
		});
		// Two states, start and one outcome, end the wait; until then the loop idles the main
		// looper to run posted callbacks and sleeps briefly. After 5 s it returns anyway, and the
		// assertion shows what arrived.
		long deadline = System.currentTimeMillis() + 5000;
		while (states.size() < 2 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return iv;
	}

	@Test
	public void existingPictureEndsShown() throws Exception {
		File cover = folder.newFile("cover.png");
		// A blank TYPE_INT_RGB image is enough; only the width is checked afterwards.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", cover);

		ImageView iv = load(cover.getPath());

		assertEquals("[start, end]", states.toString());
		assertTrue(iv.getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void missingPictureEndsInErrorWithThePlaceholder() throws Exception {
		ImageView iv = load(new File(folder.getRoot(), "none.png").getPath());

		assertEquals("[start, error]", states.toString());
		assertEquals(PLACEHOLDER, shadowOf(iv.getDrawable()).getCreatedFromResId());
	}
}
