package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.File;

/**
 * Stand-in for SDL's activity (not on any registry here). When created it does what SDL does
 * before its native main starts: it loads the libraries and takes the main shared object. No
 * native code is run; the object taken is kept in mainSharedObject.
 */
public class SDLActivity extends Activity {
	private static SDLActivity singleton;
	/** The main shared object that the last created activity would run. */
	public static String mainSharedObject;

	public static Context getContext() {
		return singleton;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		singleton = this;
		loadLibraries();
		// SDL's onCreate also builds its surface and layout; not here.
		mainSharedObject = getMainSharedObject();
	}

	/** SDL loads the engine's libraries here; the stand-in has none to load. */
	public void loadLibraries() {
	}

	/** The shell's own libApplicationMain.so in the app's native library dir. */
	protected String getMainSharedObject() {
		// SDL takes this name from getLibraries(); here it is fixed.
		return new File(getApplicationInfo().nativeLibraryDir, "libApplicationMain.so").getPath();
	}
}
