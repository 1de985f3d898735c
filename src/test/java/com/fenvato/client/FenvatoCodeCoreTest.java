/*
 * Plain JUnit tests, without Robolectric, of FenvatoCodeCore's helpers: base64 and hex decoding,
 * the canonical text a build signature covers and its ECDSA check, and unpack, which turns a
 * package made by TestSupport.pack into a library file. For each kind of damage, unpack must throw
 * IOException with an exact message and leave no output file.
 */
package com.fenvato.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FenvatoCodeCoreTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void decodesBase64AndHex() {
		assertArrayEquals(new byte[] {0x4d, 0x61}, FenvatoCodeCore.base64Decode("TWE="));
		// The space and the CR LF pair inside the text are skipped, so wrapped base64 decodes to
		// the same four bytes.
		assertArrayEquals(new byte[] {0x4d, 0x61, 0x6e, 0x4d}, FenvatoCodeCore.base64Decode("TW Fu\r\nTQ=="));
		// The embedded key is a P-256 SubjectPublicKeyInfo: 91 bytes.
		assertEquals(91, FenvatoCodeCore.base64Decode(FenvatoCodeKeys.PUBLIC_KEY).length);
		assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, FenvatoCodeCore.hexDecode("0aFF"));
		// '*' is outside the base64 alphabet and 'é' is not ASCII; both must throw instead of
		// being skipped like whitespace.
		for (String bad : new String[] {"TW*=", "TWé="}) {
			try {
				FenvatoCodeCore.base64Decode(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		for (String bad : new String[] {null, "0g"}) {
			try {
				FenvatoCodeCore.hexDecode(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void verifiesOnlyTheSignedCanonicalText() throws Exception {
		// The expected string pins the order: a fixed header line, the package name, then the
		// arguments as given, joined by '\n' with no trailing newline.
		String text = FenvatoCodeCore.canonical("armeabi-v7a", 5, 1, 10, "aa", 20, "bb");
		assertEquals("fenvato-code-v1\ncom.fenvato.client\narmeabi-v7a\n5\n1\n10\naa\n20\nbb", text);
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(256);
		KeyPair pair = gen.generateKeyPair();
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(pair.getPrivate());
		signer.update(text.getBytes("UTF-8"));
		byte[] sig = signer.sign();
		byte[] key = pair.getPublic().getEncoded();

		assertTrue(FenvatoCodeCore.verify(key, text.getBytes("UTF-8"), sig));
		// One trailing space changes the signed bytes; a malformed key or signature gives false
		// rather than an exception.
		assertFalse(FenvatoCodeCore.verify(key, (text + " ").getBytes("UTF-8"), sig));
		assertFalse(FenvatoCodeCore.verify(new byte[] {1, 2, 3}, text.getBytes("UTF-8"), sig));
		assertFalse(FenvatoCodeCore.verify(key, text.getBytes("UTF-8"), new byte[] {1, 2, 3}));
	}

	@Test
	public void unpackRefusesBadMagicSizeAndHash() throws Exception {
		byte[] key = TestSupport.random(32);
		byte[] plain = TestSupport.random(5000);
		byte[] pkg = TestSupport.pack(plain, key);
		String sha = TestSupport.sha256(plain);
		File out = new File(dir.getRoot(), "out.so");

		byte[] badMagic = pkg.clone();
		badMagic[0] = 'X';
		assertRefused(badMagic, out, key, plain.length, sha, "bad magic");
		assertRefused(Arrays.copyOf(pkg, 10), out, key, plain.length, sha, "short package");
		// Expecting one byte less than the real size gives "plain too large", and one byte more
		// gives "plain size mismatch", so too much and too little output are told apart.
		assertRefused(pkg, out, key, plain.length - 1, sha, "plain too large");
		assertRefused(pkg, out, key, plain.length + 1, sha, "plain size mismatch");
		assertRefused(pkg, out, key, plain.length, TestSupport.sha256(new byte[0]), "plain hash mismatch");

		FenvatoCodeCore.unpack(write(pkg), out, key, plain.length, sha);
		assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
	}

	private void assertRefused(byte[] pkg, File out, byte[] key, long size, String sha, String message) throws Exception {
		try {
			FenvatoCodeCore.unpack(write(pkg), out, key, size, sha);
			fail(message);
		} catch (IOException e) {
			assertEquals(message, e.getMessage());
		}
		// Every case reuses the same out file, so a leftover from any refused unpack fails here.
		assertFalse(out.exists());
	}

	private File write(byte[] bytes) throws IOException {
		File f = dir.newFile();
		Files.write(f.toPath(), bytes);
		return f;
	}
}
