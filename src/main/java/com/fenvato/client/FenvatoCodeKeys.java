/*
 * Holds a single package-private base64 constant, PUBLIC_KEY, visible only to classes in this
 * package.
 */
package com.fenvato.client;

final class FenvatoCodeKeys {
	static final String PUBLIC_KEY =
			"MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE"
					+ "7BfsXBXArOYb7gHuPlR4PuTMRHsrS6kJGRQzICh9Eh+4EPQkMP4CBydRrwxPjFsG"
					+ "f4Rktspp7antRlx1n4Y9vQ==";

	private FenvatoCodeKeys() {
	}
}
