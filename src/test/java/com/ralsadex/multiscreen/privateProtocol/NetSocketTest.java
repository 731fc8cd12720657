/*
 * Tests NetSocket against a fake TV, a ServerSocket on the loopback address at
 * IpMessageConst.Port_Command. connect runs the fake TV on its own thread: it reads the phone's
 * query, answers YES and then pushes a message of its own before any listener exists. The tests
 * check that commands travel as an int followed by a UTF string, and that pushed messages reach
 * the listener. They also check that closing the TV's end gives exactly one disconnect callback,
 * after which sends fail. tearDown closes both sockets so the next test can bind the fixed port
 * again.
 */
package com.ralsadex.multiscreen.privateProtocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetSocketTest {
	private ServerSocket server;
	private Socket peer;
	private DataInputStream in;
	private DataOutputStream out;

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.close();
		}
		if (server != null) {
			server.close();
		}
	}

	/** A TV on port 6553 that answers ISONLINE with YES, after a first message of its own. */
	private NetSocket connect() throws Exception {
		server = new ServerSocket();
		server.setReuseAddress(true);
		// setReuseAddress has to be set before bind for it to let the fixed port be bound again
		// soon after the previous test closed it.
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), IpMessageConst.Port_Command));
		Thread tv = new Thread(() -> {
			try {
				peer = server.accept();
				in = new DataInputStream(peer.getInputStream());
				out = new DataOutputStream(peer.getOutputStream());
				// The phone's first frame must be type 150 followed by a string, which the TV
				// reads and ignores.
				assertEquals(150, in.readInt());
				in.readUTF();
				out.writeInt(150);
				out.writeUTF("YES");
				// The 184 "30" frame is sent before any listener is registered, and the later poll
				// shows it still reaches the listener.
				out.writeInt(184);
				out.writeUTF("30");
				out.flush();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		tv.start();
		NetSocket s = new NetSocket("127.0.0.1");
		// QueryConnect must return true after the YES answer; join then makes the streams set on
		// the TV thread visible to the test thread.
		assertTrue(s.QueryConnect());
		tv.join();
		return s;
	}

	@Test
	public void queryConnectIsFalseWhenNothingListens() {
		// With nothing listening on the port, both the query and a command return false rather
		// than throwing.
		assertFalse(new NetSocket("127.0.0.1").QueryConnect());
		assertFalse(new NetSocket("127.0.0.1").sendCommand(149, "15"));
	}

	@Test
	public void commandsReachTheTvAndMessagesTheListener() throws Exception {
		NetSocket s = connect();
		assertTrue(s.sendCommand(149, "15"));
		// A null payload goes out as an empty UTF string, as the read of "" below shows.
		assertTrue(s.sendCommand(129, null));
		assertEquals(149, in.readInt());
		assertEquals("15", in.readUTF());
		assertEquals(129, in.readInt());
		assertEquals("", in.readUTF());

		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		AtomicInteger disconnects = new AtomicInteger();
		CountDownLatch gone = new CountDownLatch(1);
		s.registerOnMSGReceiveListener(new NetSocket.OnMSGReceiveListener() {
			public void OnMSGReceive(int cmdType, String payload) {
				got.add(cmdType + " " + payload);
			}

			public void OnError(int errorType) {
			}

			public void OnDeviceDisconnected() {
				disconnects.incrementAndGet();
				gone.countDown();
			}
		});
		assertEquals("184 30", got.poll(2, TimeUnit.SECONDS));
		out.writeInt(145);
		out.writeUTF("PLAYING");
		out.flush();
		assertEquals("145 PLAYING", got.poll(2, TimeUnit.SECONDS));

		// Closing the TV's socket is what must trigger OnDeviceDisconnected.
		peer.close();
		assertTrue(gone.await(3, TimeUnit.SECONDS));
		// The extra 200 ms gives any second disconnect callback time to arrive before the count is
		// checked.
		Thread.sleep(200);
		assertEquals(1, disconnects.get());
		// Once disconnected, sendCommand returns false.
		assertFalse(s.sendCommand(149, "15"));
	}
}
