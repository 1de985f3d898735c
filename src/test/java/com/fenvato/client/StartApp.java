/*
 * Prints, rather than asserts, what a start of MainActivity decides: whether FenvatoCode.load
 * finds a patch, the main shared object SDLActivity will load, the active patch build and the
 * installed build. It skips TestSupport.reset(), so run alone it sees a fresh app, and it
 * registers the keystore provider before launch.
 */
package com.fenvato.client;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import keystore.AndroidKeyStoreProvider;

/**
 * Starts the app under Robolectric, as Android would, and prints what the shell decided at start.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AndroidKeyStoreProvider.register();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("patch loaded: " + FenvatoCode.load(activity));
		System.out.println("main shared object: " + SDLActivity.mainSharedObject);
		System.out.println("active patch build: " + FenvatoCode.activeBuild());
		System.out.println("installed build: " + FenvatoUpdate.installedBuild());
	}
}
