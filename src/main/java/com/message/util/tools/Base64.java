package com.message.util.tools;

/**
 * Base64 as the messaging code uses it: KIDs and image thumbnails travel as standard Base64 with
 * '=' padding. Callers pass {@link #DONT_BREAK_LINES} (8), so the text is one line.
 */
public class Base64 {
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private static int flags(int options) {
		int flags = android.util.Base64.DEFAULT;
		if ((options & DONT_BREAK_LINES) != 0) {
			flags |= android.util.Base64.NO_WRAP;
		}
		if ((options & URL_SAFE) != 0) {
			flags |= android.util.Base64.URL_SAFE;
		}
		return flags;
	}

	public static String encodeBytes(byte[] source, int options) {
		return android.util.Base64.encodeToString(source, flags(options));
	}

	/**
	 * Throws IllegalArgumentException when the text is not Base64.
	 */
	public static byte[] decode(String s, int options) {
		return android.util.Base64.decode(s, flags(options));
	}
}
