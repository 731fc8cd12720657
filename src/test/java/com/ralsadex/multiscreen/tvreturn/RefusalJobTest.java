package com.ralsadex.multiscreen.tvreturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.StandInTv;

/** Job 3: the TV refusing TV return, not answering, ending the session, ending the stream. */
@RunWith(RobolectricTestRunner.class)
public class RefusalJobTest {
	/**
	 * Only some tests create a host, so tearDown closes it only when set.
	 */
	private Host host;
	/**
	 * Holds the TV that open started most recently. Tests that start a second TV must stop the
	 * first one themselves.
	 */
	private StandInTv tv;

	@After
	public void tearDown() throws Exception {
		// Setting the exit flag on a new SocketClient ends a session still live from the test,
		// before the host and the TV go.
		new SocketClient(RuntimeEnvironment.getApplication()).setExitFlag(1);
		if (host != null)
			host.close();
		if (tv != null)
			tv.stop();
		Host.tvStop();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Counts literal occurrences of line: there is one more piece than there are matches. The -1
	 * limit keeps trailing empty pieces, so a match at the very end still counts; "aXbX" split on
	 * X gives 3 pieces and so 2.
	 */
	private static int count(String log, String line) {
		return log.split(java.util.regex.Pattern.quote(line), -1).length - 1;
	}

	/** A TV on 127.0.0.1 with options, and a connecting screen for it as the home tile opens it. */
	private Activity open(Class<? extends Activity> screen, String... options) throws Exception {
		if (options != null) {
			String[] all = new String[options.length + 3];
			System.arraycopy(new String[] {"--bind", "127.0.0.1", "--no-private"}, 0, all, 0, 3);
			System.arraycopy(options, 0, all, 3, options.length);
			tv = new StandInTv(all);
			tv.start();
		}
		return host.open(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("DeviceIP", "127.0.0.1").putExtra("DeviceName", "TCL-TV-Lounge"));
	}

	/**
	 * Waits up to 8 s for the newest alert dialog to show message. On a timeout it rethrows with
	 * the message that was actually shown, or null when there was none.
	 */
	private AlertDialog dialog(String message) throws Exception {
		try {
			host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 8000, "dialog " + message);
		} catch (AssertionError e) {
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			throw new AssertionError(e.getMessage() + "; shown: " + (shown == null ? null : shadowOf(shown).getMessage()));
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void busyTvFromTheHomeTileIsAskedTwiceThenTheAppSaysSo() throws Exception {
		Host.tv("--tvreturn-code", "3");
		host = NewFlowJobTest.homeTile(R.string.tv_return, true);
		// With the version text served, the tile opens the new flow's connecting screen.
		assertEquals(MainActivity.class, host.run(300).get(0).getClass());
		Host.tvSaw("tvreturn answer 3 -", 5000);
		host.until(() -> text(R.string.tvreturn_mutli_client).equals(ShadowToast.getTextOfLatestToast()), 8000, "the refusal's message");
		String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/tv.log")));
		// The TV's log file is expected to hold two code-3 answers: the app asked again before
		// showing the refusal.
		assertEquals(log, 2, count(log, "tvreturn answer 3 -"));
	}

	@Test
	public void unavailableRetriesOnceAndConflictEndsTheOldFlowAtOnce() throws Exception {
		host = new Host().wifi("10.77.0.1");
		open(MainActivity.class, "--tvreturn-code", "4");
		host.until(() -> text(R.string.tvreturn_resource_unavailable).equals(ShadowToast.getTextOfLatestToast()), 8000, "the refusal's message");
		// Code 4 is also asked twice.
		assertEquals(2, count(tv.log().toString(), "tvreturn answer 4 -"));
		// The first TV is stopped before open builds a second one on the same bind address.
		tv.stop();
		open(MainTVReturnActivity.class, "--tvreturn-code", "6");
		host.until(() -> text(R.string.tvreturn_resource_conflict).equals(ShadowToast.getTextOfLatestToast()), 5000, "the conflict's message");
		// On the old connecting screen, code 6 is answered only once before the message.
		assertEquals(1, count(tv.log().toString(), "tvreturn answer 6 -"));
	}

	@Test
	public void noAnswerShowsTheRetryDialogWhoseRetryConnects() throws Exception {
		host = new Host().wifi("10.77.0.1");
		// The cast passes a null array rather than an array holding null, so open starts no TV and
		// the connection gets no answer.
		open(MainActivity.class, (String[]) null);
		AlertDialog retry = dialog(text(R.string.tvreturn_dialog_setMessage));
		tv = new StandInTv("--bind", "127.0.0.1", "--no-private");
		tv.start();
		// The TV is started before Retry is clicked, so the retried connection can reach the
		// stream.
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> tv.log().toString().contains("stream start"), 8000, "the player's stream");
	}

	@Test
	public void slowTvLeavesTheOldConnectingScreenLive() throws Exception {
		host = new Host().wifi("10.77.0.1");
		// a TV that takes the connection and does not answer within the app's 3 s
		try (java.net.ServerSocket silent = new java.net.ServerSocket(8553, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			open(MainTVReturnActivity.class, (String[]) null);
			// No dialog is up yet: opening the screen returned before the TV's silence was judged.
			assertEquals("the screen is up before the TV answers", null, ShadowAlertDialog.getLatestAlertDialog());
			dialog(text(R.string.tvreturn_dialog_setMessage));
		}
	}

	@Test
	public void tvEndingTheSessionShowsOneEndDialog() throws Exception {
		host = new Host().wifi("10.77.0.1");
		open(MainActivity.class, "--no-dlna");
		host.until(() -> tv.log().toString().contains("stream start"), 8000, "the player's stream");
		// the TV ends its stream with the session: the player shows one end dialog, the lost connection's
		// when the disconnect reaches it first, the no-data one when the stream's end does
		tv.control("tvreturn-close");
		host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000, "an end dialog");
		host.run(500);
		String shown = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(shown, shown.equals(text(R.string.tvreturn_recv_net_timeout_exit)) || shown.equals(text(R.string.tvreturn_no_data_recv_exit)));
		// Counts every dialog shown in the test, so a second end dialog from the other path would
		// fail it.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void streamEndingShowsNoDataOnTheOldPlayer() throws Exception {
		host = new Host().wifi("10.77.0.1");
		// The TV stops streaming after one second, so the old player is expected to report that no
		// data came and to end the session.
		open(MainTVReturnActivity.class, "--tvreturn-stream-seconds", "1");
		dialog(text(R.string.tvreturn_no_data_recv_exit));
		assertTrue(tv.waitForLog("tvreturn EXIT", 3000));
	}
}
