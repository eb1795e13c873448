package com.vellevan.collectlibrary.helpers;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Symmetric encryption of the values (and key names) in the user's UserData table. The result is
 * deterministic, the same text and key always give the same cipher text, because encrypted key
 * names are used to look rows up.
 */
public class EncryptionHelper {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/**
	 * Encrypts clearText with an AES key derived from the given key text; returns Base64 text.
	 */
	public static String encrypt(String key, String clearText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
		byte[] encrypted = cipher.doFinal(clearText.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/**
	 * Reverses encrypt(). Throws when cipherText was not made by encrypt() with the same key.
	 */
	public static String decrypt(String key, String cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
		byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
		return new String(decrypted, "UTF-8");
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(hash, "AES");
	}
}
