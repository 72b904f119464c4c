/*
 * Stand-in, for tests only, for the app's three servers: the main API (main-api.example/api/v6), the
 * documents API (docs-api.example/cz/api/v1, plus the files and pictures under /files and /images
 * that its data points at) and the warranty service (warranty-check.example). One JDK HttpServer on
 * port 80 of the address that main-api.example resolves to picks the server by the Host header; the
 * test JVM maps the host names to this machine with -Djdk.net.hosts.file=stubs/hosts. Its data are the JSON and placeholder
 * files in stubs/data (or the directory named by the system property stubs.data), read at start and
 * on reset; sessions and what the app posts (orders, installed products) are kept in memory.
 *
 * Robolectric loads this class anew in every sandbox, but only the first start() binds port 80;
 * later ones find the port taken, check that this server holds it (GET /__ping) and use it. All
 * state therefore lives in that first server, and tests change it over HTTP, which reaches it from
 * any sandbox: reset() is POST /__reset (data read again, sessions and posted data dropped) and
 * setVersion(set, v) is POST /__version?set=..&v=.. (the X-Version of one data set); setDown(b) and
 * setDown(host, b) are POST /__down?on=..&host=.. (that host, by default the main API, failing with a
 * plain-text 503 until reset); setBroken(b) is POST /__broken?on=.. (every data set answering a JSON
 * object without its data key until reset).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StubServer implements HttpHandler {
	private static final String WARRANTY_PATH = "/v1/SnWarranty/webresources/com.warrantyentity.warranty/";
	private static boolean started;
	private String down;
	private boolean broken;

	private final Path dir = Paths.get(System.getProperty("stubs.data", "stubs/data")).toAbsolutePath().normalize();
	private JsonArray users, parts, documents, registrations;
	private JsonObject techdocs, catalogue, versions;
	private final List<JsonObject> orders = new ArrayList<>(), installed = new ArrayList<>();
	private final Map<String, JsonObject> sessions = new HashMap<>();

	/** Starts the server once per JVM; see the top of the file. */
	public static synchronized void start() {
		if (started) return;
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("main-api.example"), 80), 0);
			StubServer stub = new StubServer();
			stub.load();
			server.createContext("/", stub);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			Thread t = new Thread(server::start); // its dispatcher thread inherits daemon
			t.setDaemon(true);
			t.start();
			t.join();
		} catch (BindException e) {
			if (!"stubs".equals(control("GET", "__ping"))) throw new IllegalStateException("port 80 is taken", e);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		started = true;
	}

	/** Data read again from the files; sessions, posted orders and installed products dropped. */
	public static void reset() {
		start();
		control("POST", "__reset");
	}

	/** While down, the main API answers every call with a plain-text 503 page, as a failing server does; reset() ends it. */
	public static void setDown(boolean down) {
		setDown("main-api.example", down);
	}

	/** The same for the server of the given host name, e.g. "docs-api.example". */
	public static void setDown(String host, boolean down) {
		start();
		control("POST", "__down?on=" + down + "&host=" + host);
	}

	/** While broken, every data set answers a JSON object without its data key; reset() ends it. */
	public static void setBroken(boolean broken) {
		start();
		control("POST", "__broken?on=" + broken);
	}

	/** Sets the X-Version of a data set, e.g. "parts/items.json". */
	public static void setVersion(String set, int version) {
		start();
		control("POST", "__version?set=" + set + "&v=" + version);
	}

	private static String control(String method, String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://main-api.example/" + path).openConnection();
			c.setRequestMethod(method);
			if (c.getResponseCode() != 200) throw new IllegalStateException(path + ": " + c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IllegalStateException(path, e);
		}
	}

	private synchronized void load() throws IOException {
		users = read("users.json").getAsJsonArray();
		parts = read("parts.json").getAsJsonArray();
		documents = read("documents.json").getAsJsonArray();
		registrations = read("registrations.json").getAsJsonArray();
		techdocs = read("techdocs.json").getAsJsonObject();
		catalogue = read("catalogue.json").getAsJsonObject();
		versions = read("versions.json").getAsJsonObject();
		orders.clear();
		for (JsonElement o : read("orders.json").getAsJsonArray()) orders.add(o.getAsJsonObject());
		installed.clear();
		sessions.clear();
		down = null;
		broken = false;
		// sizes are those of the files served
		putSizes(techdocs);
		putSizes(documents);
		for (JsonElement f : catalogue.getAsJsonArray("files")) {
			JsonObject asset = find(catalogue.getAsJsonArray("assets"), "id", f.getAsJsonObject().get("asset_id").getAsString());
			f.getAsJsonObject().addProperty("size", Files.size(served(asset.get("url").getAsString())));
		}
	}

	private JsonElement read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
	}

	/** Sets "velikost" of every object with a "url" to the size of the file it names. */
	private void putSizes(JsonElement e) throws IOException {
		if (e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray()) putSizes(c);
		} else if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			if (o.has("url")) o.addProperty("velikost", Files.size(served(o.get("url").getAsString())));
			for (Map.Entry<String, JsonElement> m : o.entrySet()) putSizes(m.getValue());
		}
	}

	/** The data file behind a URL path under /files or /images, or null. */
	private Path served(String url) {
		String path = URI.create(url.replace(" ", "%20")).getPath();
		Path f = dir.resolve(path.substring(1)).normalize();
		boolean inside = f.startsWith(dir.resolve("files")) || f.startsWith(dir.resolve("images"));
		return inside && Files.isRegularFile(f) ? f : null;
	}

	private static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(key) && o.get(key).getAsString().equalsIgnoreCase(value)) return o;
		}
		return null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = ex.getRequestURI().getPath();
			String body = text(ex);
			synchronized (this) {
				if (path.startsWith("/__")) {
					admin(ex, path.substring(3));
				} else if (host.equals(down)) {
					byte[] b = "Service Unavailable".getBytes(StandardCharsets.US_ASCII);
					ex.sendResponseHeaders(503, b.length);
					ex.getResponseBody().write(b);
				} else if (host.equals("main-api.example") && path.startsWith("/api/v6/")) {
					main(ex, path.substring(8), body);
				} else if (host.equals("docs-api.example") && path.startsWith("/cz/api/v1/")) {
					docs(ex, path.substring(11), body);
				} else if (host.equals("docs-api.example") && served(path) != null) {
					file(ex, served(path));
				} else if (host.equals("warranty-check.example") && path.startsWith(WARRANTY_PATH)) {
					warranty(ex, path.substring(WARRANTY_PATH.length()));
				} else {
					send(ex, 404, fail("not found"));
				}
			}
		} catch (RuntimeException e) { // unreadable request
			send(ex, 400, fail(String.valueOf(e.getMessage())));
		} finally {
			ex.close();
		}
	}

	private void admin(HttpExchange ex, String what) throws IOException {
		JsonObject ok = status("ok");
		if (what.equals("ping")) {
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("stubs".getBytes(StandardCharsets.US_ASCII));
		} else if (what.equals("reset") && post(ex)) {
			load();
			send(ex, 200, ok);
		} else if (what.equals("down") && post(ex)) {
			String q = ex.getRequestURI().getQuery();
			down = q.startsWith("on=true&host=") ? q.substring(13) : null;
			send(ex, 200, ok);
		} else if (what.equals("broken") && post(ex)) {
			broken = "on=true".equals(ex.getRequestURI().getQuery());
			send(ex, 200, ok);
		} else if (what.equals("version") && post(ex)) {
			Map<String, String> q = new HashMap<>();
			for (String kv : String.valueOf(ex.getRequestURI().getQuery()).split("&")) q.put(kv.replaceFirst("=.*", ""), kv.replaceFirst("^[^=]*=", ""));
			if (!versions.has(q.get("set"))) {
				send(ex, 404, fail("no such data set"));
				return;
			}
			versions.addProperty(q.get("set"), Integer.parseInt(q.get("v")));
			send(ex, 200, ok);
		} else {
			send(ex, 404, fail("not found"));
		}
	}

	private void main(HttpExchange ex, String p, String body) throws IOException {
		JsonObject user = user(ex);
		if (p.equals("auth/login")) {
			login(ex);
		} else if (p.equals("auth/notify") || p.equals("auth/logout")) {
			if (user == null) {
				send(ex, 401, fail("unknown session"));
				return;
			}
			JsonObject r = status("ok");
			r.add("user_id", user.get("id"));
			if (p.equals("auth/logout")) {
				sessions.remove(session(ex));
				ex.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
			}
			send(ex, 200, r);
		} else if (p.equals("orders/add") && post(ex)) {
			addOrder(ex, user, body);
		} else if (p.equals("installed/add") && post(ex)) {
			if (user == null) {
				send(ex, 401, fail("unknown session"));
				return;
			}
			JsonObject in = JsonParser.parseString(body).getAsJsonObject();
			if (!in.has("customer_id") || !in.has("product_id")) {
				send(ex, 400, fail("customer_id and product_id needed"));
				return;
			}
			in.add("user_id", user.get("id"));
			in.addProperty("server_id", installed.size() + 1);
			installed.add(in);
			JsonObject r = status("ok");
			r.add("server_id", in.get("server_id"));
			send(ex, 200, r);
		} else if (p.equals("docs/categories.json")) {
			dataSet(ex, p, wrap("categories", "category", catalogue.getAsJsonArray("categories")));
		} else if (p.equals("docs/products.json")) {
			dataSet(ex, p, wrap("products", "product", catalogue.getAsJsonArray("products")));
		} else if (p.equals("docs/files.json")) {
			dataSet(ex, p, wrap("files", "file", catalogue.getAsJsonArray("files")));
		} else if (p.startsWith("assets/get/") && find(catalogue.getAsJsonArray("assets"), "id", p.substring(11)) != null) {
			send(ex, 200, find(catalogue.getAsJsonArray("assets"), "id", p.substring(11)));
		} else {
			send(ex, 404, fail("not found"));
		}
	}

	private void login(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization"), pair = "";
		try {
			if (auth != null && auth.startsWith("Basic "))
				pair = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			pair = "";
		}
		int colon = pair.indexOf(':');
		JsonObject user = colon < 0 ? null : find(users, "login", pair.substring(0, colon));
		if (user == null || !user.get("password").getAsString().equals(pair.substring(colon + 1))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
			send(ex, 401, fail("wrong name or password"));
			return;
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, user);
		ex.getResponseHeaders().set("X-Session", session);
		ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
		JsonObject r = new JsonObject();
		for (String k : new String[] {"id", "first_name", "surname", "company"}) r.add(k, user.get(k));
		send(ex, 200, r);
	}

	private void addOrder(HttpExchange ex, JsonObject user, String body) throws IOException {
		if (user == null) {
			send(ex, 401, fail("unknown session"));
			return;
		}
		JsonObject in = JsonParser.parseString(body).getAsJsonObject();
		JsonObject items = in.has("items") ? in.getAsJsonObject("items") : new JsonObject();
		for (Map.Entry<String, JsonElement> i : items.entrySet()) {
			if (find(parts, "id", i.getKey()) == null || i.getValue().getAsInt() < 1) {
				send(ex, 400, fail("unknown part or count: " + i.getKey()));
				return;
			}
		}
		if (items.size() == 0) {
			send(ex, 400, fail("no items"));
			return;
		}
		LocalDate today = LocalDate.now();
		JsonArray date = new JsonArray();
		date.add(today.getYear());
		date.add(today.getMonthValue());
		date.add(today.getDayOfMonth());
		int id = 1;
		for (JsonObject o : orders) id = Math.max(id, o.get("id").getAsInt() + 1);
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.add("user_id", user.get("id"));
		o.addProperty("code", String.format("OBJ-%d-%04d", today.getYear(), id));
		o.addProperty("sent", true);
		o.addProperty("notes", in.has("notes") ? in.get("notes").getAsString() : "");
		o.add("date", in.has("date") ? in.get("date") : date);
		o.add("items", items);
		orders.add(o);
		JsonObject r = status("ok");
		r.add("id", o.get("id"));
		r.add("code", o.get("code"));
		send(ex, 200, r);
	}

	private void docs(HttpExchange ex, String p, String body) throws IOException {
		if (p.equals("parts/items.json")) {
			dataSet(ex, p, wrap("items", "item", parts));
		} else if (p.equals("items/list.json")) {
			JsonObject items = new JsonObject();
			items.addProperty("count", 1);
			items.add("item", techdocs);
			JsonObject r = new JsonObject();
			r.add("items", items);
			dataSet(ex, p, r);
		} else if (p.equals("docs/files.json")) {
			dataSet(ex, p, wrap("files", "file", documents));
		} else if (p.equals("orders/list.json") && post(ex)) {
			JsonObject user = user(ex);
			if (user == null) {
				send(ex, 401, fail("unknown session"));
				return;
			}
			int last = JsonParser.parseString(body).getAsJsonObject().get("last_id").getAsInt();
			JsonArray list = new JsonArray();
			for (JsonObject o : orders) {
				if (o.get("user_id").equals(user.get("id")) && o.get("id").getAsInt() > last) {
					JsonObject copy = o.deepCopy();
					copy.remove("user_id");
					list.add(copy);
				}
			}
			if (list.size() == 0) ex.sendResponseHeaders(304, -1);
			else send(ex, 200, wrap("orders", "order", list));
		} else {
			send(ex, 404, fail("not found"));
		}
	}

	/** A versioned data set: HEAD gives its X-Version, GET gives 304 when the client's is current. */
	private void dataSet(HttpExchange ex, String name, JsonObject data) throws IOException {
		String version = versions.get(name).getAsString();
		ex.getResponseHeaders().set("X-Version", version);
		if (ex.getRequestMethod().equals("HEAD")) ex.sendResponseHeaders(200, -1);
		else if (version.equals(ex.getRequestHeaders().getFirst("X-Version"))) ex.sendResponseHeaders(304, -1);
		else send(ex, 200, broken ? status("ok") : data);
	}

	private void file(HttpExchange ex, Path f) throws IOException {
		String name = f.getFileName().toString();
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "application/octet-stream");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", "" + Files.size(f));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		byte[] b = Files.readAllBytes(f);
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
	}

	private void warranty(HttpExchange ex, String sn) throws IOException {
		if (!sn.matches("[A-Za-z0-9]+")) {
			byte[] b = "Bad serial number".getBytes(StandardCharsets.US_ASCII);
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(400, b.length);
			ex.getResponseBody().write(b);
			return;
		}
		JsonObject reg = find(registrations, "sn", sn), r = new JsonObject();
		r.addProperty("registered", reg == null ? 0 : 1);
		if (reg != null) {
			r.add("sn", reg.get("sn"));
			if (reg.has("warranty"))
				r.addProperty("warranty", LocalDate.parse(reg.get("warranty").getAsString()).atStartOfDay(ZoneId.of("Europe/Prague"))
						.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")));
		}
		send(ex, 200, r);
	}

	/** The session named by the X-Session header, else by the session cookie. */
	private static String session(HttpExchange ex) {
		String s = ex.getRequestHeaders().getFirst("X-Session");
		if (s == null || s.isEmpty()) {
			for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
				for (String c : cookies.split(";"))
					if (c.trim().startsWith("session=")) s = c.trim().substring(8);
		}
		return s;
	}

	private JsonObject user(HttpExchange ex) {
		String s = session(ex);
		return s == null ? null : sessions.get(s);
	}

	private static boolean post(HttpExchange ex) {
		return ex.getRequestMethod().equals("POST");
	}

	/** The request body in the charset its Content-Type names (UTF-8 if none). */
	private static String text(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Charset cs = type.contains("charset=") ? Charset.forName(type.replaceFirst(".*charset=([^;]+).*", "$1").trim()) : StandardCharsets.UTF_8;
		return new String(ex.getRequestBody().readAllBytes(), cs);
	}

	private static JsonObject wrap(String outer, String inner, JsonArray list) {
		JsonObject w = new JsonObject(), r = new JsonObject();
		w.addProperty("count", list.size());
		w.add(inner, list);
		r.add(outer, w);
		return r;
	}

	private static JsonObject status(String s) {
		JsonObject r = new JsonObject();
		r.addProperty("status", s);
		return r;
	}

	private static JsonObject fail(String error) {
		JsonObject r = status("fail");
		r.addProperty("error", error);
		return r;
	}

	/** JSON with every non-ASCII character escaped, so the body reads the same in any charset. */
	private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
		StringBuilder s = new StringBuilder();
		for (char c : json.toString().toCharArray()) s.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		byte[] b = s.toString().getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}
}
