/*
 * The arithmetic methods convert each double through its decimal string into BigDecimal, so sums,
 * products and quotients avoid binary errors such as 0.1 + 0.2 giving 0.30000000000000004. The
 * formatting methods take integer amounts in tenths or cents and divide them down for display.
 */
package com.alvitra.utility;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Exact decimal arithmetic and the money formats of the points mall. Exchange amounts are kept in
 * tenths (10 = one apple or one yuan), cash amounts in cents.
 */
public class MathUtil {

	/**
	 * v1 / v2 rounded half up to scale decimals.
	 */
	public static double dDiv(double v1, double v2, int scale) {
		// Double.toString gives the shortest decimal form, so 0.1 becomes exactly 0.1 and not the
		// long binary expansion that new BigDecimal(0.1) would hold.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		// e.g. dDiv(10, 3, 2) gives 3.33; a v2 of 0 throws ArithmeticException.
		return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static double dMul(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.multiply(b2).doubleValue();
	}

	public static double dSum(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.add(b2).doubleValue();
	}

	/**
	 * An amount in tenths as a whole number, rounded half up, e.g. 155 gives "16".
	 */
	public static String roundTen(int value) {
		// Math.round rounds halves up, so 155 becomes 15.5 and then 16, while -155 becomes -15.
		return String.valueOf(Math.round(value / 10.0));
	}

	/**
	 * An amount in tenths with one decimal, e.g. 30 gives "3.0".
	 */
	public static String keepOneDecimals(int value) {
		// Locale.US keeps a point as the decimal separator whatever the device locale.
		return String.format(Locale.US, "%.1f", value / 10.0);
	}

	/**
	 * An amount in cents with two decimals, e.g. 3900 gives "39.00".
	 */
	public static String keepTwoDecimals(int value) {
		return String.format(Locale.US, "%.2f", value / 100.0);
	}

	/**
	 * Same as keepOneDecimals: tenths shown with one decimal.
	 */
	public static String oneSitCount(int value) {
		return keepOneDecimals(value);
	}

	/**
	 * Same as keepTwoDecimals: cents shown with two decimals.
	 */
	public static String twoSitCount(int value) {
		return keepTwoDecimals(value);
	}

	/**
	 * Money for a shortfall in tenths at the server's rate ("multiple_0p15"): value / 10 *
	 * multiple, with two decimals.
	 */
	public static String multiple015Count(int value, float multiple) {
		// e.g. value 25 with multiple 1.5: 25 * 1.5 = 37.5, and 37.5 / 10 = 3.75, giving "3.75";
		// Float.toString keeps a float such as 0.15f as 0.15 instead of its binary expansion.
		BigDecimal amount = new BigDecimal(value).multiply(new BigDecimal(Float.toString(multiple)))
				.divide(new BigDecimal(10), 2, BigDecimal.ROUND_HALF_UP);
		return amount.toPlainString();
	}

	public static int getMaxElem(int[] array) {
		// Starts from the first element, so the array must not be empty; an empty array throws
		// ArrayIndexOutOfBoundsException.
		int max = array[0];
		for (int value : array) {
			if (value > max) {
				max = value;
			}
		}
		return max;
	}
}
