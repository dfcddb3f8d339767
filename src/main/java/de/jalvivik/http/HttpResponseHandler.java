/*
 * Callbacks for asynchronous requests, all empty by default and posted on the main thread.
 * `newHttpResponse` lets subclasses choose how the body is read.
 */
package de.jalvivik.http;

import java.net.HttpURLConnection;

public class HttpResponseHandler<T> {
	
	protected HttpResponse<T> newHttpResponse(
			String originalUrl,
			int statusCode,
			String statusMessage,
			HttpURLConnection connection) {
		return new HttpResponse<T>(originalUrl, statusCode, statusMessage, connection);
	}
	
	public void onSuccess(HttpResponse<T> response) {
		
	}
	
	public void onException(Throwable e) {
		
	}
	
	public void onCancelled() {
		
	}
}
