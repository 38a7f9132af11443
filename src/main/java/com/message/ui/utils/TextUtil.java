/*
 * Reports whether a string starts with http: or HTTP:, with null giving false.
 */
package com.message.ui.utils;

public class TextUtil {

	public static boolean StartWithHttp(String text) {
		if (text != null && (text.startsWith("http:") || text.startsWith("HTTP:"))) {
			return true;
		} else {
			return false;
		}
	}
}
