/*
 * Runs HttpClient.request against an echo server on a free loopback port. The first tests check
 * the echoed method, query, Content-Type and body for GET, form POST and multipart POST. Two tests
 * use a ServerSocket that never answers: one checks that cancelRequests cancels every future of
 * one context object, the other that two requests are open at the same time. The last checks which
 * cookies BridgingCookieStore passes to CookieManager.
 */
package de.jalvivik.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import de.jalvivik.TestSupport;
import de.jalvivik.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests through HttpClient against a small server on this machine: the server echoes
 * what it received as JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			JSONObject o = new JSONObject();
			o.put("method", ex.getRequestMethod());
			o.put("query", ex.getRequestURI().getRawQuery());
			o.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
			o.put("body", new String(body, StandardCharsets.UTF_8));
			byte[] out = o.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			// Passing the exact byte count makes the answer fixed-length; closing the stream ends
			// the exchange.
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private JSONObject send(HttpClient.HttpMethod method, HttpParams params) {
		final List<JSONObject> got = new ArrayList<>();
		new HttpClient().request(method, base, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// The handler is expected on the main thread; waitFor below idles the main looper
				// so the callback can run.
				assertTrue(Looper.myLooper() == Looper.getMainLooper());
				got.add(json);
			}
		}, null);
		TestSupport.waitFor("the answer", () -> !got.isEmpty());
		return got.get(0);
	}

	@Test
	public void getSendsTheParamsAsQuery() {
		JSONObject o = send(HttpClient.HttpMethod.GET, new HttpParams("q", "ä b"));
		assertEquals("GET", o.getString("method"));
		// Form encoding turns ä into its UTF-8 bytes C3 A4, each percent-escaped, and the space
		// into +, giving q=%C3%A4+b.
		assertEquals("q=%C3%A4+b", o.getString("query"));
	}

	@Test
	public void postSendsAForm() {
		JSONObject o = send(HttpClient.HttpMethod.POST, new HttpParams("user", "anna", "pw", "a&b"));
		assertTrue(o.getString("type").startsWith("application/x-www-form-urlencoded"));
		// The & inside the value is escaped as %26 so it is not read as a pair separator; the
		// order of the pairs is left open, hence contains.
		assertTrue(o.getString("body").contains("pw=a%26b"));
		assertTrue(o.getString("body").contains("user=anna"));
	}

	@Test
	public void postWithAFileSendsMultipart() throws Exception {
		File f = File.createTempFile("upload", ".jpg");
		Files.write(f.toPath(), "JPEGDATA".getBytes(StandardCharsets.US_ASCII));
		HttpParams params = new HttpParams("description", "Urlaub");
		// With a file among the params, the body is expected as multipart/form-data instead of a
		// form.
		params.put("file", f, "image/jpeg");
		JSONObject o = send(HttpClient.HttpMethod.POST, params);
		String type = o.getString("type");
		assertTrue(type, type.startsWith("multipart/form-data; boundary="));
		String body = o.getString("body");
		assertTrue(body, body.contains("name=\"description\"\r\n\r\nUrlaub\r\n"));
		assertTrue(body, body.contains("filename=\"" + f.getName() + "\""));
		assertTrue(body, body.contains("Content-Type: image/jpeg\r\n\r\nJPEGDATA\r\n"));
		// The body must end with the boundary taken from the Content-Type header, with -- before
		// and after it and then CRLF.
		assertTrue(body, body.endsWith("--" + type.substring(type.indexOf('=') + 1) + "--\r\n"));
	}

	@Test
	public void cancelRequestsCancelsEveryRequestOfTheContext() throws Exception {
		// This socket never accepts, so the connections wait in its backlog and the requests stay
		// unanswered until cancelled.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			HttpClient http = new HttpClient();
			Object screen = new Object();
			List<Future<?>> requests = new ArrayList<>();
			for (int i = 0; i < 3; i++)
				requests.add(http.request(HttpClient.HttpMethod.GET, "http://127.0.0.1:" + silent.getLocalPort() + "/" + i, null,
						new StringResponseHandler() {}, screen));
			http.cancelRequests(screen, true);
			for (Future<?> request : requests)
				assertTrue(request.isCancelled());
		}
	}

	@Test
	public void requestsRunAtOnce() throws Exception {
		// Here accept is called: if requests ran one after another, the second accept would wait
		// past the 5000 ms timeout and throw.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			HttpClient http = new HttpClient();
			Object screen = new Object();
			for (int i = 0; i < 2; i++)
				http.request(HttpClient.HttpMethod.GET, "http://127.0.0.1:" + silent.getLocalPort() + "/" + i, null,
						new StringResponseHandler() {}, screen);
			// the second request reaches the server while the first still waits for its answer
			silent.setSoTimeout(5000);
			try (Socket first = silent.accept(); Socket second = silent.accept()) {
				assertTrue(second.isConnected());
			} finally {
				// Cancelling in finally keeps the waiting requests from outliving the test.
				http.cancelRequests(screen, true);
			}
		}
	}

	@Test
	public void cookiesAreKeptFromTheSiteAndItsHostsOnly() throws Exception {
		// A cookie from a host under the store's domain reaches CookieManager for that domain; one
		// from a different domain that only ends with the same text does not.
		BridgingCookieStore store = new BridgingCookieStore("chatsite.example");
		store.put(URI.create("https://www.chatsite.example/api/login"), Map.of("Set-Cookie", List.of("session1=echt")));
		store.put(URI.create("https://notchatsite.example/"), Map.of("Set-Cookie", List.of("session2=fremd")));
		String cookies = CookieManager.getInstance().getCookie("https://chatsite.example");
		assertTrue(cookies, cookies.contains("session1=echt") && !cookies.contains("fremd"));
	}
}
