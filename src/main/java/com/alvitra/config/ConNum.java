/*
 * Names small integer constants, plus a long zero and minus one, for code that refers to numbers
 * by name.
 */
package com.alvitra.config;

public interface ConNum {
	public static final int ZERO = 0;
	public static final long ZERO_LONG = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int THREE = 3;
	public static final int FOUR = 4;
	public static final int FIVE = 5;
	public static final int TEN = 10;
	public static final int SIXTEEN = 16;
	public static final int THIRTY = 30;

	public static final int ONE_MINUS = -1;
}
