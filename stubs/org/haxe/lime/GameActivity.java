package org.haxe.lime;

import android.os.Bundle;

import org.haxe.extension.Extension;
import org.libsdl.app.SDLActivity;

/**
 * Stand-in for Lime's activity (the game engine is not on any registry here): when created it
 * hands itself to the extensions as their context, as Lime does.
 */
public class GameActivity extends SDLActivity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Lime also sets the other Extension statics here.
		Extension.mainContext = this;
	}
}
