/*
 * Everything here is static and shared across tests in one JVM: reset() replaces the HttpServer
 * and clears statics, serve() mounts handlers, launch() and newProcess() imitate app starts,
 * statuses() samples a worker's progress, and pack(), library() and recordPatch() build patch
 * inputs and on-disk state. The https routing is installed only once per JVM and follows the
 * current server through a system property.
 */
package com.fenvato.client;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.haxe.extension.Extension;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;

/**
 * What the tests share: a local server that the code's https hosts are routed to, a new process's
 * statics, and the packages and libraries that the patch jobs take.
 */
final class TestSupport {
	private static HttpServer server;

	private TestSupport() {
	}

	/** Serves path on 127.0.0.1, where every https URL of the code is routed; nothing leaves this machine. */
	static void serve(String path, HttpHandler handler) throws IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port; the cached pool lets several requests, each
			// possibly sleeping in respond(), run at once.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		// Updated on every call because reset() starts a new server on a new port.
		System.setProperty("fenvato.test.port", String.valueOf(server.getAddress().getPort()));
		// The factory can be set once per JVM, so it reads the port of the server in use each time.
		if (System.getProperty("fenvato.test.routed") == null) {
			System.setProperty("fenvato.test.routed", "true");
			// Only https is routed; null for other protocols keeps the JDK's handlers, so the
			// inner http URL does not loop back here, and getFile() keeps path and query.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return new URL("http", "127.0.0.1", Integer.getInteger("fenvato.test.port"), u.getFile()).openConnection();
				}
			});
		}
		try {
			// removeContext throws IllegalArgumentException when nothing is mounted at path, so
			// serving a path again replaces its handler, and a null handler only clears it.
			server.removeContext(path);
		} catch (IllegalArgumentException ignored) {
		}
		if (handler != null) {
			server.createContext(path, handler);
		}
	}

	/** Sends body with its length, pausing halfway so that a download is seen in progress. */
	static HttpHandler respond(int status, byte[] body) {
		return exchange -> {
			// For HttpServer a length of -1 means no body and 0 would mean chunked. A 1001-byte
			// body goes out as 500 bytes, a 200 ms pause, then 501.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, body.length / 2);
				out.flush();
				Thread.sleep(200);
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		};
	}

	/** Before each test: a new server with nothing served, and a new process. */
	static void reset() throws Exception {
		if (server != null) server.stop(0);
		server = null;
		serve("/", null);
		newProcess();
	}

	/** Clears the statics of the project and the stand-ins, as a new process starts. */
	static void newProcess() throws Exception {
		for (Class<?> c : new Class<?>[] {FenvatoCode.class, FenvatoUpdate.class, Extension.class, SDLActivity.class,
				FirebaseMessaging.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				Class<?> t = f.getType();
				// Final statics are kept; otherwise a boolean becomes false, an int 0, a field
				// named state "", anything else null.
				f.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0)
						: f.getName().equals("state") ? "" : null);
			}
		}
	}

	/** Starts the app as Android does. */
	static Activity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static Thread thread(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name)) return t;
		}
		return null;
	}

	/** Each status that worker reports in turn, sampled until it ends, and the last one. */
	static List<String> statuses(Thread worker, Supplier<String> status) {
		List<String> seen = new ArrayList<>();
		// The loop takes at least one sample, so seen is never empty below, and keeps only
		// changes: samples d:0, d:0, d:50, v give [d:0, d:50, v].
		do {
			String s = status.get();
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) seen.add(s);
		} while (worker != null && worker.isAlive());
		// Read once more after the worker ends, since the final status, such as "r" after "v", may
		// be set just as it finishes.
		String last = status.get();
		if (!seen.get(seen.size() - 1).equals(last)) seen.add(last);
		return seen;
	}

	static void await(String threadName) throws InterruptedException {
		Thread t = thread(threadName);
		// Waits at most 20 s; a thread not found has already ended or never started.
		if (t != null) t.join(20000);
	}

	/** A package as FenvatoCodeCore.unpack reads it: magic, IV, AES-CTR over gzip. */
	static byte[] pack(byte[] plain, byte[] key) throws Exception {
		// Bytes 0 to 3 are "BBC1", 4 to 19 the IV, then the AES-CTR stream of the gzip data; CTR
		// adds no padding, so 1000 gzip bytes make a 1020-byte package.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(plain);
		}
		byte[] iv = random(16);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		ByteArrayOutputStream pkg = new ByteArrayOutputStream();
		pkg.write("BBC1".getBytes("US-ASCII"));
		pkg.write(iv);
		pkg.write(cipher.doFinal(gz.toByteArray()));
		return pkg.toByteArray();
	}

	static byte[] random(int size) {
		byte[] bytes = new byte[size];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

	static String sha256(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** A shared library that System.load accepts, built with gcc. */
	static byte[] library() throws Exception {
		File dir = Files.createTempDirectory("fenvato-lib").toFile();
		File source = new File(dir, "patch.c");
		File lib = new File(dir, "patch.so");
		Files.write(source.toPath(), "int fenvato_patch(void) { return 1; }\n".getBytes("US-ASCII"));
		// Needs gcc on PATH and builds for the host, since System.load under Robolectric loads
		// into the test JVM.
		Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-Wl,-z,noexecstack", "-o", lib.getPath(), source.getPath()).inheritIO().start();
		if (gcc.waitFor() != 0) throw new IOException("gcc failed");
		return Files.readAllBytes(lib.toPath());
	}

	/** Records build as the active patch with lib at its path, as FenvatoCode's install does. */
	static File recordPatch(Context ctx, int build, byte[] lib) throws IOException {
		File path = new File(ctx.getNoBackupFilesDir(), "code/" + build + "/libApplicationMain.so");
		path.getParentFile().mkdirs();
		Files.write(path.toPath(), lib);
		// active_size is the written file's length; commit() writes synchronously so that the next
		// launch reads these values.
		ctx.getSharedPreferences("fenvato_code", Context.MODE_PRIVATE).edit()
				.putInt("active_build", build)
				.putInt("max_build", build)
				.putString("active_path", path.getAbsolutePath())
				.putLong("active_size", path.length())
				.putInt("attempts", 0)
				.commit();
		return path;
	}
}
