/*
 * Converts org.json trees to plain HashMap and ArrayList structures and back, recursing through
 * nested objects and arrays. JSON null becomes Java null on the way in, and Java null becomes
 * JSONObject.NULL on the way out, so null values survive a round trip.
 */
package com.jalsavel.semihealth.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON 与 Map/List 互转。结果用 HashMap/ArrayList，可直接序列化保存到本地文件。
 */
public class KSJson {

	/** JSONObject 转 Map：对象为 Map，数组为 List，JSON null 为 null；json 为 null 时得空 Map */
	public static Map<String, Object> toMap(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (json == null) {
			return map;
		}
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromJson(json.opt(key)));
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJson(array.opt(i)));
		}
		return list;
	}

	private static Object fromJson(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		if (value == JSONObject.NULL) {
			return null;
		}
		// Any other value, such as a string, number or boolean, is returned as is.
		return value;
	}

	/** Map 转 JSONObject：Map 为对象，集合（List、Set）为数组 */
	public static JSONObject toJSON(Map<String, ?> map) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			json.put(entry.getKey(), toJsonValue(entry.getValue()));
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	private static Object toJsonValue(Object value) throws JSONException {
		if (value instanceof Map) {
			return toJSON((Map<String, ?>) value);
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			// Sets and other collections become arrays in their iteration order.
			for (Object o : (Collection<?>) value) {
				array.put(toJsonValue(o));
			}
			return array;
		}
		// Java null becomes JSONObject.NULL so the key is kept; putting a plain null would remove
		// the key instead.
		return value == null ? JSONObject.NULL : value;
	}
}
