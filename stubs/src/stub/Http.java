// Stand-in for the chatsite.example web site and chat server, used by the tests and for manual
// runs. It is not part of the app.
package stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Request parsing (query, form and multipart bodies, cookies) and response helpers. */
final class Http {
	private Http() {}

	static final class FilePart { String filename, type; byte[] data; }

	static final class Req {
		String method, path, query = "", body = "";
		final Map<String, String> p = new LinkedHashMap<>();
		final Map<String, FilePart> files = new HashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		String p(String k) { return p.get(k); }
		String p(String k, String def) { String v = p.get(k); return v == null ? def : v; }
		int i(String k, int def) {
			try { return Integer.parseInt(p.get(k).trim()); } catch (RuntimeException e) { return def; }
		}
		boolean post() { return "POST".equals(method); }
		/** A page request from the app (MainDispatcher or the API helpers add __spa=2). */
		boolean spa() { return "2".equals(p.get("__spa")); }
		/** The same request as a GET: a refused form post answers with its page again, holding what was typed. */
		Req asGet() { Req g = new Req(); g.method = "GET"; g.path = path; g.p.putAll(p); return g; }
	}

	static final class Resp {
		int code = 200;
		String type;
		byte[] body;
		final List<String> cookies = new ArrayList<>();
		Resp cookie(String c) { cookies.add(c + "; Domain=chatsite.example; Path=/"); return this; }
	}

	static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		r.path = decode(r.path.replace("+", "%2B"));
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			r.query = q;
			form(q, r.p);
		}
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : h.split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0)
					r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
			}
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
			int b = ct.indexOf("boundary=");
			if (b >= 0)
				multipart(body, ct.substring(b + 9).replace("\"", "").split(";")[0].trim(), r);
		} else {
			r.body = new String(body, StandardCharsets.UTF_8);
			if (ct == null || ct.toLowerCase().startsWith("application/x-www-form-urlencoded"))
				form(r.body, r.p);
		}
		return r;
	}

	/** Parses k=v pairs separated by '&' or ';'. */
	static void form(String s, Map<String, String> into) {
		for (String pair : s.split("[&;]")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/** URL-decodes as UTF-8, or as ISO-8859-15 (Utils.urlEncode) when the bytes are not UTF-8. */
	static String decode(String s) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				o.write(' ');
			else if (c == '%' && i + 2 < s.length() && isHex(s, i + 1)) {
				o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				o.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		byte[] b = o.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, Charset.forName("ISO-8859-15"));
		}
	}

	private static boolean isHex(String s, int i) {
		return Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0;
	}

	static void multipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataEnd = Math.max(headEnd + 4, next - 2); // CRLF before the next delimiter
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, dataEnd);
			String name = attr(head, "name"), filename = attr(head, "filename");
			if (name != null) {
				if (filename != null) {
					FilePart f = new FilePart();
					f.filename = filename;
					f.data = data;
					for (String line : head.split("\r\n"))
						if (line.toLowerCase().startsWith("content-type:"))
							f.type = line.substring(13).trim();
					r.files.put(name, f);
				} else
					r.p.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static void write(HttpExchange ex, Resp r) {
		try (ex) {
			if (r.type != null)
				ex.getResponseHeaders().set("Content-Type", r.type);
			for (String c : r.cookies)
				ex.getResponseHeaders().add("Set-Cookie", c);
			byte[] b = r.body == null ? new byte[0] : r.body;
			ex.sendResponseHeaders(r.code, b.length == 0 ? -1 : b.length);
			if (b.length > 0)
				try (OutputStream o = ex.getResponseBody()) {
					o.write(b);
				}
		} catch (IOException ignored) {
		}
	}

	// ---- responses

	static Resp json(Object o) {
		Resp r = new Resp();
		r.type = "application/json; charset=UTF-8";
		r.body = JSONObject.toJSONString((Map<?, ?>) o).getBytes(StandardCharsets.UTF_8);
		return r;
	}

	static Resp bytes(String type, byte[] data) {
		Resp r = new Resp();
		r.type = type;
		r.body = data;
		return r;
	}

	static Resp htmlPage(String title, String body) {
		return bytes("text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static Resp notFound() {
		Resp r = htmlPage("Nicht gefunden", "<p>Diese Seite gibt es nicht.</p>");
		r.code = 404;
		return r;
	}

	// ---- small builders

	static String esc(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) { return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8); }

	@SuppressWarnings("unchecked")
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put(kv[i], kv[i + 1]);
		return o;
	}

	@SuppressWarnings("unchecked")
	static JSONArray arr(Object... items) {
		JSONArray a = new JSONArray();
		for (Object o : items)
			a.add(o);
		return a;
	}
}
