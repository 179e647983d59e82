/*
 * Turns text into its SHA-512 hex digest; the account pages use it for the salted password sent to
 * the sync server.
 */
package de.telnedor.besorger;

import java.security.MessageDigest;

public class EncryptPassword {

	/** The SHA-512 hash of the UTF-8 text, as 128 lower-case hex digits. */
	public static String SHA512(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-512").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : hash)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
