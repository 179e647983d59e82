// Stands in for the app's servers under the example host names (sync.example, app.imagestore.example,
// config.example, ...), which can't be had: one HTTP server on 127.0.0.1 port 80, reached through
// stubs/hosts. It keeps the accounts, the devices' push keys, each user's entities per language
// with their change times, the article images and the lists users send each other, and answers each
// request from what it holds; recipes it searches and lists from the data file stubs/server/rezepte.xml.
// The messages it would push it keeps per device key (pushes).
// Requests are routed by path alone (no path is served by two hosts); a page is added with
// pages.put. Paths it has no page for are served as files from stubs/server/<host>/.
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Servers {

	/** A request: its query parameters and its body. */
	static class Call {
		final Map<String, String> query = new HashMap<String, String>();
		byte[] body;

		String get(String name) {
			return query.containsKey(name) ? query.get(name) : "";
		}
	}

	/** Answers one path; throws SecurityException for a refused login (HTTP 403). */
	interface Page {
		byte[] answer(Call call) throws Exception;
	}

	/** An entity of the sync: the children the device sent, the last operation and its times. */
	static class Entity {
		String tag, id, children;
		int op;
		long date, changed;
	}

	/** An article image; data is null once deleted. */
	static class Image {
		byte[] data;
		long changed;
	}

	static Servers running;

	final Map<String, Page> pages = new HashMap<String, Page>();
	/** e-mail -> password hash as the app sends it */
	public final Map<String, String> accounts = new HashMap<String, String>();
	/** e-mail -> push keys of the user's devices */
	public final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
	/** the password reminders sent, one e-mail address each */
	public final List<String> mails = new ArrayList<String>();
	/** e-mail/language -> tag/id -> entity */
	final Map<String, Map<String, Entity>> spaces = new HashMap<String, Map<String, Entity>>();
	/** e-mail/language/article id -> image */
	final Map<String, Image> images = new LinkedHashMap<String, Image>();
	/** e-mail/language -> the server time of the last sync answer */
	final Map<String, Long> served = new HashMap<String, Long>();
	/** push key -> the messages the server would push to that device ("sync", "gotlist"), oldest first */
	public final Map<String, List<String>> pushes = new HashMap<String, List<String>>();
	/** e-mail -> the items of the lists other users sent, as the app reads them */
	final Map<String, StringBuilder> inbox = new HashMap<String, StringBuilder>();
	/** the children of a sent list item, and the names the app reads them under */
	static final String[] SENT = { "articleid", "name", "price", "categoryid", "unitid", "amount", "store", "note" },
			READ = { "artikelid", "name", "preis", "kategorieid", "einheitid", "menge", "laden", "notiz" };
	long clock;

	/** Starts the server once per process; returns it. */
	public static synchronized Servers start() throws Exception {
		if (running == null) {
			Servers s = new Servers();
			try {
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				http.createContext("/", s::handle);
				http.start();
			} catch (BindException e) {
				System.out.println("port 80 is taken: " + e);
			}
			running = s;
		}
		return running;
	}

	Servers() {
		for (String lang : new String[] { "de", "enus", "engb" }) {
			String suffix = lang.equals("de") ? "" : "_" + lang;
			pages.put("/besorger_sync_neu" + suffix + ".php", c -> sync(c, lang));
		}
		pages.put("/benutzer_anlegen.php", c -> {
			if (accounts.containsKey(email(c)))
				return fehlercode(11);
			accounts.put(email(c), c.get("passwort"));
			return fehlercode(0);
		});
		pages.put("/benutzer_login.php", c -> fehlercode(c.get("passwort").equals(accounts.get(email(c))) ? 0 : 2));
		pages.put("/benutzer_passwort_vergessen.php", c -> {
			if (!accounts.containsKey(email(c)))
				return fehlercode(10);
			mails.add(email(c));
			return fehlercode(0);
		});
		pages.put("/register_device.php", c -> {
			String user = user(c);
			for (Set<String> keys : devices.values())
				keys.remove(c.get("key"));
			devices.computeIfAbsent(user, u -> new HashSet<String>()).add(c.get("key"));
			return fehlercode(0);
		});
		// a key is dropped only from the account it is sent with, which must log in
		pages.put("/unregister_device.php", c -> {
			devices.getOrDefault(user(c), new HashSet<String>()).remove(c.get("key"));
			return fehlercode(0);
		});
		// a list for another user: kept for the recipient (a sent "null" is no value), whose devices get "gotlist"
		pages.put("/benutzer_einkaufsliste_senden.php", c -> {
			String from = user(c), to = c.get("empfaenger");
			if (!accounts.containsKey(to))
				return "<antwort><fehlercode>010</fehlercode></antwort>".getBytes();
			String xml = URLDecoder.decode(new String(c.body, "UTF-8").replaceFirst("^xmllist=", ""), "UTF-8");
			org.w3c.dom.NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("shoppinglistitem");
			StringBuilder kept = inbox.computeIfAbsent(to, u -> new StringBuilder());
			for (int i = 0; i < items.getLength(); i++) {
				kept.append("<item>");
				for (int j = 0; j < SENT.length; j++) {
					String text = ((Element) items.item(i)).getElementsByTagName(SENT[j]).item(0).getTextContent();
					kept.append('<').append(READ[j]).append('>').append(text.equals("null") ? "" : escape(text)).append("</").append(READ[j]).append('>');
				}
				kept.append("<fromUserName>").append(escape(from)).append("</fromUserName></item>");
			}
			push(to, null, "gotlist");
			return "<antwort><fehlercode>000</fehlercode></antwort>".getBytes();
		});
		// the lists sent to the user, handed over once
		pages.put("/benutzer_einkaufsliste_abrufen.php", c -> {
			StringBuilder kept = inbox.remove(user(c));
			return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><liste>" + (kept == null ? "" : kept) + "</liste>").getBytes("UTF-8");
		});
		pages.put("/store_picture.php", c -> {
			image(c, c.body);
			return String.valueOf(c.body.length).getBytes();
		});
		pages.put("/delete_picture.php", c -> {
			image(c, null);
			return "OK".getBytes();
		});
		pages.put("/get_picture.php", c -> {
			Image image = images.get(user(c) + "/" + c.get("sprache") + "/" + c.get("articleid"));
			if (image == null || image.data == null)
				throw new FileNotFoundException();
			return image.data;
		});
		// suche_in name, zutat or name_und_zutat (either matches); s is the page, from 1
		pages.put("/suche.php", c -> {
			String wort = c.get("name").toLowerCase(), in = c.get("suche_in");
			return rezepte(r -> (!in.equals("zutat") && r.getAttribute("name").toLowerCase().contains(wort))
					|| (!in.equals("name") && zutat(r, wort)), Integer.parseInt(c.get("s")));
		});
		pages.put("/benutzer_meine_rezepte.php", c -> {
			String user = user(c);
			return rezepte(r -> r.getAttribute("von").equals(user), 0);
		});
		pages.put("/benutzer_favoriten_liste.php", c -> {
			String user = user(c);
			return rezepte(r -> Arrays.asList(r.getAttribute("favorit").split(" ")).contains(user), 0);
		});
	}

	/** Recipes on a page of suche.php. */
	static final int SEITE = 10;

	static boolean zutat(Element rezept, String wort) {
		NodeList zutaten = rezept.getElementsByTagName("zutat");
		for (int i = 0; i < zutaten.getLength(); i++)
			if (zutaten.item(i).getTextContent().toLowerCase().contains(wort))
				return true;
		return false;
	}

	/** The matching recipes of the data file as the app's <item>s: all, or with seite > 0 that page. */
	static byte[] rezepte(Predicate<Element> match, int seite) throws Exception {
		NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("stubs/server/rezepte.xml")).getElementsByTagName("rezept");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rezepte>");
		int n = 0;
		for (int i = 0; i < all.getLength(); i++) {
			Element r = (Element) all.item(i);
			if (!match.test(r) || (seite > 0 && n++ / SEITE + 1 != seite))
				continue;
			xml.append("<item>");
			tag(xml, "idrezept", r.getAttribute("id"));
			tag(xml, "namerezept", r.getAttribute("name"));
			for (String name : new String[] { "portion", "vzeit", "kzeit", "gzeit", "schwierigkeit", "preis" })
				tag(xml, name, r.getAttribute(name));
			tag(xml, "zeit", "");
			tag(xml, "zubereitung", r.getElementsByTagName("zubereitung").item(0).getTextContent());
			NodeList zutaten = r.getElementsByTagName("zutat");
			for (int j = 0; j < zutaten.getLength(); j++) {
				Element z = (Element) zutaten.item(j);
				xml.append("<zutat>");
				tag(xml, "menge", z.getAttribute("menge"));
				tag(xml, "idmass", z.getAttribute("mass"));
				tag(xml, "namezutat", z.getTextContent());
				tag(xml, "idkategorie", z.getAttribute("kategorie"));
				xml.append("</zutat>");
			}
			xml.append("</item>");
		}
		return xml.append("</rezepte>").toString().getBytes("UTF-8");
	}

	static void tag(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
	}

	synchronized void handle(HttpExchange ex) {
		int status = 200;
		byte[] answer;
		try {
			Call c = new Call();
			String q = ex.getRequestURI().getRawQuery();
			for (String pair : q == null ? new String[0] : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					c.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			c.body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			Page page = pages.get(path);
			if (page != null)
				answer = page.answer(c);
			else {
				String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
				answer = Files.readAllBytes(new File("stubs/server/" + host + path).toPath());
			}
		} catch (SecurityException e) {
			status = 403;
			answer = "login refused".getBytes();
		} catch (java.io.IOException e) {
			status = 404;
			answer = "not found".getBytes();
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = String.valueOf(e).getBytes();
		}
		try {
			ex.sendResponseHeaders(status, answer.length);
			ex.getResponseBody().write(answer);
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		ex.close();
	}

	/** A server time, later than every one handed out before. */
	long now() {
		return clock = Math.max(clock + 1, System.currentTimeMillis());
	}

	static String email(Call c) {
		return c.get("email");
	}

	/** The e-mail of the request's account; refuses a wrong password. */
	String user(Call c) {
		if (!c.get("passwort").equals(accounts.get(email(c))))
			throw new SecurityException();
		return email(c);
	}

	/** Keeps a push message for each device of the user but the one with the key given. */
	void push(String user, String except, String type) {
		for (String key : devices.getOrDefault(user, new HashSet<String>()))
			if (!key.equals(except))
				pushes.computeIfAbsent(key, k -> new ArrayList<String>()).add(type);
	}

	static byte[] fehlercode(int code) {
		return ("<antwort><fehlercode>" + code + "</fehlercode></antwort>").getBytes();
	}

	/**
	 * Stores (or with null deletes) an article image for the user's other devices. The device sends
	 * its images right after a sync, so the change bears that sync's time: the sender, whose next
	 * lastsync is that time, does not get its own image back.
	 */
	void image(Call c, byte[] data) {
		String space = user(c) + "/" + c.get("sprache");
		Image image = new Image();
		image.data = data;
		image.changed = served.containsKey(space) ? served.get(space) : now();
		images.put(space + "/" + c.get("articleid"), image);
	}

	/**
	 * Takes the device's history (last writer by date wins) and answers with the entities changed
	 * since its last sync by others, those it lost, the image changes and the server time.
	 */
	byte[] sync(Call c, String lang) throws Exception {
		String space = user(c) + "/" + lang;
		Map<String, Entity> entities = spaces.computeIfAbsent(space, s -> new LinkedHashMap<String, Entity>());
		long lastsync = Long.parseLong(c.get("lastsync"));
		Set<String> taken = new HashSet<String>(), lost = new HashSet<String>();
		byte[] form = decode(new String(c.body, "UTF-8").replaceFirst("^xmllist=", "").getBytes("UTF-8"));
		Node history = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(form)).getDocumentElement();
		for (Node n = history.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || n.getNodeName().equals("lastsync"))
				continue;
			Entity e = new Entity();
			e.tag = n.getNodeName();
			StringBuilder children = new StringBuilder();
			for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
				String name = child.getNodeName(), text = child.getTextContent();
				if (name.equals("operationType"))
					e.op = Integer.parseInt(text);
				else if (name.equals("date"))
					e.date = Long.parseLong(text);
				else if (child instanceof Element)
					children.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
				if (name.equals("id"))
					e.id = text;
			}
			e.children = e.op == 3 ? "<id>" + e.id + "</id>" : children.toString();
			String key = e.tag + "/" + e.id;
			Entity old = entities.get(key);
			if (old != null && old.date > e.date) {
				lost.add(key);
				continue;
			}
			e.changed = now();
			entities.put(key, e);
			taken.add(key);
		}
		StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sync>");
		for (Map.Entry<String, Entity> entry : entities.entrySet()) {
			Entity e = entry.getValue();
			if (lost.contains(entry.getKey()) || (e.changed > lastsync && !taken.contains(entry.getKey())))
				answer.append('<').append(e.tag).append("><operationType>").append(e.op).append("</operationType>")
						.append(e.children).append("</").append(e.tag).append('>');
		}
		for (Map.Entry<String, Image> entry : images.entrySet()) {
			Image image = entry.getValue();
			String[] parts = entry.getKey().split("/");
			if (entry.getKey().startsWith(space + "/") && image.changed > lastsync)
				answer.append("<article><operationType>").append(image.data == null ? 7 : 6)
						.append("</operationType><id>").append(parts[parts.length - 1]).append("</id></article>");
		}
		if (!taken.isEmpty())
			push(user(c), c.get("key"), "sync");
		served.put(space, now());
		answer.append("<serverzeit>").append(served.get(space)).append("</serverzeit></sync>");
		return answer.toString().getBytes("UTF-8");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Percent-decodes a form value as PHP does: '+' is a space, a bad '%' sequence stays. */
	static byte[] decode(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			int high = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
			int low = i + 2 < in.length ? Character.digit(in[i + 2], 16) : -1;
			if (in[i] == '+')
				out.write(' ');
			else if (in[i] == '%' && high >= 0 && low >= 0) {
				out.write(high * 16 + low);
				i += 2;
			} else
				out.write(in[i]);
		}
		return out.toByteArray();
	}
}
