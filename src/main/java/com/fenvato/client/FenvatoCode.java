/*
 * Chooses once per process whether to load a downloaded native library instead of the bundled one,
 * and installs new builds in the background. load() reads the active build from shared
 * preferences. It drops that build when it is stale, missing, resized, listed bad or has used up
 * its failed starts; otherwise it counts an attempt and calls System.load, and healthy() must
 * later zero that counter. check() and begin() both validate a JSON build description through
 * checkInternal, and begin() then runs install() on a worker thread, which downloads, hashes,
 * unpacks and records the build for the next process start. Progress travels through the volatile
 * state string, and busy keeps installs from overlapping.
 */
package com.fenvato.client;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import org.haxe.extension.Extension;
import org.json.JSONArray;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

/**
 * Over-the-air patch loader.
 *
 * Decides once at startup whether to load a downloaded libApplicationMain
 * instead of the shell's own one, and downloads and installs new signed builds.
 * Builds that fail to start are remembered as bad and never loaded again.
 */
public final class FenvatoCode {

    private static final String TAG = "FenvatoCode";
    private static final String PREFS = "fenvato_code";
    private static final String TRUSTED_PREFIX = "https://cdn.game-updates.example/";
    private static final String LATEST_URL = TRUSTED_PREFIX + "android/latest.json";
    private static final String LIB_NAME = "libApplicationMain.so";
    /**
     * Free-space headroom of 32 MiB, required on top of the package and library sizes before an
     * install starts.
     */
    private static final long SPARE_BYTES = 32L * 1024 * 1024;
    /**
     * Twenty-minute overall limit for one download, checked after every chunk read in download().
     */
    private static final long DOWNLOAD_LIMIT_MS = 20L * 60 * 1000;
    /**
     * Counted starts allowed without healthy() in between: with 3, starts one to three raise
     * attempts to 3 and the fourth load() marks the build bad.
     */
    private static final int CRASH_LIMIT = 3;
    /**
     * Exactly 64 lowercase hex digits, so an uppercase digest fails and check() reports "json".
     */
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-f]{64}$");
    private static final Pattern ABI = Pattern.compile("^[a-z0-9_-]+$");

    private static boolean decided = false;  // load() runs once
    /**
     * Cached result handed back by every later load() call; both fields are only touched inside
     * the synchronized load().
     */
    private static boolean decision = false;

    /**
     * Set under the class lock in begin() and cleared by install's success path or by fail();
     * volatile so the unlocked pre-check in begin() sees the worker's write.
     */
    private static volatile boolean busy = false;
    /**
     * Progress string read by status(): "" idle, "d:N" download percent, "v" verifying, "r" ready
     * for the next start, "e:message" failure.
     */
    private static volatile String state = "";

    // Library loaded by this process, set once in load().
    private static volatile String loadedPath = null;
    private static volatile int loadedBuild = 0;

    /**
     * Static-only holder; never instantiated.
     */
    private FenvatoCode() {}

    /**
     * Decides once per process whether to load the patched library. Returns true
     * when the patched library was loaded.
     */
    public static synchronized boolean load(Context ctx) {
        // decided is set before loadInternal runs, so an attempt that throws is not repeated in
        // the same process and simply yields false.
        if (decided) return decision;
        decided = true;
        try {
            decision = loadInternal(ctx);
        } catch (Throwable t) {
            Log.e(TAG, "load failed", t);
            decision = false;
        }
        return decision;
    }

    /**
     * Absolute path of the loaded patch, or the given fallback while none was loaded in this
     * process.
     */
    public static String mainObject(String fallback) {
        String path = loadedPath;
        return path != null ? path : fallback;
    }

    private static boolean loadInternal(Context ctx) throws Exception {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        File root = codeRoot(ctx);
        int activeBuild = prefs.getInt("active_build", 0);
        String activePath = prefs.getString("active_path", "");
        // No recorded build: everything under the code root, including leftovers from unfinished
        // installs, is deleted.
        if (activeBuild <= 0 || activePath.isEmpty()) {
            cleanup(root, null);
            return false;
        }
        File active = new File(activePath);
        // Drop the patch (files too) once the installed shell catches up with it,
        // or when it is missing, altered or known bad.
        if (activeBuild <= versionCode(ctx) || !active.isFile()
                || active.length() != prefs.getLong("active_size", -1)
                || isBad(prefs, activeBuild)) {
            clearActive(prefs);
            cleanup(root, null);
            return false;
        }
        // attempts counts starts since the last healthy() or install; it is raised before
        // System.load, so a crash during linking or later still counts.
        int attempts = prefs.getInt("attempts", 0);
        // On Android 11+, a previous exit that was not caused by the app itself
        // does not count towards the failed-start streak.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && attempts > 0 && ExitReasons.lastWasBenign(ctx)) {
            // Example: attempts is 2 but the last exit was a user stop, so the streak restarts and
            // 1 is stored below.
            attempts = 0;
        }
        if (attempts >= CRASH_LIMIT) {
            // Too many failed starts: out, and remember so it is never retried.
            markBad(prefs, activeBuild);
            clearActive(prefs);
            cleanup(root, null);
            return false;
        }
        // commit() writes synchronously, so the raised count is on disk before the native code
        // runs and possibly kills the process.
        prefs.edit().putInt("attempts", attempts + 1).commit();
        // Remove everything except the active build's directory.
        cleanup(root, active.getParentFile());
        try {
            System.load(active.getAbsolutePath());
        } catch (Throwable t) {
            // A library that cannot even link is remembered as bad like a crash loop.
            Log.e(TAG, "patched library failed to load", t);
            // The directory is not deleted here; with no active build left, the next start wipes
            // the whole root at the first check.
            markBad(prefs, activeBuild);
            clearActive(prefs);
            return false;
        }
        // Recorded only after a successful link, so mainObject() keeps returning its fallback
        // otherwise.
        loadedPath = active.getAbsolutePath();
        loadedBuild = activeBuild;
        watchRevocations(ctx.getApplicationContext(), activeBuild);
        return true;
    }

    /**
     * Remote kill-switch: marks the loaded build bad when latest.json lists it
     * as revoked.
     */
    private static void watchRevocations(final Context app, final int loadedBuild) {
        // Runs detached and only logs failures; a revocation does not unload anything now, it
        // takes effect when the next load() finds the build in the bad list.
        new Thread(new Runnable() { public void run() {
            HttpURLConnection conn = null;
            try {
                // The current Unix seconds go into a query parameter, so the requested URL differs
                // each second.
                conn = (HttpURLConnection) new URL(LATEST_URL + "?t=" + System.currentTimeMillis() / 1000).openConnection();
                // Redirects are not followed, so a redirect response is not 200 and ends the check
                // quietly.
                conn.setConnectTimeout(10000); conn.setReadTimeout(10000); conn.setInstanceFollowRedirects(false);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                JSONObject json = new JSONObject(readText(conn.getInputStream()));
                JSONArray revoked = json.optJSONArray("revoked");
                if (revoked == null) return;
                boolean hit = false;
                // Non-numeric entries become -1 and never match, since loadInternal only loads
                // builds above 0.
                for (int i = 0; i < revoked.length(); i++) if (revoked.optInt(i, -1) == loadedBuild) { hit = true; break; }
                if (!hit) return;
                SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // Same lock as load() and install's preference write, so the read-modify-write of
                // the bad list and active keys cannot interleave with them.
                synchronized (FenvatoCode.class) {
                    markBad(prefs, loadedBuild);
                    // If an install has meanwhile made a newer build active, that build is left in
                    // place.
                    if (prefs.getInt("active_build", 0) == loadedBuild) clearActive(prefs);
                }
            } catch (Throwable t) {
                Log.w(TAG, "revocation check failed", t);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }}, "fenvato-code-revoke").start();
    }

    /**
     * Validates a build description. Returns "" when it may be installed,
     * otherwise a short reason code.
     */
    public static String check(String latestJson) {
        try {
            Context ctx = context();
            // A missing context, malformed JSON or any exception from checkInternal all come back
            // as "json".
            return ctx == null ? "json" : checkInternal(ctx, new JSONObject(latestJson));
        } catch (Throwable t) {
            return "json";
        }
    }

    /**
     * Starts a background install unless one is running or `code` fails the
     * same checks check() does. The key arrives hex encoded.
     */
    public static boolean begin(String latestJson, final String authName, final String authHeader,
            String keyHex) {
        try {
            final Context ctx = context();
            // Cheap busy test before parsing; it is repeated under the lock below because two
            // callers can both pass this one.
            if (ctx == null || busy) return false;
            final JSONObject code = new JSONObject(latestJson);
            if (!checkInternal(ctx, code).isEmpty()) return false;
            final byte[] key = FenvatoCodeCore.hexDecode(keyHex);
            // The decoded key must be 32 bytes; any other length is refused before busy is set.
            if (key.length != 32) return false;
            synchronized (FenvatoCode.class) {
                if (busy) return false;
                busy = true;
            }
            // Set before the thread starts so status() reports a download at once.
            state = "d:0";
            try {
                new Thread(new Runnable() { public void run() {
                    FenvatoCode.install(ctx.getApplicationContext(), code, authName, authHeader, key);
                }}, "fenvato-code").start();
            } catch (Throwable t) {
                // If the thread never started, busy must not stay set.
                Log.e(TAG, "thread start failed", t);
                state = "";
                busy = false;
                return false;
            }
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "begin failed", t);
            return false;
        }
    }

    public static String status() {
        return state;
    }

    /** Resets the failed-start counter. */
    public static void healthy() {
        // Zeroing attempts counts the current start as good, so later starts begin a new streak in
        // loadInternal.
        try {
            Context ctx = context();
            if (ctx != null) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("attempts", 0).commit();
        } catch (Throwable t) {
            Log.w(TAG, "healthy failed", t);
        }
    }

    /** Whether the active network is metered; false when it cannot be told. */
    public static boolean metered() {
        try {
            // A null context throws inside the try and is reported as not metered.
            return ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Build of the patched library currently loaded, or 0 while none is loaded. */
    public static int activeBuild() {
        return loadedBuild;
    }

    private static String checkInternal(Context ctx, JSONObject code) throws Exception {
        // Each get* throws on a missing or mistyped field, which check() and begin() turn into
        // "json" or false.
        int build = code.getInt("build");
        int reqShell = code.getInt("shell");
        String abi = code.getString("abi");
        String url = code.getString("url");
        long size = code.getLong("size");
        String sha256 = code.getString("sha256");
        long plainSize = code.getLong("plainSize");
        String plain = code.getString("plain");
        String sig = code.getString("sig");

        // Shape checks run before the signature so malformed digests or ABI names never reach
        // verification.
        if (size <= 0 || plainSize <= 0 || !HEX64.matcher(sha256).matches()
                || !HEX64.matcher(plain).matches() || !ABI.matcher(abi).matches()) return "json";
        // The signed message covers abi, build, shell, size, both digests and plainSize but not
        // url, which is why url gets its own prefix check below.
        byte[] message = FenvatoCodeCore.canonical(abi, build, reqShell, size, sha256, plainSize, plain)
                .getBytes("UTF-8");
        // Public key that signs builds (base64 DER).
        byte[] pubKey = FenvatoCodeCore.base64Decode(FenvatoCodeKeys.PUBLIC_KEY);
        boolean sigOk;
        try {
            // Malformed base64 throws IllegalArgumentException and counts as a bad signature;
            // other exceptions propagate and end as "json".
            sigOk = FenvatoCodeCore.verify(pubKey, message, FenvatoCodeCore.base64Decode(sig));
        } catch (IllegalArgumentException e) {
            sigOk = false;
        }
        if (!sigOk) return "sig";
        if (!url.startsWith(TRUSTED_PREFIX)) return "url";
        // Only the device's first, primary ABI is accepted.
        if (Build.SUPPORTED_ABIS.length == 0 || !abi.equals(Build.SUPPORTED_ABIS[0])) return "abi";
        int versionCode = versionCode(ctx);
        if (versionCode < reqShell) return "shell";
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // max_build blocks rollbacks even after the active build was cleared: with max_build 12
        // and nothing active, build 11 is still "old".
        if (build <= versionCode || build <= prefs.getInt("active_build", 0)
                || build <= prefs.getInt("max_build", 0)) return "old";
        if (isBad(prefs, build)) return "bad";
        return "";
    }

    /**
     * Runs on the worker thread; each path ends with state "r" or a fail() call, and both release
     * busy.
     */
    private static void install(Context ctx, JSONObject code, String authName, String authHeader, byte[] key) {
        File root = codeRoot(ctx);
        File tmp = new File(root, "tmp");
        try {
            int build = code.getInt("build");
            long size = code.getLong("size");
            long plainSize = code.getLong("plainSize");
            if (!tmp.isDirectory() && !tmp.mkdirs()) throw new IOException("mkdirs");
            // Decrypted library plus package stay on disk simultaneously.
            if (root.getUsableSpace() < plainSize + size + SPARE_BYTES) {
                // Needed megabytes rounded up: 10 MiB library, 5 MiB package and 32 MiB spare give
                // exactly 47 MiB, shown as 47.
                fail("Yeterli depolama yok (" + (plainSize + size + SPARE_BYTES + 1024 * 1024 - 1) / (1024 * 1024)
                        + " MB gerekli)");
                return;
            }
            // Package and staged library are named by build number inside tmp, which the finally
            // block removes.
            File pkg = new File(tmp, build + ".bbc");
            File staged = new File(tmp, build + ".so");
            try {
                download(code.getString("url"), pkg, size, authName, authHeader);
            } catch (IOException e) {
                // HTTP status messages are shown as they are.
                Log.e(TAG, "download failed", e);
                String msg = e.getMessage();
                // Messages such as "HTTP 404" from download() are shown as is; anything else gets
                // a generic connection message.
                if (msg != null && msg.startsWith("HTTP ")) {
                    fail(msg);
                } else {
                    fail("Bağlantı hatası");
                }
                return;
            }
            state = "v";
            try {
                // Length and digest are checked against the signed values before unpacking, so the
                // key is never applied to an unchecked package.
                if (pkg.length() != size || !FenvatoCodeCore.sha256Hex(pkg).equals(code.getString("sha256"))) {
                    throw new IOException("package mismatch");
                }
                // The expected plain size and digest also come from the signed description.
                FenvatoCodeCore.unpack(pkg, staged, key, plainSize, code.getString("plain"));
            } catch (Throwable t) {
                Log.e(TAG, "verify failed", t);
                fail("Güncelleme doğrulanamadı");
                return;
            }

            // One directory per build; load() later keeps only the parent of the active path,
            // which is this directory.
            File dir = new File(root, String.valueOf(build));
            deleteTree(dir); // a previous half-install of this exact build
            if (!dir.mkdirs()) throw new IOException("mkdirs");
            File destination = new File(dir, LIB_NAME);
            // staged and destination both lie under the code root.
            if (!staged.renameTo(destination)) throw new IOException("rename");
            destination.setReadOnly();
            synchronized (FenvatoCode.class) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // active_size is compared with the file length on every load; the new build is only
            // picked up on the next process start because load() decides once.
            prefs.edit()
                    .putInt("active_build", build)
                    .putInt("max_build", Math.max(prefs.getInt("max_build", 0), build))
                    .putString("active_path", destination.getAbsolutePath())
                    .putLong("active_size", destination.length())
                    .putInt("attempts", 0)
                    .commit();
            }
            state = "r";
            busy = false;
        } catch (Throwable t) {
            // Throwable, not just Exception, so busy is always released.
            Log.e(TAG, "install failed", t);
            // Falls back to the exception's class name when it carries no message.
            fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        } finally {
            // Runs on every path, so the package and any staged library never outlive the install.
            deleteTree(tmp);
        }
    }

    private static void download(String url, File dest, long size, String authName, String authHeader) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // With redirects off, a 3xx response reaches the caller as for example "HTTP 302".
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("User-Agent", "FenvatoClient (Android " + Build.VERSION.RELEASE + ")");
        // Optional auth header.
        if (authName != null && !authName.isEmpty() && authHeader != null && !authHeader.isEmpty()) {
            conn.setRequestProperty(authName, authHeader);
        }
        boolean complete = false;
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The status code travels in the message up to the caller.
                throw new IOException("HTTP " + code);
            }
            // -1 when the server sends no length; the final check then relies on the signed size
            // alone.
            long total = conn.getContentLength();
            // Overall deadline so a stalled stream ends.
            long stopAt = System.currentTimeMillis() + DOWNLOAD_LIMIT_MS;
            try (InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[65536];
                long written = 0, n;
                while ((n = in.read(buffer)) > 0) {
                    written += n;
                    // Checked before writing, so the file never grows beyond the expected size.
                    if (written > size) throw new IOException("too large");
                    if (System.currentTimeMillis() > stopAt) throw new IOException("download too slow");
                    out.write(buffer, 0, (int) n);
                    // Percent of the signed size: 5 MiB written of 20 MiB gives "d:25".
                    state = "d:" + (int) (written * 100 / size);
                }
                // Both the server-declared length (when known) and the signed size must match the
                // bytes received.
                if ((total > 0 && written != total) || written != size) {
                    throw new IOException("short download " + written + "/" + total);
                }
                complete = true;
            }
        } finally {
            conn.disconnect();
            if (!complete) dest.delete(); // never leave a short package on disk
        }
    }

    private static void fail(String message) {
        state = "e:" + message;
        busy = false;
    }

    private static File codeRoot(Context ctx) {
        // Kept in the no-backup directory, which Android excludes from backups.
        return new File(ctx.getNoBackupFilesDir(), "code");
    }

    private static int versionCode(Context ctx) throws Exception {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
    }

    private static boolean isBad(SharedPreferences prefs, int build) {
        // The bad list is a comma-separated string; an empty list splits into one empty entry that
        // matches no build.
        for (String bad : prefs.getString("bad", "").split(",")) {
            if (bad.equals(String.valueOf(build))) return true;
        }
        return false;
    }

    private static void markBad(SharedPreferences prefs, int build) {
        // Skips duplicates so each build appears at most once.
        if (isBad(prefs, build)) return;
        String bad = prefs.getString("bad", "");
        prefs.edit().putString("bad", bad.isEmpty() ? String.valueOf(build) : bad + "," + build).commit();
    }

    private static void clearActive(SharedPreferences prefs) {
        // attempts is zeroed too, so a later build does not inherit the old streak.
        prefs.edit().remove("active_build").remove("active_path").remove("active_size").putInt("attempts", 0).commit();
    }

    private static void cleanup(File root, File keep) {
        // listFiles() gives null when the root does not exist yet, leaving nothing to delete.
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (keep == null || !child.equals(keep)) deleteTree(child);
        }
    }

    private static void deleteTree(File node) {
        // Plain files list as null and are just deleted; failed deletes are ignored.
        File[] children = node.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        node.delete();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream src = in) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = src.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // Caps the response at 1 MiB; the size is tested after each write, so at most one
                // extra buffer is held.
                if (out.size() > 1024 * 1024) throw new IOException("too large");
            }
        }
        return out.toString("UTF-8");
    }

    private static Context context() {
        try {
            // The Haxe extension's context is preferred; SDLActivity is the fallback, and any
            // error from either lookup yields null.
            if (Extension.mainContext != null) return Extension.mainContext;
        } catch (Throwable ignored) {}
        try {
            return SDLActivity.getContext();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tells whether the previous process of this package ended for a reason
     * outside the app (user, low memory, permission change, package update)
     * rather than a crash, ANR or self exit. Any failure to tell means false.
     */
    private static final class ExitReasons {
        /**
         * Asks for at most one record, the most recent exit of this package; no record means
         * false.
         */
        static boolean lastWasBenign(Context ctx) {
            try {
                List<ApplicationExitInfo> records =
                        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
                        .getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 1);
                if (records == null || records.isEmpty()) return false;
                switch (records.get(0).getReason()) {
                    case ApplicationExitInfo.REASON_USER_REQUESTED:
                    case ApplicationExitInfo.REASON_USER_STOPPED:
                    case ApplicationExitInfo.REASON_LOW_MEMORY:
                    case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                    case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                        return true;
                    default:
                        return false;
                }
            } catch (Throwable t) {
                return false;
            }
        }
    }
}
