// Stand-in for the chatsite.example web site and chat server, used by the tests and for manual
// runs. It is not part of the app.
package stub;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stub.Http.*;
import stub.SiteServer.*;

/** The JSON API under /api/ and POST /logout. Callers hold the server's monitor. */
final class Api {
	private final SiteServer s;

	Api(SiteServer s) { this.s = s; }

	Resp handle(Req r) {
		switch (r.path.substring(5)) {
			case "login": return login(r);
			case "mobile-setup": return setup(r);
			case "mobileapp/get_data": return getData(r);
			case "reportbug": return record(s.bugReports, r);
			case "report-acra": s.acraReports.add(r.body.isEmpty() ? r.p.toString() : r.body); return json(obj("result", "ok"));
			case "register": return register(r);
			case "push-registration": return push(r);
			case "userinfo": return userinfo(r);
			case "wiki-preview": return json(obj("result", obj("html", Pages.wiki(s, r.p("ta", "")))));
			case "image-upload": return upload(r);
		}
		Session ses = s.session(r);
		if (ses == null)
			return json(obj("session", 0));
		Account a = ses.account;
		switch (r.path.substring(5)) {
			case "form-storage": return formStorage(r, a);
			case "chat-roomlist": return roomlist(a);
			case "stream-fetch": return Pages.stream(s, a);
			case "payment": return payment(r, a);
		}
		Resp res = json(obj("error", 1, "error_msg", "Unbekannte Schnittstelle"));
		res.code = 404;
		return res;
	}

	private Resp record(List<Map<String, String>> list, Req r) {
		Map<String, String> m = new LinkedHashMap<>(r.p);
		m.keySet().removeIf(k -> k.startsWith("_"));
		list.add(m);
		return json(obj("result", "ok"));
	}

	// ---- login, logout, user data

	private Resp login(Req r) {
		Account a = s.byLoginOrEmail(r.p("user", "").trim());
		if (a == null || !a.password.equals(r.p("pw", "").trim()))
			return json(obj("status", "LOGIN FAILED", "status_msg", "Benutzername oder Passwort ist falsch."));
		// session2 is kept across logins as the device's cookie: a chat connection of another device warns
		String device = r.cookies.getOrDefault("session2", "");
		if (!"1".equals(r.p("skip"))) {
			for (ChatServer.Conn c : s.chat.connsOf(a))
				if (!c.session.cookie2.equals(device))
					return json(obj("status", "LOGIN WARNING", "status_msg",
							"Du bist bereits an einem anderen Gerät im Chat eingeloggt. Wenn du dich hier anmeldest, wird die andere Verbindung getrennt."));
		}
		Session ses = s.newSession(a);
		if (device.matches("[0-9a-f]{16}"))
			ses.cookie2 = device;
		a.lastSeen = SiteServer.now();
		return json(obj("username", a.login, "session", ses.id, "secret", ses.secret, "port", SiteServer.LOGIN_PORT,
				"user_id", a.id, "vip", a.vip ? 1 : 0))
				.cookie("session1=" + ses.id).cookie("session2=" + ses.cookie2).cookie("setup=" + a.id);
	}

	Resp logout(Req r) {
		String secret = r.p("secret", "");
		for (Session ses : s.sessions.values())
			if (ses.alive && ses.secret.equals(secret))
				s.expireSession(ses.id);
		Resp res = r.spa() ? json(obj("result", "ok")) : htmlPage("Abgemeldet", "<p>Du bist abgemeldet.</p>");
		for (String c : new String[] {"session1", "session2", "setup"})
			res.cookie(c + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
		return res;
	}

	private Resp setup(Req r) {
		Session ses = s.session(r);
		if (ses == null)
			return json(obj("session", 0));
		Account a = ses.account;
		if (r.p("login") != null && !a.login.equalsIgnoreCase(r.p("login")) || r.p("pw") != null && !a.password.equals(r.p("pw")))
			return json(obj("error", 1, "error_msg", "Anmeldedaten passen nicht zur Sitzung."));
		JSONArray friends = new JSONArray();
		for (String f : a.friends) {
			Account b = s.account(f);
			boolean on = s.online(b);
			String away = s.away(b);
			long since = SiteServer.now() - b.lastSeen;
			String bd = b.birthday.length() == 8 ? b.birthday.substring(6) + "." + b.birthday.substring(4, 6) + "." + b.birthday.substring(0, 4) : "";
			friends.add(arr(b.id, b.login, on ? 1 : 0, away == null ? "" : away, on ? 0 : since < 86_400_000L ? 1 : 2, b.photo, b.email, bd));
		}
		JSONObject res = obj("info", obj("stream_new", s.newStream(a), "mail_new", s.unreadMails(a), "albums", s.albumsOf(a)),
				"friends", friends,
				"prefs", obj("features", 0, "joinmsgs", a.joinMsgs ? "y" : "n", "push", s.pushTokens.containsKey(a.lower()) ? 1 : 0,
						"vip", a.vip ? 1 : 0, "mark", a.mark != null ? a.mark : Pattern.quote(a.login)));
		if ("1".equals(r.p("smilies")))
			res.put("smilies", obj("base", "/static/smilies", "valid", new JSONObject(s.smilies), "alias", new JSONObject(s.smileyAlias)));
		if (!a.photo.isEmpty())
			res.put("images", obj("photo_thumbnail", a.photo));
		return json(res);
	}

	private Resp getData(Req r) {
		Session ses = s.session(r);
		if (ses == null)
			return json(obj("session", 0));
		Account a = ses.account;
		return json(obj("stream_new", s.newStream(a), "mail_new", s.unreadMails(a), "albums", s.albumsOf(a), "badges", s.badges(a)));
	}

	private Resp userinfo(Req r) {
		String hex = r.p("hexlogin", "");
		StringBuilder name = new StringBuilder();
		try {
			for (int i = 0; i + 1 < hex.length(); i += 2)
				name.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		} catch (NumberFormatException e) {
			return json(obj("error", 1, "error_msg", "Ungültiger Name"));
		}
		Account b = s.account(name.toString());
		if (b == null)
			return json(obj("photourl", "", "line1", name.toString(), "line2", "Diesen Nutzer gibt es nicht.", "line3", ""));
		String away = s.away(b);
		String status = !s.online(b) ? "Offline" : away != null ? "Abwesend: " + away : "Online im Chat";
		return json(obj("photourl", b.photo, "line1", b.login + (b.vip ? " (VIP)" : ""),
				"line2", ("f".equals(b.gender) ? "weiblich" : "männlich") + ", " + b.age() + " Jahre", "line3", status));
	}

	// ---- registration

	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{3,20}");
	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9=.0-9_\\-+*%$&]+@[A-Za-z0-9][A-Za-z0-9.-]+\\.[A-Za-z]{2,20}");

	private Resp register(Req r) {
		if (!"register".equals(r.p("action")))
			return json(obj("error_msg", "Unbekannte Aktion"));
		JSONObject errors = new JSONObject(), warnings = new JSONObject();
		String email = r.p("email", "").trim(), pw = r.p("cr", ""), name = r.p("name", "").trim(), gender = r.p("gender", ""), bd = r.p("birthdate", "");
		if (!EMAIL.matcher(email).matches())
			errors.put("email", "Gib bitte eine gültige E-Mail-Adresse an.");
		else if (!"1".equals(r.p("email_confirm")))
			for (Account b : s.accounts.values())
				if (b.email.equalsIgnoreCase(email))
					warnings.put("email", "Mit dieser Adresse gibt es schon ein Konto. Weiter, um trotzdem ein neues anzulegen."
							+ "<input type=\"hidden\" name=\"email_confirm\" value=\"1\">");
		if (pw.length() < 6)
			errors.put("cr", "Das Passwort muss mindestens 6 Zeichen lang sein.");
		if (!"f".equals(gender) && !"m".equals(gender))
			errors.put("gender", "Bitte wähl dein Geschlecht aus.");
		try {
			LocalDate b = LocalDate.parse(bd, DateTimeFormatter.BASIC_ISO_DATE);
			int age = java.time.Period.between(b, LocalDate.now()).getYears();
			if (age < 16)
				errors.put("birthdate", "Du musst mindestens 16 Jahre alt sein, um dich anzumelden.");
			else if (age > 120)
				errors.put("birthdate", "Bitte gib dein echtes Geburtsdatum an.");
		} catch (RuntimeException e) {
			errors.put("birthdate", "Bitte gib ein gültiges Geburtsdatum an.");
		}
		if (!NAME.matcher(name).matches())
			errors.put("name", "Der Spitzname muss 3 bis 20 Zeichen lang sein und darf nur Buchstaben, Ziffern, _ und - enthalten.");
		else if (s.account(name) != null) {
			StringBuilder alt = new StringBuilder();
			int found = 0;
			String base = name.length() > 16 ? name.substring(0, 16) : name;
			for (String suffix : new String[] {"_", "2", "_" + LocalDate.now().getYear() % 100, "123", "-x", "99"})
				if (found < 3 && s.account(base + suffix) == null && NAME.matcher(base + suffix).matches()) {
					alt.append(base).append(suffix).append('#');
					found++;
				}
			errors.put("name", "Der Spitzname " + esc(name) + " ist leider schon vergeben." + (found > 0 ? " Wie wäre es mit: #OPTIONS:" + alt : ""));
		}
		if (!errors.isEmpty() || !warnings.isEmpty())
			return json(obj("error", obj("errors", errors, "warnings", warnings)));
		Account a = new Account();
		a.id = s.nextId();
		a.login = name;
		a.password = pw;
		a.email = email;
		a.gender = gender;
		a.birthday = bd;
		a.lastSeen = SiteServer.now();
		s.accounts.put(a.lower(), a);
		return json(obj("result", obj("user_id", a.id, "name", a.login, "status", "ok")));
	}

	// ---- uploads, push, form drafts, rooms, payment

	private Account credentials(Req r) {
		Account a = s.account(r.p("login"));
		return a != null && a.password.equals(r.p("pw")) ? a : null;
	}

	private static String imageType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
			return "image/jpeg";
		if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
			return "image/png";
		if (b.length > 6 && new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("GIF8"))
			return "image/gif";
		if (b.length > 12 && new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF") && new String(b, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP"))
			return "image/webp";
		return null;
	}

	private static Resp error(String msg) { return json(obj("error", 1, "error_msg", msg)); }

	private Resp upload(Req r) {
		Account a = credentials(r);
		if (a == null)
			return error("Benutzername oder Passwort ist falsch.");
		FilePart f = r.files.get("file");
		if (f == null || f.data.length == 0)
			return error("Es wurde keine Datei übertragen.");
		String type = imageType(f.data);
		if (type == null)
			return error("Die Datei ist kein Bild (erlaubt sind JPEG, PNG, GIF und WebP).");
		String desc = r.p("description", "");
		Image im;
		String msg;
		if ("0".equals(r.p("area_id"))) {
			Image old = null;
			for (Image x : s.images.values())
				if (x.owner.equals(a.login) && x.albumId == 0 && ("/image/" + x.id + ".jpg").equals(a.photo))
					old = x;
			if (old != null && "move".equals(r.p("old"))) {
				Album keep = null;
				for (Album al : a.albums)
					if (al.name.equals("Alte Profilfotos"))
						keep = al;
				if (keep == null)
					keep = s.newAlbum(a, "Alte Profilfotos", "all", "friends");
				old.albumId = keep.id;
				keep.images.add(old.id);
			}
			im = s.newImage(a, 0, desc, type, f.data);
			a.photo = "/image/" + im.id + ".jpg";
			msg = "Dein neues <b>Profilfoto</b> ist gespeichert.";
		} else if ("1".equals(r.p("area_id"))) {
			Album al = null;
			if (r.p("album_id") != null) {
				al = s.album(r.i("album_id", -1));
				if (al == null || !al.owner.equals(a.login))
					return error("Dieses Album gibt es nicht.");
			} else {
				String name = r.p("album_name", "").trim();
				String vis = r.p("album_visibility", "all"), com = r.p("album_commentable", "all");
				if (name.isEmpty())
					return error("Bitte gib einen Namen für das neue Album an.");
				if (!List.of("private", "friends", "all").contains(vis) || !List.of("none", "friends", "all").contains(com))
					return error("Ungültige Albumeinstellungen.");
				al = s.newAlbum(a, name, vis, com);
			}
			im = s.newImage(a, al.id, desc, type, f.data);
			msg = "Dein Bild wurde in das Album <b>" + esc(al.name) + "</b> hochgeladen.";
		} else
			return error("Unbekannter Bereich.");
		s.uploads.add(im);
		s.friendsChanged(a);
		return json(obj("results", arr(obj("status_msg", msg, "id", im.id))));
	}

	private Resp push(Req r) {
		Account a = credentials(r);
		if (a == null)
			return error("Benutzername oder Passwort ist falsch.");
		String token = r.p("token", "");
		if (!"google".equals(r.p("type")) || token.isEmpty())
			return error("Ungültige Registrierung.");
		List<String> l = s.pushTokens.computeIfAbsent(a.lower(), k -> new ArrayList<>());
		if (!l.contains(token))
			l.add(token);
		return json(obj("result", "ok"));
	}

	private Resp formStorage(Req r, Account a) {
		String key = a.lower() + "/" + r.p("area", "0") + "/" + r.p("belongsto", "0");
		if ("put".equals(r.p("action"))) {
			String data = r.p("data", "");
			if (data.isEmpty())
				s.drafts.remove(key);
			else
				s.drafts.put(key, data);
			return json(obj("result", obj("stored", 1)));
		}
		if ("get".equals(r.p("action")))
			return json(obj("result", obj("data", s.drafts.getOrDefault(key, ""))));
		return error("Unbekannte Aktion.");
	}

	private Resp roomlist(Account a) {
		JSONArray list = new JSONArray();
		for (Room room : s.rooms.values())
			list.add(arr(room.name, room.display, room.members.size(), 0, room.section));
		return json(obj("result", obj("sections", arr(s.sections.toArray()), "list", list), "badges", s.badges(a)));
	}

	private Resp payment(Req r, Account a) {
		if (!"google".equals(r.p("payment")))
			return json(obj("error_msg", "Diese Zahlungsart wird nicht unterstützt."));
		Payment p = new Payment();
		p.login = a.login;
		if (r.p("data") != null) {
			// The stand-in has no store key, so it cannot check the purchase signature: never confirm.
			p.data = r.p("data");
			p.signature = r.p("signature");
			p.state = "refused";
			Matcher m = Pattern.compile("\"obfuscatedAccountId\"\\s*:\\s*\"([^\"]*)\"").matcher(p.data);
			p.token = m.find() ? m.group(1) : null;
			s.payments.add(p);
			return json(obj("error_msg", "Der Kauf konnte nicht bestätigt werden: die Signatur ist nicht prüfbar."));
		}
		String item = r.p("item_id");
		if (item == null || !s.paymentItems.containsKey(item))
			return json(obj("error_msg", "Diesen Artikel gibt es nicht."));
		p.item = item;
		p.tid = r.p("tid");
		p.token = s.token(10);
		p.state = "issued";
		s.payments.add(p);
		return json(obj("result", obj("token", p.token)));
	}
}
