/*
 * Stands between the app and Robolectric as Android's system side. The constructor registers
 * binders for the BINDABLE services, and run(ms) then loops. Each pass idles the main looper,
 * starts or stops services from the app's service intents, creates the bindable services once any
 * connection is bound, opens in-package activity intents, destroys finished activities and gives
 * SurfaceViews their surface callbacks. The chained setters wifi, media and task fix what system
 * managers report. The static helpers drive an external TV process through stubs/mstv.sh and read
 * its log.
 */
package com.ralsadex.multiscreen;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.ralsadex.multiscreen.interactive.oversea.MainService;
import com.ralsadex.multiscreen.privateProtocol.NetThreadHelper;

/**
 * Plays the Android host's part around the app under Robolectric: creates the services the app
 * starts or binds and hands their binders back, opens the activities it starts (with the surfaces
 * of their SurfaceViews), sets the Wi-Fi state, the running tasks, and a media provider listing
 * the files a run put on the phone.
 * The launcher and the job tests use it.
 */
public final class Host {
	/** Bound services, in the order they must exist (MainService binds NetThreadHelper). */
	private static final List<Class<? extends Service>> BINDABLE = Arrays.asList(NetThreadHelper.class, MainService.class);

	private final Application app = RuntimeEnvironment.getApplication();
	/** Activity intents the app started that this host does not open (other apps, system screens). */
	public final List<Intent> elsewhere = new ArrayList<>();
	/**
	 * One controller per service class, reused so each class has a single instance for binds and
	 * starts alike.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * Classes whose onCreate has run; service() and run() consult it so that onCreate runs at most
	 * once per instance.
	 */
	private final List<Class<?>> created = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * Counts up across all started services, as Android gives each start a new id.
	 */
	private int startId;
	/**
	 * Last size reported per SurfaceView; weak keys let the views of destroyed activities drop
	 * out.
	 */
	private final Map<android.view.SurfaceView, String> surfaceSizes = new java.util.WeakHashMap<>();

	/** Exceptions no thread of the app caught: each would end the app on a phone. */
	public static final List<Throwable> CRASHES = java.util.Collections.synchronizedList(new ArrayList<>());

	public Host() {
		childActivities();
		// Every uncaught exception on any thread, app workers included, is recorded in CRASHES and
		// printed, so tests can fail on it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			CRASHES.add(e);
			System.err.println("host: the app crashed on " + t.getName());
			e.printStackTrace();
		});
		for (Class<? extends Service> c : BINDABLE) {
			ServiceController<? extends Service> sc = Robolectric.buildService(c, new Intent(app, c));
			services.put(c, sc);
			// The binder is taken from the service object before its onCreate runs. service()
			// later creates that same object, so bindService hands out the binder of the instance
			// that gets created.
			IBinder binder = sc.get().onBind(new Intent(app, c));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), new ComponentName(app, c), binder);
		}
	}

	/**
	 * Lets an ActivityGroup start its children (LocalActivityManager, e.g. the remote screen's
	 * number pad): ActivityThread.performLaunchActivity asks whether the intent is an SDK-sandbox
	 * activity, which needs a system context Robolectric lacks, so that check is turned off.
	 */
	private static void childActivities() {
		try {
			// Reflection replaces the static flag holder because the flags have no setter; any
			// failure stops the host at once.
			java.lang.reflect.Field f = com.android.sdksandbox.flags.Flags.class.getDeclaredField("FEATURE_FLAGS");
			f.setAccessible(true);
			final com.android.sdksandbox.flags.FeatureFlags flags = (com.android.sdksandbox.flags.FeatureFlags) f.get(null);
			// The replacement answers every flag as the saved original does, except that one flag,
			// which always reads false.
			f.set(null, new com.android.sdksandbox.flags.CustomFeatureFlags((name, flag) ->
					!name.equals(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT) && flag.test(flags)));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Wi-Fi connected with the phone at ip, or off when ip is null. */
	public Host wifi(String ip) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(ip != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, ip != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(ip != null ? info : null); // null forgets every network
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info); // a phone with Wi-Fi off still has one
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		if (ip != null) {
			shadowOf(wi).setInetAddress(InetAddress.getByName(ip));
			shadowOf(wi).setSSID("HomeNet");
		}
		shadowOf(wm).setConnectionInfo(wi);
		shadowOf(wm).setWifiState(ip != null ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
		// Announces the new state so that the app's connectivity receivers react as they would on
		// a phone.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		return this;
	}

	/** Lists the picture, music and video files under dir in the phone's media provider. */
	public Host media(File dir) {
		// Static, because Robolectric builds the provider itself and this is the only way to hand
		// it the folder.
		MediaProvider.root = dir;
		// Registers the provider under the authority media, so the app's MediaStore queries reach
		// it.
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
		return this;
	}

	/**
	 * Puts files under dir (paths relative to it): a small real picture for .png/.jpg (its colour
	 * from the name), a few bytes otherwise. The media player plays each sound or video file for
	 * MediaProvider.CLIP_MS, as long as the media provider says.
	 */
	public static void put(File dir, String... paths) throws Exception {
		for (String p : paths) {
			File f = new File(dir, p);
			f.getParentFile().mkdirs();
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
				if (MediaProvider.kindOf(f.getName()).equals("image")) {
					android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
					// Opaque alpha over the path's hash, so the same path always gets the same
					// colour.
					bm.eraseColor(0xff000000 | p.hashCode());
					bm.compress(p.endsWith(".png") ? android.graphics.Bitmap.CompressFormat.PNG : android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
				} else {
					out.write(p.getBytes());
					// ShadowMediaPlayer plays a path only as registered here: each file gets
					// CLIP_MS of duration and a preparation delay of 0.
					org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(f.getAbsolutePath()),
							new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(MediaProvider.CLIP_MS, 0));
				}
			}
		}
	}

	/** The running tasks FloatService asks for: one task from base to top. */
	public Host task(Class<?> base, Class<?> top) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.baseActivity = new ComponentName(app, base);
		t.topActivity = new ComponentName(app, top);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Replaces the whole task list with this one task.
		shadowOf(am).setTasks(Arrays.asList(t));
		return this;
	}

	/** Runs like run(ms) until done holds; fails with what when it does not within ms. */
	public List<Activity> until(java.util.function.BooleanSupplier done, long ms, String what) throws Exception {
		List<Activity> opened = new ArrayList<>();
		long end = System.currentTimeMillis() + ms;
		// done is checked before each step, so a condition that is already true returns at once
		// with an empty list.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("within " + ms + " ms: " + what);
			}
			opened.addAll(run(100));
		}
		return opened;
	}

	/** Idles the main looper (without the host's part) until done holds; fails with what after ms. */
	public static void idleUntil(java.util.function.BooleanSupplier done, long ms, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("within " + ms + " ms: " + what);
			}
			// Only main-looper messages run here: no services start and no activities open
			// meanwhile.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The texts of the shown TextViews under v, in layout order. */
	public static List<String> texts(android.view.View v) {
		List<String> out = new ArrayList<>();
		texts(v, out);
		return out;
	}

	private static void texts(android.view.View v, List<String> out) {
		// A hidden view hides its whole subtree, so the recursion stops here.
		if (!v.isShown()) {
			return;
		}
		// Empty TextViews are left out, so labels without text do not pad the list.
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
			out.add(((android.widget.TextView) v).getText().toString());
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), out);
			}
		}
	}

	/**
	 * Starts the stand-in TV in its network namespace (stubs/mstv.sh, as root) with the given
	 * options, and points the app's broadcast and SSDP settings at it. The phone is 10.77.0.1.
	 */
	public static void tv(String... options) throws Exception {
		// Set before the app reads them, so its discovery traffic goes to the TV's network.
		System.setProperty("multiscreen.broadcast", "10.77.0.255");
		System.setProperty("multiscreen.ssdp", "10.77.0.2");
		List<String> cmd = new ArrayList<>(Arrays.asList("bash", "stubs/mstv.sh", "start"));
		cmd.addAll(Arrays.asList(options));
		sh(cmd);
	}

	/** A line to the TV's control port (next, prev, rotate N, slideshow 0|1, exit, stop, tvreturn-close, unanswered N). */
	public static void tvControl(String line) throws Exception {
		sh(Arrays.asList("bash", "stubs/mstv.sh", "ctl", line));
	}

	public static void tvStop() throws Exception {
		sh(Arrays.asList("bash", "stubs/mstv.sh", "stop"));
	}

	/** Waits until the TV's log has a line containing text; the log so far fails the test otherwise. */
	public static void tvSaw(String text, long ms) throws Exception {
		File log = new File("target/tv.log");
		long end = System.currentTimeMillis() + ms;
		String all = "";
		while (System.currentTimeMillis() < end) {
			// The whole log is read again on each pass, so the text may appear anywhere in it.
			all = new String(java.nio.file.Files.readAllBytes(log.toPath()), java.nio.charset.StandardCharsets.UTF_8);
			if (all.contains(text)) {
				return;
			}
			// The main looper keeps running while waiting, so the app can answer the TV.
			shadowOf(Looper.getMainLooper()).idle();
			nap(50);
		}
		throw new AssertionError("TV did not log " + text + "; log:\n" + all);
	}

	private static void sh(List<String> cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a chatty script cannot block on a full
		// pipe; stderr is merged into it.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IllegalStateException(cmd + " failed: " + out);
		}
	}

	/** Creates (once) and returns a service; the services it binds are created first. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> c) {
		// -1 for a class outside BINDABLE, so nothing is created first; for MainService the loop
		// creates NetThreadHelper.
		int i = BINDABLE.indexOf(c);
		for (int k = 0; k < i; k++) {
			service(BINDABLE.get(k));
		}
		ServiceController<? extends Service> sc = services.get(c);
		// Services outside BINDABLE get their controller on first use.
		if (sc == null) {
			sc = Robolectric.buildService(c, new Intent(app, c));
			services.put(c, sc);
		}
		if (!created.contains(c)) {
			created.add(c);
			sc.create();
		}
		return (T) sc.get();
	}

	public <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup() takes the activity through create, start, resume and visible.
		ActivityController<T> ac = Robolectric.buildActivity(c, intent).setup();
		activities.add(ac);
		// Its SurfaceViews get surfaceCreated right away, before the first run step.
		surfaces(ac.get().getWindow().getDecorView());
		return ac.get();
	}

	/**
	 * The window system's part: each SurfaceView on screen gets its surface (surfaceCreated), then
	 * surfaceChanged whenever its laid-out size changes.
	 */
	private void surfaces(android.view.View v) {
		Object shadow = org.robolectric.shadow.api.Shadow.extract(v);
		if (v instanceof android.view.SurfaceView && shadow instanceof org.robolectric.shadows.ShadowSurfaceView) {
			org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = ((org.robolectric.shadows.ShadowSurfaceView) shadow).getFakeSurfaceHolder();
			// surfaceCreated is sent once per view; the empty size marks a view that has had it
			// but has no size yet.
			if (!surfaceSizes.containsKey(v)) {
				surfaceSizes.put((android.view.SurfaceView) v, "");
				// Iterates a copy, since a callback may add or remove callbacks while it runs.
				for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
					callback.surfaceCreated(holder);
				}
			}
			String size = v.getWidth() + "x" + v.getHeight();
			// put returns the previous size, so surfaceChanged fires only on a change. A view at
			// 0x0 waits, then 1280x720 fires once, and a later 720x1280 fires again.
			if (v.getWidth() > 0 && v.getHeight() > 0 && !size.equals(surfaceSizes.put((android.view.SurfaceView) v, size))) {
				holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
			}
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				surfaces(((android.view.ViewGroup) v).getChildAt(i));
			}
		}
	}

	/**
	 * Runs the main looper for ms while background threads work, starting the services and
	 * activities the app asks for, destroying the services it stops and the activities it finished
	 * (after opening those it started). Returns the activities opened meanwhile.
	 */
	public List<Activity> run(long ms) throws Exception {
		List<Activity> opened = new ArrayList<>();
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent s;
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				// An implicit service intent is dropped, since no class can be picked for it.
				if (s.getComponent() == null) {
					continue;
				}
				Class<? extends Service> c = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
				service(c);
				// Every start reaches onStartCommand with the intent it was started with.
				services.get(c).withIntent(s).startCommand(0, ++startId);
			}
			while ((s = shadowOf(app).getNextStoppedService()) != null) {
				Class<?> c = s.getComponent() == null ? null : Class.forName(s.getComponent().getClassName());
				// BINDABLE services outlive stop requests, and a service never created here is
				// skipped because created.remove returns false.
				if (!BINDABLE.contains(c) && created.remove(c)) {
					services.remove(c).destroy();
				}
			}
			// Any bound connection makes sure all BINDABLE services exist, created in dependency
			// order.
			if (!shadowOf(app).getBoundServiceConnections().isEmpty()) {
				for (Class<? extends Service> c : BINDABLE) {
					service(c);
				}
			}
			Intent a;
			while ((a = nextActivity()) != null) {
				// Another package's screen cannot be built here, so it is printed and kept for
				// tests to inspect.
				if (a.getComponent() == null || !a.getComponent().getPackageName().equals(app.getPackageName())) {
					System.out.println("host: not opened " + a);
					elsewhere.add(a);
					continue;
				}
				Class<? extends Activity> c = Class.forName(a.getComponent().getClassName()).asSubclass(Activity.class);
				opened.add(open(c, a));
			}
			// Iterates a copy. The check runs after this step's new activities have opened, so a
			// finished activity's successor exists before the finished one is destroyed.
			for (ActivityController<? extends Activity> ac : new ArrayList<>(activities)) {
				if (ac.get().isFinishing() && !ac.get().isDestroyed()) {
					try {
						ac.pause().stop().destroy(); // as Android ends a finished activity
					} catch (RuntimeException e) {
						// it ended itself meanwhile
					}
				} else if (!ac.get().isDestroyed()) {
					// Live activities get surface callbacks again, which picks up new SurfaceViews
					// and size changes.
					surfaces(ac.get().getWindow().getDecorView());
				}
			}
			nap(20);
		} while (System.currentTimeMillis() < end);
		// A last idle delivers what background threads posted during the final nap.
		shadowOf(Looper.getMainLooper()).idle();
		return opened;
	}

	/**
	 * Sleeps on the test thread, which is the app's main thread: the app may interrupt "the current
	 * thread" there (harmless on Android's main looper), so an interrupt is cleared, not thrown.
	 */
	private static void nap(long ms) {
		Thread.interrupted();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// see above
		}
	}

	private Intent nextActivity() {
		// Starts through the application come first; otherwise each activity's own started intents
		// are taken in opening order, one per call.
		Intent a = shadowOf(app).getNextStartedActivity();
		for (ActivityController<? extends Activity> ac : new ArrayList<>(activities)) {
			if (a != null) {
				break;
			}
			a = shadowOf(ac.get()).getNextStartedActivity();
		}
		return a;
	}

	/** Pauses, stops and destroys every activity and service it made. */
	public void close() {
		// Activities end before services, each in opening or creation order.
		for (ActivityController<? extends Activity> ac : activities) {
			try {
				if (!ac.get().isDestroyed()) {
					ac.pause().stop().destroy();
				}
			} catch (RuntimeException e) {
				// already finished
			}
		}
		for (Class<?> c : created) {
			try {
				services.get(c).destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
	}

	/** The phone's media store: one row per picture, music or video file under root. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Set by media(); null makes every query empty.
		 */
		static File root;
		/** Length of every sound and video file, in ms. */
		public static final int CLIP_MS = 60000;
		private static final String[] COLUMNS = { "_id", "_data", "_display_name", "title", "bucket_display_name", "mime_type",
				"_size", "duration", "artist", "album", "date_added", "date_modified", "width", "height" };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			// The kind comes from the URI path, as in MediaStore's images, audio and video content
			// URIs.
			String kind = path.contains("/images/") ? "image" : path.contains("/audio/") ? "audio" : path.contains("/video/") ? "video" : "";
			// Columns follow the caller's projection; a null projection gives all of COLUMNS.
			MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
			if (path.contains("thumbnails") || path.contains("albums") || root == null) {
				return c;
			}
			List<File> files = new ArrayList<>();
			collect(root, kind, files);
			// Ids start at 1 and follow the sorted file order, so they stay the same across
			// queries as long as the files do.
			int id = 0;
			for (File f : files) {
				id++;
				Map<String, Object> row = new HashMap<>();
				String name = f.getName();
				row.put("_id", id);
				row.put("_data", f.getAbsolutePath());
				row.put("_display_name", name);
				row.put("title", name.substring(0, name.lastIndexOf('.')));
				row.put("bucket_display_name", f.getParentFile().getName());
				// Built from the extension, for example song.mp3 gives audio/mp3.
				row.put("mime_type", kind + "/" + ext(name));
				row.put("_size", f.length());
				row.put("duration", kind.equals("image") ? null : CLIP_MS);
				row.put("artist", kind.equals("audio") ? "Stand-in Artist" : null);
				row.put("album", kind.equals("audio") ? "Stand-in Album" : null);
				// MediaStore dates are in seconds, file times in ms.
				row.put("date_added", f.lastModified() / 1000);
				row.put("date_modified", f.lastModified() / 1000);
				row.put("width", 640);
				row.put("height", 480);
				// Each projected column takes the row value of that name; columns not in the row
				// come back null.
				Object[] values = new Object[c.getColumnCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(c.getColumnName(i));
				}
				c.addRow(values);
			}
			return c;
		}

		private static void collect(File dir, String kind, List<File> out) {
			File[] list = dir.listFiles();
			if (list == null) {
				return;
			}
			// Sorted by path so that the listing and the ids do not depend on the file system's
			// order.
			Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory()) {
					collect(f, kind, out);
				} else if (kindOf(f.getName()).equals(kind)) {
					out.add(f);
				}
			}
		}

		private static String ext(String name) {
			// Text after the last dot, lower-cased: Clip.MP4 gives mp4.
			return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		}

		static String kindOf(String name) {
			switch (ext(name)) {
			case "jpg": case "jpeg": case "png": case "gif": case "bmp":
				return "image";
			case "mp3": case "wav": case "ogg": case "m4a":
				return "audio";
			case "mp4": case "3gp": case "mkv": case "avi":
				return "video";
			default:
				return "";
			}
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
