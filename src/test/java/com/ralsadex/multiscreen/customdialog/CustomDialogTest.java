/*
 * Builds dialogs with CustomDialog.Builder and checks the views it fills in. Each button click
 * calls its own listener with the built dialog and the matching DialogInterface button constant. A
 * title or negative button left unset is hidden. Listeners record into clicks, and built holds the
 * dialog they compare against.
 */
package com.ralsadex.multiscreen.customdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.multiscreen.interactive.oversea.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

	private Activity activity;
	private final List<String> clicks = new ArrayList<String>();
	/**
	 * A one-slot array lets the anonymous listeners read the dialog that is only assigned after
	 * create.
	 */
	private final Dialog[] built = new Dialog[1];

	private DialogInterface.OnClickListener recorder(final String name) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Marks a call whose dialog argument is not the built one, so the expected strings
				// prove the listener received that exact dialog, and which is the button constant.
				clicks.add(name + (dialog == built[0] ? "" : " (other dialog)") + " " + which);
			}
		};
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) built[0].findViewById(id)).getText().toString();
	}

	@Test
	public void showsTitleMessageIconAndEachButtonCallsItsListenerWithTheDialog() {
		built[0] = new CustomDialog.Builder(activity)
				.setTitle("Inquire")
				.setMessage("Quit the game?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton("No", recorder("no"))
				.setPositiveButton("Yes", recorder("yes")).create();
		built[0].show();

		assertEquals("Inquire", text(R.id.title));
		// Index 0 of the compound drawables is the left one, so the icon must be set beside the
		// title.
		assertNotNull(((TextView) built[0].findViewById(R.id.title)).getCompoundDrawables()[0]);
		assertEquals("Quit the game?", text(R.id.message));
		assertEquals("Yes", text(R.id.positiveButton));
		assertEquals("No", text(R.id.negativeButton));

		built[0].findViewById(R.id.positiveButton).performClick();
		built[0].findViewById(R.id.negativeButton).performClick();
		// Both clicks were recorded in order, positive then negative, each with its own constant
		// and with no "(other dialog)" mark.
		assertEquals("[yes " + DialogInterface.BUTTON_POSITIVE + ", no "
				+ DialogInterface.BUTTON_NEGATIVE + "]", clicks.toString());
	}

	@Test
	public void withoutTitleOrNegativeButtonThoseAreHidden() {
		// No title or negative button is set here, so those views must be GONE while the positive
		// button stays visible.
		built[0] = new CustomDialog.Builder(activity)
				.setMessage("File error")
				.setPositiveButton("Known", recorder("known")).create();
		built[0].show();

		assertEquals(View.GONE, built[0].findViewById(R.id.title).getVisibility());
		assertEquals(View.GONE, built[0].findViewById(R.id.negativeButton).getVisibility());
		assertEquals(View.VISIBLE, built[0].findViewById(R.id.positiveButton).getVisibility());
	}
}
