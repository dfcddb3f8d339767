/*
 * Holds one response: status, headers, parsed content type and body. By default the whole body is
 * decoded to a string with the response's charset; handlers override `readFrom` to parse it
 * differently.
 */
package de.jalvivik.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import okio.Buffer;

public class HttpResponse<T> {
	public final String originalUrl;
	public final int statusCode;
	public final String statusMessage;
	public final Map<String, List<String>> headers;
	public final ContentType contentType;
	public T content;
	
	public HttpResponse(String originalUrl, int statusCode, String statusMessage,
			HttpURLConnection connection) {
		this.originalUrl = originalUrl;
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.contentType = new ContentType(connection.getContentType());
		this.headers = connection.getHeaderFields();
	}
	
	/**
	 * The cast is unchecked, so when `T` isn't `String` a mismatch only shows up where `content`
	 * is used.
	 */
	@SuppressWarnings("unchecked")
	protected void readFrom(InputStream inStream) throws Exception {
		this.content = (T) readStringFrom(inStream);
	}
	
	String readStringFrom(InputStream inStream) throws IOException {
		Buffer buffer = new Buffer();
		// Reads the whole stream into memory before decoding. A charset name the platform doesn't
		// know makes `new String` throw `UnsupportedEncodingException`.
		buffer.readFrom(inStream);
		return new String(buffer.readByteArray(), contentType.charset);
	}
}
