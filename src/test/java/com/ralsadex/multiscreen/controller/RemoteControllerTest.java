package com.ralsadex.multiscreen.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;
import com.ralsadex.multiscreen.mediacontrol.MediaControl;
import com.ralsadex.multiscreen.mediacontrol.MediaDevice;
import com.ralsadex.multiscreen.mediacontrol.MediaServerItem;
import com.ralsadex.multiscreen.mediaserver.MediaServer;
import com.ralsadex.multiscreen.privateProtocol.NanoHTTPD;
import com.ralsadex.multiscreen.util.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.StandInTv;

/** RemoteController against the stand-in TV's renderer and command channel on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandInTv tv;
	private RemoteController rmc;
	/**
	 * Stays null unless a test serves files, which is why tearDown checks it before stopping.
	 */
	private NanoHTTPD http;

	@Before
	public void setUp() throws Exception {
		// Set before the TV and the controller are created.
		System.setProperty("multiscreen.ssdp", "127.0.0.1");
		tv = new StandInTv("--bind", "127.0.0.1", "--no-private", "--name", "Den TV", "--http-port",
				String.valueOf(freePort()), "--duration-ms", "90000");
		tv.start();
		// getInstance returns one shared controller, so state left by one test would reach the
		// next unless tearDown stops it.
		rmc = RemoteController.getInstance();
	}

	@After
	public void tearDown() {
		rmc.disconnectRemoteServer();
		rmc.stopController();
		if (http != null) {
			http.stop();
		}
		tv.stop();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port, and the socket is closed on return so the
		// caller can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Searches until the renderer is listed (at most 5 s). */
	private MediaDevice find() throws Exception {
		rmc.startController();
		// 50 rounds of 100 ms give 5 s, and a new search goes out at rounds 0, 10, 20, 30 and 40,
		// once a second.
		for (int i = 0; i < 50; i++) {
			if (i % 10 == 0) {
				rmc.search();
			}
			Thread.sleep(100);
			for (MediaDevice d : rmc.getAllDeviceByDeviceType(RemoteController.MEDIARENDERER,
					MediaControl.DEVICE_GET_MODE.LIST)) {
				if (d.getName().equals("Den TV")) {
					return d;
				}
			}
		}
		// The TV's log goes into the failure message so the cause can be seen.
		throw new AssertionError("renderer not found; TV log: " + tv.log());
	}

	@Test
	public void searchFindsTheRendererAndItsDescription() throws Exception {
		MediaDevice dev = find();
		// A UDN is "uuid:" followed by 36 hex digits and dashes.
		assertTrue(dev.getUdn(), dev.getUdn().matches("uuid:[0-9a-f-]{36}"));
		assertEquals("127.0.0.1", dev.getIp());
		assertEquals("MS801-DLNA", rmc.getDeviceDescriptionInfo(dev.getUdn(), "TCLControlType"));
		// An unknown field, an unknown UDN and a null UDN all return an empty string rather than
		// throwing.
		assertEquals("", rmc.getDeviceDescriptionInfo(dev.getUdn(), "NoSuchField"));
		assertEquals("", rmc.getDeviceDescriptionInfo("uuid:no-such-tv", "TCLControlType"));
		assertEquals("", rmc.getDeviceDescriptionInfo(null, "TCLControlType"));
	}

	@Test
	public void playPauseSeekStopAFileServedByThePhone() throws Exception {
		String udn = find().getUdn();
		// The space in the name checks that the URL is encoded correctly.
		File f = tmp.newFile("clip one.mp3");
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(new byte[3000]);
		}
		int port = freePort();
		http = new NanoHTTPD(port, null, tmp.getRoot());
		http.start();
		StringBuilder url = new StringBuilder("http://127.0.0.1:" + port);
		// substring(1) drops the leading slash, and each segment is encoded on its own so the
		// slashes stay; URLEncoder turns a space into '+', so "clip one.mp3" becomes
		// "clip+one.mp3".
		for (String seg : f.getAbsolutePath().substring(1).split("/")) {
			url.append('/').append(URLEncoder.encode(seg, "UTF-8"));
		}
		ArrayList<MediaServerItem> items = new ArrayList<MediaServerItem>();
		items.add(new MediaServerItem(f.getName(), url.toString(), "audio/mpeg"));
		HashMap<String, String> extra = new HashMap<String, String>();
		extra.put("tcl_extrainfo_remotefilename", f.getName());

		assertTrue(rmc.playWithExtraInfo("uuid:phone", udn, items, extra) >= 0);
		// A 200 with 3000 bytes in the TV log shows the TV fetched the whole file from the phone's
		// server.
		assertTrue(tv.log().toString(), tv.waitForLog(" 200 3000 bytes", 3000));
		assertEquals(1, rmc.getPlayState(udn));
		rmc.pause(udn);
		assertEquals(3, rmc.getPlayState(udn));
		rmc.seek(udn, 42000);
		assertEquals(42000, rmc.getCurPlayPosition(udn));
		// 90000 is the --duration-ms value passed to the TV in setUp.
		assertEquals(90000, rmc.getMediaDuration(udn));
		// The TV logs a volume of 100 for the 140 requested, so the value is capped before it
		// reaches the renderer.
		rmc.setVolume(udn, 140);
		assertTrue(tv.waitForLog("soap SetVolume 100", 2000));
		assertTrue(rmc.stop(udn) >= 0);
		assertEquals(2, rmc.getPlayState(udn));
	}

	@Test
	public void aPicturePushedThroughMainServiceIsFetchedAndShown() throws Exception {
		String udn = find().getUdn();
		File f = new File(tmp.newFolder("my pics"), "beach 1.jpg");
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(new byte[2500]);
		}
		int port = freePort();
		http = new NanoHTTPD(port, null, tmp.getRoot());
		http.start();
		// No service runs in this test, so the static fields that Sendpicture_to_Tv reads are set
		// by hand, and the target device is chosen through SearchDeviceService.
		MainService.link = "http://127.0.0.1:" + port;
		MainService.ms = MediaServer.getInstance();
		MainService.rmc = rmc;
		SearchDeviceService.SetDeviceUuidID(udn);

		assertTrue(MainService.Sendpicture_to_Tv(f.getAbsolutePath()));
		// The TV asks for the path below the served root with spaces as '+', and must receive all
		// 2500 bytes.
		assertTrue(tv.log().toString(), tv.waitForLog("/my+pics/beach+1.jpg 200 2500 bytes", 3000));
		assertTrue(tv.waitForLog("play \"beach 1.jpg\"", 2000));
		assertTrue(MainService.StopDLNA_Play());
		assertEquals(2, rmc.getPlayState(udn));
	}

	@Test
	public void aRendererThatStoppedAnsweringIsLost() throws Exception {
		String udn = find().getUdn();
		assertTrue(rmc.isDeviceOnline(udn, 1, 3500));
		tv.stop();
		// Once the TV is gone, getPlayState returns -4 and the online check fails.
		assertEquals(-4, rmc.getPlayState(udn));
		assertFalse(rmc.isDeviceOnline(udn, 1, 1000));
	}

	@Test
	public void keysTouchAndTextReachTheTv() throws Exception {
		// enterRemoteServer needs a UDN found by search; an unknown one throws, as the last test
		// shows.
		rmc.enterRemoteServer(find().getUdn());
		assertTrue(rmc.isDeviceConnected());
		rmc.sendKeyAction(Constant.TREVENTACTION.TR_DOWN, Constant.TRKEYCODE.TR_KEY_VOL_UP);
		rmc.sendTouchAction(Constant.TREVENTACTION.TR_MOVE, 12, -7);
		rmc.sendTextInput("hello tv");
		assertTrue(tv.waitForLog("cmd 149 \"21\"", 2000));
		// The touch move reaches the TV as its x and y joined by ">>".
		assertTrue(tv.waitForLog("cmd 151 \"12>>-7\"", 2000));
		assertTrue(tv.waitForLog("cmd 155 \"hello tv\"", 2000));
	}

	@Test
	public void aKeySentWhileConnectingByIpIsDelivered() throws Exception {
		// Connects by address without searching, and sends a key at once, before the connection
		// has had time to finish; the key must still arrive within 5 s.
		rmc.enterRemoteServerByIP("127.0.0.1");
		rmc.sendKeyAction(Constant.TREVENTACTION.TR_DOWN, Constant.TRKEYCODE.TR_KEY_MUTE);
		assertTrue(tv.log().toString(), tv.waitForLog("cmd 149 \"23\"", 5000));
		assertTrue(rmc.isDeviceConnected());
	}

	@Test(expected = IllegalStateException.class)
	public void enterRemoteServerForAnUnknownDeviceThrows() {
		rmc.enterRemoteServer("uuid:no-such-tv");
	}
}
