/*
 * Asks the user whether to upgrade and, on yes, streams the APK from mApkUrl into a cache file on
 * a worker thread behind a progress dialog. The worker posts progress and its result to the main
 * looper through mHandler. Because of that, finished() always runs on the main thread, where it
 * either removes the file or hands it to the package installer. mCancelled is the only state both
 * threads share: the cancel button sets it, the read loop polls it and finished() checks it first.
 */
package com.ralsadex.multiscreen.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralsadex.multiscreen.customdialog.CustomDialog;
import com.ralsadex.multiscreen.interactive.oversea.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers a newer version of the app: shows the server's tips and version, and on yes downloads
 * the APK (with a progress dialog that can cancel it) and opens the package installer on it.
 */
public class UpdateManager {

	private static final String TAG = "UpdateManager";

	private static final String APK_NAME = "update.apk";

	private final Context mContext;
	private final String mTips;
	private final String mServerVersion;
	private final String mApkUrl;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog mProgressDialog;
	/**
	 * Written by the cancel button on the main thread and read by the worker between buffers,
	 * hence volatile.
	 */
	private volatile boolean mCancelled = false;

	public UpdateManager(Context context, String tips, String serverVersion, String apkUrl) {
		mContext = context;
		mTips = tips;
		mServerVersion = serverVersion;
		mApkUrl = apkUrl;
	}

	/** Asks the user; yes starts the download. */
	public void checkUpdateInfo() {
		StringBuilder message = new StringBuilder();
		if (mTips != null) {
			message.append(mTips).append('\n');
		}
		// A null version becomes empty text, and null tips add no line, so the message may be just
		// the version.
		message.append(mServerVersion == null ? "" : mServerVersion);
		Dialog dialog = new CustomDialog.Builder(mContext)
				.setTitle(R.string.SW_upgrade)
				.setMessage(message.toString())
				.setPositiveButton(mContext.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								download();
							}
						})
				.setNegativeButton(mContext.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}

	@SuppressWarnings("deprecation")
	private void download() {
		// Reset for each download so that a cancel from an earlier run does not stop this one.
		mCancelled = false;
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle(R.string.SW_upgrade);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		// Back presses and outside touches do nothing; only the cancel button below can stop the
		// download.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCancelled = true;
						dialog.dismiss();
					}
				});
		mProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				final File apk = apkFile();
				final boolean ok = fetch(apk);
				mHandler.post(new Runnable() {
					public void run() {
						finished(apk, ok);
					}
				});
			}
		}, TAG).start();
	}

	private File apkFile() {
		// Null when external storage is unavailable; the internal cache directory then holds the
		// file instead.
		File dir = mContext.getExternalCacheDir();
		if (dir == null) {
			dir = mContext.getCacheDir();
		}
		return new File(dir, APK_NAME);
	}

	/** Downloads the APK to file; false on any failure or when cancelled. */
	private boolean fetch(File file) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "download answered " + conn.getResponseCode());
				return false;
			}
			// -1 when the server sends no length; then no progress is posted and the bar stays at
			// 0 until the end.
			int length = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long count = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				// Checked after each read, so a cancel takes effect within one buffer or one read
				// timeout.
				if (mCancelled) {
					return false;
				}
				out.write(buf, 0, n);
				count += n;
				if (length > 0) {
					// count is a long, so count * 100 cannot overflow: 30,000,000 of 40,000,000
					// bytes gives 3,000,000,000 / 40,000,000 = 75, and that product is too large
					// for an int.
					final int percent = (int) (count * 100 / length);
					mHandler.post(new Runnable() {
						public void run() {
							mProgressDialog.setProgress(percent);
						}
					});
				}
			}
			// An empty body counts as failure even with status 200.
			return !mCancelled && count > 0;
		} catch (IOException e) {
			Log.w(TAG, "download failed: " + e);
			return false;
		} catch (RuntimeException e) {
			Log.w(TAG, "download failed: " + e);
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void finished(File apk, boolean ok) {
		// The cancel button may already have dismissed it.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// A cancelled download leaves a partial file, which is removed without a toast because the
		// user asked for it.
		if (mCancelled) {
			apk.delete();
			return;
		}
		if (!ok) {
			apk.delete();
			Toast.makeText(mContext, R.string.download_err, Toast.LENGTH_SHORT).show();
			return;
		}
		// The installer runs in another process and must be able to read the file.
		apk.setReadable(true, false);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Starting an activity from a non-Activity context needs a new task.
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
