/*
 * Shows incoming FCM messages that carry a notification part as system notifications; data-only
 * messages are ignored. It posts to FenvatoPush.CHANNEL_ID, finds the icon and color by resource
 * name at run time, and opens the app's launcher activity on tap. Any failure is logged and the
 * message is dropped.
 */
package com.fenvato.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FenvatoPushService extends FirebaseMessagingService {
	private static final String TAG = "FenvatoPushService";

	@Override
	public void onMessageReceived(RemoteMessage message) {
		try {
			RemoteMessage.Notification n = message.getNotification();
			// Data-only messages carry no notification part and are skipped.
			if (n == null) return;
			// On Android 13 and above nothing is posted without the permission, since the system
			// would drop it anyway.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
					&& checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) return;
			Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					new Notification.Builder(this, FenvatoPush.CHANNEL_ID) :
					new Notification.Builder(this);
			// getIdentifier returns 0 when no resource of that name exists; a missing icon falls
			// back to the app icon, and a missing color leaves the default.
			int icon = getResources().getIdentifier("ic_stat_fenvato", "drawable", getPackageName());
			int color = getResources().getIdentifier("fenvato_notification", "color", getPackageName());
			if (icon != 0) b.setSmallIcon(icon);
			else b.setSmallIcon(getApplicationInfo().icon);
			// API 23 and above uses the theme-aware getColor overload; older versions use the
			// single-argument form.
			if (color != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) b.setColor(getResources().getColor(color, null));
			else if (color != 0) b.setColor(getResources().getColor(color));
			b.setContentTitle(n.getTitle());
			b.setContentText(n.getBody());
			b.setAutoCancel(true);
			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (launch != null) {
				// FLAG_IMMUTABLE is required for PendingIntents from API 31 on;
				// FLAG_UPDATE_CURRENT refreshes the extras of an existing one with request code 0.
				int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				b.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
			}
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The id comes from the current time masked to a non-negative int, so notifications
			// posted in different milliseconds don't replace each other.
			nm.notify((int) (System.currentTimeMillis() & 0x7fffffff), b.build());
		} catch (Throwable t) {
			Log.w(TAG, "show notification failed", t);
		}
	}
}
