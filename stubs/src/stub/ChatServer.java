// Stand-in for the chatsite.example web site and chat server, used by the tests and for manual
// runs. It is not part of the app.
package stub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import stub.SiteServer.Account;
import stub.SiteServer.Room;
import stub.SiteServer.Session;

/**
 * The chat line protocol over TLS, one command per line, bytes taken as Latin-1 chars (message
 * texts are UTF-8 bytes, "CESU"). Every command is handled with the SiteServer's monitor held.
 */
public final class ChatServer {
	private final SiteServer s;
	private final SSLServerSocket server;
	/** Logged-in connections. */
	public final List<Conn> conns = new ArrayList<>();
	/** Every line received after login, as "login: line". */
	public final List<String> received = new ArrayList<>();

	ChatServer(SiteServer s, SSLContext ctx, int port) throws IOException {
		this.s = s;
		server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, java.net.InetAddress.getByName(SiteServer.IP));
		SiteServer.daemon(this::accept, "stub-chat-accept").start();
	}

	void stop() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
		for (Conn c : new ArrayList<>(conns))
			c.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Conn c = new Conn(server.accept());
				SiteServer.daemon(c::run, "stub-chat-conn").start();
			} catch (IOException e) {
				if (server.isClosed())
					return;
			}
		}
	}

	/** The message-text encoding the client expects: UTF-8 bytes, one char per byte. */
	static String cesu(String text) { return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1); }

	public List<Conn> connsOf(Account a) {
		synchronized (s) {
			List<Conn> l = new ArrayList<>();
			for (Conn c : conns)
				if (c.acc == a)
					l.add(c);
			return l;
		}
	}

	public final class Conn {
		private final Socket sock;
		private Writer out;
		private boolean closed;
		public Account acc;
		public Session session;
		/** Away text while away, else null. */
		public String away;
		/** The client's "A…" line and the "C…" reconnect reason, if sent. */
		public String client, reason;
		/** Lower-case names of the open dialogs. */
		public final Set<String> dialogs = new LinkedHashSet<>();

		Conn(Socket sock) { this.sock = sock; }

		void run() {
			try {
				sock.setSoTimeout(300_000);
				BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
				out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.ISO_8859_1));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.isEmpty())
						continue;
					synchronized (s) {
						if (closed || !handle(line))
							break;
					}
				}
			} catch (IOException ignored) {
			}
			synchronized (s) {
				drop(this, 'A');
			}
		}

		/** Writes one line; a write error closes the connection. */
		public synchronized void send(String line) {
			if (closed || out == null)
				return;
			try {
				out.write(line + "\n");
				out.flush();
			} catch (IOException e) {
				closeSocket();
			}
		}

		private synchronized void closeSocket() {
			closed = true;
			try {
				sock.close();
			} catch (IOException ignored) {
			}
		}

		/** Leaves all rooms, goes offline for the watchers and closes the socket. */
		public void close() {
			synchronized (s) {
				drop(this, 'A');
			}
		}

		String status() { return ("f".equals(acc.gender) ? "f" : "m") + (away != null ? "a" : ""); }

		private boolean handle(String line) {
			if (acc == null)
				return handshake(line);
			received.add(acc.login + ": " + line);
			char cmd = line.charAt(0);
			String payload = line.substring(1), target = payload, args = "";
			int hash = payload.indexOf('#');
			if (hash >= 0) {
				target = payload.substring(0, hash);
				args = payload.substring(hash + 1);
			}
			switch (cmd) {
				case 'J': send("J"); break;
				case 'e': return false;
				case 'c': join(this, target); break;
				case 'd': leave(this, room(target), 'A', "-"); break;
				case 'j': {
					Room r = room(target);
					if (r != null && r.members.containsKey(this))
						send(userList(r));
					break;
				}
				case 'g': roomLine(this, target, split(args, 2)); break;
				case '|': rights(this, target, split(args, 3)); break;
				case 'h': dialogLine(this, target, split(args, 3)); break;
				case 'k': send(statusLine(target)); break;
				case 'u': dialogs(this, split(args, 2)); break;
				case 'W': awayState(this, "1".equals(target) ? split(args, 2).get(1) : null); break;
				default: break; // T, ~, {, A, C: nothing to do
			}
			return true;
		}

		private boolean handshake(String line) {
			switch (line.charAt(0)) {
				case 'A': client = line.substring(1); return true;
				case 'C': reason = line.substring(1); return true;
				case 'J': send("J"); return true;
				case 'a': break;
				default: return true; // T#r, {4
			}
			String[] p = line.substring(1).split("#", 2);
			Session ses = p.length == 2 ? s.sessions.get(p[1]) : null;
			if (ses == null || !ses.alive || !ses.account.login.equalsIgnoreCase(p[0])) {
				send("bc"); // the client logs in again over HTTP and reconnects
				return false;
			}
			acc = ses.account;
			session = ses;
			boolean wasOnline = !connsOf(acc).isEmpty();
			for (Conn old : connsOf(acc)) {
				for (Room r : new ArrayList<>(s.rooms.values()))
					leave(old, r, 'E', "-");
				old.send("eC");
				conns.remove(old);
				old.closeSocket();
			}
			conns.add(this);
			send("a" + acc.login);
			if (!wasOnline)
				for (Conn w : watchers(acc))
					w.send("=k#" + acc.login);
			for (String f : acc.friends)
				if (!connsOf(s.account(f)).isEmpty())
					send(statusLine(f));
			send(">p#" + s.unreadMails(acc));
			acc.lastSeen = SiteServer.now();
			return true;
		}
	}

	/** Splits at '#' into at most n fields, the last keeping the rest; missing fields are "". */
	static List<String> split(String args, int n) {
		List<String> l = new ArrayList<>(Arrays.asList(args.split("#", n)));
		while (l.size() < n)
			l.add("");
		return l;
	}

	private Room room(String name) { return s.rooms.get(name.toLowerCase()); }

	private Conn member(Room r, String login) {
		for (Conn c : r.members.keySet())
			if (c.acc.login.equalsIgnoreCase(login))
				return c;
		return null;
	}

	private void broadcast(Room r, String line) {
		for (Conn c : new ArrayList<>(r.members.keySet()))
			c.send(line);
	}

	private static void error(Conn c, boolean room, String name, String text) {
		c.send("E" + (room ? "1" : "0") + "#" + name + "#custom" + cesu(text));
	}

	/** Those who see a user's state: friends, dialog partners (either side) and room mates. */
	private Set<Conn> watchers(Account a) {
		Set<Conn> w = new LinkedHashSet<>();
		List<Conn> own = connsOf(a);
		for (Conn c : conns) {
			if (c.acc == a)
				continue;
			boolean sees = a.friends.contains(c.acc.lower()) || c.dialogs.contains(a.lower());
			for (Conn o : own)
				sees |= o.dialogs.contains(c.acc.lower());
			for (Room r : s.rooms.values())
				for (Conn o : own)
					sees |= r.members.containsKey(c) && r.members.containsKey(o);
			if (sees)
				w.add(c);
		}
		return w;
	}

	/** The answer to k<user> and the dialog "check": =k, =i or x. */
	private String statusLine(String login) {
		Account b = s.account(login);
		if (b == null || connsOf(b).isEmpty())
			return "x" + (b == null ? login : b.login);
		String away = s.away(b);
		return away != null ? "=i#" + b.login + "#" + away : "=k#" + b.login;
	}

	private void drop(Conn c, char code) {
		if (c.acc != null && conns.contains(c)) {
			Set<Conn> w = watchers(c.acc);
			for (Room r : new ArrayList<>(s.rooms.values()))
				leave(c, r, code, "-");
			conns.remove(c);
			c.acc.lastSeen = SiteServer.now();
			if (connsOf(c.acc).isEmpty())
				for (Conn x : w)
					x.send("x" + c.acc.login);
		}
		c.closeSocket();
	}

	// ---- rooms

	private String userList(Room r) {
		StringBuilder sb = new StringBuilder("j").append(r.name);
		r.members.forEach((c, rights) -> sb.append('#').append(c.acc.login).append(':').append(rights).append(':').append(c.status()));
		return sb.toString();
	}

	private void join(Conn c, String name) {
		Room r = room(name);
		if (r == null) {
			error(c, true, name, "Den Raum " + name + " gibt es nicht.");
			return;
		}
		if (r.banned.contains(c.acc.lower())) {
			error(c, true, name, "Du wurdest aus dem Raum " + r.display + " verbannt.");
			return;
		}
		boolean fresh = !r.members.containsKey(c);
		if (fresh)
			r.members.put(c, r.moderators.contains(c.acc.lower()) ? 1 | 8 | 16 : 1);
		String line = "+" + r.name + "#a#" + c.acc.login + "#-#" + r.members.get(c) + "#" + c.status();
		c.send(line);
		c.send(userList(r));
		c.send("p" + r.name + "#" + displayName(r.display));
		if (fresh)
			for (Conn o : r.members.keySet())
				if (o != c)
					o.send(line);
	}

	/** The p-line's display name: HTML entities for '&' and what ISO-8859-15 lacks, then URL-encoded. */
	static String displayName(String name) {
		Charset latin9 = Charset.forName("ISO-8859-15");
		StringBuilder sb = new StringBuilder();
		for (char ch : name.toCharArray())
			sb.append(ch == '&' ? "&amp;" : latin9.newEncoder().canEncode(ch) ? String.valueOf(ch) : "&#" + (int) ch + ";");
		return URLEncoder.encode(sb.toString(), latin9);
	}

	/** Broadcasts a leave line (code A left, C kicked, D banned, E silent) and removes the member. */
	private void leave(Conn c, Room r, char code, String actor) {
		if (r == null || !r.members.containsKey(c))
			return;
		broadcast(r, "+" + r.name + "#" + code + "#" + c.acc.login + "#" + actor + "#" + r.members.get(c) + "#" + c.status());
		r.members.remove(c);
	}

	private void roomLine(Conn c, String name, List<String> a) {
		Room r = room(name);
		Integer rights = r == null ? null : r.members.get(c);
		String type = a.get(0), text = a.get(1);
		if (rights == null) {
			error(c, true, name, "Du bist nicht in diesem Raum.");
		} else if (type.equals("0")) {
			List<String> w = split(text, 3);
			if (!w.get(0).equals("warn") || w.get(1).isEmpty())
				return;
			Conn t = member(r, w.get(1));
			if ((rights & 12) == 0)
				error(c, true, r.name, "Nur Operatoren können verwarnen.");
			else if (t == null)
				error(c, true, r.name, w.get(1) + " ist nicht in diesem Raum.");
			else
				broadcast(r, "g" + r.name + "#" + c.acc.login + "#x#0#warn#" + t.acc.login + (w.get(2).isEmpty() ? "" : "#" + w.get(2)));
		} else if ((rights & 1) == 0) {
			error(c, true, r.name, "Du darfst in diesem Raum gerade nichts sagen.");
		} else if (!type.isEmpty() && !text.isEmpty()) {
			broadcast(r, "g" + r.name + "#" + c.acc.login + "#x#" + type + "#" + text);
		}
	}

	/** |<room>#<code>#<user>#: a/A op/deop, b/B voice/mute, C kick, D kickban. */
	private void rights(Conn c, String name, List<String> a) {
		Room r = room(name);
		Integer mine = r == null ? null : r.members.get(c);
		String code = a.get(0);
		if (mine == null) {
			error(c, true, name, "Du bist nicht in diesem Raum.");
			return;
		}
		boolean permanent = (mine & 8) != 0, op = (mine & 12) != 0;
		if (code.length() != 1 || "aAbBCD".indexOf(code) < 0 || !op || "bBD".contains(code) && !permanent) {
			error(c, true, r.name, "Dazu hast du in diesem Raum keine Rechte.");
			return;
		}
		Conn t = member(r, a.get(1));
		if (t == null) {
			error(c, true, r.name, a.get(1) + " ist nicht in diesem Raum.");
			return;
		}
		int tr = r.members.get(t);
		switch (code) {
			case "a": tr |= 4; break;
			case "b": tr |= 1; break;
			case "B": tr &= ~1; break;
			case "A":
				if ((tr & 8) != 0) {
					error(c, true, r.name, t.acc.login + " ist Moderator und behält die Rechte.");
					return;
				}
				tr &= ~4;
				break;
			default: // C, D
				if ((tr & 12) != 0) {
					error(c, true, r.name, "Operatoren kannst du nicht hinauswerfen.");
					return;
				}
				leave(t, r, code.charAt(0), c.acc.login);
				if (code.equals("D"))
					r.banned.add(t.acc.lower());
				return;
		}
		r.members.put(t, tr);
		broadcast(r, "|" + r.name + "#" + code + "#" + t.acc.login + "#" + c.acc.login);
	}

	// ---- dialogs and state

	/** h<user>#<flags>#<type>#<data>: flags bit 1 = text, else control (keypress, check, ping…). */
	private void dialogLine(Conn c, String to, List<String> a) {
		Account b = s.account(to);
		String flags = a.get(0), type = a.get(1), data = a.get(2);
		boolean text = flags.equals("1");
		if (!text && data.equals("check")) {
			c.send(statusLine(to));
			return;
		}
		if (text && (b == null || connsOf(b).isEmpty())) {
			c.send(statusLine(to));
			error(c, false, to, to + " ist gerade nicht online.");
			return;
		}
		if (b == null || data.isEmpty() || type.isEmpty() || !text && data.startsWith("warn"))
			return;
		if (b.blocked.contains(c.acc.lower())) {
			if (text)
				error(c, false, b.login, b.login + " möchte keine Nachrichten von dir bekommen.");
			return;
		}
		for (Conn o : connsOf(b)) {
			if (text)
				o.dialogs.add(c.acc.lower());
			o.send("h" + c.acc.login + "#0#0#" + type + "#" + data);
		}
		if (text) {
			c.dialogs.add(b.lower());
			c.send("h" + b.login + "#1#0#" + type + "#" + data);
			String away = s.away(b);
			if (away != null)
				c.send("h" + b.login + "#0#0#0#away#" + cesu(away));
		}
	}

	/** u#a#x open, u#b#x close, u#c#x block, u#e#x#y#… the whole list. */
	private void dialogs(Conn c, List<String> a) {
		String name = a.get(1).toLowerCase();
		switch (a.get(0)) {
			case "a": if (!name.isEmpty()) c.dialogs.add(name); break;
			case "b": c.dialogs.remove(name); break;
			case "c":
				c.dialogs.remove(name);
				if (!name.isEmpty())
					c.acc.blocked.add(name);
				break;
			case "e":
				c.dialogs.clear();
				for (String d : name.split("#"))
					if (!d.isEmpty())
						c.dialogs.add(d);
				break;
		}
	}

	/** W1#a#<text> goes away, W2#a# comes back. */
	private void awayState(Conn c, String text) {
		if (text != null && text.isEmpty())
			text = "abwesend";
		if (c.away == null && text == null)
			return;
		c.away = text;
		for (Conn w : watchers(c.acc))
			w.send(text != null ? "=i#" + c.acc.login + "#" + text : "=j#" + c.acc.login);
		for (Room r : s.rooms.values())
			if (r.members.containsKey(c))
				broadcast(r, "g" + r.name + "#" + c.acc.login + "#x#0#away#" + (text != null ? 1 : 0));
	}
}
