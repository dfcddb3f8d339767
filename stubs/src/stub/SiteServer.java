// Stand-in for the chatsite.example web site and chat server, used by the tests and for manual
// runs. It is not part of the app.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static stub.Http.*;

/**
 * The site: state loaded from stubs/data.json and changed in memory, an HTTPS server on port 443
 * (API, pages, images) and the chat line protocol on {@link #CHAT_PORT}. All state is guarded by
 * the instance's monitor; tests read the public fields directly.
 */
public final class SiteServer {
	public static final int HTTPS_PORT = Integer.getInteger("stub.httpsPort", 443);
	public static final int CHAT_PORT = Integer.getInteger("stub.chatPort", 7002);
	/** The loopback address both servers listen on; the hosts file given to the app points there. */
	public static final String IP = System.getProperty("stub.ip", "127.0.0.1");
	/** The `port` of the login answer; the client connects to it + 2. */
	public static final int LOGIN_PORT = CHAT_PORT - 2;

	public static final class Account {
		public int id;
		public String login, password, gender, birthday, email, photo = "";
		public boolean vip, joinMsgs;
		public String mark;
		public final Set<String> friends = new TreeSet<>(), blocked = new TreeSet<>();
		public final List<Album> albums = new ArrayList<>();
		public long lastSeen, streamSeen;
		public String lower() { return login.toLowerCase(); }
		public int age() {
			try {
				LocalDate b = LocalDate.parse(birthday, DateTimeFormatter.BASIC_ISO_DATE);
				return java.time.Period.between(b, LocalDate.now()).getYears();
			} catch (RuntimeException e) { return 0; }
		}
	}
	public static final class Album { public int id; public String owner, name, visibility, commentable; public final List<Integer> images = new ArrayList<>(); }
	public static final class Image { public int id, albumId; public String owner, description, contentType; public byte[] data; public long time; }
	public static final class Session { public String id, secret, cookie2; public Account account; public boolean alive = true; }
	public static final class Mail {
		public int id, re;
		public String from, to, text;
		public long time;
		public boolean read, deletedBySender, deletedByRecipient;
		public boolean inbox(Account a) { return to.equals(a.login) && !deletedByRecipient; }
		public boolean outbox(Account a) { return from.equals(a.login) && !deletedBySender; }
	}
	public static final class Blog { public int id; public String author, title, text; public long time; }
	public static final class Gift { public int item; public String from, to, msg; public long time; }
	public static final class Topic { public int id; public String title, author, text; public final List<String[]> replies = new ArrayList<>(); }
	public static final class Payment { public String token, login, item, tid, state, data, signature; }
	public static final class Room {
		public String name, display;
		public int section;
		public final Set<String> moderators = new HashSet<>(), banned = new HashSet<>();
		/** Connections in the room and their rights bits (1 talk, 4 temporary op, 8 permanent op, 16 red). */
		public final Map<ChatServer.Conn, Integer> members = new LinkedHashMap<>();
	}

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	public final Map<String, Room> rooms = new LinkedHashMap<>();
	public final List<String> sections = new ArrayList<>();
	public final List<Mail> mails = new ArrayList<>();
	public final Map<Integer, Image> images = new LinkedHashMap<>();
	/** Images received through /api/image-upload, in order. */
	public final List<Image> uploads = new ArrayList<>();
	public final List<Blog> blogs = new ArrayList<>();
	public final List<Gift> gifts = new ArrayList<>();
	public final List<Topic> topics = new ArrayList<>();
	/** Gift catalogue: id → name. */
	public final Map<Integer, String> giftItems = new LinkedHashMap<>();
	/** In-app purchase items: sku → name. */
	public final Map<String, String> paymentItems = new LinkedHashMap<>();
	public final Map<String, String> smilies = new LinkedHashMap<>(), smileyAlias = new LinkedHashMap<>();
	/** Drafts from /api/form-storage, key "login/area/belongsto". */
	public final Map<String, String> drafts = new LinkedHashMap<>();
	public final List<Map<String, String>> bugReports = new ArrayList<>(), supportReports = new ArrayList<>();
	public final List<String> acraReports = new ArrayList<>();
	/** Push tokens per lower-case login. */
	public final Map<String, List<String>> pushTokens = new LinkedHashMap<>();
	public final List<Payment> payments = new ArrayList<>();

	public ChatServer chat;
	private HttpsServer https;
	private final Api api = new Api(this);
	private final Pages pages = new Pages(this);
	private final SecureRandom random = new SecureRandom();
	private int nextId = 5000;

	private static SiteServer running;
	private static long lastNow;
	/** JVM-wide record of the running server, shared by the classloaders of Robolectric sandboxes. */
	private static final String KEY = "stub.SiteServer.instance";

	/**
	 * Wall-clock milliseconds, strictly increasing. Instant.now() because Robolectric replaces
	 * System.currentTimeMillis() in sandboxed classes with its paused clock.
	 */
	public static synchronized long now() {
		lastNow = Math.max(lastNow + 1, java.time.Instant.now().toEpochMilli());
		return lastNow;
	}

	/**
	 * Starts the servers once; later calls return the running instance. A server started from
	 * another classloader (another Robolectric sandbox) is stopped and replaced.
	 */
	public static synchronized SiteServer start() {
		if (running != null)
			return running;
		Object other = System.getProperties().get(KEY);
		if (other != null)
			try {
				other.getClass().getMethod("stop").invoke(other);
			} catch (ReflectiveOperationException ignored) {
			}
		try {
			SiteServer s = new SiteServer();
			s.load();
			SSLContext ctx = sslContext();
			s.https = HttpsServer.create(new InetSocketAddress(IP, HTTPS_PORT), 50);
			s.https.setHttpsConfigurator(new HttpsConfigurator(ctx));
			s.https.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "stub-https")));
			s.https.createContext("/", s::handle);
			s.https.start();
			s.chat = new ChatServer(s, ctx, CHAT_PORT);
			running = s;
			System.getProperties().put(KEY, s);
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("stub server failed to start: " + e, e);
		}
	}

	public static synchronized SiteServer get() { return running; }

	/** Stops both servers and drops the chat connections; start() may be called again. */
	public void stop() {
		synchronized (SiteServer.class) {
			synchronized (this) {
				https.stop(0);
				chat.stop();
			}
			if (running == this)
				running = null;
			System.getProperties().remove(KEY, this);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub site on https port " + HTTPS_PORT + ", chat on " + CHAT_PORT + "; accounts:");
		for (Account a : running.accounts.values())
			System.out.println("  " + a.login + " / " + a.password);
		Thread.currentThread().join();
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private static SSLContext sslContext() throws Exception {
		char[] pw = System.getProperty("stub.keystorePassword", "stubpass").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** Drops every chat connection and session and reloads the data file. */
	public synchronized void reset() {
		if (chat != null)
			for (ChatServer.Conn c : new ArrayList<>(chat.conns))
				c.close();
		for (Collection<?> c : List.of(accounts.values(), sessions.values(), rooms.values(), sections, mails, images.values(),
				uploads, blogs, gifts, topics, drafts.values(), bugReports, supportReports, acraReports, payments,
				pushTokens.values(), giftItems.values(), paymentItems.values(), smilies.values(), smileyAlias.values()))
			c.clear();
		load();
	}

	// ---- data file

	private static String str(Map<?, ?> m, String k, String def) { Object v = m.get(k); return v == null ? def : v.toString(); }
	private static int num(Map<?, ?> m, String k, int def) { Object v = m.get(k); return v instanceof Number ? ((Number) v).intValue() : def; }
	private static long ago(Map<?, ?> m) { return SiteServer.now() - num(m, "hours_ago", 1) * 3_600_000L; }
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<?, ?> m, String k) { Object v = m.get(k); return v == null ? List.of() : (List<Map<String, Object>>) v; }

	synchronized void load() {
		JSONObject d;
		try (Reader r = new FileReader(System.getProperty("stub.data", "stubs/data.json"), java.nio.charset.StandardCharsets.UTF_8)) {
			d = (JSONObject) new JSONParser().parse(r);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read stub data: " + e, e);
		}
		for (Object o : (JSONArray) d.get("sections"))
			sections.add(o.toString());
		for (Map<String, Object> m : list(d, "accounts")) {
			Account a = new Account();
			a.id = num(m, "id", ++nextId);
			a.login = str(m, "login", null);
			a.password = str(m, "password", null);
			a.gender = str(m, "gender", "m");
			a.birthday = str(m, "birthday", "19900101");
			a.email = str(m, "email", "");
			a.vip = Boolean.TRUE.equals(m.get("vip"));
			a.photo = str(m, "photo", "");
			a.joinMsgs = Boolean.TRUE.equals(m.get("joinmsgs"));
			a.lastSeen = ago(m);
			accounts.put(a.lower(), a);
		}
		for (Object o : (JSONArray) d.get("friends")) {
			List<?> p = (List<?>) o;
			Account a = account(p.get(0).toString()), b = account(p.get(1).toString());
			a.friends.add(b.lower());
			b.friends.add(a.lower());
		}
		for (Map<String, Object> m : list(d, "rooms")) {
			Room r = new Room();
			r.name = str(m, "name", null);
			r.display = str(m, "display", r.name);
			r.section = num(m, "section", 0);
			for (Object o : (List<?>) m.getOrDefault("moderators", List.of()))
				r.moderators.add(o.toString().toLowerCase());
			rooms.put(r.name.toLowerCase(), r);
		}
		for (Map<String, Object> m : list(d, "mails")) {
			Mail x = new Mail();
			x.id = ++nextId;
			x.from = account(str(m, "from", null)).login;
			x.to = account(str(m, "to", null)).login;
			x.text = str(m, "text", "");
			x.read = Boolean.TRUE.equals(m.get("read"));
			x.time = ago(m);
			mails.add(x);
		}
		for (Map<String, Object> m : list(d, "albums")) {
			Account owner = account(str(m, "owner", null));
			Album al = newAlbum(owner, str(m, "name", "Album"), str(m, "visibility", "all"), str(m, "commentable", "all"));
			for (Object desc : (List<?>) m.getOrDefault("images", List.of())) {
				Image im = newImage(owner, al.id, desc.toString(), "image/gif", Pages.gif(desc.hashCode(), 1));
				im.time = ago(m);
			}
		}
		for (Map<String, Object> m : list(d, "blogs")) {
			Blog b = new Blog();
			b.id = ++nextId;
			b.author = account(str(m, "author", null)).login;
			b.title = str(m, "title", "");
			b.text = str(m, "text", "");
			b.time = ago(m);
			blogs.add(b);
		}
		for (Map<String, Object> m : list(d, "gift_items"))
			giftItems.put(num(m, "id", 0), str(m, "name", "?"));
		for (Map<String, Object> m : list(d, "gifts")) {
			Gift g = new Gift();
			g.from = account(str(m, "from", null)).login;
			g.to = account(str(m, "to", null)).login;
			g.item = num(m, "item", 1);
			g.msg = str(m, "msg", "");
			g.time = ago(m);
			gifts.add(g);
		}
		for (Map<String, Object> m : list(d, "topics")) {
			Topic t = new Topic();
			t.id = num(m, "id", ++nextId);
			t.title = str(m, "title", "");
			t.author = str(m, "author", "");
			t.text = str(m, "text", "");
			for (Object o : (List<?>) m.getOrDefault("replies", List.of()))
				t.replies.add(((List<?>) o).stream().map(String::valueOf).toArray(String[]::new));
			topics.add(t);
		}
		for (Map<String, Object> m : list(d, "payment_items"))
			paymentItems.put(str(m, "id", null), str(m, "name", ""));
		Map<?, ?> sm = (Map<?, ?>) d.get("smilies");
		((Map<?, ?>) sm.get("valid")).forEach((k, v) -> smilies.put(k.toString(), v.toString()));
		((Map<?, ?>) sm.get("alias")).forEach((k, v) -> smileyAlias.put(k.toString(), v.toString()));
	}

	// ---- state helpers (call with the monitor held)

	public synchronized Account account(String login) { return login == null ? null : accounts.get(login.toLowerCase()); }

	synchronized Account byLoginOrEmail(String s) {
		Account a = account(s);
		if (a == null)
			for (Account b : accounts.values())
				if (!b.email.isEmpty() && b.email.equalsIgnoreCase(s))
					return b;
		return a;
	}

	String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	synchronized Session newSession(Account a) {
		Session s = new Session();
		s.id = token(12);
		s.secret = token(8);
		s.cookie2 = token(8);
		s.account = a;
		sessions.put(s.id, s);
		return s;
	}

	/** Ends a session: later requests with it get {session:0}, its chat connections are closed. */
	public synchronized void expireSession(String id) {
		Session s = sessions.get(id);
		if (s == null)
			return;
		s.alive = false;
		for (ChatServer.Conn c : new ArrayList<>(chat.conns))
			if (c.session == s)
				c.close();
	}

	/** Ends every session of an account. */
	public synchronized void expireSessions(String login) {
		for (Session s : new ArrayList<>(sessions.values()))
			if (s.account.login.equalsIgnoreCase(login))
				expireSession(s.id);
	}

	/** The live session named by session_id, else by the session1 cookie. */
	synchronized Session session(Req r) {
		String id = r.p("session_id");
		if (id == null || id.isEmpty())
			id = r.cookies.get("session1");
		Session s = id == null ? null : sessions.get(id);
		return s != null && s.alive ? s : null;
	}

	synchronized Album newAlbum(Account owner, String name, String visibility, String commentable) {
		Album al = new Album();
		al.id = ++nextId;
		al.owner = owner.login;
		al.name = name;
		al.visibility = visibility;
		al.commentable = commentable;
		owner.albums.add(al);
		return al;
	}

	synchronized Image newImage(Account owner, int albumId, String description, String type, byte[] data) {
		Image im = new Image();
		im.id = ++nextId;
		im.owner = owner.login;
		im.albumId = albumId;
		im.description = description;
		im.contentType = type;
		im.data = data;
		im.time = SiteServer.now();
		images.put(im.id, im);
		for (Album al : owner.albums)
			if (al.id == albumId)
				al.images.add(im.id);
		return im;
	}

	int nextId() { return ++nextId; }

	public synchronized Album album(int id) {
		for (Account a : accounts.values())
			for (Album al : a.albums)
				if (al.id == id)
					return al;
		return null;
	}

	/** Whether viewer may see the image: own, profile photos, albums open to all or to friends. */
	synchronized boolean visible(Image im, Account viewer) {
		if (viewer != null && im.owner.equalsIgnoreCase(viewer.login))
			return true;
		Album al = album(im.albumId);
		if (al == null)
			return true;
		return "all".equals(al.visibility) || "friends".equals(al.visibility) && viewer != null && viewer.friends.contains(im.owner.toLowerCase());
	}

	public synchronized boolean online(Account a) { return !chat.connsOf(a).isEmpty(); }

	synchronized String away(Account a) {
		for (ChatServer.Conn c : chat.connsOf(a))
			if (c.away != null)
				return c.away;
		return null;
	}

	public synchronized int unreadMails(Account a) {
		int n = 0;
		for (Mail m : mails)
			if (m.inbox(a) && !m.read)
				n++;
		return n;
	}

	/** New stream items: friends' blog entries and photos, and gifts received, since the stream was last fetched. */
	public synchronized int newStream(Account a) {
		int n = 0;
		for (Blog b : blogs)
			if (b.time > a.streamSeen && a.friends.contains(b.author.toLowerCase()))
				n++;
		for (Image im : images.values())
			if (im.time > a.streamSeen && a.friends.contains(im.owner.toLowerCase()) && visible(im, a))
				n++;
		for (Gift g : gifts)
			if (g.time > a.streamSeen && g.to.equalsIgnoreCase(a.login))
				n++;
		return n;
	}

	synchronized JSONObject badges(Account a) { return obj("stream", newStream(a), "mail", unreadMails(a)); }

	synchronized JSONArray albumsOf(Account a) {
		JSONArray ids = new JSONArray(), names = new JSONArray();
		for (Album al : a.albums) {
			ids.add(String.valueOf(al.id));
			names.add(al.name);
		}
		return arr(ids, names);
	}

	/** Tells the friends' chat clients to reload the short user info (stream badge). */
	synchronized void friendsChanged(Account a) {
		for (String f : a.friends)
			for (ChatServer.Conn c : chat.connsOf(account(f)))
				c.send(">a");
	}

	/** Pushes the mail badge to the account's chat clients. */
	synchronized void mailChanged(Account a) {
		for (ChatServer.Conn c : chat.connsOf(a))
			c.send(">p#" + unreadMails(a));
	}

	// ---- HTTP

	private void handle(HttpExchange ex) {
		Resp resp;
		try {
			Req r = Http.read(ex);
			synchronized (this) {
				resp = route(r);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			resp = json(obj("error", 1, "error_msg", "Interner Fehler: " + t));
			resp.code = 500;
		}
		Http.write(ex, resp);
	}

	private Resp route(Req r) {
		String p = r.path;
		if (p.startsWith("/api/"))
			return api.handle(r);
		if (p.equals("/logout"))
			return api.logout(r);
		if (p.startsWith("/static/"))
			return pages.staticFile(r);
		if (p.matches("/image/\\d+\\.jpg")) {
			Image im = images.get(Integer.parseInt(p.substring(7, p.length() - 4)));
			return im == null || !visible(im, sessionAccount(r)) ? notFound() : bytes(im.contentType, im.data);
		}
		return pages.handle(r);
	}

	private Account sessionAccount(Req r) { Session s = session(r); return s == null ? null : s.account; }
}
