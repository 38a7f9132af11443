package com.message.ui.utils;

import java.util.regex.Pattern;

public class RegexpUtils {

	/**
	 * True when the whole value matches the expression; a null value never matches.
	 */
	public static boolean isRegexpValidate(String value, String regex) {
		if (value == null) {
			return false;
		}
		return Pattern.matches(regex, value);
	}
}
