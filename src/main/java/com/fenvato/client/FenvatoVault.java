package com.fenvato.client;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keystore-backed encryption for stored account data. Values are sealed with
 * an AES-GCM key that lives in AndroidKeyStore.
 *
 * Failures return "" instead of throwing. Below API 23 both calls return "".
 */
public final class FenvatoVault {
	private static final String ALIAS = "fenvato_accounts";
	private static final String PROVIDER = "AndroidKeyStore";
	private static final String TRANSFORM = "AES/GCM/NoPadding";
	private static final int IV_LEN = 12;
	private static final int TAG_BITS = 128;

	private FenvatoVault() {
	}

	private static SecretKey key() throws Exception {
		KeyStore ks = KeyStore.getInstance(PROVIDER);
		// AndroidKeyStore must be loaded before any alias lookup.
		ks.load(null);
		// The key is generated once under ALIAS and reused by both seal() and open().
		if (ks.containsAlias(ALIAS))
			return (SecretKey)ks.getKey(ALIAS, null);

		final KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
		gen.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setKeySize(256)
			.build());
		return gen.generateKey();
	}

	/**
	 * Encrypt plaintext. The blob is base64(iv | ciphertext+tag), self-contained
	 * so open() needs nothing but the key alias. Returns "" on any failure.
	 */
	public static String seal(String plaintext) {
		// Empty plaintext still gives a non-empty blob, whose open() returns "", the same as a
		// failure.
		if (plaintext == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return "";

		// On failure the alias is deleted and the second pass generates a new key; blobs sealed
		// under the old key then open as "".
		for (int i = 0; i < 2; i++) {
			try {
				final Cipher cipher = Cipher.getInstance(TRANSFORM);
				cipher.init(Cipher.ENCRYPT_MODE, key());
				byte[] iv = cipher.getIV();
				byte[] ct = cipher.doFinal(plaintext.getBytes("UTF-8"));
				// For 5 plaintext bytes: 12 IV + 5 ciphertext + 16 tag = 33 bytes.
				final byte[] out = new byte[iv.length + ct.length];
				System.arraycopy(iv, 0, out, 0, iv.length);
				System.arraycopy(ct, 0, out, iv.length, ct.length);
				return Base64.encodeToString(out, Base64.NO_WRAP);
			} catch (Throwable e) {
				//drop the key and retry with a freshly generated one
				try {
					KeyStore ks = KeyStore.getInstance(PROVIDER);
					ks.load(null);
					ks.deleteEntry(ALIAS);
				} catch (Throwable x) {
				}
			}
		}
		return "";
	}

	/**
	 * Decrypt a blob produced by seal(). Returns "" for empty input or any
	 * failure.
	 */
	public static String open(String blob) {
		if (blob == null || blob.length() == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return "";

		try {
			final byte[] in = Base64.decode(blob, Base64.NO_WRAP);
			// open() assumes the 12-byte IV seal() prepends; longer but still truncated blobs fail
			// in doFinal and return "".
			if (in.length <= IV_LEN)
				return "";

			final Cipher cipher = Cipher.getInstance(TRANSFORM);
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(in, 0, IV_LEN)));
			// A wrong key or altered blob fails tag verification and returns "".
			final byte[] pt = cipher.doFinal(in, IV_LEN, in.length - IV_LEN);
			return new String(pt, "UTF-8");
		} catch (Throwable e) {
			return "";
		}
	}
}
