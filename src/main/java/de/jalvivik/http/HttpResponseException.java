/*
 * Thrown for 5xx statuses, carrying the response with its body as a string, such as "Server
 * returned status 503".
 */
package de.jalvivik.http;

import java.io.IOException;

public class HttpResponseException extends IOException {
	private static final long serialVersionUID = 1L;
	
	private final HttpResponse<String> response;
	
	public HttpResponseException(HttpResponse<String> response) {
		super("Server returned status " + response.statusCode);
		this.response = response;
	}
	
	public HttpResponse<String> getHttpResponse() {
		return response;
	}
}
