/*
 * Checks the alert dialog, which is built from an activity, a handler, a title, a text and two
 * ints. Confirm sends the first int as a Message.what to the handler and cancel sends the second,
 * and either one closes the dialog. The handler runs on the main looper, so each test idles that
 * looper before reading answers. The second test builds and shows the dialog from another thread.
 */
package com.ralsadex.multiscreen.customdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.ralsadex.multiscreen.interactive.oversea.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	private Activity activity;
	/**
	 * Holds the what values in the order the handler receives them.
	 */
	private final List<Integer> answers = new ArrayList<Integer>();
	private Handler handler;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The messages are delivered only when the test idles the main looper, never while the
		// click is still running.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.what);
			}
		};
	}

	@Test
	public void okSendsOkWhatAndCancelSendsCancelWhatAndCloses() {
		new alert(activity, handler, "Tips", "No Wi-Fi", 3, 4).show();
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		assertEquals("Tips", ((TextView) first.findViewById(R.id.txt_title)).getText().toString());
		assertEquals("No Wi-Fi", ((TextView) first.findViewById(R.id.txt_content)).getText().toString());
		first.findViewById(R.id.btn_confirm).performClick();
		// Delivers the message posted by the confirm click, so 3 is in answers before the assert.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[3]", answers.toString());
		assertFalse(first.isShowing());

		new alert(activity, handler, "Tips", "No Wi-Fi", 3, 4).show();
		Dialog second = ShadowDialog.getLatestDialog();
		second.findViewById(R.id.btn_cancle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh dialog's cancel appends the second int, 4, after the earlier 3.
		assertEquals("[3, 4]", answers.toString());
		assertFalse(second.isShowing());
	}

	@Test
	public void shownFromAWorkerThreadAppearsOnTheMainThread() throws Exception {
		// The alert is built and shown off the main thread; the dialog is found showing only after
		// the main looper has run.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				new alert(activity, handler, "Tips", "TV has no app", 2, 5).show();
			}
		});
		worker.start();
		// Waits at most 5 s, so a stuck worker can't hang the test.
		worker.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_cancle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the cancel value 5 is recorded; showing the dialog sent nothing.
		assertEquals("[5]", answers.toString());
	}
}
