/*
 * Checks a card number by stripping non-digits, limiting the length and verifying the Luhn sum.
 */
package com.alvitra.utility;

/**
 * Bank card number check (Luhn checksum).
 */
public class CreditValidator {

	/**
	 * True when the digits of number form a card number of 13 to 19 digits with a valid Luhn
	 * checksum; spaces and other separators are ignored.
	 */
	public static boolean isValid(String number) {
		String digits = getDigitsOnly(number);
		// Null or digitless input becomes an empty string here and fails this check.
		if (digits.length() < 13 || digits.length() > 19) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		// Walks from the rightmost, check digit. Every second digit is doubled, less 9 when over
		// 9, e.g. 8 becomes 16 and then 7.
		for (int i = digits.length() - 1; i >= 0; i--) {
			int digit = digits.charAt(i) - '0';
			if (doubled) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		// For example, 4111111111111111 gives 8 from the undoubled ones, 14 from the doubled ones
		// and 8 from the doubled 4, a total of 30, so it is valid.
		return sum % 10 == 0;
	}

	/**
	 * The digits of number only, e.g. "6222 0000 1111 2222" gives "6222000011112222".
	 */
	public static String getDigitsOnly(String number) {
		StringBuilder digits = new StringBuilder();
		if (number != null) {
			for (int i = 0; i < number.length(); i++) {
				char c = number.charAt(i);
				if (Character.isDigit(c)) {
					digits.append(c);
				}
			}
		}
		return digits.toString();
	}
}
