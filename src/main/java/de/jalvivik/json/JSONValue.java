package de.jalvivik.json;

import de.jalvivik.json.parser.ParseException;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

import java.util.List;
import java.util.Map;

/**
 * Parses JSON text into JSONObject/JSONArray trees and quotes strings for JavaScript.
 */
public class JSONValue {
	/**
	 * The parser builds every object and array with these, nested ones too, so results have the
	 * typed getters. Object keys keep their order in the text.
	 */
	private static final ContainerFactory CONTAINERS = new ContainerFactory() {
		@Override
		public Map createObjectContainer() {
			return new JSONObject();
		}
		
		@Override
		public List creatArrayContainer() {
			return new JSONArray();
		}
	};
	
	/**
	 * Parses a JSON text. Returns a JSONObject, JSONArray, String, Long, Double, Boolean or null.
	 * @throws ParseException if the text (including an empty one) is not valid JSON
	 */
	public static Object parseWithException(String s) throws ParseException {
		try {
			// A new parser on every call, because a JSONParser holds state while parsing.
			return new JSONParser().parse(s, CONTAINERS);
		} catch (org.json.simple.parser.ParseException e) {
			// The library's exception is kept as the cause.
			throw new ParseException("Invalid JSON: " + e, e);
		}
	}
	
	/**
	 * Returns s as a complete JavaScript string literal, including the double quotes; null gives
	 * the bare word null.
	 */
	public static String quote(String s) {
		if (s == null) {
			return "null";
		}
		// escape() also covers control characters and U+2000..U+20FF, so U+2028/U+2029 too.
		return "\"" + org.json.simple.JSONValue.escape(s) + "\"";
	}
	
	/**
	 * Compact JSON text of a value, as written for JSONObject and JSONArray.
	 */
	static String toJSONString(Object value) {
		// JSONObject and JSONArray are a Map and a List, so nested ones are written as JSON too.
		return org.json.simple.JSONValue.toJSONString(value);
	}
	
	/**
	 * String form of a value: null stays null, strings as they are, anything else via toString.
	 */
	static String asString(Object value) {
		// Boolean true gives "true", and Long 5 gives "5".
		return value == null ? null : value.toString();
	}
	
	/**
	 * Number as int, numeric strings parsed; anything else throws NumberFormatException.
	 */
	static int asInt(Object value) {
		if (value instanceof Number) {
			// intValue truncates and wraps: 2.7 gives 2, and 4294967297 gives 1.
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			// "2.5" or " 3" throws NumberFormatException.
			return Integer.parseInt((String) value);
		}
		throw new NumberFormatException("Not a number: " + value);
	}
	
	/**
	 * Number as long, numeric strings parsed; anything else throws NumberFormatException.
	 */
	static long asLong(Object value) {
		if (value instanceof Number) {
			// A Double beyond long range saturates: 1e20 gives Long.MAX_VALUE.
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			return Long.parseLong((String) value);
		}
		throw new NumberFormatException("Not a number: " + value);
	}
}
