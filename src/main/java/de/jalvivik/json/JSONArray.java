package de.jalvivik.json;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A JSON array. Index getters throw for an index out of range; optInt returns its default.
 */
public class JSONArray extends ArrayList<Object> {
	public JSONArray() {
		
	}
	
	public JSONArray(Collection<?> c) {
		super(c);
	}
	
	/**
	 * The element as a string; null stays null, non-strings via toString.
	 */
	public String getString(int index) {
		// A negative index or one past the end throws.
		return JSONValue.asString(get(index));
	}
	
	/**
	 * @throws NumberFormatException when null or not numeric
	 */
	public int getInt(int index) {
		return JSONValue.asInt(get(index));
	}
	
	/**
	 * The element as int, or def when the index is past the end, or the element null or not
	 * numeric.
	 */
	public int optInt(int index, int def) {
		// Only an index past the end gives def; a negative index still throws.
		if (index >= size()) {
			return def;
		}
		try {
			// A Double 2.7 gives 2, and "12" gives 12.
			return JSONValue.asInt(get(index));
		} catch (NumberFormatException e) {
			return def;
		}
	}
	
	public JSONObject getJSONObject(int index) {
		// Throws ClassCastException when the element is not a JSONObject.
		return (JSONObject) get(index);
	}
	
	public JSONArray getJSONArray(int index) {
		return (JSONArray) get(index);
	}
	
	/**
	 * Compact JSON text, usable as a JavaScript expression.
	 */
	@Override
	public String toString() {
		return JSONValue.toJSONString(this);
	}
}
