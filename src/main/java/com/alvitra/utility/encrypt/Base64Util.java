/*
 * Converts strings to and from Base64 using the platform default charset; the DEFAULT flag wraps
 * output lines.
 */
package com.alvitra.utility.encrypt;

import android.util.Base64;

public class Base64Util {

	public static String encodeBase64(String encodedString) {
		return Base64.encodeToString(encodedString.getBytes(), Base64.DEFAULT);
	}

	public static String decodeBase64(String decodedString) {
		return new String(Base64.decode(decodedString, Base64.DEFAULT));
	}

}
