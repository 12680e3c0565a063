/*
 * Holds two group-chat key strings; the second ends in an underscore, unlike the first.
 */
package com.alvitra.config;

public class ConstantObjectTs {
	
	public static final String GROUP_CHAT_ROOMS_TS = "GROUP_CHAT_ROOMS_TS";
	public static final String GROUP_CHAT_MEMBERS_TS = "GROUP_CHAT_MEMBERS_TS_";
}
