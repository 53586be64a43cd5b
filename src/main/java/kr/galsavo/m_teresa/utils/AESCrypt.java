/*
 * Turns a password into a 32-byte AES key, the SHA-256 digest of its UTF-8 bytes, and writes byte
 * arrays as hex text with two digits per byte taken from FileUtil.hexDigit.
 */
package kr.galsavo.m_teresa.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

public class AESCrypt {

	/** SHA-256 of the password bytes as an AES key, as EncryptUtil.encryptWithPassword derives it. */
	public static SecretKeySpec generateKey(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] bytes = password.getBytes("UTF-8");
		digest.update(bytes, 0, bytes.length);
		byte[] key = digest.digest();
		return new SecretKeySpec(key, "AES");
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask removes the sign bits a shifted negative byte keeps: 0xA3 is -93, -93 >> 4
			// is -6, and -6 & 0x0f gives index 10; the low nibble gives 3.
			sb.append(FileUtil.hexDigit[(b >> 4) & 0x0f]);
			sb.append(FileUtil.hexDigit[b & 0x0f]);
		}
		return sb.toString();
	}
}
