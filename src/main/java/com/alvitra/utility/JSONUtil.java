/*
 * Copies a list's elements, in order, into a new org.json JSONArray; a null list gives an empty
 * array.
 */
package com.alvitra.utility;

import org.json.JSONArray;

import java.util.List;

/**
 * Conversions from collections to org.json values.
 */
public class JSONUtil {

	/**
	 * A list of plain values (numbers, strings) as a JSONArray in the same order.
	 */
	public static JSONArray convertSimpleList2JSONArray(List<?> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (Object value : list) {
				array.put(value);
			}
		}
		return array;
	}
}
