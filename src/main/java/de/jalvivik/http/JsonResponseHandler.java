/*
 * Parses response bodies as JSON and passes the result to the typed `onSuccess` overloads. The
 * top-level value must be an object or an array. Any other value, or malformed text, throws a
 * `ParseException` from `readFrom`, which reaches the caller through `onException`.
 */
package de.jalvivik.http;

import de.jalvivik.json.JSONArray;
import de.jalvivik.json.JSONObject;
import de.jalvivik.json.JSONValue;
import de.jalvivik.json.parser.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class JsonResponseHandler extends HttpResponseHandler<JSONWrapper> {
	@Override
	public void onSuccess(HttpResponse<JSONWrapper> response) {
		// readFrom sets content to an object or an array, or fails.
		if (response.content.jsonObject != null) {
			onSuccess(response.content.jsonObject);
		} else if (response.content.jsonArray != null) {
			onSuccess(response.content.jsonArray);
		}
	}
	
	@Override
	protected HttpResponse<JSONWrapper> newHttpResponse(
			String originalUrl,
			int statusCode,
			String statusMessage,
			HttpURLConnection connection) {
		return new HttpResponse<JSONWrapper>(originalUrl, statusCode, statusMessage, connection) {
			
			@Override
			protected void readFrom(InputStream inStream) throws IOException, ParseException {
				String raw = readStringFrom(inStream).trim();
				// The body is trimmed first; `parseWithException` throws `ParseException` on
				// malformed JSON.
				Object jval = JSONValue.parseWithException(raw);
				
				if (jval instanceof JSONObject) {
					content = new JSONWrapper((JSONObject) jval);
				} else if (jval instanceof JSONArray) {
					content = new JSONWrapper((JSONArray) jval);
				} else {
					// The message includes the raw body, which can be large.
					throw new ParseException("Neither a JSON object nor an array: " + raw, null);
				}
			}
		};
	}
	
	public void onSuccess(JSONObject json) {
		
	}
	
	public void onSuccess(JSONArray json) {
		
	}
}
