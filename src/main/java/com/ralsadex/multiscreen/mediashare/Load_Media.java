/*
 * Builds three in-memory catalogues of the device's media in one constructor pass: pictures, then
 * videos, then songs, each read through a ContentResolver query and filtered to rows whose DATA
 * column names an existing file. Thumbnail and album-art paths are gathered first into id-to-path
 * maps and joined to the media rows by id. Each kind sorts its list by path after its cursor
 * closes and fills its folder list from a TreeSet, so the getters expose finished, sorted data and
 * the object never queries again. A failed query leaves that kind empty rather than throwing.
 */
package com.ralsadex.multiscreen.mediashare;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Reads the phone's pictures, music and videos from MediaStore, all at construction (the caller
 * is a worker thread). Pictures are grouped by folder: the keys of getImagelist() are folder paths
 * (no trailing '/'), each list holds at least one picture in ascending path order, and
 * imageStringlist holds the keys in ascending order. videoStringlist and audioStringlist hold the
 * folders of the videos and songs, and their lists are ascending by path. Thumbnails are file
 * paths, or null when MediaStore has none.
 */
public class Load_Media {
	private static final String TAG = "Load_Media";

	/**
	 * Public and filled once by the load methods; they hold their final contents only after the
	 * constructor returns.
	 */
	public List<String> imageStringlist = new ArrayList<String>();
	public List<String> videoStringlist = new ArrayList<String>();
	public List<String> audioStringlist = new ArrayList<String>();

	/**
	 * Keyed by folder path; a key is added only together with its first picture, so no list is
	 * empty.
	 */
	private HashMap<String, ArrayList<Image_Class>> imagelist = new HashMap<String, ArrayList<Image_Class>>();
	private ArrayList<Video_Class> videolist = new ArrayList<Video_Class>();
	private ArrayList<Audio_Class> audiolist = new ArrayList<Audio_Class>();

	private ContentResolver resolver;

	public Load_Media(Context context) {
		resolver = context.getContentResolver();
		loadImages();
		loadVideos();
		loadAudios();
		Log.v(TAG, "pictures in " + imageStringlist.size() + " folders, "
				+ videolist.size() + " videos, " + audiolist.size() + " songs");
	}

	public HashMap<String, ArrayList<Image_Class>> getImagelist() {
		return imagelist;
	}

	public ArrayList<Video_Class> getVideolist() {
		return videolist;
	}

	public ArrayList<Audio_Class> getAudiolist() {
		return audiolist;
	}

	/**
	 * Plain String.compareTo, so the order is case-sensitive by UTF-16 code unit: "/a/B.jpg" sorts
	 * before "/a/a.jpg".
	 */
	private static final Comparator<Media_Class> BY_PATH = new Comparator<Media_Class>() {
		@Override
		public int compare(Media_Class a, Media_Class b) {
			return a.path.compareTo(b.path);
		}
	};

	/** One media file: path, file name, folder name and thumbnail path (or null). */
	public static class Media_Class {
		/**
		 * Package-private so the load methods of the enclosing class set them directly; there are
		 * no setters.
		 */
		String path;
		String name;
		String parent_name;
		String thumbnails;

		public String getPath() {
			return path;
		}

		public String getName() {
			return name;
		}

		public String getParent_name() {
			return parent_name;
		}

		public String getThumbnails() {
			return thumbnails;
		}
	}

	public static class Image_Class extends Media_Class {
	}

	public static class Video_Class extends Media_Class {
	}

	public static class Audio_Class extends Media_Class {
		String length;
		String singer;

		/**
		 * Duration in ms, as a decimal string ("0" when MediaStore has none).
		 */
		public String getLength() {
			return length;
		}

		public String getSinger() {
			return singer;
		}
	}

	private void loadImages() {
		// The thumbnail map is built before the picture cursor opens, so each picture finds its
		// thumbnail by _ID in one pass; an id with no thumbnail gives null.
		HashMap<Long, String> thumbs = loadThumbnails(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Thumbnails.IMAGE_ID);
		Cursor cur = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME });
		if (cur == null)
			return;
		try {
			// Rows whose path is null, has no '/' after index 0, or is not an existing file are
			// skipped, so folderOf and parentName below always find a '/'.
			while (cur.moveToNext()) {
				String path = getString(cur, MediaStore.Images.Media.DATA);
				if (!isFilePath(path))
					continue;
				Image_Class ic = new Image_Class();
				ic.path = path;
				ic.name = nameOf(cur, MediaStore.Images.Media.DISPLAY_NAME, path);
				ic.parent_name = parentName(path);
				ic.thumbnails = thumbs.get(getLong(cur, MediaStore.Images.Media._ID));
				String folder = folderOf(path);
				// Get-or-create: the first picture of a folder makes that folder's list.
				ArrayList<Image_Class> list = imagelist.get(folder);
				if (list == null) {
					list = new ArrayList<Image_Class>();
					imagelist.put(folder, list);
				}
				list.add(ic);
			}
		} finally {
			cur.close();
		}
		// Sorting happens after all rows are in, so the cursor's row order does not matter.
		for (ArrayList<Image_Class> list : imagelist.values()) {
			Collections.sort(list, BY_PATH);
		}
		// The TreeSet sorts the folder keys, since the key order of a HashMap is unspecified.
		imageStringlist.addAll(new TreeSet<String>(imagelist.keySet()));
	}

	private void loadVideos() {
		HashMap<Long, String> thumbs = loadThumbnails(
				MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Thumbnails.VIDEO_ID);
		Cursor cur = query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DISPLAY_NAME });
		if (cur == null)
			return;
		// The TreeSet drops duplicate folders and keeps them ascending: two videos in
		// /sdcard/Movies give one entry.
		TreeSet<String> folders = new TreeSet<String>();
		try {
			while (cur.moveToNext()) {
				String path = getString(cur, MediaStore.Video.Media.DATA);
				if (!isFilePath(path))
					continue;
				Video_Class vc = new Video_Class();
				vc.path = path;
				vc.name = nameOf(cur, MediaStore.Video.Media.DISPLAY_NAME, path);
				vc.parent_name = parentName(path);
				vc.thumbnails = thumbs.get(getLong(cur, MediaStore.Video.Media._ID));
				videolist.add(vc);
				folders.add(folderOf(path));
			}
		} finally {
			cur.close();
		}
		Collections.sort(videolist, BY_PATH);
		videoStringlist.addAll(folders);
	}

	private void loadAudios() {
		// Album art is keyed by the album _ID and joined below through each song's ALBUM_ID, so
		// songs of one album share one art path.
		HashMap<Long, String> albumArt = loadAlbumArt();
		Cursor cur = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM_ID });
		if (cur == null)
			return;
		TreeSet<String> folders = new TreeSet<String>();
		try {
			while (cur.moveToNext()) {
				String path = getString(cur, MediaStore.Audio.Media.DATA);
				if (!isFilePath(path))
					continue;
				String name = nameOf(cur, MediaStore.Audio.Media.DISPLAY_NAME, path);
				// The music tab splits the name at its first '.', so a name without one is
				// taken from the path, and a file whose name has none is left out.
				if (name.indexOf('.') < 0)
					name = path.substring(path.lastIndexOf('/') + 1);
				// Example: DISPLAY_NAME "Track 01" with path "/music/song.mp3" becomes "song.mp3";
				// if the file name in the path also has no '.', the song is dropped.
				if (name.indexOf('.') < 0)
					continue;
				Audio_Class ac = new Audio_Class();
				ac.path = path;
				ac.name = name;
				ac.parent_name = parentName(path);
				Long duration = getLong(cur, MediaStore.Audio.Media.DURATION);
				// A missing DURATION becomes "0"; otherwise the millisecond value is kept as text,
				// so 215000 becomes "215000".
				ac.length = duration == null ? "0" : String.valueOf(duration);
				// Null when the row has no ARTIST.
				ac.singer = getString(cur, MediaStore.Audio.Media.ARTIST);
				ac.thumbnails = albumArt.get(getLong(cur, MediaStore.Audio.Media.ALBUM_ID));
				audiolist.add(ac);
				folders.add(folderOf(path));
			}
		} finally {
			cur.close();
		}
		Collections.sort(audiolist, BY_PATH);
		audioStringlist.addAll(folders);
	}

	/**
	 * Thumbnail file per media id; empty when the provider keeps no thumbnails.
	 */
	private HashMap<Long, String> loadThumbnails(Uri uri, String idColumn) {
		HashMap<Long, String> map = new HashMap<Long, String>();
		// The id column is a parameter, so the same method serves pictures (IMAGE_ID) and videos
		// (VIDEO_ID).
		Cursor cur = query(uri, new String[] {
				idColumn, MediaStore.MediaColumns.DATA });
		if (cur == null)
			return map;
		try {
			while (cur.moveToNext()) {
				Long id = getLong(cur, idColumn);
				String data = getString(cur, MediaStore.MediaColumns.DATA);
				// Rows with no id or no existing file are dropped; a later row with the same id
				// replaces an earlier one in the map.
				if (id != null && isFilePath(data))
					map.put(id, data);
			}
		} finally {
			cur.close();
		}
		return map;
	}

	private HashMap<Long, String> loadAlbumArt() {
		HashMap<Long, String> map = new HashMap<Long, String>();
		Cursor cur = query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART });
		if (cur == null)
			return map;
		try {
			while (cur.moveToNext()) {
				Long id = getLong(cur, MediaStore.Audio.Albums._ID);
				String art = getString(cur, MediaStore.Audio.Albums.ALBUM_ART);
				if (id != null && isFilePath(art))
					map.put(id, art);
			}
		} finally {
			cur.close();
		}
		return map;
	}

	/**
	 * A failing or missing provider gives null, so that kind of media stays empty.
	 */
	private Cursor query(Uri uri, String[] projection) {
		try {
			// No selection and no sort order: every row comes back, and ordering is left to the
			// sorts in the load methods.
			return resolver.query(uri, projection, null, null, null);
		} catch (Exception e) {
			Log.w(TAG, "query " + uri + " failed: " + e);
			return null;
		}
	}

	private static String getString(Cursor cur, String column) {
		int i = cur.getColumnIndex(column);
		// A projection column the provider lacks gives index -1; both that and an SQL NULL map to
		// null rather than an exception.
		if (i < 0 || cur.isNull(i))
			return null;
		return cur.getString(i);
	}

	private static Long getLong(Cursor cur, String column) {
		int i = cur.getColumnIndex(column);
		if (i < 0 || cur.isNull(i))
			return null;
		try {
			// Any exception from getLong becomes null, so a bad row loses only its id.
			return Long.valueOf(cur.getLong(i));
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isFilePath(String path) {
		// lastIndexOf('/') > 0 rejects paths with no '/' and paths whose only '/' is the leading
		// one, such as "/a.jpg", so folderOf never yields an empty folder for a kept row.
		return path != null && path.lastIndexOf('/') > 0 && new File(path).isFile();
	}

	private static String nameOf(Cursor cur, String column, String path) {
		String name = getString(cur, column);
		// An empty or missing display name falls back to the last path segment:
		// "/sdcard/DCIM/a.jpg" gives "a.jpg".
		if (name == null || name.length() == 0)
			name = path.substring(path.lastIndexOf('/') + 1);
		return name;
	}

	private static String folderOf(String path) {
		// Callers pass only paths that passed isFilePath, so the '/' exists: "/sdcard/DCIM/a.jpg"
		// gives "/sdcard/DCIM".
		return path.substring(0, path.lastIndexOf('/'));
	}

	/**
	 * Name of the folder holding path: "/sdcard/DCIM/a.jpg" gives "DCIM".
	 */
	private static String parentName(String path) {
		String folder = folderOf(path);
		return folder.substring(folder.lastIndexOf('/') + 1);
	}
}
