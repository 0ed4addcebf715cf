/*
 * Unit tests of AESEncryptor. The first round-trips empty, ASCII and non-ASCII texts under two
 * seeds, then expects decrypt to throw under other seeds and on text that was never encrypted. The
 * second checks that password ciphers still decrypt after the seed changes but fail under another
 * index.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AESEncryptorTest {

	@Test
	public void roundTripAndWrongSeedThrows() throws Exception {
		for (String seed : new String[] { "", "a1b2c3" }) {
			AESEncryptor.setSeed(seed);
			assertEquals(seed, AESEncryptor.getSeed());
			for (String p : new String[] { "", "PasswordHome", "it's \u00e9\u4e2d" }) {
				String c = AESEncryptor.encrypt(p);
				// No ciphertext may contain a single quote, even when the plain text holds one.
				assertFalse(c.contains("'"));
				assertEquals(p, AESEncryptor.decrypt(c));
			}
		}
		String c = AESEncryptor.encrypt("PasswordHome");
		// After this loop the seed stays "other299", so the two checks below run under that seed.
		for (int i = 0; i < 300; i++) {
			AESEncryptor.setSeed("other" + i);
			assertThrows(c);
		}
		assertThrows("");
		assertThrows("PasswordHome");
	}

	@Test
	public void passwordKeysIgnoreSeed() throws Exception {
		AESEncryptor.setSeed("first");
		String c0 = AESEncryptor.passwordEncrypt("1-5-9", 0);
		String c1 = AESEncryptor.passwordEncrypt("secret", 1);
		AESEncryptor.setSeed("second");
		assertEquals("1-5-9", AESEncryptor.passwordDecrypt(c0, 0));
		assertEquals("secret", AESEncryptor.passwordDecrypt(c1, 1));
		try {
			AESEncryptor.passwordDecrypt(c1, 0);
			fail("index 0 decrypted an index 1 cipher");
		} catch (Exception expected) {
		}
	}

	/**
	 * Any Exception counts as a rejection; fail throws AssertionError, which is not an Exception,
	 * so it escapes the catch and fails the test.
	 */
	private static void assertThrows(String enc) {
		try {
			AESEncryptor.decrypt(enc);
			fail("decrypt accepted " + enc);
		} catch (Exception expected) {
		}
	}
}
