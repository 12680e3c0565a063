/*
 * One static timestamp is shared by all callers, so a tap on any control within 500 ms of a tap on
 * another also counts as a double click.
 */
package com.alvitra.utility;

/**
 * Guards against a second tap on the same control right after the first.
 */
public class CommonUtils {

	private static final long FAST_CLICK_INTERVAL = 500;

	private static long lastClickTime;

	/**
	 * True when the previous call was less than 500 ms ago; the time of this call is kept either
	 * way.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long interval = time - lastClickTime;
		lastClickTime = time;
		// interval >= 0 keeps a clock set backwards from being taken for a fast click.
		return interval >= 0 && interval < FAST_CLICK_INTERVAL;
	}
}
