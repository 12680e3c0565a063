/*
 * Uses one shared Gson instance, which is thread-safe, for all callers. A list is parsed as a tree
 * and each element is converted with the bean class, because a plain Class can't tell Gson the
 * element type of a List.
 */
package com.alvitra.utility.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON text to beans with Gson.
 */
public class GsonUtils {

	private static final Gson GSON = new Gson();

	public static <T> T parseObject(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	public static <T> List<T> parseList(String json, Class<T> clazz) {
		return parseToArrayList(json, clazz);
	}

	/**
	 * A JSON array, each element read as clazz.
	 */
	public static <T> ArrayList<T> parseToArrayList(String json, Class<T> clazz) {
		ArrayList<T> list = new ArrayList<T>();
		// getAsJsonArray throws IllegalStateException when the top-level JSON is not an array.
		for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
			list.add(GSON.fromJson(element, clazz));
		}
		return list;
	}
}
