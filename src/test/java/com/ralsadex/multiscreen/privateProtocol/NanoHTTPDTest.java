/*
 * Starts NanoHTTPD on a free port with the temporary folder as its root. It requests a file whose
 * folder and name contain a space and non-ASCII letters. A plain GET must return all 5000 bytes
 * with 200, and a Range request must return exactly bytes 100 to 109 with 206. The request path is
 * the file's absolute path, encoded segment by segment.
 */
package com.ralsadex.multiscreen.privateProtocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NanoHTTPDTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servesEncodedPathsAndByteRanges() throws Exception {
		File dir = tmp.newFolder("My Music");
		File song = new File(dir, "Grüße aus Köln.mp3");
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			// The byte values wrap every 256, so a range read from the wrong offset returns
			// different bytes.
			data[i] = (byte) i;
		}
		Files.write(song.toPath(), data);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			// Binding port 0 picks a free port; the socket is closed right away so that NanoHTTPD
			// can bind that number.
			port = s.getLocalPort();
		}
		NanoHTTPD server = new NanoHTTPD(port, null, dir);
		server.start();
		try {
			// encoded as the app encodes: each path segment with URLEncoder (space becomes '+')
			StringBuilder path = new StringBuilder();
			// substring(1) drops the leading slash so split gives no empty first segment, and
			// encoding each segment keeps the slashes literal; "Grüße aus Köln.mp3" becomes
			// "Gr%C3%BC%C3%9Fe+aus+K%C3%B6ln.mp3".
			for (String seg : song.getAbsolutePath().substring(1).split("/")) {
				path.append('/').append(URLEncoder.encode(seg, "UTF-8"));
			}
			URL url = new URL("http://127.0.0.1:" + port + path);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			assertEquals(200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				assertArrayEquals(data, in.readAllBytes());
			}
			c = (HttpURLConnection) url.openConnection();
			// The range is inclusive at both ends, so 100-109 asks for ten bytes.
			c.setRequestProperty("Range", "bytes=100-109");
			assertEquals(206, c.getResponseCode());
			byte[] part = new byte[10];
			System.arraycopy(data, 100, part, 0, 10);
			try (InputStream in = c.getInputStream()) {
				assertArrayEquals(part, in.readAllBytes());
			}
		} finally {
			server.stop();
		}
	}
}
