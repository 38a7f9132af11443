package com.message.ui.utils;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * String sets in SharedPreferences. getStringSet returns a copy, so a caller may change it and
 * put it back: a changed copy is written, where the stored instance itself would not be.
 */
public class PreferencesUtils {

	public static Set<String> getStringSet(SharedPreferences sp, String key, Set<String> defValue) {
		Set<String> set = sp.getStringSet(key, null);
		return set == null ? defValue : new HashSet<String>(set);
	}

	public static SharedPreferences.Editor putStringSet(SharedPreferences.Editor editor, String key, Set<String> value) {
		return editor.putStringSet(key, value == null ? null : new HashSet<String>(value));
	}
}
