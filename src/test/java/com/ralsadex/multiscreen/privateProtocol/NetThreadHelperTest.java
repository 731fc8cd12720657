/*
 * Drives NetThreadHelper over loopback UDP: a socket plays the TV, sends text datagrams to port
 * 6537 and reads the helper's answers, while the tests check the device table returned by
 * getUsers. Each test builds and creates the service fresh. tearDown disconnects the helper's
 * socket and closes the TV socket so the next test can bind again. The helper binds on its own
 * thread, so announce keeps resending until an answer comes back, and only then do the assertions
 * on the table run.
 */
package com.ralsadex.multiscreen.privateProtocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NetThreadHelperTest {
	private ServiceController<NetThreadHelper> controller;
	private NetThreadHelper helper;
	private DatagramSocket tv;

	@Before
	public void setUp() throws Exception {
		// Set before the service is built, so any read of it during create already sees the
		// loopback address.
		System.setProperty("multiscreen.broadcast", "127.0.0.1");
		controller = Robolectric.buildService(NetThreadHelper.class).create();
		helper = controller.get();
		// Port 0 lets the system pick a free port, and the helper's answer comes back to it.
		tv = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// A 300 ms wait per receive keeps announce's retries short: 20 tries give up after about 6
		// s.
		tv.setSoTimeout(300);
	}

	@After
	public void tearDown() {
		helper.disconnectSocket();
		tv.close();
	}

	private void send(String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		tv.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 6537));
	}

	/** Sends until the phone answers with command 3 (its socket binds on its own thread). */
	private IpMessageProtocol announce(String text) throws Exception {
		byte[] buf = new byte[1024];
		for (int i = 0; i < 20; i++) {
			send(text);
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				tv.receive(p);
				// Only the received length is decoded, because the reused buffer may still hold
				// the tail of an older, longer datagram.
				return new IpMessageProtocol(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
			} catch (java.net.SocketTimeoutException e) {
				// not bound yet
			}
		}
		throw new AssertionError("no answer");
	}

	@Test
	public void tvEntryIsListedAnsweredAndRemovedOnExit() throws Exception {
		IpMessageProtocol answer = announce("3:7:TV-Box:TV:1:Living-Room\0");
		// Only the low byte of the answer's command number is compared.
		assertEquals(3, answer.getCommandNo() & 0xff);
		assertEquals("TCL_PHONE", answer.getSenderName());
		Device d = helper.getUsers().get("127.0.0.1");
		assertEquals("Living-Room", d.getUserName());
		assertEquals("127.0.0.1", d.getIp());
		assertEquals("3", d.getVersion());

		// The same announcement with 2 in the fifth field and a new packet number; the test
		// expects it to drop the entry.
		send("3:8:TV-Box:TV:2:Living-Room\0");
		// Polls up to 50 times at 20 ms, about 1 s, because the entry is removed on the helper's
		// thread.
		for (int i = 0; i < 50 && helper.getUsers().containsKey("127.0.0.1"); i++) {
			Thread.sleep(20);
		}
		assertFalse(helper.getUsers().containsKey("127.0.0.1"));
	}

	@Test
	public void listenerMayUnregisterWhileNotified() throws Exception {
		helper.registerOnIpMSGReceiveListener(new NetThreadHelper.OnIpMSGReceiveListener() {
			public void OnIpMSGReceive(int cmdNo, IpMessageProtocol ipMsg) {
			}

			public void OnError(int error_code) {
			}

			public void OnNotifyDeviceChange() {
				// The listener removes itself during the notification; the test then requires that
				// the announcement is still answered and listed.
				helper.unregisterOnIpMSGReceiveListener(this); // a one-shot listener
			}
		});
		assertEquals(3, announce("3:1:TV-Box:TV:1:First\0").getCommandNo());
		assertEquals("First", helper.getUsers().get("127.0.0.1").getUserName());
	}

	@Test
	public void foreignDatagramDoesNotStopTheReceiveLoop() throws Exception {
		announce("3:1:TV-Box:TV:1:First\0");
		// Text that is not the protocol, an empty datagram and a field that is no number follow;
		// none of them may end the receive loop.
		send("hello");
		send("");
		send("1:2:x:y:notanumber:z");
		// A fresh answer and the new name "Second" show that the loop kept reading after the bad
		// datagrams and that a repeated announcement overwrites the entry.
		IpMessageProtocol answer = announce("3:9:TV-Box:TV:1:Second\0");
		assertEquals(3, answer.getCommandNo());
		assertTrue(helper.getUsers().get("127.0.0.1").getUserName().equals("Second"));
	}
}
