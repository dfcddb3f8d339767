package de.jalvivik.http;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BridgingCookieStore extends CookieHandler {
	private final String cookieHost;
	private final String cookieUrl;
	
	public BridgingCookieStore(String cookieHost) {
		this.cookieHost = cookieHost;
		// This URL is the key for every `setCookie` and `getCookie` call, so all paths of the host
		// share one cookie set.
		this.cookieUrl = "https://" + cookieHost;
	}
	
	public BridgingCookieStore removeCookie(String cookieName, String path) {
		CookieManager cookieManager = CookieManager.getInstance();
		
		if (path == null) {
			path = "/";
		}
		
		// An empty value with `Max-Age=0` makes the `CookieManager` drop the cookie. The domain
		// and path must match those the cookie was set with; `path` defaults to "/".
		cookieManager.setCookie(cookieUrl, cookieName + "=; expires=Mon, 01-Jan-1990 17:40:27 GMT; path="
				+ path + "; domain=." + cookieHost + "; Max-Age=0; SameSite=None");
		
		return this;
	}
	
	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders)
			throws IOException {
		// The leading dot means that, for host "example.org", "api.example.org" passes but
		// "badexample.org" does not.
		if (!uri.getHost().equals(cookieHost) && !uri.getHost().endsWith("." + cookieHost)) {
			return;
		}
		
		CookieManager cookieManager = CookieManager.getInstance();
		
		for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
			String key = entry.getKey();
			
			// Header names are compared ignoring case, and the null key that `HttpURLConnection`
			// header maps use for the status line is skipped.
			if (key == null || !key.equalsIgnoreCase("set-cookie")) {
				continue;
			}
			
			for (String cookie : entry.getValue()) {
				cookieManager.setCookie(cookieUrl, cookie);
			}
		}
	}
	
	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		String host = uri.getHost();
		
		if (!host.equals(cookieHost) && !host.equals("www."+cookieHost)) {
			return Collections.emptyMap();
		}
		
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(cookieUrl);
		
		if (cookie == null) {
			return Collections.emptyMap();
		}
		
		return Collections.singletonMap("Cookie", 
				Collections.singletonList(cookie));
	}
}
