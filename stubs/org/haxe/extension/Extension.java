package org.haxe.extension;

import android.content.Context;

/**
 * Stand-in for Lime's extension base (the game engine is not on any registry here): only the
 * context that Lime's GameActivity sets when it is created.
 */
public class Extension {
	/**
	 * Lime's Extension also holds mainActivity, mainView and lifecycle hooks; this stub has none.
	 */
	public static Context mainContext;
}
