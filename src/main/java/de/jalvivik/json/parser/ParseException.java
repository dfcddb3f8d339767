package de.jalvivik.json.parser;

/**
 * Thrown when a text is not valid JSON.
 */
public class ParseException extends Exception {
	/**
	 * Callers handle only this type; the library exception stays as the cause.
	 */
	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
