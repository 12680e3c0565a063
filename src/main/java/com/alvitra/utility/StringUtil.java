/*
 * Groups string helpers: blank checks, span highlighting, fixed-point and zero-padded formatting,
 * length counting for mixed ASCII and wide text, and request signing. Signing runs map2String,
 * then SHA1, then encryptByRandomNounce: a nounce, the path and the secret key are joined as
 * sorted key=value text and hashed, and only the nounce and the hash go into the URL, so the
 * receiver can rebuild the same digest from the same inputs.
 */
package com.alvitra.utility;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.http.BaseVolleyClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * String checks, formatting and the request signing helpers.
 */
public class StringUtil {

	private static final String CHARS_AND_NUMBERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * Anchored at both ends, so the whole trimmed text must be a 1 followed by exactly ten digits.
	 */
	private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * Blank means null, empty or only whitespace.
	 */
	public static boolean isBlank(CharSequence str) {
		if (str == null) {
			return true;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any other object is blank when null or when its text is blank.
	 */
	public static boolean isBlank(Object obj) {
		// Overload resolution goes by static type: a value held as Object uses its toString, so an
		// Integer 0 is not blank.
		return obj == null || isBlank(obj.toString());
	}

	public static boolean isNotBlank(CharSequence str) {
		return !isBlank(str);
	}

	public static boolean isNotBlank(Object obj) {
		return !isBlank(obj);
	}

	/**
	 * Returns the text with every occurrence of keyword coloured; a blank keyword leaves it plain.
	 */
	public static SpannableString highLight(String text, String keyword) {
		// A null text still yields an empty spannable that callers can set on a view.
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		if (text == null || isBlank(keyword)) {
			return spannable;
		}
		int color = ResUtil.getResources().getColor(R.color.red_secondary);
		int start = text.indexOf(keyword);
		while (start >= 0) {
			spannable.setSpan(new ForegroundColorSpan(color), start, start + keyword.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The search resumes after the previous match, so matches never overlap: "aaaa" with
			// keyword "aa" is coloured at 0 and 2. The match is case-sensitive.
			start = text.indexOf(keyword, start + keyword.length());
		}
		return spannable;
	}

	public static void highLight(TextView textView, String text, String keyword) {
		textView.setText(highLight(text, keyword));
	}

	/**
	 * Pads value with zeros to length digits and puts the point before the last two, e.g. (6,
	 * 323456) gives "3234.56" and (2, 5) gives ".05".
	 */
	public static String convertIntValueToStringWithTwoDecimal(int length, long value) {
		String digits = convertValueToSomeLength(length, value);
		if (digits.length() < 2) {
			return digits;
		}
		// e.g. (6, 323456): the digits "323456" split into "3234", a point and "56".
		return digits.substring(0, digits.length() - 2) + "."
				+ digits.substring(digits.length() - 2);
	}

	/**
	 * The value as text, left-padded with zeros to at least length digits.
	 */
	public static String convertValueToSomeLength(int length, long value) {
		StringBuilder builder = new StringBuilder(String.valueOf(value));
		// Never truncates: a value longer than length comes back whole, and a minus sign counts
		// toward the length.
		while (builder.length() < length) {
			builder.insert(0, '0');
		}
		return builder.toString();
	}

	/**
	 * Cuts the text to maxLength characters and adds "..." when it was longer.
	 */
	public static String maxLengthWithEllipsis(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		// The result is maxLength + 3 characters long.
		return text.substring(0, maxLength) + "...";
	}

	public static String getStackMsg(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Joins the entries sorted by key as "k1=v1&k2=v2". This is the text the SIG header and sign2
	 * are hashed from.
	 */
	public static String map2String(Map<String, String> map) {
		StringBuilder builder = new StringBuilder();
		// Copying into a TreeMap sorts by key, so the output doesn't depend on the caller's map
		// order: {path=/a, nounce=x} gives "nounce=x&path=/a". Values are not URL-encoded, a null
		// value is written as "null", and a null key throws.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
			if (builder.length() > 0) {
				builder.append("&");
			}
			builder.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return builder.toString();
	}

	/**
	 * Lower-case hex SHA-1 of map2String(map), in UTF-8.
	 */
	public static String SHA1(Map<String, String> map) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest(map2String(map).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// b & 0xFF turns the signed byte into 0 to 255 so that %02x prints two digits,
				// e.g. -1 becomes "ff"; the 20 digest bytes give 40 characters.
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Either failure returns an empty string instead of throwing.
		return "";
	}

	/**
	 * Random string of letters and digits, used as the request nounce.
	 */
	public static String getCharAndNumr(int length) {
		// Each position is one of 62 letters and digits; a length of 0 gives "".
		Random random = new Random();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			builder.append(CHARS_AND_NUMBERS.charAt(random.nextInt(CHARS_AND_NUMBERS.length())));
		}
		return builder.toString();
	}

	/**
	 * Full URL of path on the API host, signed like KKHVolleyClient requests (nounce, sign2), for
	 * pages opened in a web view.
	 */
	public static String encryptByRandomNounce(String path) {
		// The same nounce goes into the hashed map and into the query, so the sign2 parameter
		// matches the nounce sent with it; the secret enters only the hash, never the URL.
		String nounce = getCharAndNumr(8);
		Map<String, String> dict = new HashMap<String, String>();
		dict.put("nounce", nounce);
		dict.put("path", path);
		dict.put("secret", MyApplication.getInstance().getSecretKey());
		Map<String, String> params = new HashMap<String, String>();
		params.put("nounce", nounce);
		params.put("sign2", SHA1(dict));
		// createURL builds the full URL for path, and addQueryOnUrl appends nounce and sign2.
		return BaseVolleyClient.addQueryOnUrl(BaseVolleyClient.createURL(path), params);
	}

	/**
	 * Keeps only the digits of a phone number and drops a leading 86 country code; returns "" when
	 * no mobile number is left.
	 */
	public static String getPhoneNum(String number) {
		if (number == null) {
			return "";
		}
		// Spaces, dashes and plus signs are removed first: "+86 139-1234-5678" becomes
		// "8613912345678", which has 13 digits, and then becomes "13912345678".
		String digits = number.replaceAll("\\D", "");
		// Only a 13-digit number loses the prefix; an 11-digit number is left as it is.
		if (digits.length() == 13 && digits.startsWith("86")) {
			digits = digits.substring(2);
		}
		return isPhoneNum(digits) ? digits : "";
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean isPhoneNum(String str) {
		return str != null && PHONE_PATTERN.matcher(str.trim()).matches();
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL_PATTERN.matcher(str.trim()).matches();
	}

	/**
	 * Display length: ASCII characters count 1, all others (e.g. Chinese) count 2.
	 */
	public static int getLength(String str) {
		if (str == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			// Counts UTF-16 units, so a character outside the basic plane, such as an emoji,
			// counts as two units of 2 each, making 4.
			length += str.charAt(i) < 0x80 ? 1 : 2;
		}
		return length;
	}

	/**
	 * The longest start of str whose getLength is at most maxLength.
	 */
	public static String getTextByLength(String str, int maxLength) {
		if (str == null) {
			return null;
		}
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			length += str.charAt(i) < 0x80 ? 1 : 2;
			// The cut falls before the character that overflows, so a wide character is never half
			// counted; e.g. "ab中" with a maxLength of 3 reaches 4 on the third character and
			// returns "ab".
			if (length > maxLength) {
				return str.substring(0, i);
			}
		}
		return str;
	}

	public static String convertStreamToString(InputStream is) {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			// Reads the stream as UTF-8; lines are joined with "\n", so "\r\n" endings become "\n"
			// and a trailing newline is dropped.
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (builder.length() > 0) {
					builder.append("\n");
				}
				builder.append(line);
			}
		} catch (IOException e) {
			// On a read failure the text read so far is still returned.
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return builder.toString();
	}

	/**
	 * Escapes the LIKE wildcards % and _ (and the escape character / itself) with "/", so the
	 * text matches literally in a LIKE ... ESCAPE '/' pattern. The value is bound as a parameter,
	 * so quotes need no escaping.
	 */
	public static String sqliteEscape(String keyWord) {
		if (keyWord == null) {
			return "";
		}
		// The order matters: "/" is doubled first, otherwise the slashes added before % and _
		// would be doubled too. e.g. "50%_a/b" becomes "50/%/_a//b".
		return keyWord.replace("/", "//").replace("%", "/%").replace("_", "/_");
	}
}
