/*
 * Holds fixed values: user type codes, payment states, page sizes, the Android OS name, and byte
 * flags 1 and 0 standing for true and false.
 */
package com.alvitra.config;

public interface ConValue {
	/**
	 * 用户类型
	 */
	public static final String USER_TYPE_PAT = "PAT";
	public static final String USER_TYPE_DOC = "DOC";
	/**
	 * 支付
	 */

	public static final String PAY_STATE_SUCCESS = "success";
	public static final String PAY_STATE_FAIL = "fail";
	public static final String PAY_STATE_CANCEL = "cancel";
	public static final String PAY_STATE_INVALID = "invalid";

	public static final int PAGE_SIZE_TEN = 10;
	public static final int PAGE_SIZE_TWENTY = 20;

	public static final String OS_TYPE_ANDROID = "android";

	public static final byte TRUE = 1;
	public static final byte FALSE = 0;
}
