/*
 * Checks that CryptoLibrary round-trips bytes, also between separate instances, that the cipher
 * text does not show the plain text, and that decryption throws on text it did not produce.
 */
package com.tp.pg.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CryptoLibraryTest {

	@Test
	public void roundTripHidesTheTextAndThrowsOnOtherText() throws Exception {
		CryptoLibrary crypto = new CryptoLibrary();
		String request = "MERCHANT_ID=01|MERCHANT_TX_ID=12345|MERCHANT_TX_AMT=1.00";
		String reply = "NO RECORDS FOUND";
		String encrypted = crypto.encrypt(request.getBytes());

		assertArrayEquals(request.getBytes(), crypto.decrypt(encrypted));
		// A second instance decrypts what the first encrypted, which works because every instance
		// builds its key from the same static byte array.
		assertArrayEquals(reply.getBytes(), new CryptoLibrary().decrypt(crypto.encrypt(reply.getBytes())));
		assertFalse(encrypted.contains("MERCHANT"));
		// The two results differ because each encrypt call draws a fresh random 16-byte IV.
		assertNotEquals(encrypted, crypto.encrypt(request.getBytes()));
		// Spaces are not Base64, so decoding throws before any cipher work.
		assertThrows(Exception.class, () -> crypto.decrypt("not a cipher text"));
		// Four Base64 characters without padding decode to 3 bytes, too few to hold the 16-byte
		// IV, so decryption throws.
		assertThrows(Exception.class, () -> crypto.decrypt("QUJD"));
	}
}
