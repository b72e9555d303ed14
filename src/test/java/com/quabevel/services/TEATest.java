/*
 * Checks TEA's static encrypt and decrypt: a fixed ciphertext for the default key, the round trip,
 * and a different cipher after a key is set through the constructor. The key is shared by the
 * static methods, so the test that replaces it restores the default in finally.
 */
package com.quabevel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** TEA's job: text encrypted with the code's key and its 32 rounds, and decrypted back. */
public class TEATest {

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}

	@Test
	public void encryptGivesTeaBlocksAndDecryptGivesTheTextBack() throws Exception {
		byte[] cipher = TEA.encrypt("#0#1.2#24#x#");
		assertEquals("0a9e30332ddeefe2285578a6cfbd9875", hex(cipher)); // TEA, key "PLACEHOLDER_KEY_", little-endian words
		assertEquals("#0#1.2#24#x#", new String(TEA.decrypt(cipher), "UTF-8"));
	}

	@Test
	public void aUserKeyGivesItsOwnCipher() throws Exception {
		try {
			// Constructing TEA replaces the key the static methods use.
			new TEA("0123456789abcdef");
			byte[] cipher = TEA.encrypt("#0#1.2#24#x#");
			assertNotEquals("0a9e30332ddeefe2285578a6cfbd9875", hex(cipher));
			assertEquals("#0#1.2#24#x#", new String(TEA.decrypt(cipher), "UTF-8"));
		} finally {
			// Restores the default key so other tests get the expected cipher.
			new TEA("PLACEHOLDER_KEY_");
		}
	}

	@Test
	public void decryptDropsTheZeroPaddingOfAnyLength() throws Exception {
		// Texts of 1 to 17 bytes, one with a multi-byte UTF-8 character, pad to different amounts
		// within TEA's 8-byte blocks.
		for (String text : new String[] {"a", "hi", "hello", "hello world", "0123456789abcdef0", "Ünit 7 ok"})
			assertEquals(text, new String(TEA.decrypt(TEA.encrypt(text)), "UTF-8"));
	}
}
