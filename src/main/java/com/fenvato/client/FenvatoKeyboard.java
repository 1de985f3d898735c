/*
 * Reports what fraction of the window height the on-screen keyboard covers. It finds the Activity
 * through the Haxe extension context, or else through SDL's context.
 */
package com.fenvato.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import org.haxe.extension.Extension;
import org.libsdl.app.SDLActivity;

public final class FenvatoKeyboard {
	private FenvatoKeyboard() {
	}

	/**
	 * Returns -1 when the value can't be known: no Activity, no layout yet, no insets, or any
	 * error. On API 30 and above it uses the IME inset's bottom; older versions use the gap below
	 * the visible frame. A height of 2000 with 800 covered gives 0.4.
	 */
	public static float coveredRatio() {
		try {
			Context ctx = context();
			if (!(ctx instanceof Activity)) return -1;
			View decor = ((Activity) ctx).getWindow().getDecorView();
			int h = decor.getHeight();
			if (h <= 0) return -1;
			int overlap;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowInsets ins = decor.getRootWindowInsets();
				if (ins == null) return -1;
				overlap = ins.getInsets(WindowInsets.Type.ime()).bottom;
			} else {
				Rect vis = new Rect();
				decor.getWindowVisibleDisplayFrame(vis);
				overlap = h - vis.bottom;
			}
			// Clamps a negative gap to 0 so the ratio never drops below zero.
			if (overlap < 0) overlap = 0;
			return (float) overlap / h;
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Each lookup sits in its own try so a failure falls through to the next one, and null comes
	 * back if both fail.
	 */
	private static Context context() {
		try {
			if (Extension.mainContext != null)
				return Extension.mainContext;
		} catch (Throwable ignored) {
		}
		try {
			return SDLActivity.getContext();
		} catch (Throwable ignored) {
		}
		return null;
	}
}
