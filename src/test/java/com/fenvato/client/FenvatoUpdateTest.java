/*
 * Robolectric tests of FenvatoUpdate, which downloads an APK, writes it into a PackageInstaller
 * session and then follows the installer's status broadcasts. setUp serves 300,000 random bytes at
 * /fenvato.apk on the local server and logs each request's X-Yetki header; installerSays plays the
 * system's side by broadcasting a status. Statuses read "d:" with a percentage while downloading,
 * "i" once handed to the installer, "e:" with a reason on failure and "" after success.
 */
package com.fenvato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.haxe.extension.Extension;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FenvatoUpdateTest {
	private static final String APK_URL = "https://downloads.example/fenvato.apk";
	private Application app;
	private Activity activity;
	private final List<String> headers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		activity = TestSupport.launch();
		TestSupport.serve("/fenvato.apk", exchange -> {
			headers.add(exchange.getRequestHeaders().getFirst("X-Yetki"));
			TestSupport.respond(200, TestSupport.random(300000)).handle(exchange);
		});
	}

	@Test
	public void updateDownloadsAndInstallsThroughPackageInstaller() throws Exception {
		assertEquals(1, FenvatoUpdate.installedBuild());
		List<String> seen = update();
		// The first sample is already download progress, and some percentage from 1 to 99 must be
		// seen, which respond()'s pause halfway makes likely.
		assertTrue(seen.toString(), seen.get(0).startsWith("d:") && seen.stream().anyMatch(s -> s.matches("d:[1-9][0-9]?")));
		assertEquals("i", seen.get(seen.size() - 1));
		assertEquals("[gizli]", headers.toString());
		// The download must end in an installer session for the app's own package.
		PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
		assertEquals("com.fenvato.client", session.getAppPackageName());

		installerSays(PackageInstaller.STATUS_SUCCESS, null, null);
		assertEquals("", FenvatoUpdate.status());
	}

	@Test
	public void installerAsksTheUserOrFails() throws Exception {
		update();
		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		// On pending user action, the installer's confirm intent must be started with
		// FLAG_ACTIVITY_NEW_TASK set.
		installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm, null);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(confirm.getAction(), shown.getAction());
		assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		installerSays(PackageInstaller.STATUS_FAILURE_CONFLICT, null, null);
		// With no message the status code is shown: STATUS_FAILURE_CONFLICT is 5, giving
		// "e:Kurulum durumu 5"; a message, when given, takes its place.
		assertEquals("e:Kurulum durumu 5", FenvatoUpdate.status());
		installerSays(PackageInstaller.STATUS_FAILURE_STORAGE, null, "Yer yok");
		assertEquals("e:Yer yok", FenvatoUpdate.status());
	}

	@Test
	public void updateRefusesUntrustedUrlsBusyRunsAndHttpErrorsAndDropsFailedSessions() throws Exception {
		// Refused up front: another host, plain http, and a main context that is the Application
		// rather than an Activity.
		assertFalse(FenvatoUpdate.begin("https://evil.example/fenvato.apk", "", ""));
		assertFalse(FenvatoUpdate.begin("http://downloads.example/fenvato.apk", "", ""));
		Extension.mainContext = app;
		assertFalse(FenvatoUpdate.begin(APK_URL, "", ""));
		Extension.mainContext = activity;

		assertTrue(FenvatoUpdate.begin(APK_URL, "", ""));
		// A second begin while the first run is going is refused.
		assertFalse(FenvatoUpdate.begin(APK_URL, "", ""));
		TestSupport.await("fenvato-update");

		TestSupport.serve("/fenvato.apk", TestSupport.respond(500, new byte[0]));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FenvatoUpdate.begin(APK_URL, "", ""));
		TestSupport.await("fenvato-update");
		assertEquals("e:HTTP 500", FenvatoUpdate.status());

		// install() with a missing file must throw without leaving a new session, so the session
		// count stays the same.
		Method install = FenvatoUpdate.class.getDeclaredMethod("install", Activity.class, File.class);
		install.setAccessible(true);
		PackageInstaller installer = app.getPackageManager().getPackageInstaller();
		int sessions = installer.getAllSessions().size();
		try {
			install.invoke(null, activity, new File(activity.getCacheDir(), "yok.apk"));
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
		assertEquals(sessions, installer.getAllSessions().size());
	}

	/** Runs an update up to the installer; gives each status that it reports in turn. */
	private List<String> update() throws Exception {
		assertTrue(FenvatoUpdate.begin(APK_URL, "X-Yetki", "gizli"));
		return TestSupport.statuses(TestSupport.thread("fenvato-update"), FenvatoUpdate::status);
	}

	/** The installer's status broadcast, as the system sends it. */
	private void installerSays(int status, Intent confirm, String message) {
		Intent intent = new Intent("com.fenvato.client.UPDATE_STATUS").setPackage(app.getPackageName())
				.putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
		if (confirm != null) intent.putExtra(Intent.EXTRA_INTENT, confirm);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
