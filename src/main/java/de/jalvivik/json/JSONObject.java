package de.jalvivik.json;

import java.util.LinkedHashMap;

/**
 * A JSON object keeping its keys in insertion order. Getters for objects, arrays and strings
 * return null for missing keys; getInt throws instead.
 */
public class JSONObject extends LinkedHashMap<String, Object> {
	public JSONObject() {
		
	}
	
	/**
	 * True if the key is present, even with a JSON null.
	 */
	public boolean has(String key) {
		// Unlike getString, which returns null for both a missing key and a JSON null.
		return containsKey(key);
	}
	
	/**
	 * The value as a string, or null when missing or null; non-strings via toString.
	 */
	public String getString(String key) {
		return JSONValue.asString(get(key));
	}
	
	/**
	 * @throws NumberFormatException when missing, null or not numeric
	 */
	public int getInt(String key) {
		return JSONValue.asInt(get(key));
	}
	
	public JSONObject getJSONObject(String key) {
		// Null when the key is missing; ClassCastException when the value has another type.
		return (JSONObject) get(key);
	}
	
	public JSONArray getJSONArray(String key) {
		return (JSONArray) get(key);
	}
	
	/**
	 * The value as int, or def when missing, null or not numeric.
	 */
	public int optInt(String key, int def) {
		try {
			// "12" gives 12, "x" gives def, and 2.5 gives 2.
			return JSONValue.asInt(get(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}
	
	/**
	 * The value as long, or def when missing, null or not numeric.
	 */
	public long optLong(String key, long def) {
		try {
			// A Double gives its truncated value, and a string must be a plain integer.
			return JSONValue.asLong(get(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}
	
	/**
	 * The value as a string, or def when missing or null.
	 */
	public String optString(String key, String def) {
		// A non-string value comes back as its toString, e.g. Long 5 gives "5".
		String s = getString(key);
		return s == null ? def : s;
	}
	
	/**
	 * Compact JSON text, usable as a JavaScript expression.
	 */
	public String toJSONString() {
		return JSONValue.toJSONString(this);
	}
	
	@Override
	public String toString() {
		return toJSONString();
	}
}
