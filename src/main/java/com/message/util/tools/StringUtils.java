package com.message.util.tools;

import java.security.SecureRandom;

/**
 * String helpers of the messaging code: hex digests, the parts of a "name@server/resource"
 * account, and random ids.
 */
public class StringUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final char[] ALPHANUMERIC = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Lower-case hex, two digits per byte.
	 */
	public static String encodeHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return hex.toString();
	}

	/**
	 * The part before '@', or "" when there is none.
	 */
	public static String parseName(String account) {
		if (account == null) {
			return null;
		}
		int at = account.indexOf('@');
		return at <= 0 ? "" : account.substring(0, at);
	}

	/**
	 * The part between '@' and '/', or the whole text when there is no '@'.
	 */
	public static String parseServer(String account) {
		if (account == null) {
			return null;
		}
		int at = account.indexOf('@');
		if (at + 1 > account.length()) {
			return "";
		}
		int slash = account.indexOf('/', at + 1);
		return slash > 0 ? account.substring(at + 1, slash) : account.substring(at + 1);
	}

	/**
	 * Letters and digits, length characters long; null when length is below 1.
	 */
	public static String randomString(int length) {
		if (length < 1) {
			return null;
		}
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)];
		}
		return new String(chars);
	}
}
