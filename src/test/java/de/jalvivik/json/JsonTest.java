/*
 * Checks the JSON parser and accessors the way the app's callers use them, how text is quoted back
 * for JavaScript, and which inputs fail to parse.
 */
package de.jalvivik.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.jalvivik.json.parser.ParseException;

import org.junit.Test;

public class JsonTest {
	@Test
	public void serverReplyIsReadAsTheCallersExpect() throws Exception {
		JSONObject o = (JSONObject) JSONValue.parseWithException(
				" {\"session\":0,\"n\":\"7\",\"list\":[[\"a\",null,3]],\"result\":{\"html\":\"<b>\"}} ");
		// session is 0 rather than missing, so optInt must not return the default -1.
		assertEquals(0, o.optInt("session", -1));
		// The value is the string "7", so getInt is expected to convert it.
		assertEquals(7, o.getInt("n"));
		assertEquals("<b>", o.getJSONObject("result").getString("html"));
		JSONArray row = o.getJSONArray("list").getJSONArray(0);
		assertNull(row.getString(1));
		assertEquals(3, row.optInt(2, 0));
		assertEquals(-1, row.optInt(5, -1));
		// A missing key gives null from getString and getJSONObject, but an exception from getInt.
		assertNull(o.getString("missing"));
		assertNull(o.getJSONObject("missing"));
		assertEquals("d", o.optString("missing", "d"));
		try {
			o.getInt("missing");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void textIsWrittenBackIntoJavaScript() throws Exception {
		// U+2028 is escaped because older JavaScript does not allow it raw inside a string
		// literal.
		assertEquals("\"a\\\"b\\\\c\\n\\u2028\"", JSONValue.quote("a\"b\\c\n\u2028"));
		assertEquals("null", JSONValue.quote(null));
		JSONObject o = new JSONObject();
		o.put("t", "x\"y");
		o.put("n", 1L);
		Object back = JSONValue.parseWithException(o.toString());
		assertEquals(o, back);
		assertEquals(o.toString(), o.toJSONString());
	}

	@Test
	public void invalidOrEmptyTextIsAParseException() {
		for (String s : new String[] {"", "{\"a\":", "{} x"}) {
			try {
				JSONValue.parseWithException(s);
				fail(s);
			} catch (ParseException expected) {
				assertTrue(true);
			}
		}
	}
}
