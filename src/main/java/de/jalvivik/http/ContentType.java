/*
 * Splits a `Content-Type` header value into MIME type and charset. For example, "text/html;
 * charset=ISO-8859-1" gives "text/html" and "ISO-8859-1". A null header or one without `charset=`
 * falls back to `HttpClient.defaultCharset`.
 */
package de.jalvivik.http;

public class ContentType {
	public final String mimeType;
	public final String charset;
	
	public ContentType(String ct) {
		if (ct == null) {
			ct = "text/html";
		}
		int spos = ct.indexOf(';');
		if (spos >= 0) {
			mimeType = ct.substring(0, spos);
			int ctpos = ct.indexOf("charset=", spos);
			if (ctpos != -1) {
				ct = ct.substring(ctpos + 8).trim();
				spos = ct.indexOf(' ');
				if (spos != -1) {
					charset = ct.substring(0, spos);
				}
				else {
					charset = ct;
				}
			}
			else {
				charset = HttpClient.defaultCharset;
			}
		}
		else {
			mimeType = ct;
			charset = HttpClient.defaultCharset;
		}
	}
}
