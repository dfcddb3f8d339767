/*
 * Performs one HTTP exchange on a pool thread. It builds the final URL, opens a configured
 * connection through `HttpClient`, writes the POST body, reads the status, and chooses the stream
 * to read. A 5xx status becomes an `HttpResponseException`. Otherwise the handler's
 * `newHttpResponse` builds the result and reads the body. Failures marked as a vanished keep-alive
 * connection are retried by `call`.
 */
package de.jalvivik.http;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

class HttpRequest<T> implements Callable<HttpResponse<T>> {
	private final HttpClient.HttpMethod method;
	private final String url;
	private final SerializableAsParams params;
	private final HttpResponseHandler<T> responseHandler;
	private final HttpClient client;

	HttpRequest(HttpClient client, HttpClient.HttpMethod method, String url,
			SerializableAsParams params, HttpResponseHandler<T> responseHandler) {
		this.client = client;
		this.method = method;
		this.url = url;
		this.params = params;
		this.responseHandler = responseHandler;
	}

	/**
	 * Tries `attemptConnection` up to three times; other exceptions propagate at once. If all
	 * three attempts fail, the original `IOException` wrapped by the last attempt is thrown.
	 */
	@Override
	public HttpResponse<T> call() throws Exception {
		Exception lastException = null;
		
		// retry up to three times on a vanished keep-alive connection;
		// an interruption yields null as the result

		for (int i = 0; i < 3; ++i) {
			try {
				return attemptConnection();
			} catch (KeepAliveVanishedException e) {
				lastException = e;
				// `Thread.interrupted()` also clears the interrupt flag.
				if (Thread.interrupted()) {
					// don't retry if we got interrupted
					return null;
				}
			}
		}
		
		throw (Exception)lastException.getCause();
	}
	
	private HttpResponse<T> attemptConnection() throws Exception {
		final String actualUrl;
		
		if (method == HttpClient.HttpMethod.GET) {
			if (params == null) {
				actualUrl = url;
			} else {
				String paramString = params.getParamString();
				
				if (paramString == null) {
					actualUrl = url;
				} else {
					if (url.indexOf('?') != -1) {
						actualUrl = url + "&" + paramString;
					} else {
						actualUrl = url + "?" + paramString;
					}
				}
			}
		} else {
			// POST keeps the URL unchanged and sends the parameters in the body.
			actualUrl = url;
		}
		
		final HttpURLConnection con = client.openUrlConnection(new URL(actualUrl));
		
		// this is for exception safety
		InputStream inStream = null;
		
		try {
			switch (method) {
			case GET:
				con.setRequestMethod("GET");
				con.setDoInput(true);
				break;
			case POST:
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setUseCaches(false);
				try {
					params.writePostBody(con);
				} catch (IOException ie) {
					// treated as a stale keep-alive connection, so the request is retried
					throw new KeepAliveVanishedException(ie);
				}
				break;
			}
			
			// Checked before the blocking response call so an interrupted task does not wait for
			// the server.
			if (Thread.interrupted()) {
				return null;
			}
			
			final int code;
			final String message;
			
			try {
				// this blocks for the request
				code = con.getResponseCode();
				message = con.getResponseMessage();
			} catch (EOFException e) {
				// the server closed the connection early; retry the request
				throw new KeepAliveVanishedException(e);
			}
			
			
			try {
				// Codes up to 500 try the normal stream first. An error status may make
				// `getInputStream` throw `FileNotFoundException`, in which case the error stream
				// is read instead.
				if (code < 501) {
					inStream = con.getInputStream();
				} else {
					inStream = con.getErrorStream();
				}
			} catch (FileNotFoundException e) {
				inStream = con.getErrorStream();
			}
			
			// server errors (5xx)
			if (code >= 500) {
				// The error body is read as a string into the exception. The exception isn't a
				// `KeepAliveVanishedException`, so it is not retried.
				final HttpResponse<String> errorResponse = new HttpResponse<String>(
						this.url,
						code, message, con);
				
				errorResponse.readFrom(inStream);
				
				if (Thread.interrupted()) {
					return null;
				}
				
				throw new HttpResponseException(errorResponse);
			}
			
			// at this point we're good
			
			if (responseHandler != null) {
				// The handler's factory decides how the body is parsed. The recorded URL is the
				// one passed in, without appended GET parameters.
				final HttpResponse<T> response = responseHandler.newHttpResponse(
						this.url, code, message, con);
				
				response.readFrom(inStream);
				
				if (Thread.interrupted()) {
					return null;
				}
				
				return response;
			} else {
				// Without a handler the body is never read and the result is null.
				return null;
			}
		} finally {
			// properly close connection and stream
			if (inStream != null) {
				try { inStream.close(); } catch (IOException e) {}
			}
			con.disconnect();
		}
	}
	
	/**
	 * Marks the `IOException`s that `call` retries, keeping the original as its cause.
	 */
	static class KeepAliveVanishedException extends IOException {
		private static final long serialVersionUID = 1L;
		
		KeepAliveVanishedException(Throwable cause) {
			initCause(cause);
		}
	}
}
