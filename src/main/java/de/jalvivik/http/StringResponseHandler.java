package de.jalvivik.http;

/**
 * Hands the response body to onSuccess(String) as text.
 */
public class StringResponseHandler extends HttpResponseHandler<String> {
	@Override
	public void onSuccess(HttpResponse<String> response) {
		// Overriding this method instead bypasses the String hook below.
		onSuccess(response.content);
	}
	
	/**
	 * Hook for subclasses; called on success with the decoded body.
	 */
	public void onSuccess(String content) {
		
	}
}
