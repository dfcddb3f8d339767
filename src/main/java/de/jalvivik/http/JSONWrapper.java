/*
 * Holds the parsed top-level JSON value. Exactly one of `jsonObject` and `jsonArray` is non-null,
 * and only package code can create one.
 */
package de.jalvivik.http;

import de.jalvivik.json.JSONArray;
import de.jalvivik.json.JSONObject;

public class JSONWrapper {
	public final JSONObject jsonObject;
	public final JSONArray jsonArray;
	
	JSONWrapper(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
		this.jsonArray = null;
	}
	
	JSONWrapper(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
		this.jsonObject = null;
	}
}
