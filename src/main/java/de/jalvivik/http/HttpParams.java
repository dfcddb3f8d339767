package de.jalvivik.http;

import android.util.Log;

import de.jalvivik.util.EncodingUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds form fields; any file entry switches POST bodies to multipart/form-data.
 */
public class HttpParams extends SerializableAsParams {
	private static final String TAG = "HttpParams";
	
	protected final Map<String, String> urlParams = new HashMap<>();
	protected final Map<String, BinaryWrapper> binaryParams = new HashMap<>();
	
	public HttpParams() {
		
	}
	
	public HttpParams(Object... list) {
		this();
		
		// Arguments are key, value pairs; keys go through String.valueOf, null values are dropped.
		if ((list.length % 2) != 0) {
			throw new IllegalArgumentException("Supplied arguments must be even");
		}
		
		for (int i=0; i<list.length; i+=2) {
			put(String.valueOf(list[i]), list[i+1]);
		}
	}
	
	/**
	 * Performs a shallow copy
	 */
	public HttpParams(HttpParams from) {
		for (Map.Entry<String, String> entry : from.urlParams.entrySet()) {
			urlParams.put(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, BinaryWrapper> entry : from.binaryParams.entrySet()) {
			binaryParams.put(entry.getKey(), entry.getValue());
		}
	}
	
	public HttpParams(String key, String value) {
		put(key, value);
	}
	
	public HttpParams(Map<String, String> from) {
		for (Map.Entry<String, String> entry : from.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}
	
	public void put(String key, String value) {
		// Null values are silently ignored, so put never stores a null.
		if (value != null) {
			urlParams.put(key, value);
		}
	}
	
	public void put(String key, Object value) {
		if (value != null) {
			put(key, value.toString());
		}
	}
	
	public void put(Map<String, ?> map, String... keys) {
		for (String key : keys) {
			Object val = map.get(key);
			
			if (val != null) {
				put(key, val.toString());
			}
		}
	}
	
	/**
	 * Puts the binary data. Causes the request to be sent as {@code multipart/form-data}
	 * when using the POST method.
	 * @param key The name of the parameter
	 * @param file The binary file that should be transmitted
	 */
	public void put(String key, File file) {
		put(key, file, "application/octet-stream");
	}
	
	/**
	 * Puts binary data. Causes the request to be sent as {@code multipart/form-data}
	 * when using the POST method.
	 * @param key The name of the parameter
	 * @param file The binary file that should be transmitted
	 * @param mime The MIME type of the content that will be transferred
	 */
	public void put(String key, File file, String mime) {
		binaryParams.put(key, new BinaryWrapper(file, mime));
	}
	
	public void remove(String key) {
		urlParams.remove(key);
		binaryParams.remove(key);
	}

	@Override
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			String k;
			String v;
			
			try {
				// Both key and value are form-encoded with the inherited encoding; a pair whose
				// encoding is unsupported is skipped.
				k = URLEncoder.encode(entry.getKey(), encoding);
				v = URLEncoder.encode(entry.getValue(), encoding);
				
				if (v == null) continue;
			} catch (UnsupportedEncodingException e) {
				continue;
			}
			
			if (sb.length() > 0) {
				sb.append('&');
			}
			
			sb.append(k);
			sb.append('=');
			sb.append(v);
		}
		
		return sb.toString();
	}
	
	boolean hasMultipartParams() {
		return !binaryParams.isEmpty();
	}
	
	@Override
	void writePostBody(HttpURLConnection con) throws IOException {
		if (hasMultipartParams()) {
			// serialize with multipart
			MultipartEntity entity = getMultipartEntity();
			
			int contentLength = entity.getContentLength();
			
			Log.d(TAG, "expected multipart content-length is "+contentLength);
			
			// Fixed-length mode requires the exact byte count up front; a wrong length makes the
			// write fail.
			con.setFixedLengthStreamingMode(contentLength);
			
			con.setRequestProperty("Content-Type", entity.getContentType());
			
			OutputStream out = con.getOutputStream();
			try {
				entity.writeTo(out);
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} else {
			super.writePostBody(con);
		}
	}
	
	MultipartEntity getMultipartEntity() {
		// Returns null when there are no files; callers check hasMultipartParams first.
		if (binaryParams.isEmpty()) {
			return null;
		}
		
		MultipartEntity entity = new MultipartEntity();
		
		// Text fields are sent as multipart parts alongside files, encoded with the same charset.
		for (Map.Entry<String, String> kvp : urlParams.entrySet()) {
			entity.addPart(kvp.getKey(), EncodingUtils.getBytes(kvp.getValue(), encoding));
		}
		
		for (Map.Entry<String, BinaryWrapper> bp : binaryParams.entrySet()) {
			BinaryWrapper binary = bp.getValue();
			
			entity.addPart(bp.getKey(), binary.file, binary.contentType);
		}
		
		return entity;
	}

	static class BinaryWrapper {
		final File file;
		final String contentType;
		
		private BinaryWrapper(File file, String contentType) {
			this.file = file;
			this.contentType = contentType;
		}
	}
}
