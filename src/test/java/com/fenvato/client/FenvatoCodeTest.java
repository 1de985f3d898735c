/*
 * Robolectric tests of FenvatoCode, which chooses at start between the shell's own native library
 * and a recorded patch, checks signed build descriptions, downloads and installs patches, and
 * drops those that fail. Its state is the fenvato_code preferences (active_build, max_build,
 * active_path, active_size, attempts, bad) plus code/ under the no-backup files dir. Tests set
 * that state with TestSupport.recordPatch and imitate restarts with newProcess() followed by
 * launch(); downloads reach TestSupport's local server.
 */
package com.fenvato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FenvatoCodeTest {
	private static final String CDN = "https://cdn.game-updates.example/android/";
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("fenvato_code", Context.MODE_PRIVATE);
	}

	@Test
	public void startRunsShellsOwnLibraryOrTheRecordedPatch() throws Exception {
		TestSupport.launch();
		String shellsOwn = SDLActivity.mainSharedObject;
		assertTrue(shellsOwn.endsWith("libApplicationMain.so"));
		assertEquals(0, FenvatoCode.activeBuild());

		// A leftover directory for a build other than the recorded one, which the next start must
		// delete.
		File stale = new File(app.getNoBackupFilesDir(), "code/4");
		stale.mkdirs();
		File patch = TestSupport.recordPatch(app, 5, TestSupport.library());
		TestSupport.newProcess();
		TestSupport.launch();
		assertEquals(patch.getAbsolutePath(), SDLActivity.mainSharedObject);
		assertEquals(5, FenvatoCode.activeBuild());
		// recordPatch leaves attempts at 0; one start that loads the patch raises it to 1.
		assertEquals(1, prefs.getInt("attempts", 0));
		assertFalse(stale.exists());
	}

	@Test
	public void checkAndBeginRefuseMalformedOrUnsignedBuilds() throws Exception {
		TestSupport.launch();
		// This sig does not verify for the description, so check answers "sig", and begin refuses
		// without setting any status.
		JSONObject code = code(5, new byte[10], new byte[10]).put("sig", "MEUCIQ");
		assertEquals("sig", FenvatoCode.check(code.toString()));
		assertFalse(FenvatoCode.begin(code.toString(), "", "", "00".repeat(32)));
		assertEquals("", FenvatoCode.status());
		assertEquals("sig", FenvatoCode.check(new JSONObject(code.toString()).put("sig", "*").toString()));
		// Truncated JSON, a changed sha256 and a missing "plain" all give "json" although the sig
		// is also bad, so the fields are checked before the signature.
		assertEquals("json", FenvatoCode.check("{"));
		assertEquals("json", FenvatoCode.check(new JSONObject(code.toString()).put("sha256", "AB".repeat(32)).toString()));
		code.remove("plain");
		assertEquals("json", FenvatoCode.check(code.toString()));
	}

	@Test
	public void installDownloadsChecksAndRecordsThePatch() throws Exception {
		byte[] key = TestSupport.random(32);
		// 4 << 20 is 4,194,304 random bytes, which barely compress, so with respond()'s 200 ms
		// pause halfway the download is caught at some percentage.
		byte[] plain = TestSupport.random(4 << 20);
		byte[] pkg = TestSupport.pack(plain, key);
		List<String> auth = new ArrayList<>();
		TestSupport.serve("/android/5.bbc", exchange -> {
			auth.add(exchange.getRequestHeaders().getFirst("X-Yetki"));
			TestSupport.respond(200, pkg).handle(exchange);
		});

		List<String> seen = install(code(5, pkg, plain), key);
		assertEquals("r", seen.get(seen.size() - 1));
		int verifying = seen.indexOf("v");
		// Some "d:" value from 1 to 99 must come before verifying starts; "d:0" or "d:100" alone
		// does not satisfy the pattern.
		assertTrue(seen.toString(), verifying > 0 && seen.subList(0, verifying).stream().anyMatch(s -> s.matches("d:([1-9]|[1-9][0-9])")));
		assertEquals("[gizli]", auth.toString());
		File lib = new File(app.getNoBackupFilesDir(), "code/5/libApplicationMain.so");
		assertEquals(TestSupport.sha256(plain), TestSupport.sha256(Files.readAllBytes(lib.toPath())));
		assertEquals(5, prefs.getInt("active_build", 0));
		assertEquals(5, prefs.getInt("max_build", 0));
		assertEquals(lib.getAbsolutePath(), prefs.getString("active_path", ""));
		assertEquals(plain.length, prefs.getLong("active_size", 0));
		assertFalse(new File(app.getNoBackupFilesDir(), "code/tmp").exists());
	}

	@Test
	public void installRefusesFailedShortOversizedOrAlteredDownloads() throws Exception {
		byte[] key = TestSupport.random(32);
		byte[] plain = TestSupport.random(1000);
		byte[] pkg = TestSupport.pack(plain, key);
		byte[] altered = pkg.clone();
		// Byte 30 lies past the 4-byte magic and 16-byte IV, inside the AES-CTR data, so the
		// package keeps its size but no longer matches the recorded sha256.
		altered[30] ^= 1;
		Object[][] cases = {
			{404, pkg, "e:HTTP 404"},
			{200, java.util.Arrays.copyOf(pkg, pkg.length - 1), "e:Bağlantı hatası"},
			{200, java.util.Arrays.copyOf(pkg, pkg.length + 1), "e:Bağlantı hatası"},
			{200, altered, "e:Güncelleme doğrulanamadı"},
		};
		for (Object[] c : cases) {
			TestSupport.serve("/android/5.bbc", TestSupport.respond((Integer) c[0], (byte[]) c[1]));
			// The description is always built from the intact package, so its size and hash are
			// what each served body is measured against.
			List<String> seen = install(code(5, pkg, plain), key);
			assertEquals(c[2], seen.get(seen.size() - 1));
			assertEquals(0, prefs.getInt("active_build", 0));
			assertFalse(new File(app.getNoBackupFilesDir(), "code/tmp").exists());
		}
	}

	@Test
	public void crashLoopGuardDropsAPatchThatNeverTurnsHealthy() throws Exception {
		TestSupport.recordPatch(app, 5, TestSupport.library());
		for (int start = 0; start < 5; start++) {
			TestSupport.newProcess();
			TestSupport.launch();
			assertEquals(5, FenvatoCode.activeBuild());
			// healthy() after the second start resets the guard, so the five starts here never
			// trip it.
			if (start == 1) FenvatoCode.healthy();
		}
		// Three starts since the last healthy(): the fourth drops the build for good.
		TestSupport.newProcess();
		TestSupport.launch();
		assertEquals(0, FenvatoCode.activeBuild());
		assertEquals("5", prefs.getString("bad", ""));
		assertEquals(0, prefs.getInt("active_build", 0));
		assertFalse(new File(app.getNoBackupFilesDir(), "code/5").exists());

		// Recorded afresh with attempts 0, build 5 still stays unloaded because it is listed in
		// "bad".
		TestSupport.recordPatch(app, 5, TestSupport.library());
		TestSupport.newProcess();
		TestSupport.launch();
		assertEquals(0, FenvatoCode.activeBuild());
	}

	@Test
	public void startDropsUnlinkableMissingAlteredOrCaughtUpPatches() throws Exception {
		byte[] lib = TestSupport.library();
		TestSupport.recordPatch(app, 5, "not a library".getBytes("US-ASCII"));
		assertNotLoaded();
		assertEquals("5", prefs.getString("bad", ""));

		TestSupport.recordPatch(app, 6, lib).delete();
		assertNotLoaded();
		// Rewritten to one byte, so the file no longer matches the recorded active_size.
		Files.write(TestSupport.recordPatch(app, 7, lib).toPath(), new byte[] {1});
		assertNotLoaded();
		// Build 1 is no newer than FenvatoUpdate.installedBuild(), which is 1 under Robolectric,
		// so the patch is dropped.
		TestSupport.recordPatch(app, 1, lib);
		assertNotLoaded();
		// Only the unlinkable library was marked bad; the missing, altered and caught-up builds
		// are dropped without joining the list.
		assertEquals("5", prefs.getString("bad", ""));
	}

	@Test
	public void revokedPatchIsMarkedBad() throws Exception {
		TestSupport.serve("/android/latest.json", TestSupport.respond(200, "{\"revoked\":[\"x\",4,5]}".getBytes("UTF-8")));
		TestSupport.recordPatch(app, 5, TestSupport.library());
		TestSupport.launch();
		// The patch still loads at start; the revocation comes later from the fenvato-code-revoke
		// thread, which the test waits for.
		assertEquals(5, FenvatoCode.activeBuild());
		TestSupport.await("fenvato-code-revoke");
		assertEquals("5", prefs.getString("bad", ""));
		assertEquals(0, prefs.getInt("active_build", 0));
	}

	@Test
	public void meteredFollowsTheActiveNetwork() throws Exception {
		TestSupport.launch();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(FenvatoCode.metered());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(FenvatoCode.metered());
	}

	private void assertNotLoaded() throws Exception {
		TestSupport.newProcess();
		TestSupport.launch();
		assertEquals(0, FenvatoCode.activeBuild());
		assertTrue(SDLActivity.mainSharedObject.endsWith("libApplicationMain.so"));
		assertEquals(0, prefs.getInt("active_build", 0));
	}

	/**
	 * size and sha256 describe the package as served, plainSize and plain describe the unpacked
	 * library; sig stays empty because install runs behind the signature check.
	 */
	private static JSONObject code(int build, byte[] pkg, byte[] plain) throws Exception {
		return new JSONObject().put("build", build).put("shell", 1).put("abi", "armeabi-v7a")
				.put("url", CDN + build + ".bbc").put("size", pkg.length).put("sha256", TestSupport.sha256(pkg))
				.put("plainSize", plain.length).put("plain", TestSupport.sha256(plain)).put("sig", "");
	}

	/**
	 * The install step behind the signature check, run on its own thread as begin() runs it; gives
	 * each status that it reports in turn.
	 */
	private List<String> install(JSONObject code, byte[] key) throws Exception {
		// install is private and static, so it is reached by reflection and invoked with a null
		// receiver; the key is passed in directly instead of through begin().
		Method install = FenvatoCode.class.getDeclaredMethod("install", Context.class, JSONObject.class, String.class,
				String.class, byte[].class);
		install.setAccessible(true);
		Thread worker = new Thread(() -> {
			try {
				install.invoke(null, app, code, "X-Yetki", "gizli", key);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		worker.start();
		return TestSupport.statuses(worker, FenvatoCode::status);
	}
}
