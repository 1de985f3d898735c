/*
 * Restarts the app. It finds a context and the launcher intent, sets an alarm to relaunch about
 * 400 ms later as a fallback, starts a fresh task at the launcher activity, finishes the current
 * Activity and kills its own process. The alarm and the new activity must be in place before the
 * kill, since nothing runs after it. If no context or launcher intent is found, or an error
 * occurs, it logs and returns false without restarting.
 */
package com.fenvato.client;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.haxe.extension.Extension;
import org.libsdl.app.SDLActivity;

public final class FenvatoRestart {
	private static final String TAG = "FenvatoRestart";
	private static final int REQUEST_CODE = 45232;

	private FenvatoRestart() {
	}

	public static boolean restart() {
		try {
			Context ctx = context();
			if (ctx == null) {
				Log.e(TAG, "restart: Context bulunamadi");
				return false;
			}
			// The application context outlives the Activity about to be finished; starting from it
			// is why NEW_TASK is added.
			Context app = ctx.getApplicationContext();
			Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			if (launchIntent == null || launchIntent.getComponent() == null) {
				Log.e(TAG, "restart: launcher intent bulunamadi");
				return false;
			}

			// Alarm relaunches the app if the direct restart does not come up.
			scheduleFallback(app, launchIntent);

			// makeRestartActivityTask builds a main-launcher intent, and CLEAR_TASK drops the
			// existing activities of that task.
			Intent restartIntent = Intent.makeRestartActivityTask(launchIntent.getComponent());
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			app.startActivity(restartIntent);

			if (ctx instanceof Activity) {
				try {
					((Activity) ctx).finish();
				} catch (Throwable ignored) {
				}
			}

			// Kills this process so the relaunched activity starts in a fresh process rather than
			// reusing this one's static state.
			android.os.Process.killProcess(android.os.Process.myPid());
			return true;
		} catch (Throwable t) {
			Log.e(TAG, "restart: basarisiz", t);
			return false;
		}
	}

	/**
	 * Copies the launch intent so the caller's intent keeps its flags. FLAG_CANCEL_CURRENT
	 * replaces any earlier pending intent with this request code, so repeated restarts set one
	 * alarm. Failures are only logged so the direct restart still goes ahead.
	 */
	private static void scheduleFallback(Context app, Intent launchIntent) {
		try {
			Intent intent = new Intent(launchIntent);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			int flags = PendingIntent.FLAG_CANCEL_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}

			PendingIntent pending = PendingIntent.getActivity(app, REQUEST_CODE, intent, flags);
			AlarmManager alarm = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			if (alarm != null && pending != null) {
				alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 400L, pending);
			}
		} catch (Throwable t) {
			Log.w(TAG, "restart: yedek alarm kurulamadi", t);
		}
	}

	/**
	 * Same lookup: the Haxe context first, then SDL's, else null.
	 */
	private static Context context() {
		try {
			if (Extension.mainContext != null) {
				return Extension.mainContext;
			}
		} catch (Throwable ignored) {
		}

		try {
			return SDLActivity.getContext();
		} catch (Throwable ignored) {
		}

		return null;
	}
}
