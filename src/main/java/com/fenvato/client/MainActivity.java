package com.fenvato.client;

import org.haxe.lime.GameActivity;

/**
 * Inherits all behaviour from GameActivity unchanged.
 */
public class MainActivity extends GameActivity {
}
