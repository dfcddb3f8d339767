package de.jalvivik.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Request parameters that can be written as a query string or as a form-encoded POST body.
 */
public abstract class SerializableAsParams {
	/**
	 * Used both for the body bytes and for the charset parameter of the Content-Type header.
	 */
	protected String encoding = "UTF-8";
	
	/**
	 * The parameters as an URL-encoded query string.
	 */
	public abstract String getParamString();
	
	/**
	 * Writes getParamString() as an application/x-www-form-urlencoded body and closes the stream.
	 */
	void writePostBody(HttpURLConnection con) throws IOException {
		// The length is taken from the bytes: "ü" is one char but two bytes in UTF-8.
		byte[] body = getParamString().getBytes(encoding);
		
		con.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=" + encoding);
		// HttpURLConnection requires this before getOutputStream.
		con.setFixedLengthStreamingMode(body.length);
		
		OutputStream out = con.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}
}
