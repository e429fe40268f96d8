/*
 * Two static helpers meant to be chained as toHex(digest(bytes)), which turns a 20-byte SHA-1 hash
 * into 40 hex characters.
 */
package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 摘要与十六进制编码，供 SHA1-sess 摘要登录使用
 */
public class CryptoUtil {

	public static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower-case hex, two characters per byte.
	 */
	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask undoes sign extension, so byte 0xAB gives "ab".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
