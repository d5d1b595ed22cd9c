/*
 * Provides hashing and symmetric string encryption. getMD5 returns a 32-digit lowercase hex MD5,
 * and encrypt and decrypt convert between UTF-8 text and Base64 AES ciphertext, using a key cut
 * from the first 16 bytes of a string. Failures in encrypt and decrypt return an empty string
 * instead of throwing.
 */
package com.pelmemex.corelib;

import android.os.Build;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
	/**
	 * Hashes the input's bytes in the platform default charset, so non-ASCII text hashes the way
	 * that charset encodes it.
	 */
	public static String getMD5(String p_code) {
		try {
			// 获取MD5加密工具
			MessageDigest md = MessageDigest.getInstance("MD5");
			// 获取加密后的字节数组
			byte[] md5Bytes = md.digest(p_code.getBytes());
			// 将字节数组转为16进制字符串
			StringBuilder valueSb = new StringBuilder(new BigInteger(1, md5Bytes).toString(16)); // 1表示正数
			// MD5加密后的密文长度是32位，16进制
			while (valueSb.length() < 32) {
				// BigInteger drops leading zeros, so a digest starting with 0x0a gives 31 digits
				// and gets one '0' prepended.
				valueSb.insert(0, "0");
			}
			return valueSb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static String encrypt(String s, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			SecretKey secretKey = new SecretKeySpec(generateKey(key), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			byte[] encryptedData = cipher.doFinal(s.getBytes(StandardCharsets.UTF_8));
			// Both encoders write standard Base64 without line breaks, so the output is the same
			// on every API level.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? Base64.getEncoder().encodeToString(encryptedData)
					: android.util.Base64.encodeToString(encryptedData, android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	public static String decrypt(String s, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			SecretKey secretKey = new SecretKeySpec(generateKey(key), "AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);

			byte[] decryptedData = cipher.doFinal(
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							? Base64.getDecoder().decode(s)
							: android.util.Base64.decode(s, android.util.Base64.NO_WRAP)
			);
			return new String(decryptedData, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// An empty result means either a failure (bad Base64, a wrong key, bad padding) or an
			// empty plaintext.
			return "";
		}
	}

	private static byte[] generateKey(String key) {
		try {
			final int keyLength = 16; // AES-128
			byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
			byte[] finalKey = new byte[keyLength];
			// Keys longer than 16 bytes are cut, so a 20-character ASCII key uses only its first
			// 16. A shorter key makes arraycopy throw; the empty array returned then makes
			// SecretKeySpec throw, and encrypt or decrypt returns "".
			System.arraycopy(keyBytes, 0, finalKey, 0, keyLength);
			return finalKey;
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
