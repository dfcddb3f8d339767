/*
 * Acts as a second chat client: it logs in over HTTP to get a session id, opens a TLS socket to
 * the chat port, and a daemon thread appends every received line to the shared lines list. The
 * constructor sends the handshake carrying that session and returns only once a line starting with
 * "a" has arrived. Callers then write with send and take matching lines with await. Closing the
 * socket makes the reader's readLine fail, and that ends the thread.
 */
package de.jalvivik.monorail;

import static org.junit.Assert.assertTrue;

import de.jalvivik.TestSupport;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import stub.SiteServer;

/**
 * Test helper: another chat user on another device, a plain TLS client of the line protocol
 * with its own session from POST /api/login (without the app's cookies).
 */
final class ChatPeer implements Closeable {
	/**
	 * The reader thread adds to this list while await iterates and removes on the test thread. A
	 * copy-on-write list allows both without a ConcurrentModificationException.
	 */
	final List<String> lines = new CopyOnWriteArrayList<>();
	private final Socket sock;
	private final Writer out;

	ChatPeer(String login, String pw) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create(MonoApplication.BASE_URL + "/api/login"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("user=" + login + "&pw=" + pw + "&setupsession=1&skip=1")).build();
		String body = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
		// The session id must be lowercase hex inside the JSON body. If it is missing, the assert
		// fails and shows the whole body.
		Matcher m = Pattern.compile("\"session\":\"([0-9a-f]+)\"").matcher(body);
		assertTrue(body, m.find());
		sock = SSLSocketFactory.getDefault().createSocket(MonoApplication.HOST, SiteServer.CHAT_PORT);
		// ISO-8859-1 maps each byte to one char, so lines pass through unchanged in both
		// directions.
		out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.ISO_8859_1);
		BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
		Thread reader = new Thread(() -> {
			try {
				for (String l; (l = in.readLine()) != null; )
					lines.add(l);
			} catch (IOException ignored) {
			}
		});
		// As a daemon, a peer that is never closed does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
		// Several protocol lines go out in one write, because send only appends the final newline.
		// The login and the session id found above are embedded in them.
		send("T#r\n{4\nAAndroid-57\n\na" + login + "#" + m.group(1) + "\nu#e#");
		await("a");
	}

	void send(String line) throws IOException {
		out.write(line + "\n");
		out.flush();
	}

	/** Waits for a received line starting with prefix, takes it from the lines and returns it. */
	String await(String prefix) {
		// One-element array, so the lambda can hand the found line back.
		String[] found = {null};
		TestSupport.waitFor("peer line " + prefix, () -> {
			for (String l : lines)
				if (l.startsWith(prefix) && lines.remove(l))
					return (found[0] = l) != null;
			return false;
		});
		return found[0];
	}

	@Override
	public void close() throws IOException {
		sock.close();
	}
}
