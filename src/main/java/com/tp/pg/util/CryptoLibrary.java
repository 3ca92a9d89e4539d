package com.tp.pg.util;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding under the 128-bit key that the merchant and the gateway share. A cipher
 * text is the Base64 of a random 16-byte IV followed by the encrypted bytes.
 */
public class CryptoLibrary {

	private static final byte[] KEY = { (byte) 0xfe, (byte) 0xf4, 0x17, (byte) 0x8d, 0x77, 0x19, 0x27, 0x2c,
			(byte) 0xd2, 0x0a, (byte) 0xc1, 0x3c, 0x50, 0x1d, 0x67, 0x36 };

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key = new SecretKeySpec(KEY, "AES");

	private final SecureRandom random = new SecureRandom();

	public CryptoLibrary() {
	}

	/**
	 * This returns the Base64 text of a fresh IV and the cipher text of the data.
	 */
	public String encrypt(byte[] data) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * This undoes encrypt, and throws when the text is not Base64, is too short to hold an IV or
	 * does not decrypt under the shared key.
	 */
	public byte[] decrypt(String data) throws Exception {
		byte[] in = Base64.getDecoder().decode(data);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
		return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
	}
}
