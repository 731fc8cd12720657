/*
 * Stand-in TV for runs and tests (not part of the app): the TV's one media player, shared by the command
 * channel (6553) and the DLNA renderer. Playing = fetching the whole file from the phone over HTTP, then a
 * clock: the position counts from the start of play; a play ends by itself after --duration-ms (default
 * 60000 ms; pictures never end), and the TV then sends 145 "STOPPED". A failed fetch leaves it STOPPED
 * with an error (139 answers "ERROR_OCCURRED", DLNA Play faults 716) until the next play or stop.
 */
package tv;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class Player {
	static final String PLAYING = "PLAYING", PAUSED = "PAUSED_PLAYBACK", STOPPED = "STOPPED", NO_MEDIA = "NO_MEDIA_PRESENT";

	private final StandInTv tv;
	private String uri = "", name = "", kind = "", state = NO_MEDIA;
	private long duration, base, since;
	private boolean exited, error; // error: the last play could not fetch its file
	private String stopActions; // set when the TV stopped by itself
	private int volume = 30;
	private boolean muted;
	private ScheduledExecutorService ticker;

	Player(StandInTv tv) {
		this.tv = tv;
	}

	synchronized String state() {
		return state;
	}

	synchronized String uri() {
		return uri;
	}

	synchronized String name() {
		return name;
	}

	synchronized long duration() {
		return duration;
	}

	synchronized boolean error() {
		return error;
	}

	synchronized boolean exited() {
		return exited;
	}

	synchronized long position() {
		return state.equals(PLAYING) ? base + System.currentTimeMillis() - since : base;
	}

	/** The DLNA transport actions: exactly the stored value once the TV stopped by itself. */
	synchronized String actions() {
		if (stopActions != null)
			return stopActions;
		switch (state) {
		case PLAYING: return "Play,Stop,Pause,Seek";
		case PAUSED: return "Play,Stop,Seek";
		case STOPPED: return "Play";
		default: return "";
		}
	}

	/** 133: the kind ("Audio", "Video", "Image") of the next play. */
	synchronized void prepare(String kind) {
		this.kind = kind;
	}

	/** Fetches the URL from the phone and plays it; false when the fetch failed. Music's "->album->artist->title" is cut. */
	boolean play(String url) {
		int arrow = url.indexOf("->");
		String u = arrow >= 0 ? url.substring(0, arrow) : url;
		long n = fetch(u);
		synchronized (this) {
			boolean image = kind.equals("Image") || u.matches("(?i).*\\.(jpe?g|png|gif|bmp|webp)$");
			kind = "";
			error = n < 0;
			if (error) {
				state = STOPPED;
				base = 0;
				return false;
			}
			uri = u;
			name = fileName(u);
			state = PLAYING;
			base = 0;
			since = System.currentTimeMillis();
			duration = image ? 0 : tv.durationMs;
			exited = false;
			stopActions = null;
		}
		tv.log("play \"" + name + "\" duration " + duration + " ms");
		return true;
	}

	synchronized void resume() {
		if (state.equals(PAUSED)) {
			since = System.currentTimeMillis();
			state = PLAYING;
			tv.log("resume at " + base + " ms");
		}
	}

	synchronized void pause() {
		if (state.equals(PLAYING)) {
			base = position();
			state = PAUSED;
			tv.log("pause at " + base + " ms");
		}
	}

	synchronized void seek(long ms) {
		base = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
		since = System.currentTimeMillis();
		tv.log("seek to " + base + " ms");
	}

	/** Stop asked by the phone. */
	synchronized void stop() {
		error = false;
		if (!state.equals(NO_MEDIA))
			state = STOPPED;
		base = 0;
		stopActions = null;
		tv.log("stop");
	}

	/** The TV stops on its own (its stop button, or the end of the media) and tells the phones. */
	void stopByTv(String actions) {
		synchronized (this) {
			if (!state.equals(NO_MEDIA))
				state = STOPPED;
			base = 0;
			stopActions = actions;
		}
		tv.log("stopped by tv, actions \"" + actions + "\"");
		tv.channel.sendAll(145, STOPPED);
	}

	/** The TV closes its player (picture player exit). */
	synchronized void exitPlayer() {
		exited = true;
		if (!state.equals(NO_MEDIA))
			state = STOPPED;
		base = 0;
	}

	synchronized int volume() {
		return volume;
	}

	synchronized void setVolume(int v) {
		volume = Math.max(0, Math.min(100, v));
		tv.log("volume " + volume);
	}

	synchronized boolean toggleMute() {
		muted = !muted;
		tv.log("mute " + (muted ? "on" : "off"));
		return muted;
	}

	synchronized boolean muted() {
		return muted;
	}

	void startTicker() {
		ticker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "tv ticker");
			t.setDaemon(true);
			return t;
		});
		ticker.scheduleWithFixedDelay(() -> {
			boolean ended;
			synchronized (this) {
				ended = state.equals(PLAYING) && duration > 0 && position() >= duration;
			}
			if (ended) {
				tv.log("play ended");
				stopByTv(tv.endActions);
			}
		}, 100, 100, TimeUnit.MILLISECONDS);
	}

	void stopTicker() {
		if (ticker != null)
			ticker.shutdownNow();
	}

	/** GET url; logs "GET <path> <status> <n> bytes"; returns the byte count, or -1 on failure. */
	long fetch(String url) {
		String path = url;
		try {
			URL u = new URL(encoded(url));
			path = u.getFile();
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(15000);
			int status = c.getResponseCode();
			long n = 0;
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				byte[] b = new byte[16384];
				for (int r; in != null && (r = in.read(b)) > 0;)
					n += r;
			}
			tv.log("GET " + path + " " + status + " " + n + " bytes");
			return status / 100 == 2 ? n : -1;
		} catch (Exception e) {
			tv.log("GET " + path + " failed: " + e);
			return -1;
		}
	}

	/** The phone may send unencoded paths (spaces, non-ASCII): quote what a URL cannot hold. */
	static String encoded(String url) throws Exception {
		try {
			return new URI(url).toASCIIString();
		} catch (URISyntaxException e) {
			URL u = new URL(url);
			return new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null).toASCIIString();
		}
	}

	static String fileName(String url) {
		String last = url.substring(url.lastIndexOf('/') + 1);
		try {
			return URLDecoder.decode(last, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return last;
		}
	}
}
