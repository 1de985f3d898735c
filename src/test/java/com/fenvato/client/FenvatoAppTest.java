/*
 * Robolectric tests of the shell's platform glue: process restart, push setup and display, how
 * much of the window the keyboard covers, and FenvatoVault's sealed strings. Every test starts
 * from TestSupport.reset(), which replaces the local server and clears the project's statics, then
 * registers the in-memory AndroidKeyStore provider and launches MainActivity, whose instance
 * several tests inspect. Outcomes are read back through Robolectric shadows (started activities,
 * alarms, killed pids, posted notifications), not from return values.
 */
package com.fenvato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.WindowInsets;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class FenvatoAppTest {
	private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
	private Application app;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		AndroidKeyStoreProvider.register();
		app = RuntimeEnvironment.getApplication();
		activity = TestSupport.launch();
	}

	@Test
	public void restartRelaunchesAndEndsTheProcess() {
		// Taken before restart() so that the alarm's offset counts the whole call; the check below
		// accepts a trigger from 400 ms to just under 2000 ms later, e.g. now + 500 passes and now
		// + 2000 fails.
		long now = System.currentTimeMillis();
		assertTrue(FenvatoRestart.restart());
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() - now >= 400 && alarm.getTriggerAtMs() - now < 2000);
		// ShadowProcess records the kill of the own pid instead of ending the JVM, so the test can
		// see that restart both finishes the activity and ends the process.
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void pushInitCreatesChannelAsksPermissionAndSubscribes() {
		FenvatoPush.init();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("genel", nm.getNotificationChannel("genel").getId());
		// The request goes to the launched activity, so init() must run after launch; index 0 is
		// the first permission of that request.
		assertEquals(NOTIFY, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(FirebaseMessaging.getInstance().getTopics().contains("genel"));
	}

	@Test
	public void pushServiceShowsNotificationsOnlyWithPayloadAndPermission() {
		FenvatoPushService service = Robolectric.setupService(FenvatoPushService.class);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Başlık", "Metin")));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		shadowOf(app).grantPermissions(NOTIFY);
		// A message with no notification payload posts nothing, even with the permission granted.
		service.onMessageReceived(new RemoteMessage(null));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Başlık", "Metin")));
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Başlık", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Metin", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("genel", shown.getChannelId());
		assertEquals(R.drawable.ic_stat_fenvato, shown.getSmallIcon().getResId());
		assertEquals(app.getColor(R.color.fenvato_notification), shown.color);
		assertEquals(MainActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void coveredRatioIsTheKeyboardsShareOfTheWindow() {
		View decor = activity.getWindow().getDecorView();
		int w = decor.getWidth();
		int h = decor.getHeight();
		// A copy of the controller's state with its sources, so edits stay apart until
		// onStateChanged hands them over.
		InsetsState state = new InsetsState(decor.getViewRootImpl().getInsetsController().getState(), true);
		state.setDisplayFrame(new Rect(0, 0, w, h));
		// The IME frame spans the bottom quarter: with h = 800 it runs from 600 to 800, so 200 of
		// 800 pixels (0.25) are covered.
		state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setFrame(0, h - h / 4, w, h).setVisible(true);
		decor.getViewRootImpl().getInsetsController().onStateChanged(state);
		// Insets changes are dispatched on the main looper, so idling it lets them arrive before
		// coveredRatio() is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((float) (h / 4) / h, FenvatoKeyboard.coveredRatio(), 0.01f);
	}

	@Test
	public void vaultSealsAndOpensAndAnswersEmptyOnFailure() {
		String blob = FenvatoVault.seal("abc");
		assertNotEquals("abc", blob);
		assertEquals("abc", FenvatoVault.open(blob));
		char[] altered = blob.toCharArray();
		// Swaps one character between 'A' and 'B', so the text keeps its alphabet but no longer
		// matches what was sealed.
		altered[20] = altered[20] == 'A' ? 'B' : 'A';
		// Null, empty, non-base64, well-formed base64 that was never sealed and the altered blob
		// must all open to "" rather than throw.
		for (String bad : new String[] {null, "", "%%%", "AAAA", new String(altered)}) {
			assertEquals("", FenvatoVault.open(bad));
		}
		assertEquals("", FenvatoVault.seal(null));
	}
}
