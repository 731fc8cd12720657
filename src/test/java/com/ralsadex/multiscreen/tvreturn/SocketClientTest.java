package com.ralsadex.multiscreen.tvreturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.StandInTv;

/** The TV-return session against the stand-in TV's 8553 on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInTv tv;

	@After
	public void tearDown() {
		// Ends any session still live before the TV stops, so the next test starts with none.
		new SocketClient(app).setExitFlag(1);
		if (tv != null)
			tv.stop();
	}

	/**
	 * Tests that call this more than once must stop the TV between calls, as tv holds only the
	 * latest one.
	 */
	private SocketClient connect(int code) throws IOException {
		tv = new StandInTv("--bind", "127.0.0.1", "--no-dlna", "--no-private", "--tvreturn-code", String.valueOf(code));
		tv.start();
		SocketClient client = new SocketClient(app);
		client.setServerIp("127.0.0.1");
		client.setServerPort(8553);
		client.go();
		return client;
	}

	@Test
	public void okGivesCodeAndStreamUrl() throws Exception {
		SocketClient client = connect(0);
		assertEquals(0, client.getConnectMessageId());
		assertTrue(client.getUrl(), client.getUrl().matches("http://127\\.0\\.0\\.1:\\d+/stream"));
		assertTrue(tv.waitForLog("tvreturn CONNECT robolectric", 2000));
	}

	@Test
	public void eachRefusalComesBackAsItsCode() throws Exception {
		for (int code : new int[] {3, 4, 6, 16}) {
			SocketClient client = connect(code);
			assertEquals(code, client.getConnectMessageId());
			assertNull(client.getUrl());
			tv.stop();
		}
	}

	@Test
	public void tvClosingTheSessionSendsBothDisconnectBroadcasts() throws Exception {
		List<String> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SocketClient.ACTION_NETWORK_DISCONNECT);
		filter.addAction("network_disconnect");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getAction());
			}
		}, filter);
		connect(0);
		tv.control("tvreturn-close");
		long end = System.currentTimeMillis() + 3000;
		// Broadcasts are delivered only when the main looper idles, so the loop sleeps and idles
		// until both actions have arrived or 3 s pass.
		while (got.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(got.toString(), got.contains(SocketClient.ACTION_NETWORK_DISCONNECT));
		assertTrue(got.toString(), got.contains("network_disconnect"));
	}

	@Test
	public void exitFlagOnAFreshInstanceEndsTheLiveSessionWithoutDisconnect() throws Exception {
		connect(0);
		// Setting the flag on a different instance still ends the session, so the state it changes
		// is shared across instances.
		new SocketClient(app).setExitFlag(1);
		assertTrue(tv.waitForLog("tvreturn EXIT", 3000));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// An exit asked for by the app sends neither disconnect broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void unreachableTvThrows() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there
		// for go to reach.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SocketClient client = new SocketClient(app);
		client.setServerIp("127.0.0.1");
		client.setServerPort(port);
		try {
			client.go();
			fail("connected to a closed port");
		} catch (IOException expected) {
			assertNull(client.getUrl());
		}
	}
}
