/*
 * Null-safe emptiness test; a string of only spaces counts as non-empty.
 */
package com.bramevel.util;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
