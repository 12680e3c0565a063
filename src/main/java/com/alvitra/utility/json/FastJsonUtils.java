/*
 * Thin wrappers over fastjson's JSON.parseObject and JSON.parseArray, with the same method names
 * as GsonUtils, so either parser is called the same way.
 */
package com.alvitra.utility.json;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON text to beans with fastjson.
 */
public class FastJsonUtils {

	public static <T> T parseObject(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	public static <T> List<T> parseList(String json, Class<T> clazz) {
		return JSON.parseArray(json, clazz);
	}
}
