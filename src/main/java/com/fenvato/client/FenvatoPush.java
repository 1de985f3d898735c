/*
 * Prepares push notifications. init hands setup to the UI thread of the current Activity. setup
 * creates the notification channel on Android O and above, asks for POST_NOTIFICATIONS on Android
 * 13 and above, and subscribes to the FCM topic "genel". Nothing happens unless the context found
 * is an Activity. Errors are logged and never thrown to the caller.
 */
package com.fenvato.client;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import org.haxe.extension.Extension;
import org.libsdl.app.SDLActivity;

public final class FenvatoPush {
	/**
	 * FenvatoPushService builds notifications on this id, so both classes must keep using the same
	 * value.
	 */
	static final String CHANNEL_ID = "genel";
	private static final String TAG = "FenvatoPush";
	/**
	 * Identifies this permission prompt in the Activity's permission-result callback.
	 */
	private static final int PERMISSION_REQUEST = 4207;
	private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";

	private FenvatoPush() {
	}

	/**
	 * Returns right after posting setup to the UI thread and does not wait for it to run.
	 */
	public static void init() {
		try {
			Context ctx = context();
			if (!(ctx instanceof Activity)) return;
			final Activity activity = (Activity) ctx;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setup(activity);
				}
			});
		} catch (Throwable t) {
			Log.w(TAG, "init failed", t);
		}
	}

	private static void setup(Activity activity) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				// Creating a channel that already exists with the same id is a no-op, so repeated
				// init calls are harmless. FenvatoPushService posts to this CHANNEL_ID.
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Güncellemeler ve duyurular",
						NotificationManager.IMPORTANCE_DEFAULT));
			}
			// Below API 33 this permission is granted at install, so it is only checked and
			// requested at run time on 33 and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
					&& activity.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions(new String[] {PERMISSION}, PERMISSION_REQUEST);
			}
		} catch (Throwable t) {
			Log.w(TAG, "notification setup failed", t);
		}
		// Kept in its own try so the topic subscription still runs if channel creation or the
		// permission request failed.
		try {
			FirebaseMessaging.getInstance().subscribeToTopic("genel");
		} catch (Throwable t) {
			Log.w(TAG, "topic subscribe failed", t);
		}
	}

	/**
	 * Same lookup order as in init's callers: the Haxe context first, then SDL's, else null.
	 */
	private static Context context() {
		try {
			if (Extension.mainContext != null)
				return Extension.mainContext;
		} catch (Throwable ignored) {
		}
		try {
			return SDLActivity.getContext();
		} catch (Throwable ignored) {
		}
		return null;
	}
}
