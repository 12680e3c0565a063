/*
 * Case-insensitive prefix test: null on either side gives false, a keyword longer than the value
 * gives false, and an empty keyword always matches.
 */
package com.alvitra.utility;

/**
 * Section matching for the indexed lists: does the value start with the keyword (case ignored)?
 */
public class StringMatcher {

	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null) {
			return false;
		}
		return value.regionMatches(true, 0, keyword, 0, keyword.length());
	}
}
