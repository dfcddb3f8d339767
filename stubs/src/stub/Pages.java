// Stand-in for the chatsite.example web site and chat server, used by the tests and for manual
// runs. It is not part of the app.
package stub;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stub.Http.*;
import stub.SiteServer.*;

/** Site pages as page JSON (title, content HTML, navigation keys), help pages, static images. */
final class Pages {
	private final SiteServer s;

	Pages(SiteServer s) { this.s = s; }

	private static final Map<String, String[]> HELP = new LinkedHashMap<>();
	static {
		String[] tos = {"Nutzungsbedingungen", "<p>1. Du musst mindestens 16 Jahre alt sein.</p><p>2. Sei freundlich zu anderen.</p>"
				+ "<p>3. Werbung, Belästigung und illegale Inhalte sind verboten.</p><p>4. Wir dürfen Konten sperren, die gegen diese Regeln verstoßen.</p>"};
		String[] imprint = {"Impressum", "<p>Chatsite Beispiel GmbH<br>Musterstraße 1<br>12345 Musterstadt</p>"};
		String[] privacy = {"Datenschutz", "<p>Wir speichern nur, was für den Betrieb nötig ist, und geben nichts weiter.</p>"};
		HELP.put("tos", tos);
		HELP.put("imprint", imprint);
		HELP.put("5000", imprint);
		HELP.put("privacy", privacy);
		HELP.put("1030", privacy);
		HELP.put("1029", new String[] {"Jugendschutz", "<p>Ansprechpartner für Jugendschutz: jugendschutz@chatsite.example</p>"});
		HELP.put("2005", new String[] {"Hilfe zur Anmeldung", "<p>Nach der Anmeldung bekommst du eine Mail mit einem Bestätigungslink.</p>"});
	}

	Resp handle(Req r) {
		String p = r.path;
		if (p.startsWith("/help/")) {
			String[] h = HELP.get(p.substring(6).replaceAll("/$", ""));
			if (h == null)
				return notFound();
			return r.spa() ? json(page(h[0], h[1])) : htmlPage(h[0], h[1]);
		}
		if (p.equals("/account/resend"))
			return resend(r);
		Session ses = s.session(r);
		if (ses == null)
			return json(obj("session", 0));
		Account a = ses.account;
		JSONObject res = route(r, a, p);
		if (res == null)
			return notFound();
		res.putIfAbsent("badges", s.badges(a));
		return json(res);
	}

	private JSONObject route(Req r, Account a, String p) {
		Matcher hp = Pattern.compile("/hp/([^/]+)/(photo)?").matcher(p);
		if (hp.matches())
			return hp.group(2) == null ? profile(a, s.account(hp.group(1))) : photo(s.account(hp.group(1)));
		if (p.matches("/hp/[^/]+"))
			return obj("redirect", p + "/"); // a profile's address without its closing slash
		Matcher topic = Pattern.compile("/themen/(\\d+)/?").matcher(p);
		if (topic.matches())
			return topic(r, a, Integer.parseInt(topic.group(1)));
		switch (p) {
			case "/mobile/people": return people(r, a);
			case "/mail": case "/mail/": case "/mail/index": return mailbox(r, a);
			case "/mail/show": return mailShow(r, a);
			case "/mail/delete": return mailDelete(r, a);
			case "/mail/create": return mailCreate(r, a);
			case "/themen": case "/themen/": return topics();
			case "/chat": case "/chat/": case "/chat/index": return chatrooms();
			case "/blog/entry-edit": return blogEdit(r, a);
			case "/image": case "/image/": return imagePage(a);
			case "/profile": case "/profile/": return settings(r, a);
			case "/vip/index": return vip(r, a);
			case "/gifts/index": return giftIndex(r, a);
			case "/gifts/send": return giftSend(r, a);
			case "/support/report": return report(r, a);
		}
		return null;
	}

	static JSONObject page(String title, String html, Object... more) {
		JSONObject o = obj(more);
		o.put("title", title);
		o.put("content", html);
		return o;
	}

	private static JSONObject redirect(String to, String flash) { return obj("redirect", to, "flash", flash); }

	/** A refused form post's answer: the form's page again (built from the post as a GET, with what was typed) and the flash. */
	private static JSONObject refused(JSONObject page, String flash) {
		page.put("flash", flash);
		return page;
	}

	private static String date(long t) { return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(t)); }

	private static String hex(String name) {
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray())
			sb.append(String.format("%02x", c & 255));
		return sb.toString();
	}

	private static String userLink(String login) { return "<a href=\"/hp/" + enc(login) + "/\">" + esc(login) + "</a>"; }

	private String img(String src, int size) {
		return src == null || src.isEmpty() ? "" : "<img src=\"" + esc(src) + "\" width=\"" + size + "\" height=\"" + size + "\">";
	}

	private String state(Account b) {
		if (!s.online(b))
			return "offline, zuletzt da am " + date(b.lastSeen);
		String away = s.away(b);
		return away == null ? "online im Chat" : "abwesend: " + esc(away);
	}

	// ---- people, profiles, rooms, topics

	private JSONObject people(Req r, Account a) {
		String q = r.p("q", "").trim().toLowerCase();
		List<Account> l = new ArrayList<>();
		for (Account b : s.accounts.values())
			if (b != a && b.lower().contains(q))
				l.add(b);
		l.sort(Comparator.comparing((Account b) -> !s.online(b)).thenComparing(Account::lower));
		StringBuilder h = new StringBuilder(q.isEmpty() ? "" : "<p>Suche nach <b>" + esc(q) + "</b>: " + l.size() + " Treffer</p>").append("<ul class=\"people\">");
		for (Account b : l)
			h.append("<li>").append(img(b.photo, 40)).append(' ').append(userLink(b.login)).append(" (").append(b.gender).append(", ")
					.append(b.age()).append(")").append(a.friends.contains(b.lower()) ? " – Freund" : "").append(" – ").append(state(b)).append("</li>");
		return page("Leute", h.append("</ul>").toString(), "search", arr("/mobile/people", "Leute suchen"));
	}

	private JSONObject profile(Account a, Account b) {
		if (b == null)
			return null;
		StringBuilder h = new StringBuilder("<div class=\"profile\">").append(img(b.photo, 120)).append("<p><b>").append(esc(b.login))
				.append("</b>").append(b.vip ? " (VIP)" : "").append("<br>").append("f".equals(b.gender) ? "weiblich" : "männlich")
				.append(", ").append(b.age()).append(" Jahre<br>").append(state(b)).append("<br>Freunde: ").append(b.friends.size()).append("</p>");
		h.append("<h2>Blog</h2>");
		for (Blog bl : s.blogs)
			if (bl.author.equals(b.login))
				h.append("<div class=\"blog\"><h3>").append(esc(bl.title)).append("</h3><small>").append(date(bl.time)).append("</small><p>")
						.append(wiki(s, bl.text)).append("</p></div>");
		h.append("<h2>Fotos</h2>");
		for (Album al : b.albums) {
			StringBuilder pics = new StringBuilder();
			for (int id : al.images)
				if (s.visible(s.images.get(id), a))
					pics.append(img("/image/" + id + ".jpg", 80)).append(' ');
			if (pics.length() > 0)
				h.append("<h3>").append(esc(al.name)).append("</h3><p>").append(pics).append("</p>");
		}
		JSONObject o = page(b.login, h.append("</div>").toString());
		if (b == a)
			o.put("fab", obj("icon", "add", "href", "/blog/entry-edit"));
		else
			o.put("popupmenu", arr(arr("/mail/create?mailrecpt=" + enc(b.login), "Nachricht schreiben"),
					arr("/chat/open?name=" + hex(b.login) + ";type=dia", "Dialog starten"),
					arr("/gifts/index?user=" + enc(b.login), "Geschenk schenken"),
					arr("/support/report?category=14;login=" + enc(b.login), "Melden", obj("confirm", "Willst du " + b.login + " wirklich melden?"))));
		return o;
	}

	private JSONObject photo(Account b) {
		if (b == null)
			return null;
		return page("Foto von " + b.login, b.photo.isEmpty() ? "<p>" + esc(b.login) + " hat noch kein Profilfoto.</p>" : img(b.photo, 300));
	}

	private JSONObject chatrooms() {
		StringBuilder h = new StringBuilder();
		for (int i = 0; i < s.sections.size(); i++) {
			h.append("<h2>").append(esc(s.sections.get(i))).append("</h2><ul>");
			for (Room room : s.rooms.values())
				if (room.section == i)
					h.append("<li><a href=\"/chat/open?name=").append(hex(room.name)).append("\">").append(esc(room.display)).append("</a> (")
							.append(room.members.size()).append(")</li>");
			h.append("</ul>");
		}
		return page("Chaträume", h.toString());
	}

	private JSONObject topics() {
		StringBuilder h = new StringBuilder("<ul>");
		for (Topic t : s.topics)
			h.append("<li><a href=\"/themen/").append(t.id).append("\">").append(esc(t.title)).append("</a> von ").append(esc(t.author))
					.append(" (").append(t.replies.size()).append(" Antworten)</li>");
		return page("Themen", h.append("</ul>").toString());
	}

	private JSONObject topic(Req r, Account a, int id) {
		Topic t = null;
		for (Topic x : s.topics)
			if (x.id == id)
				t = x;
		if (t == null)
			return null;
		String draftKey = a.lower() + "/2/" + id;
		if (r.post() && r.p("ta") != null) {
			if (r.p("ta").trim().isEmpty())
				return refused(topic(r.asGet(), a, id), "Bitte schreib einen Text.");
			t.replies.add(new String[] {a.login, r.p("ta").trim()});
			s.drafts.remove(draftKey);
			return redirect("/themen/" + id, "Deine Antwort ist gespeichert.");
		}
		StringBuilder h = new StringBuilder("<p>").append(wiki(s, t.text)).append("</p><p><small>von ").append(userLink(t.author)).append("</small></p>");
		for (String[] reply : t.replies)
			h.append("<div class=\"reply\"><b>").append(userLink(reply[0])).append("</b>: ").append(wiki(s, reply[1])).append("</div>");
		h.append("<form name=\"reply\" method=\"post\" action=\"/themen/").append(id).append("\"><input type=\"hidden\" name=\"ta\"></form>");
		return page(t.title, h.toString(), "textinput", obj("store_area", 2, "store_id", id, "text", r.p("ta", s.drafts.getOrDefault(draftKey, "")),
				"hint", "Antworten", "form", "reply", "as", "ta"));
	}

	// ---- mail

	private Mail mail(int id, Account a) {
		for (Mail m : s.mails)
			if (m.id == id && (m.inbox(a) || m.outbox(a)))
				return m;
		return null;
	}

	private JSONObject mailbox(Req r, Account a) {
		boolean out = "out".equals(r.p("box"));
		StringBuilder h = new StringBuilder("<ul class=\"mail\">");
		int n = 0;
		for (int i = s.mails.size() - 1; i >= 0; i--) {
			Mail m = s.mails.get(i);
			if (!(out ? m.outbox(a) : m.inbox(a)))
				continue;
			n++;
			String first = m.text.split("\n")[0];
			h.append("<li").append(!out && !m.read ? " class=\"unread\"" : "").append("><a href=\"/mail/show?id=").append(m.id).append("\">")
					.append(out ? "an " : "von ").append(esc(out ? m.to : m.from)).append(": ").append(esc(first.length() > 40 ? first.substring(0, 40) + "…" : first))
					.append("</a> <small>").append(date(m.time)).append("</small></li>");
		}
		if (n == 0)
			h.append("<li>Keine Nachrichten.</li>");
		return page("Post", h.append("</ul>").toString(), "tabs", obj("labels", arr("Eingang", "Gesendet"), "urls", arr("/mail/", "/mail/?box=out"),
				"index", out ? 1 : 0), "fab", obj("icon", "add", "href", "/mail/create"));
	}

	private JSONObject mailShow(Req r, Account a) {
		Mail m = mail(r.i("id", -1), a);
		if (m == null)
			return null;
		if (m.inbox(a) && !m.read) {
			m.read = true;
			s.mailChanged(a);
		}
		String h = "<p>Von " + userLink(m.from) + " an " + userLink(m.to) + ", " + date(m.time) + "</p><div class=\"mailtext\">" + wiki(s, m.text) + "</div>";
		return page("Nachricht", h, "popupmenu", arr(arr("/mail/create?re=" + m.id, "Antworten"),
				arr("/mail/delete?id=" + m.id, "Löschen", obj("confirm", "Nachricht wirklich löschen?"))), "uncache", "/mail/");
	}

	private JSONObject mailDelete(Req r, Account a) {
		Mail m = mail(r.i("id", -1), a);
		if (m == null)
			return null;
		m.deletedByRecipient |= m.inbox(a);
		m.deletedBySender |= m.outbox(a);
		if (m.deletedByRecipient && m.deletedBySender)
			s.mails.remove(m);
		return redirect("/mail/", "Die Nachricht wurde gelöscht.");
	}

	/** The mail editor's API (api=1, result{…}) and its submit (submit=1 → redirect). */
	private JSONObject mailCreate(Req r, Account a) {
		JSONObject result = new JSONObject(), errors = new JSONObject(), warnings = new JSONObject(), arg = new JSONObject();
		String recpt = r.p("mailrecpt", "").trim();
		Mail orig = r.p("re") != null ? mail(r.i("re", -1), a) : null;
		if (recpt.isEmpty()) {
			if (orig != null) {
				recpt = orig.from.equals(a.login) ? orig.to : orig.from;
				if (r.p("all") != null)
					for (Mail m : s.mails)
						if (m.time == orig.time && m.from.equals(orig.from) && !m.to.equals(a.login) && !recpt.contains(m.to))
							recpt += ", " + m.to;
			} else if (r.p("id") != null)
				for (Account b : s.accounts.values())
					if (b.id == r.i("id", -1))
						recpt = b.login;
			if (!recpt.isEmpty())
				arg.put("mailrecpt", recpt);
		}
		List<Account> to = new ArrayList<>();
		List<String> unknown = new ArrayList<>(), refused = new ArrayList<>();
		for (String n : recpt.split("[,;]")) {
			Account b = s.account(n.trim());
			if (n.trim().isEmpty() || to.contains(b))
				continue;
			if (b == null)
				unknown.add("<b>" + esc(n.trim()) + "</b>");
			else if (b.blocked.contains(a.lower()))
				refused.add("<b>" + esc(b.login) + "</b>");
			else
				to.add(b);
		}
		int limit = a.vip ? 10 : 3;
		if (!unknown.isEmpty())
			errors.put("TO", (unknown.size() == 1 ? "Diesen Nutzer gibt es nicht: " : "Diese Nutzer gibt es nicht: ") + String.join(", ", unknown));
		else if (!refused.isEmpty())
			errors.put("TO", String.join(", ", refused) + " möchte keine Nachrichten von dir bekommen.");
		else if (to.size() > limit)
			errors.put("TO", "Du kannst höchstens " + limit + " Empfänger angeben.");
		if (to.contains(a))
			warnings.put("TO", "Du schreibst an dich selbst.");
		if (!a.vip && to.size() > 1)
			result.put("vipinfo", "Als <a href=\"/vip/index\">VIP</a> kannst du an bis zu 10 Empfänger gleichzeitig schreiben.");
		if ("1".equals(r.p("citation")))
			result.put("citation", orig == null ? "" : "> " + orig.from + " schrieb:\n> " + orig.text.replace("\n", "\n> "));
		if (!arg.isEmpty())
			result.put("arg", arg);
		if (!warnings.isEmpty())
			result.put("warnings", warnings);
		if (r.post() && r.p("submit") != null) {
			String text = r.p("ta", "").trim();
			if (errors.isEmpty() && to.isEmpty())
				errors.put("TO", "Bitte gib mindestens einen Empfänger an.");
			if (errors.isEmpty() && text.isEmpty())
				return obj("result", result, "flash", "Bitte schreib einen Text.");
			if (errors.isEmpty()) {
				long now = SiteServer.now();
				for (Account b : to) {
					Mail m = new Mail();
					m.id = s.nextId();
					m.from = a.login;
					m.to = b.login;
					m.text = text;
					m.time = now;
					m.re = orig == null ? 0 : orig.id;
					s.mails.add(m);
					s.mailChanged(b);
				}
				s.drafts.remove(a.lower() + "/1/0");
				return redirect("/mail/", to.size() == 1 ? "Deine Nachricht an " + to.get(0).login + " wurde verschickt." : "Deine Nachricht wurde verschickt.");
			}
		}
		if (!errors.isEmpty())
			result.put("errors", errors);
		return obj("result", result);
	}

	// ---- stream

	private static JSONObject item(int section, String icon, String link, String msg, String href, String shortText, String text) {
		JSONObject o = obj("section", section, "icon", icon, "link", link, "msg", msg, "action_href", href, "action_short", shortText, "action_text", text);
		o.values().removeIf(java.util.Objects::isNull);
		return o;
	}

	/** GET /api/stream-fetch: built from the account's state; marks the stream as seen. */
	static Resp stream(SiteServer s, Account a) {
		JSONArray list = new JSONArray();
		int online = 0;
		for (Room room : s.rooms.values())
			online += room.members.size();
		list.add(item(0, "/static/icons/news.gif", "/mobile/people", "<img src=\"/static/smilies/wave.gif\" width=\"16\" height=\"16\"> Hallo <b>"
				+ esc(a.login) + "</b>, schön dass du da bist! Gerade sind " + online + " Leute in den Chaträumen.", "/chat/", "Chat", "Zu den Chaträumen"));
		List<Object[]> news = new ArrayList<>(); // {time, item}
		for (String f : a.friends) {
			Account b = s.account(f);
			String icon = b.photo.isEmpty() ? "/static/icons/user.gif" : b.photo;
			if (s.online(b))
				news.add(new Object[] {Long.MAX_VALUE, item(1, icon, "/hp/" + enc(b.login) + "/", "<b>" + esc(b.login) + "</b> ist gerade im Chat"
						+ (s.away(b) != null ? " (abwesend)" : "") + ".", "/chat/open?name=" + hex(b.login) + ";type=dia", "Chatten", "Dialog starten")});
		}
		for (Blog bl : s.blogs)
			if (a.friends.contains(bl.author.toLowerCase()))
				news.add(new Object[] {bl.time, item(1, "/static/icons/blog.gif", "/hp/" + enc(bl.author) + "/",
						"<b>" + esc(bl.author) + "</b> hat einen Blogeintrag geschrieben: <i>" + esc(bl.title) + "</i>", null, null, null)});
		for (Image im : s.images.values())
			if (a.friends.contains(im.owner.toLowerCase()) && s.visible(im, a))
				news.add(new Object[] {im.time, item(1, "/image/" + im.id + ".jpg", "/hp/" + enc(im.owner) + "/",
						"<b>" + esc(im.owner) + "</b> hat ein Foto hochgeladen" + (im.description.isEmpty() ? "." : ": " + esc(im.description)), null, null, null)});
		news.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
		for (Object[] n : news)
			list.add(n[1]);
		List<Object[]> post = new ArrayList<>();
		for (Mail m : s.mails)
			if (m.inbox(a)) {
				String first = m.text.split("\n")[0];
				post.add(new Object[] {m.time, item(2, "/static/icons/mail.gif", "/mail/show?id=" + m.id, "<b>" + esc(m.from) + "</b> hat dir geschrieben: <i>"
						+ esc(first.length() > 40 ? first.substring(0, 40) + "…" : first) + "</i>" + (m.read ? "" : " (neu)"),
						"/mail/create?re=" + m.id, "Antworten", "Nachricht beantworten")});
			}
		for (Gift g : s.gifts)
			if (g.to.equals(a.login))
				post.add(new Object[] {g.time, item(2, "/static/icons/gift.gif", "/hp/" + enc(g.from) + "/", "<b>" + esc(g.from) + "</b> hat dir <b>"
						+ esc(s.giftItems.getOrDefault(g.item, "ein Geschenk")) + "</b> geschenkt" + (g.msg.isEmpty() ? "." : ": " + esc(g.msg)),
						"/mail/create?mailrecpt=" + enc(g.from), "Danke", "Danke sagen")});
		post.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
		for (Object[] n : post)
			list.add(n[1]);
		a.streamSeen = SiteServer.now();
		return json(obj("result", obj("sections", arr("Neuigkeiten", "Freunde", "Post und Geschenke"), "list", list),
				"badges", s.badges(a), "fab", obj("icon", "add", "href", "/blog/entry-edit")));
	}

	// ---- blog, images, settings, vip, gifts, reports

	private JSONObject blogEdit(Req r, Account a) {
		String key = a.lower() + "/3/0";
		if (r.post() && r.p("ta") != null) {
			String text = r.p("ta").trim();
			if (text.isEmpty())
				return refused(blogEdit(r.asGet(), a), "Bitte schreib einen Text für deinen Blogeintrag.");
			Blog b = new Blog();
			b.id = s.nextId();
			b.author = a.login;
			b.title = r.p("title", "").trim().isEmpty() ? text.split("\n")[0] : r.p("title").trim();
			if (b.title.length() > 60)
				b.title = b.title.substring(0, 60) + "…";
			b.text = text;
			b.time = SiteServer.now();
			s.blogs.add(b);
			s.drafts.remove(key);
			s.friendsChanged(a);
			return redirect("/hp/" + enc(a.login) + "/", "Dein Blogeintrag ist veröffentlicht.");
		}
		String text = r.p("ta", s.drafts.getOrDefault(key, ""));
		String h = "<form name=\"blogedit\" method=\"post\" action=\"/blog/entry-edit\"><p>Titel: <input name=\"title\" value=\"" + esc(r.p("title", "")) + "\"></p>"
				+ "<textarea name=\"ta\">" + esc(text) + "</textarea></form>";
		return page("Blogeintrag schreiben", h, "submit", "blogedit", "textinput", obj("store_area", 3, "store_id", 0, "text", text,
				"hint", "Dein Blogeintrag", "form", "blogedit", "as", "ta", "maxlength", 5000), "nocache", 1);
	}

	private JSONObject imagePage(Account a) {
		StringBuilder h = new StringBuilder("<h2>Profilfoto</h2>").append(a.photo.isEmpty() ? "<p>Noch kein Profilfoto.</p>" : img(a.photo, 120));
		for (Album al : a.albums) {
			h.append("<h2>").append(esc(al.name)).append("</h2><p><small>sichtbar für: ").append(al.visibility).append(", ").append(al.images.size())
					.append(" Bilder</small></p><p>");
			for (int id : al.images) {
				Image im = s.images.get(id);
				h.append(img("/image/" + id + ".jpg", 100)).append(im.description.isEmpty() ? "" : " " + esc(im.description)).append(' ');
			}
			h.append("</p>");
		}
		return page("Fotos", h.toString(), "fab", obj("icon", "add", "href", "/image/upload"));
	}

	private JSONObject settings(Req r, Account a) {
		if (r.post()) {
			String email = r.p("email", a.email).trim(), mark = r.p("mark", "");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,20}"))
				return refused(settings(r.asGet(), a), "Bitte gib eine gültige E-Mail-Adresse an.");
			try {
				Pattern.compile(mark);
			} catch (RuntimeException e) {
				return refused(settings(r.asGet(), a), "Das Markierungsmuster ist ungültig.");
			}
			a.email = email;
			a.mark = mark.isEmpty() ? null : mark;
			a.joinMsgs = "y".equals(r.p("joinmsgs"));
			return obj("redirect", "/profile/", "flash", "Deine Einstellungen sind gespeichert.", "reload", "all");
		}
		String h = "<form name=\"settings\" method=\"post\" action=\"/profile/\"><p>E-Mail: <input name=\"email\" value=\"" + esc(r.p("email", a.email)) + "\"></p>"
				+ "<p><label><input type=\"checkbox\" name=\"joinmsgs\" value=\"y\"" + ((r.p("email") == null ? a.joinMsgs : "y".equals(r.p("joinmsgs"))) ? " checked" : "") + "> Betreten und Verlassen anzeigen</label></p>"
				+ "<p>Zeilen markieren (Muster): <input name=\"mark\" value=\"" + esc(r.p("mark", a.mark == null ? "" : a.mark)) + "\"></p></form>";
		return page("Einstellungen", h, "submit", "settings");
	}

	private JSONObject vip(Req r, Account a) {
		String why = "dialog".equals(r.p("type")) ? "<p>Du hast die Höchstzahl gleichzeitiger Dialoge erreicht. Als VIP kannst du mehr Dialoge führen.</p>"
				: "chatroom".equals(r.p("type")) ? "<p>Du bist schon in der Höchstzahl an Räumen. Als VIP kannst du mehr Räume gleichzeitig betreten.</p>" : "";
		StringBuilder h = new StringBuilder(why).append(a.vip ? "<p>Du bist VIP. Danke!</p>" : "<p>Du bist noch kein VIP.</p>").append("<ul>");
		for (Map.Entry<String, String> e : s.paymentItems.entrySet())
			h.append("<li><a href=\"#\" data-item=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</a></li>");
		return page("VIP", h.append("</ul>").toString());
	}

	private Account recipient(Req r) {
		if (r.p("user") != null)
			return s.account(r.p("user").trim());
		for (Account b : s.accounts.values())
			if (b.id == r.i("id", -1))
				return b;
		return null;
	}

	private JSONObject giftIndex(Req r, Account a) {
		Account to = recipient(r);
		if (to == null && (r.p("user") != null || r.p("id") != null))
			return page("Geschenke", "<p>Diesen Nutzer gibt es nicht.</p>");
		StringBuilder h = new StringBuilder(to == null ? "<p>Wähle ein Geschenk aus dem Profil eines Nutzers.</p>" : "<p>Ein Geschenk für " + userLink(to.login) + ":</p>").append("<ul>");
		for (Map.Entry<Integer, String> e : s.giftItems.entrySet())
			h.append("<li>").append(to == null ? esc(e.getValue()) : "<a href=\"/gifts/send?itemid=" + e.getKey() + ";user=" + enc(to.login) + "\">" + esc(e.getValue()) + "</a>").append("</li>");
		h.append("</ul><h2>Deine Geschenke</h2><ul>");
		for (Gift g : s.gifts)
			if (g.to.equals(a.login))
				h.append("<li>").append(esc(s.giftItems.get(g.item))).append(" von ").append(userLink(g.from)).append("</li>");
		return page("Geschenke", h.append("</ul>").toString(), "fab", obj("icon", "gift", "href", "/gifts/index"));
	}

	private JSONObject giftSend(Req r, Account a) {
		Account to = recipient(r);
		String item = s.giftItems.get(r.i("itemid", -1));
		if (to == null || item == null)
			return page("Geschenk", "<p>" + (to == null ? "Diesen Nutzer gibt es nicht." : "Dieses Geschenk gibt es nicht.") + "</p>");
		if (r.post()) {
			if (to == a)
				return refused(giftSend(r.asGet(), a), "Du kannst dir selbst nichts schenken.");
			Gift g = new Gift();
			g.from = a.login;
			g.to = to.login;
			g.item = r.i("itemid", -1);
			g.msg = r.p("msg", "").trim();
			g.time = SiteServer.now();
			s.gifts.add(g);
			for (ChatServer.Conn c : s.chat.connsOf(to))
				c.send(">a");
			return redirect("/hp/" + enc(to.login) + "/", "Dein Geschenk an " + to.login + " ist unterwegs.");
		}
		String h = "<form name=\"giftsend\" method=\"post\" action=\"/gifts/send\"><p>" + esc(item) + " für " + userLink(to.login) + "</p>"
				+ "<input type=\"hidden\" name=\"itemid\" value=\"" + r.i("itemid", -1) + "\"><input type=\"hidden\" name=\"user\" value=\"" + esc(to.login) + "\">"
				+ "<p>Nachricht: <input name=\"msg\" value=\"" + esc(r.p("msg", "")) + "\"></p></form>";
		return page("Geschenk verschicken", h, "submit", "giftsend");
	}

	private JSONObject report(Req r, Account a) {
		if (r.post() && r.p("text") != null) {
			Map<String, String> rep = new LinkedHashMap<>();
			rep.put("from", a.login);
			rep.put("category", r.p("category", ""));
			rep.put("login", r.p("login", ""));
			rep.put("text", r.p("text"));
			s.supportReports.add(rep);
			return redirect("/home", "Danke für deine Meldung. Wir kümmern uns darum.");
		}
		String h = "<form name=\"report\" method=\"post\" action=\"/support/report\"><input type=\"hidden\" name=\"category\" value=\"" + esc(r.p("category", ""))
				+ "\"><p>Nutzer: <input name=\"login\" value=\"" + esc(r.p("login", "")) + "\"></p><textarea name=\"text\"></textarea></form>";
		return page("Meldung an den Support", h, "submit", "report");
	}

	private Resp resend(Req r) {
		String name = r.p("name", "").trim();
		String h = "<form method=\"post\" action=\"/account/resend\"><p>Spitzname: <input name=\"name\" value=\"" + esc(name) + "\"></p><button>Senden</button></form>";
		if (!name.isEmpty())
			h = s.account(name) == null ? "<p>Den Spitznamen " + esc(name) + " gibt es nicht.</p>" + h
					: "<p>Wir haben die Bestätigungsmail an die Adresse von <b>" + esc(name) + "</b> noch einmal geschickt.</p>";
		return r.spa() ? json(page("Bestätigungsmail", h)) : htmlPage("Bestätigungsmail", h);
	}

	// ---- wiki text, static images

	/** Renders wiki text: HTML escaped, line breaks, [[img:id]] and :smiley:. */
	static String wiki(SiteServer s, String text) {
		String h = esc(text).replace("\r\n", "\n");
		Matcher m = Pattern.compile("\\[\\[img:(\\d+)]]").matcher(h);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			Image im = s.images.get(Integer.parseInt(m.group(1)));
			m.appendReplacement(sb, Matcher.quoteReplacement(im == null ? "<i>[Bild " + m.group(1) + " nicht gefunden]</i>"
					: "<img src=\"/image/" + im.id + ".jpg\" width=\"200\" height=\"200\" alt=\"" + esc(im.description) + "\">"));
		}
		m.appendTail(sb);
		m = Pattern.compile(":([a-z0-9_]+):").matcher(sb.toString());
		sb = new StringBuilder();
		while (m.find()) {
			String name = s.smileyAlias.getOrDefault(m.group(1), m.group(1)), size = s.smilies.get(name);
			m.appendReplacement(sb, Matcher.quoteReplacement(size == null ? m.group() : "<img src=\"/static/smilies/" + name + ".gif\" width=\""
					+ size.split("x")[0] + "\" height=\"" + size.split("x")[1] + "\" alt=\":" + name + ":\">"));
		}
		m.appendTail(sb);
		return sb.toString().replace("\n", "<br>\n");
	}

	Resp staticFile(Req r) {
		String p = r.path;
		if (!p.endsWith(".gif"))
			return notFound();
		if (p.startsWith("/static/smilies/")) {
			String name = p.substring(16, p.length() - 4);
			return s.smilies.containsKey(name) ? bytes("image/gif", gif(name.hashCode(), 2)) : notFound();
		}
		return bytes("image/gif", gif(p.hashCode(), 1));
	}

	/** A 16×16 GIF: a coloured disc; with 2 frames an endlessly looping animation. */
	static byte[] gif(int seed, int frames) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int n = 16;
		o.writeBytes("GIF89a".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		o.writeBytes(new byte[] {(byte) n, 0, (byte) n, 0, (byte) 0x81, 0, 0}); // 4-colour global table
		int c1 = seed & 0xffffff | 0x404040, c2 = ~seed & 0xffffff | 0x202020;
		for (int c : new int[] {0xffffff, c1, c2, 0})
			o.writeBytes(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
		if (frames > 1)
			o.writeBytes(new byte[] {0x21, (byte) 0xff, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0});
		for (int f = 0; f < frames; f++) {
			o.writeBytes(new byte[] {0x21, (byte) 0xf9, 4, 0, 50, 0, 0, 0}); // 0.5 s per frame
			o.writeBytes(new byte[] {0x2c, 0, 0, 0, 0, (byte) n, 0, (byte) n, 0, 0, 2});
			// LZW with a clear code before every two pixels, so codes stay 3 bits wide
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int acc = 0, bits = 0;
			List<Integer> codes = new ArrayList<>();
			for (int i = 0; i < n * n; i++) {
				if (i % 2 == 0)
					codes.add(4);
				int x = i % n, y = i / n, d = (2 * x - n + 1) * (2 * x - n + 1) + (2 * y - n + 1) * (2 * y - n + 1);
				codes.add(d < (f == 0 ? 170 : 100) ? 1 + f : d < 200 ? 3 : 0);
			}
			codes.add(5);
			for (int code : codes) {
				acc |= code << bits;
				bits += 3;
				while (bits >= 8) {
					data.write(acc & 0xff);
					acc >>= 8;
					bits -= 8;
				}
			}
			if (bits > 0)
				data.write(acc & 0xff);
			byte[] d = data.toByteArray();
			for (int i = 0; i < d.length; i += 255) {
				int len = Math.min(255, d.length - i);
				o.write(len);
				o.write(d, i, len);
			}
			o.write(0);
		}
		o.write(0x3b);
		return o.toByteArray();
	}
}
