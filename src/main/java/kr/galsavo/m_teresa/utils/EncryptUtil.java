/*
 * Encrypts a whole input stream with AES in CBC mode under a key derived from a password, and
 * computes hash strings for passwords and for document streams. No state is shared between calls
 * besides fixed constants.
 */
package kr.galsavo.m_teresa.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
	private static final String TAG = EncryptUtil.class.getName();
    /**
     * Output is padded up to the next 16-byte block, so 20 plain bytes become 32 and 32 become 48.
     */
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    /**
     * Every call uses this same initialization vector.
     */
    private static final byte[] ivBytes = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

	public static void encryptWithPassword(byte[] password, String alg, InputStream in, OutputStream out)
	        throws GeneralSecurityException, IOException {
        // SHA-256 yields 32 bytes, so the key is AES-256 whatever the password length.
        MessageDigest digest  = MessageDigest.getInstance("SHA-256");
        byte[] bytes = password;
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();

        new PBEKeySpec((new String(password)).toCharArray());
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        // The whole input is read into memory before encryption. Neither stream is closed here.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        byte[] message = buffer.toByteArray();
        try {
            Cipher cipher = Cipher.getInstance(AES_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));
            byte[] encryption = cipher.doFinal(message);
            out.write(encryption, 0, encryption.length);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException ", e);
            throw new GeneralSecurityException(e);
        }
	}

	public static void encryptWithPreSharedKey(byte[] key, String alg, InputStream in, OutputStream out)
            throws NoSuchAlgorithmException, IOException {

    }

	public static void encryptWithCertificate(byte[] cert, String alg, InputStream in, OutputStream out)
	        throws NoSuchAlgorithmException, IOException {

	}

	//File Decrypt
	public static void decryptWithPassword(byte[] password, String alg, InputStream in, OutputStream out)
	        throws NoSuchAlgorithmException, IOException {

	}

	public static void decryptWithPreSharedKey(byte[] key, String alg, InputStream in, OutputStream out)
            throws NoSuchAlgorithmException, IOException {

    }

	public static void decryptWithCertificate(byte[] cert, String alg, InputStream in, OutputStream out)
	        throws NoSuchAlgorithmException, IOException {

	}

	public static String generatePasswordHash(String password) {
		try {
			// The encoded bytes of AESCrypt.generateKey are decoded with the platform charset. If
			// either checked exception is thrown, the literal "hash error" is returned instead.
			return new String((AESCrypt.generateKey(password)).getEncoded());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return "hash error";
	}

	public static String generateDocumentHash(FileInputStream in) {
		byte[] fileHash;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] buf = new byte[1024];
			int n = in.read(buf);

			// read returns -1 at end of stream, which ends the loop. The caller keeps ownership of
			// the stream, which is not closed here.
			while(n > 0){
				md.update(buf, 0, n);
				n = in.read(buf);
			}

			fileHash = md.digest();
			return AESCrypt.bytesToHex(fileHash);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Returns an empty string when the digest algorithm is unavailable or a read fails.
		return "";
	}
}
