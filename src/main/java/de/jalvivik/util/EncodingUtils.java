package de.jalvivik.util;

import java.nio.charset.Charset;

/**
 * String/byte conversions by charset name; an unknown name falls back to the default charset.
 */
public class EncodingUtils {
	public static String getString(byte[] data, String charset) {
		// Without a charset name the result depends on the device's default charset.
		return new String(data, charsetFor(charset));
	}
	
	public static byte[] getBytes(String s, String charset) {
		return s.getBytes(charsetFor(charset));
	}
	
	private static Charset charsetFor(String name) {
		try {
			// A null name also falls back, because forName throws IllegalArgumentException for it.
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			// Also covers IllegalCharsetNameException and UnsupportedCharsetException.
			return Charset.defaultCharset();
		}
	}
}
