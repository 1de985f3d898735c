/*
 * Verifies and unpacks a signed, encrypted code package. canonical builds the exact text that a
 * signature covers, and verify checks a SHA256withECDSA signature over those bytes with an
 * X.509-encoded EC public key. base64Decode and hexDecode turn text forms of keys, signatures and
 * keys into bytes. sha256Hex hashes a whole file. unpack reads a magic-plus-IV header, decrypts
 * AES-CTR, gunzips and writes the plain file, checking its size and lower-case SHA-256 hex, and
 * deletes the output if anything fails.
 */
package com.fenvato.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FenvatoCodeCore {
	/**
	 * Four bytes every package file must start with; unpack compares header bytes 0 to 3 against
	 * them.
	 */
	private static final byte[] MAGIC = {66, 66, 67, 49};
	/**
	 * Lower-case digits, so a hash string compared against hex output must be lower-case too.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private FenvatoCodeCore() {
	}

	/**
	 * Joins two fixed lines and the seven fields with newlines and no trailing newline, and
	 * numbers print in plain decimal, so build 12 becomes "12". The signature covers these exact
	 * bytes, so any change in field order or formatting breaks every existing signature.
	 */
	public static String canonical(String abi, int build, int shell, long size, String sha256, long plainSize,
			String plainSha256) {
		return "fenvato-code-v1\n"
				+ "com.fenvato.client\n"
				+ abi + "\n"
				+ build + "\n"
				+ shell + "\n"
				+ size + "\n"
				+ sha256 + "\n"
				+ plainSize + "\n"
				+ plainSha256;
	}

	/**
	 * Any malformed key, malformed signature encoding or mismatch gives false rather than an
	 * exception. The key must be X.509 SubjectPublicKeyInfo bytes and the signature in the DER
	 * form that Java's SHA256withECDSA expects.
	 */
	public static boolean verify(byte[] publicKey, byte[] canonical, byte[] signature) {
		try {
			PublicKey key = KeyFactory.getInstance("EC")
					.generatePublic(new X509EncodedKeySpec(publicKey));
			Signature verifier = Signature.getInstance("SHA256withECDSA");
			verifier.initVerify(key);
			verifier.update(canonical);
			return verifier.verify(signature);
		} catch (GeneralSecurityException ignored) {
			return false;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Decodes the standard alphabet with a lookup table rebuilt on each call. A character of 128
	 * or above, or one outside the alphabet, throws. Trailing bits that never fill a byte are
	 * dropped.
	 */
	public static byte[] base64Decode(String text) {
		int[] values = new int[128];
		Arrays.fill(values, -1);
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		for (int i = 0; i < alphabet.length(); ++i) {
			values[alphabet.charAt(i)] = i;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int value = 0;
		int bits = 0;
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// Padding and whitespace are skipped.
			if (c == '=' || c == '\n' || c == '\r' || c == ' ') {
				continue;
			}
			if (c >= values.length || values[c] < 0) {
				throw new IllegalArgumentException("bad base64");
			}
			// The int may overflow after many chars. This is harmless because only its low 12
			// bits are ever read back.
			value = (value << 6) | values[c];
			bits += 6;
			// Each char adds 6 bits. After the first char bits is 6, so nothing is written. After
			// the second char bits is 12, so bits 11 to 4 are written and 4 bits stay pending.
			if (bits >= 8) {
				bits -= 8;
				out.write((value >> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Character.digit accepts upper- and lower-case digits. An empty string gives an empty array,
	 * and null or an odd length throws.
	 */
	public static byte[] hexDecode(String text) {
		if (text == null || text.length() % 2 != 0) {
			throw new IllegalArgumentException("bad hex");
		}
		byte[] out = new byte[text.length() / 2];
		for (int i = 0; i < out.length; ++i) {
			int hi = Character.digit(text.charAt(i * 2), 16);
			int lo = Character.digit(text.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("bad hex");
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * Writes two chars per byte with the high nibble first, so 0xA5 becomes "a5".
	 */
	private static String hex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; ++i) {
			int v = bytes[i] & 0xff;
			out[i * 2] = HEX[v >>> 4];
			out[i * 2 + 1] = HEX[v & 15];
		}
		return new String(out);
	}

	/**
	 * Wraps a missing-algorithm error in IOException so callers handle a single exception type.
	 */
	private static MessageDigest sha256() throws IOException {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads in 64 KiB chunks and returns lower-case hex, the same form unpack compares against.
	 */
	public static String sha256Hex(File file) throws IOException {
		MessageDigest digest = sha256();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return hex(digest.digest());
	}

	/**
	 * The input must be 20 header bytes followed by the AES-CTR ciphertext of a gzip stream.
	 * expectedSha256 must be lower-case hex, or the final equals check fails.
	 */
	public static void unpack(File inFile, File outFile, byte[] key, long expectedSize, String expectedSha256)
			throws IOException {
		boolean ok = false;
		InputStream raw = new FileInputStream(inFile);
		try {
			// Header: 4-byte magic followed by a 16-byte AES-CTR IV.
			byte[] header = new byte[20];
			readFully(raw, header);
			for (int i = 0; i < MAGIC.length; ++i) {
				if (header[i] != MAGIC[i]) {
					throw new IOException("bad magic");
				}
			}
			byte[] iv = new byte[16];
			System.arraycopy(header, 4, iv, 0, iv.length);
			Cipher cipher;
			try {
				cipher = Cipher.getInstance("AES/CTR/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			// Decrypts and decompresses on the fly. GZIPInputStream reads the gzip header as it is
			// built and can throw here, which is why raw is still closed in the outer finally.
			InputStream in = new GZIPInputStream(new CipherInputStream(raw, cipher), 65536);
			FileOutputStream out = null;
			try {
				MessageDigest digest = sha256();
				out = new FileOutputStream(outFile);
				long total = 0;
				byte[] buffer = new byte[65536];
				int n;
				while ((n = in.read(buffer)) > 0) {
					total += n;
					// Checked before the chunk is written, so the file never grows past
					// expectedSize. With expectedSize 100 and two 64-byte chunks, total reaches
					// 128 and this throws before the second chunk is written.
					if (total > expectedSize) {
						throw new IOException("plain too large");
					}
					digest.update(buffer, 0, n);
					out.write(buffer, 0, n);
				}
				out.flush();
				// Forces the bytes to storage before the size and hash checks can let the method
				// return normally.
				out.getFD().sync();
				if (total != expectedSize) {
					throw new IOException("plain size mismatch");
				}
				if (!hex(digest.digest()).equals(expectedSha256)) {
					throw new IOException("plain hash mismatch");
				}
				// Set only after both checks pass. Any earlier exception leaves it false, so the
				// outer finally deletes the partial output.
				ok = true;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		} finally {
			try {
				raw.close();
			} finally {
				if (!ok) {
					outFile.delete();
				}
			}
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked. End of stream before the buffer fills
	 * throws "short package".
	 */
	private static void readFully(InputStream in, byte[] out) throws IOException {
		int at = 0;
		while (at < out.length) {
			int n = in.read(out, at, out.length - at);
			if (n < 0) {
				throw new IOException("short package");
			}
			at += n;
		}
	}
}
