package com.fenvato.client;

import org.haxe.lime.GameActivity;

/**
 * Inherits all behaviour from GameActivity, except that FenvatoCode decides before SDL loads its
 * libraries whether an installed patch is loaded, and SDL then runs that patch's
 * libApplicationMain instead of the shell's own.
 */
public class MainActivity extends GameActivity {
	@Override
	public void loadLibraries() {
		FenvatoCode.load(this);
		super.loadLibraries();
	}

	@Override
	protected String getMainSharedObject() {
		return FenvatoCode.mainObject(super.getMainSharedObject());
	}
}
