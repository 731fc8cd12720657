/*
 * Writes pictures and plain byte files for the job tests, and starts MainService the way the app
 * does, waiting until a TV is connected. It also reads target/tv.log, which the TV process writes.
 * mark and after count lines of that log, and saw polls after(mark) while letting the host run. A
 * test therefore takes a mark before an action and waits for the lines that action caused.
 */
package com.ralsadex.multiscreen.mediashare;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.ralsadex.multiscreen.Host;
import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.interactive.oversea.SearchDeviceService;

/**
 * What the media-share job tests share: media files made on the phone's storage, and the phone
 * started as MainActivity starts it (MainService), run until it found and connected a TV.
 */
public final class TvJob {
	private TvJob() {
	}

	/** A real picture (PNG or JPEG by the name's extension) of w x h pixels. */
	public static File picture(File dir, String name, int w, int h, int color) throws Exception {
		dir.mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Any name not ending in ".png", ".PNG" included, is written as JPEG; the quality of
			// 90 affects only JPEG, because PNG ignores it.
			b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** A music or video file: bytes the TV fetches (the phone's own player is Robolectric's). */
	public static File media(File dir, String name, int bytes) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The file holds only zero bytes of the given count; nothing in it is real audio or
			// video.
			out.write(new byte[bytes]);
		}
		return f;
	}

	/** Starts MainService as MainActivity does and runs the host until a TV of that type is connected. */
	public static void connect(Host host, int deviceType, long ms) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, MainService.class));
		// All three conditions must hold together, so a caller can use MainService.ms right after
		// connect returns.
		host.until(() -> SearchDeviceService.GetDeviceConnectState() && SearchDeviceService.getDeviceType() == deviceType
				&& MainService.ms != null, ms, "a TV of type " + deviceType + " connected");
	}

	public static int color(int i) {
		// Even indexes give red and odd ones blue, so neighbouring pictures in a list always
		// differ in colour.
		return i % 2 == 0 ? Color.RED : Color.BLUE;
	}

	/** The namespace TV's log so far. */
	public static String tvLog() throws Exception {
		// The path is relative to the working directory, and readAllBytes throws if the TV has not
		// yet created the file.
		return new String(Files.readAllBytes(new File("target/tv.log").toPath()), StandardCharsets.UTF_8);
	}

	/** Where the TV's log ends now (its line count): what it logs from here on is "after". */
	public static int mark() throws Exception {
		// A split limit of -1 keeps the trailing empty part. So "a\nb\n" splits into 3 parts and
		// mark returns 2, the index where the next line will land; an empty log gives 0.
		return tvLog().split("\n", -1).length - 1;
	}

	/** The TV's log from line mark on. */
	public static String after(int mark) throws Exception {
		String[] lines = tvLog().split("\n", -1);
		// Clamping mark to the length keeps copyOfRange valid when the mark lies past the log's
		// end, giving an empty string.
		return String.join("\n", Arrays.copyOfRange(lines, Math.min(mark, lines.length), lines.length));
	}

	/**
	 * Runs the host until the TV logged text after mark (within ms), its discovery and DLNA search
	 * lines left out (they come at any time); fails with that part of the log.
	 */
	public static void saw(Host host, String text, int mark, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		String after = "";
		while (System.currentTimeMillis() < end) {
			// Lines with these prefixes are dropped together with their line break, so a two-line
			// text such as "cmd 133 ...\ncmd 134 ..." still matches when such lines fall between
			// them.
			after = after(mark).replaceAll("(?m)^(udp6537|ssdp|http description|tcp6550|tcp6844).*\n?", "");
			if (after.contains(text)) {
				return;
			}
			// Running the host for 50 ms between reads lets the phone's side move on; the failure
			// message shows the last filtered log.
			host.run(50);
		}
		throw new AssertionError("TV did not log " + text + "; it logged:\n" + after);
	}
}
