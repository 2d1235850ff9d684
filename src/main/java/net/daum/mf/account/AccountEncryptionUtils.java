/*
 * Encrypts and decrypts strings with AES under a key derived from a device-based master key
 * string, carrying ciphertext as lowercase hex. Encryption uses the Android ID key, while
 * decryption tries that key first, then the MAC address key, then the "null" key, so data
 * encrypted under any of the three can be read. Every failure is swallowed and reported as null.
 */
package net.daum.mf.account;

import android.content.Context;
import android.text.TextUtils;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AccountEncryptionUtils {
	/**
	 * Any exception, from key setup, cipher creation or doFinal, yields null, which
	 * getDecryptedData takes as the signal to try its next key.
	 */
	public static String decryptAes(String encryptedDataHex, String Key) {
		String decryptedString = null;

		try {
			byte[] raw = getRawKey(Key.getBytes());
			Key key = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);

			byte[] decrypted = cipher.doFinal(AccountEncryptKeyData.hexToByteArray(encryptedDataHex));
			decryptedString = new String(decrypted);

		} catch (Exception e) {
		}

		return decryptedString;
	}

	/**
	 * Returns null on any exception; otherwise two hex characters per ciphertext byte, so 16
	 * cipher bytes give a 32-character string.
	 */
	public static String encryptAes(String valueToEncrypt, String Key) {
		String encryptedStr = null;

		byte[] encrypted;
		try {
			byte[] raw = getRawKey(Key.getBytes());
			Key key = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			encrypted = cipher.doFinal(valueToEncrypt.getBytes());
			encryptedStr = AccountEncryptKeyData.byteArrayToHex(encrypted);
		} catch (Exception e) {
		}

		return encryptedStr;
	}

	public static String getDecryptedData(Context context, String encryptedDataHex) {
		// Null or empty input returns null before any key is derived.
		if (TextUtils.isEmpty(encryptedDataHex)) {
			return null;
		}

		// Stops at the first key whose decryption returns non-null; if all three fail the result
		// is null.
		String decryptedString = decryptAes(encryptedDataHex, AccountEncryptKeyData.getMasterKey2(context));
		if (decryptedString == null) {
			decryptedString = decryptAes(encryptedDataHex, AccountEncryptKeyData.getMasterKey(context));
			if (decryptedString == null) {
				decryptedString = decryptAes(encryptedDataHex, AccountEncryptKeyData.getNullMasterKey());
			}
		}

		return decryptedString;
	}

	public static String getEncryptedData(Context context, String valueToEncrypt) {
		if (TextUtils.isEmpty(valueToEncrypt)) {
			return null;
		}

		return encryptAes(valueToEncrypt, AccountEncryptKeyData.getMasterKey2(context));
	}

	/**
	 * Turns the key string's bytes into 128-bit AES key material; seeding the SHA1PRNG before its
	 * first use makes the same seed give the same key, which decryption relies on. If AES or
	 * SHA-256 is missing the key is empty, SecretKeySpec then throws, and the callers return null.
	 */
	private static byte[] getRawKey(byte[] seed) {
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			sr.setSeed(seed);
			kgen.init(128, sr);
			SecretKey skey = kgen.generateKey();
			byte[] raw = skey.getEncoded();

			return raw;
		} catch (NoSuchAlgorithmException e) {
			return new byte[0];
		} catch (NoSuchProviderException e) {
			// Newer platforms no longer have this provider: the key is then the seed's SHA-256, cut to 128 bits.
			try {
				return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
			} catch (NoSuchAlgorithmException e2) {
				return new byte[0];
			}
		}
	}

	private AccountEncryptionUtils() {
	}
}
