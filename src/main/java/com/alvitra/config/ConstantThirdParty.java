/*
 * Holds one lowercase String naming a push method, with no other members.
 */
package com.alvitra.config;

public class ConstantThirdParty {

	public static final String PUSH_METHOD_GETUI = "getui";
}
