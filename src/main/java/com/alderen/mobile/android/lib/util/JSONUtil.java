package com.alderen.mobile.android.lib.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe org.json accessors: a missing key, a value of the wrong type, unparsable text or a
 * null object gives null instead of an exception.
 */
public class JSONUtil {

	/**
	 * Parses text as a JSON object; null if it is not one.
	 */
	public static JSONObject getJSONObject(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses text as a JSON array; null if it is not one.
	 */
	public static JSONArray getJSONArray(String json) {
		try {
			return new JSONArray(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The object under key; null if missing or not an object.
	 */
	public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
		try {
			return jsonObject.getJSONObject(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The array under key; null if missing or not an array.
	 */
	public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
		try {
			return jsonObject.getJSONArray(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The object at index; null if out of range or not an object.
	 */
	public static JSONObject getJSONObjectByIndex(JSONArray jsonArray, int index) {
		try {
			return jsonArray.getJSONObject(index);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The value under key as a string: numbers and booleans as their text, nested objects and
	 * arrays as JSON text, a JSON null as "null". A missing key gives null.
	 */
	public static String getJSONValue(JSONObject jsonObject, String key) {
		try {
			return jsonObject.getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The raw value under key (String, Integer, Long, Double, Boolean, JSONObject, JSONArray or
	 * JSONObject.NULL); null if the key is missing.
	 */
	public static Object getJSONObjectValue(JSONObject jsonObject, String key) {
		try {
			return jsonObject.get(key);
		} catch (Exception e) {
			return null;
		}
	}
}
