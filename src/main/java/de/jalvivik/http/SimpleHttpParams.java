package de.jalvivik.http;

/**
 * Parameters given as an already encoded string, sent verbatim.
 */
public class SimpleHttpParams extends SerializableAsParams {
	private final String paramString;
	
	public SimpleHttpParams(String alreadyEncoded) {
		// The string is neither checked nor encoded.
		this.paramString = alreadyEncoded;
	}
	
	@Override
	public String getParamString() {
		return paramString;
	}
}
