/*
 * Prints two values to standard output: optString of a key put with a null value, which org.json's
 * put removes so "" is printed, and a fixed millisecond timestamp formatted through DateTimeUtil.
 */
package com.alvitra.utility;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Test {
	public final static String WRITEOBJ = "写的就是我";
	public final static ArrayList list = new ArrayList();

	public static void main(String[] args) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("a", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println(jsonObject.optString("a"));

		System.out.println(DateTimeUtil.dateToString(DateTimeUtil.getFullDateFormatNoConn(), new Date(1439006400000l)));
	}

}
