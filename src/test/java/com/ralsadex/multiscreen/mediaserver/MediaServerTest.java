/*
 * Checks how MediaServer turns a local file into an item. The title is the file name, the MIME
 * type follows the extension, and the URL is MainService.link followed by the file's path with its
 * own segments encoded. A path that does not exist gives null, and the UDN starts with uuid:.
 */
package com.ralsadex.multiscreen.mediaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.mediacontrol.MediaServerItem;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFileIsPublishedAtTheAppsHttpServer() throws Exception {
		// link is a static base URL the items are built from, so it must be set first.
		MainService.link = "http://10.77.0.1:7983";
		File f = new File(tmp.newFolder("my pics"), "été 1.jpg");
		assertTrue(f.createNewFile());
		ArrayList<MediaServerItem> items = MediaServer.getInstance().getLocalItemList(f.getAbsolutePath());
		assertEquals(1, items.size());
		assertEquals("été 1.jpg", items.get(0).getTitle());
		assertEquals("image/jpeg", items.get(0).getMimeType());
		String parent = f.getParentFile().getParentFile().getAbsolutePath();
		// A space becomes + and é becomes %C3%A9, so "été 1.jpg" turns into %C3%A9t%C3%A9+1.jpg;
		// the temporary folder's own path is expected unencoded.
		assertEquals("http://10.77.0.1:7983" + parent + "/my+pics/%C3%A9t%C3%A9+1.jpg", items.get(0).getUrl());
		assertNull(MediaServer.getInstance().getLocalItemList(f.getAbsolutePath() + ".gone"));
		assertTrue(MediaServer.getInstance().getUdn().startsWith("uuid:"));
	}
}
