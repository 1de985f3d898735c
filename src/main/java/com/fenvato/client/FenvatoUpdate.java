package com.fenvato.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.haxe.extension.Extension;
import org.libsdl.app.SDLActivity;

/**
 * Android auto-update via the PackageInstaller session API. The downloaded APK
 * is streamed into an install session, which is then committed; the install
 * status comes back through a broadcast receiver.
 */
public final class FenvatoUpdate {
	private static final String TAG = "FenvatoUpdate";
	/** Only URLs on this prefix are downloaded. */
	private static final String TRUSTED_PREFIX = "https://downloads.example/";
	private static final String ACTION = "com.fenvato.client.UPDATE_STATUS";

	/** Optional extra request header for the download, set per update. */
	private static String headerName;
	private static String headerValue;
	private static boolean receiverOn;

	/**
	 * Volatile because the download thread and the status receiver write these while status()
	 * reads them from the caller's thread.
	 */
	private static volatile boolean busy;
	private static volatile String state = "";

	private FenvatoUpdate() {
	}

	/**
	 * Version code of the installed package, or -1 if it can't be read.
	 */
	public static int installedBuild() {
		try {
			Context ctx = context();
			// Any failure, including a null context, yields -1.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Throwable e) {
			return -1;
		}
	}

	/**
	 * Current state: "d:NN" while downloading, "i" once handed to the installer, or
	 * "e:message". "" means idle.
	 */
	public static String status() {
		return state;
	}

	/**
	 * Start the flow: download trustedUrl to the cache, stream it into a
	 * PackageInstaller session, and commit it. headerName/headerValue, when
	 * non-empty, are sent as an extra header with the download. Progress and
	 * errors are reported through status(). False when nothing could be started
	 * (no activity context, untrusted url, or a run in flight).
	 */
	public static boolean begin(final String trustedUrl, final String headerName, final String headerValue) {
		try {
			Context ctx = context();
			// An Activity is required because its cache dir holds the download and a confirmation
			// dialog is started from it.
			if (!(ctx instanceof Activity) || trustedUrl == null || !trustedUrl.startsWith(TRUSTED_PREFIX))
				return false;

			// busy stays true until fail() or a success or aborted install status; reaching "i"
			// alone does not clear it.
			if (busy)
				return false;
			busy = true;
			// Stored statically for download() on the worker thread; each begin() overwrites them,
			// including with null.
			FenvatoUpdate.headerName = headerName;
			FenvatoUpdate.headerValue = headerValue;
			start((Activity)ctx, trustedUrl);
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "begin failed", e);
			busy = false;
			return false;
		}
	}

	private static void start(final Activity act, final String trustedUrl) {
		// Set before the thread starts so status() never reads "" between a true begin() and the
		// first progress update.
		state = "d:0";
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File apk = download(act, trustedUrl);
					state = "i";
					install(act, apk);
				} catch (IOException e) {
					//HTTP status errors keep their message, other I/O errors report a connection error
					Log.e(TAG, "update failed", e);
					fail(e.getMessage() != null && e.getMessage().startsWith("HTTP ") ? e.getMessage() : "Bağlantı hatası");
				} catch (Throwable e) {
					Log.e(TAG, "update failed", e);
					fail(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
				}
			}
		}, "fenvato-update").start();
	}

	/**
	 * Stream the APK into the app cache, reporting progress via the status
	 * string. A body shorter than the announced length fails, so only a full
	 * download moves on to install.
	 */
	private static File download(Activity act, String trustedUrl) throws Exception {
		// Fixed name, so each run overwrites the previous download.
		File out = new File(act.getCacheDir(), "fenvato-update.apk");
		HttpURLConnection conn = (HttpURLConnection)new URL(trustedUrl).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		//redirects are not followed, so only the trusted prefix is ever fetched
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("User-Agent", "FenvatoClient (Android " + Build.VERSION.RELEASE + ")");
		if (headerName != null && !headerName.isEmpty() && headerValue != null && !headerValue.isEmpty())
			conn.setRequestProperty(headerName, headerValue);
		try {
			// Redirects are not followed, so a 3xx also ends here, as "e:HTTP 302" for example.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());

			// -1 when the length is unknown; progress then stays "d:0" and the short-read check is
			// skipped. With a total of 6553600, got 3276800 gives "d:50".
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream os = new FileOutputStream(out);
			try {
				byte[] buf = new byte[65536];
				long got = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					os.write(buf, 0, n);
					got += n;
					if (total > 0)
						state = "d:" + (int)(got * 100 / total);
				}
				//short-read guard
				if (total > 0 && got != total)
					throw new Exception("short download " + got + "/" + total);
			} finally {
				os.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
		return out;
	}

	/**
	 * Stream the downloaded APK into a PackageInstaller session for our own
	 * package and commit it. On API 31+ the session asks for no user action;
	 * when the system still needs a confirmation, the status receiver shows it
	 * over `act`.
	 */
	private static void install(Activity act, File apk) throws Exception {
		Context ctx = act.getApplicationContext();
		PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		// Binds the session to this app's own package name.
		params.setAppPackageName(ctx.getPackageName());
		// USER_ACTION_NOT_REQUIRED exists only from API 31.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

		int sessionId = pi.createSession(params);
		PackageInstaller.Session session = pi.openSession(sessionId);
		try {
			InputStream in = new FileInputStream(apk);
			OutputStream os = session.openWrite("base.apk", 0, apk.length());
			try {
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0)
					os.write(buf, 0, n);
				// Flushes the written bytes to storage before the session is committed.
				session.fsync(os);
			} finally {
				os.close();
				in.close();
			}

			// Registered before commit so the status broadcast has a receiver.
			listen(ctx, act);
			//the installer fills in the status extras, so the intent must be mutable on API 31+
			int flags = PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
			// sessionId as request code gives each session its own PendingIntent.
			PendingIntent done = PendingIntent.getBroadcast(ctx, sessionId, new Intent(ACTION).setPackage(ctx.getPackageName()), flags);
			session.commit(done.getIntentSender());
		} catch (Exception e) {
			// A failed attempt drops its staged session and bytes.
			session.abandon();
			throw e;
		} finally {
			session.close();
		}
	}

	private static void listen(Context ctx, final Activity act) {
		// One receiver per process, never unregistered; it keeps the Activity from the run that
		// registered it.
		if (receiverOn)
			return;
		receiverOn = true;
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// A missing status extra is treated as a failure.
				int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
				try {
					// Leaves busy and state unchanged, so status() stays "i" while the user
					// decides.
					if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
						//show the system confirmation dialog over the activity
						Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
						confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						act.startActivity(confirm);
					} else if (status == PackageInstaller.STATUS_SUCCESS
						|| status == PackageInstaller.STATUS_FAILURE_ABORTED) {
						busy = false;
						state = "";
					} else {
						String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
						Log.e(TAG, "install status " + status + " " + msg);
						fail(msg != null && !msg.isEmpty() ? msg : "Kurulum durumu " + status);
					}
				} catch (Throwable e) {
					// Only logged, so state keeps its previous value.
					Log.e(TAG, "status handling failed", e);
				}
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			ctx.registerReceiver(r, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
		else
			ctx.registerReceiver(r, new IntentFilter(ACTION));
	}

	private static void fail(String message) {
		busy = false;
		state = "e:" + message;
	}

	/**
	 * Tries Extension.mainContext first, then SDLActivity.getContext(); null if neither yields a
	 * context.
	 */
	private static Context context() {
		try {
			if (Extension.mainContext != null)
				return Extension.mainContext;
		} catch (Throwable e) {
		}
		try {
			return SDLActivity.getContext();
		} catch (Throwable e) {
			return null;
		}
	}
}
