package com.alvitra.config;

/**
 * Constants of the payment flow.
 */
public class Constant {

	/**
	 * Request code of the Ping++ payment screen; its result comes back in onActivityResult
	 * under this code.
	 */
	public static final int REQUEST_CODE_PAYMENT = 1;
}
