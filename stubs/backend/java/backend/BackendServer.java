package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own backend, which can't be had: festival-api.example (app data, update
 * info, user page data), cms.example (users, page updates, quiz responses, email confirmation,
 * static files), cms.example:8080 (delegate chat messages, room pages), checkin-api.example / mea.appserver.example
 * (check-ins), stats-host.example (usage counters), and graph.facebook.com (profile pictures).
 * All host names reach it through a JVM hosts file; it serves HTTPS on port 443 and HTTP on port
 * 8080 of one loopback address and answers every path on both. State lives in memory, loaded from
 * stubs/backend/data; {@link #reset()} reloads it.
 */
public class BackendServer
{
	/** System property under which a running server registers its control function (see {@link #control}). */
	public static final String CONTROL_PROPERTY = "mea.backend";

	static final String[] SECTIONS = { "buttons", "events", "pages", "places", "media", "banners", "alerts",
			"alertChannels", "eventTags", "placeTags", "mediaTags", "pageTags", "sponsors", "sponsorLevels",
			"ticketPackages", "routes", "newsItems", "informationItems", "questions" };
	static final String[] STORES = { "client-android", "quiz-responses", "checkins", "messages" };

	private static final Gson GSON = new Gson();

	private final File dataDir;
	private final File outbox;
	private final SSLContext sslContext;
	private String address;
	private HttpServer http;
	private HttpsServer https;

	private final Map<Long, App> apps = new HashMap<Long, App>();
	private JsonArray users;
	private final Map<String, JsonObject> confirmations = new HashMap<String, JsonObject>();
	private final List<Object[]> faults = new ArrayList<Object[]>();
	private final List<String> requests = new ArrayList<String>();
	private final Random random = new Random();

	/** One app's stored data and what the app sent to it. */
	static class App
	{
		JsonObject festival;
		final Map<String, JsonArray> sections = new LinkedHashMap<String, JsonArray>();
		final Map<String, JsonElement> stores = new HashMap<String, JsonElement>();
		final JsonObject stats = new JsonObject();
		final JsonObject pageData = new JsonObject();
		long lastStamp;
	}

	public BackendServer(File dataDir, File outbox, File keyStore, String keyStorePassword) throws Exception
	{
		this.dataDir = dataDir;
		this.outbox = outbox;
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, keyStorePassword.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, keyStorePassword.toCharArray());
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
		reset();
	}

	/** Starts from system properties (see README.md, "Backend stand-in"); binds 127.0.0.1 unless -Dbackend.address is given. */
	public static void main(String[] args) throws Exception
	{
		BackendServer server = fromSystemProperties();
		server.start(System.getProperty("backend.address", "127.0.0.1"));
		System.out.println("Backend stand-in on " + server.address + " (https 443, http 8080), data " + server.dataDir
				+ ", outbox " + server.outbox);
	}

	public static BackendServer fromSystemProperties() throws Exception
	{
		String keyStore = System.getProperty("backend.keystore", System.getProperty("javax.net.ssl.trustStore"));
		String password = System.getProperty("backend.keystorePassword",
				System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
		return new BackendServer(new File(System.getProperty("backend.data", "stubs/backend/data")),
				new File(System.getProperty("backend.outbox",
						new File(System.getProperty("java.io.tmpdir"), "mea-backend-outbox.txt").getPath())),
				new File(keyStore == null ? "target/backend/backend.p12" : keyStore), password);
	}

	/**
	 * Binds the first loopback address (127.0.0.1, .2, ...) whose ports 443 and 8080 are free, so that
	 * test runs of several checkouts on one machine don't clash, and points the hosts file at it when it
	 * is not the one the file names.
	 */
	public void startOnFreeLoopback(File hostsFile) throws IOException
	{
		for (int i = 1; ; i++) {
			try {
				start("127.0.0." + i);
				break;
			} catch (BindException e) {
				stop();
				if (i == 30) {
					throw e;
				}
			}
		}
		if (hostsFile != null && hostsFile.exists()) {
			String hosts = new String(Files.readAllBytes(hostsFile.toPath()), StandardCharsets.UTF_8);
			String moved = hosts.replaceAll("(?m)^127\\.0\\.0\\.\\d+(\\s+)(?!localhost)", address + "$1");
			if (!moved.equals(hosts)) {
				Files.write(hostsFile.toPath(), moved.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	public synchronized void start(String address) throws IOException
	{
		this.address = address;
		https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		https.createContext("/", this::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		http = HttpServer.create(new InetSocketAddress(address, 8080), 50);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		https.start();
		http.start();
		System.getProperties().put(CONTROL_PROPERTY, (Function<String, String>) this::control);
	}

	public synchronized void stop()
	{
		if (https != null) {
			https.stop(0);
			https = null;
		}
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	public String getAddress()
	{
		return address;
	}

	/** Reloads every app from the data directory and forgets everything the apps sent; empties the outbox. */
	public synchronized void reset()
	{
		apps.clear();
		confirmations.clear();
		faults.clear();
		requests.clear();
		users = readJson(new File(dataDir, "users.json"), new JsonArray()).getAsJsonArray();
		File[] dirs = dataDir.listFiles();
		for (File dir : dirs == null ? new File[0] : dirs) {
			if (dir.isDirectory() && dir.getName().matches("\\d+")) {
				App app = new App();
				app.festival = readJson(new File(dir, "festival.json"), new JsonObject()).getAsJsonObject();
				for (String section : SECTIONS) {
					File file = new File(dir, section + ".json");
					if (file.exists()) {
						app.sections.put(section, readJson(file, null).getAsJsonArray());
					}
				}
				for (String store : STORES) {
					app.stores.put(store, readJson(new File(dir, store + ".json"),
							store.equals("client-android") ? null : new JsonArray()));
				}
				apps.put(Long.parseLong(dir.getName()), app);
			}
		}
		outbox.delete();
	}

	/**
	 * Lets tests (loaded by another class loader) drive the server through a JDK type. Commands:
	 * "reset" (also opens stopped ports); "stop"; "start"; "address"; "outbox" (its path); "clear" (the
	 * faults); "requests" (JSON array of "METHOD /path" received since the reset); "get APP NAME" (the JSON of "app" (the
	 * composed app data), "festival", a section, a store, "stats" or "pageData");
	 * "put APP NAME JSON" (replaces the festival, a section or a store);
	 * "fault STATUS PATH-REGEX [BODY]" (answers matching requests so until reset).
	 */
	public String control(String command)
	{
		String[] parts = command.split(" ", 4);
		try {
			synchronized (this) {
				switch (parts[0]) {
					case "reset":
						reset();
						if (https == null) {
							start(address);
						}
						return "ok";
					case "clear": faults.clear(); return "ok";
					case "requests": return GSON.toJson(requests);
					case "stop": stop(); return "ok";
					case "start": start(address); return "ok";
					case "address": return address;
					case "outbox": return outbox.getPath();
					case "fault":
						faults.add(new Object[] { Integer.parseInt(parts[1]), Pattern.compile(parts[2]),
								parts.length > 3 ? parts[3] : "" });
						return "ok";
					case "get": {
						App app = apps.get(Long.parseLong(parts[1]));
						JsonElement result = app == null ? null : "app".equals(parts[2]) ? composeAppData(app, -1)
								: "festival".equals(parts[2]) ? app.festival : "stats".equals(parts[2]) ? app.stats
								: "pageData".equals(parts[2]) ? app.pageData : app.sections.containsKey(parts[2])
								? app.sections.get(parts[2]) : app.stores.get(parts[2]);
						return result == null ? null : result.toString();
					}
					case "put": {
						App app = apps.get(Long.parseLong(parts[1]));
						JsonElement value = JsonParser.parseString(parts[3]);
						if ("festival".equals(parts[2])) {
							app.festival = value.getAsJsonObject();
						} else if (app.stores.containsKey(parts[2])) {
							app.stores.put(parts[2], value);
						} else {
							app.sections.put(parts[2], value.getAsJsonArray());
						}
						return "ok";
					}
					default: throw new IllegalArgumentException("Unknown command: " + command);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------------------------- requests

	private static final Pattern APP_DATA = Pattern.compile("/festival/(\\d+)/api/v51/?");
	private static final Pattern UPDATE_INFO = Pattern.compile("/festival/(\\d+)/api/v51/client/android");
	private static final Pattern USER = Pattern.compile("/festival/(\\d+)/api/v51/user");
	private static final Pattern PAGE = Pattern.compile("/festival/(\\d+)/api/v51/pages/(\\d+)");
	private static final Pattern QUIZ = Pattern.compile("/festival/(\\d+)/api/v\\d+/forms/internal-quiz-responses");
	private static final Pattern CONFIRM = Pattern.compile("/festival/(\\d+)/api/v40/confirm");
	private static final Pattern CONFIRM_STATUS = Pattern.compile("/festival/(\\d+)/api/v40/confirm/([^/]+)");
	private static final Pattern CONFIRM_LINK = Pattern.compile("/confirm/([^/]+)");
	private static final Pattern CHECKINS = Pattern.compile("/festival/(\\d+)/api/v51/checkins");
	private static final Pattern STATS = Pattern.compile("/festival/(\\d+)/api/v51/stats");
	private static final Pattern PAGE_DATA = Pattern.compile("/festival/(\\d+)/api/v51/user/([^/]+)/page-data");
	private static final Pattern CHAT = Pattern.compile("/mea-na-(\\d+)/~(?:user-)?(\\d+)\\.json");
	/** A chat room page, as AppState builds its URL: "~<page id>-<page id>" (private) or "<page id>" (group). */
	private static final Pattern CHAT_ROOM = Pattern.compile("/mea-na-(\\d+)/(?:~(\\d+)-(\\d+)|(\\d+))");
	private static final Pattern IMAGE = Pattern.compile("/files/img/(.+)\\.png|/([^/]+)/picture");
	private static final Pattern FILE = Pattern.compile("/files/(.+)");

	/** One request: method, path, query, body and the matched groups. */
	static class Request
	{
		String method;
		String path;
		Map<String, String> query;
		String body;
		String authorization;
		Matcher m;

		boolean is(String method, Pattern pattern)
		{
			m = pattern.matcher(path);
			return this.method.equals(method) && m.matches();
		}

		long appId()
		{
			return Long.parseLong(m.group(1));
		}
	}

	/** A reply: status, content type, body. */
	static class Reply
	{
		final int status;
		final String type;
		final byte[] body;
		String location;

		Reply(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, Object body)
		{
			String text = body instanceof JsonElement || body instanceof String ? body.toString() : GSON.toJson(body);
			return new Reply(status, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(int status, String text)
		{
			return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply seeOther(String location)
		{
			Reply reply = text(303, "See " + location);
			reply.location = location;
			return reply;
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Reply reply;
		try {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.path = exchange.getRequestURI().getPath();
			request.query = parseForm(exchange.getRequestURI().getRawQuery());
			request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
			synchronized (this) {
				requests.add(request.method + " " + request.path);
				reply = fault(request.path);
				if (reply == null) {
					reply = answer(request);
				}
			}
		} catch (RuntimeException e) {
			reply = Reply.text(400, "Bad request: " + e);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.location != null) {
			exchange.getResponseHeaders().set("Location", reply.location);
		}
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Reply fault(String path)
	{
		for (Object[] fault : faults) {
			if (((Pattern) fault[1]).matcher(path).find()) {
				return Reply.text((Integer) fault[0], (String) fault[2]);
			}
		}
		return null;
	}

	private Reply answer(Request r) throws IOException
	{
		// Any GET of /files/img/NAME.png or /ID/picture, on any host, gets status 200 and an
		// image/png body that Placeholder.png makes from NAME or ID. For /ID/picture this differs
		// from graph.facebook.com, which serves the picture the account holder has set rather than
		// one derived from the id.
		Matcher image = IMAGE.matcher(r.path);
		if (r.method.equals("GET") && image.matches()) {
			return new Reply(200, "image/png", Placeholder.png(image.group(1) != null ? image.group(1) : image.group(2)));
		}
		if (r.is("GET", FILE)) {
			File file = new File(new File(dataDir, "files"), r.m.group(1));
			if (r.m.group(1).contains("..") || !file.isFile()) {
				return Reply.text(404, "Not found");
			}
			String name = file.getName();
			return new Reply(200, name.endsWith(".rss") ? "application/rss+xml" : name.endsWith(".kml")
					? "application/vnd.google-earth.kml+xml" : "text/html; charset=UTF-8", Files.readAllBytes(file.toPath()));
		}
		if (r.is("GET", CONFIRM_LINK)) {
			JsonObject confirmation = confirmations.get(r.m.group(1));
			if (confirmation == null) {
				return Reply.text(404, "Unknown confirmation code");
			}
			confirmation.addProperty("confirmed", true);
			return Reply.text(200, "Email " + confirmation.get("email").getAsString() + " confirmed.");
		}
		Matcher appMatcher = Pattern.compile("/(?:festival/|mea-na-)(\\d+)").matcher(r.path);
		App app = appMatcher.lookingAt() ? apps.get(Long.parseLong(appMatcher.group(1))) : null;
		// The email confirmation is not tied to one app (callers send app id 0).
		if (r.is("POST", CONFIRM)) {
			return confirm(r);
		}
		if (r.is("GET", CONFIRM_STATUS)) {
			JsonObject confirmation = confirmations.get(r.m.group(2));
			if (confirmation == null) {
				return Reply.text(404, "Unknown confirmation code");
			}
			JsonObject result = new JsonObject();
			result.addProperty("confirmed", confirmation.get("confirmed").getAsBoolean()
					&& confirmation.get("email").getAsString().equals(r.query.get("email")));
			return Reply.json(200, result);
		}
		if (app == null) {
			return Reply.text(404, "Not found");
		}
		if (r.is("GET", APP_DATA)) {
			if (isLockedDown(app) && userForKey(app, r.authorization) == null) {
				return Reply.text(401, "Not authorized");
			}
			String since = r.query.get("since");
			return Reply.json(200, composeAppData(app, since == null ? -1 : Long.parseLong(since) * 1000L));
		}
		if (r.is("GET", UPDATE_INFO)) {
			JsonElement info = app.stores.get("client-android");
			return info == null ? Reply.text(404, "No update info") : Reply.json(200, info);
		}
		if (r.is("GET", USER)) {
			JsonObject user = userForPassword(app, r.authorization);
			if (user == null) {
				return Reply.text(403, "Forbidden");
			}
			JsonObject result = user.deepCopy();
			result.remove("username");
			result.remove("password");
			return Reply.json(200, result);
		}
		if (r.is("PUT", PAGE)) {
			return updatePage(app, Long.parseLong(r.m.group(2)), JsonParser.parseString(r.body).getAsJsonObject());
		}
		if (r.is("POST", QUIZ)) {
			JsonObject result = JsonParser.parseString(r.body).getAsJsonObject();
			app.stores.get("quiz-responses").getAsJsonArray().add(result);
			app.festival.addProperty("lastUpdated", stamp(app));
			return Reply.json(200, "{\"status\":\"ok\"}");
		}
		if (r.is("POST", CHECKINS)) {
			return checkin(app, parseForm(r.body));
		}
		if (r.is("GET", CHECKINS)) {
			return Reply.json(200, currentCheckins(app, r.query.get("fbid")));
		}
		if (r.is("POST", STATS)) {
			Map<String, String> form = parseForm(r.body);
			for (int i = 1; form.containsKey("key" + i); i++) {
				String key = form.get("key" + i);
				long value = Long.parseLong(form.get("value" + i));
				app.stats.addProperty(key, (app.stats.has(key) ? app.stats.get(key).getAsLong() : 0L) + value);
			}
			return Reply.text(200, "OK");
		}
		if (r.is("PUT", PAGE_DATA)) {
			app.pageData.add(r.m.group(2), JsonParser.parseString(r.body).getAsJsonArray());
			return Reply.text(200, "OK");
		}
		if (r.is("GET", CHAT)) {
			return Reply.json(200, messagesFor(app, Long.parseLong(r.m.group(2)), r.query.get("user"), r.query.get("since")));
		}
		if (r.is("GET", CHAT_ROOM)) {
			return chatRoom(app, r);
		}
		if (r.is("POST", CHAT)) {
			// JSON, or the form of a room page (then back to that page)
			boolean form = !r.body.trim().startsWith("{");
			JsonObject message = form ? new JsonObject() : JsonParser.parseString(r.body).getAsJsonObject();
			if (form) {
				for (Map.Entry<String, String> field : parseForm(r.body).entrySet()) {
					message.add(field.getKey(), field.getKey().endsWith("PageId")
							? new JsonPrimitive(Long.parseLong(field.getValue())) : new JsonPrimitive(field.getValue()));
				}
			}
			JsonArray messages = app.stores.get("messages").getAsJsonArray();
			if (!message.has("id")) {
				message.addProperty("id", messages.size() + 1);
			}
			if (!message.has("timestamp")) {
				message.addProperty("timestamp", now());
			}
			messages.add(message);
			return form && r.query.containsKey("back") ? Reply.seeOther(r.query.get("back")) : Reply.json(200, message);
		}
		return Reply.text(404, "Not found");
	}

	// ---------------------------------------------------------------------------------- the jobs

	/** The app data object; with since >= 0 (ms) only the festival and items whose lastUpdated is newer. */
	JsonObject composeAppData(App app, long since)
	{
		JsonObject result = new JsonObject();
		JsonObject festival = app.festival.deepCopy();
		festival.addProperty("leaderboard", leaderboard(app));
		if (since < 0 || lastUpdated(festival) > since) {
			result.add("festival", festival);
		}
		for (Map.Entry<String, JsonArray> section : app.sections.entrySet()) {
			JsonArray items = new JsonArray();
			for (JsonElement item : section.getValue()) {
				if (since < 0 || lastUpdated(item.getAsJsonObject()) > since) {
					items.add(item);
				}
			}
			if (since < 0 || items.size() > 0) {
				result.add(section.getKey(), items);
			}
		}
		return result;
	}

	/** The festival leaderboard: one entry per stored quiz result, the sum of its "qN.score" values, best first. */
	private String leaderboard(App app)
	{
		List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
		for (JsonElement element : app.stores.get("quiz-responses").getAsJsonArray()) {
			JsonObject response = element.getAsJsonObject();
			long score = 0;
			for (Map.Entry<String, JsonElement> field : response.entrySet()) {
				if (field.getKey().matches("q\\d+\\.score")) {
					score += field.getValue().getAsLong();
				}
			}
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("name", response.has("name") ? response.get("name").getAsString() : "Anonymous");
			entry.put("score", score);
			entries.add(entry);
		}
		entries.sort((a, b) -> Long.compare((Long) b.get("score"), (Long) a.get("score")));
		return GSON.toJson(entries.subList(0, Math.min(10, entries.size())));
	}

	private Reply updatePage(App app, long pageId, JsonObject change)
	{
		JsonArray pages = app.sections.get("pages");
		for (JsonElement element : pages == null ? new JsonArray() : pages) {
			JsonObject page = element.getAsJsonObject();
			if (page.get("id").getAsLong() == pageId) {
				for (String key : new String[] { "tagIds", "profileImageUrl" }) {
					if (change.has(key)) {
						page.add(key, change.get(key));
					}
				}
				page.addProperty("lastUpdated", stamp(app));
				return Reply.json(200, page);
			}
		}
		return Reply.text(404, "No page " + pageId);
	}

	private Reply confirm(Request r) throws IOException
	{
		String email = JsonParser.parseString(r.body).getAsJsonObject().get("email").getAsString();
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		JsonObject confirmation = new JsonObject();
		confirmation.addProperty("email", email);
		confirmation.addProperty("confirmed", false);
		confirmations.put(code, confirmation);
		String mail = "To: " + email + "\nSubject: Confirm your email address\n\nYour code is " + code
				+ ". Open http://cms.example:8080/confirm/" + code + " to confirm.\n\n";
		try (OutputStream out = new FileOutputStream(outbox, true)) {
			out.write(mail.getBytes(StandardCharsets.UTF_8));
		}
		JsonObject result = new JsonObject();
		result.addProperty("code", code);
		return Reply.json(200, result);
	}

	private Reply checkin(App app, Map<String, String> form)
	{
		JsonArray checkins = app.stores.get("checkins").getAsJsonArray();
		JsonObject checkin = new JsonObject();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (field.getKey().equals("latitude") || field.getKey().equals("longitude")) {
				checkin.addProperty(field.getKey(), Double.parseDouble(field.getValue()));
			} else {
				checkin.addProperty(field.getKey(), field.getValue());
			}
		}
		// The label of an identity is the one it was known under, else its id.
		String label = form.get("identityId");
		for (JsonElement earlier : checkins) {
			if (earlier.getAsJsonObject().get("identityId").getAsString().equals(form.get("identityId"))) {
				label = earlier.getAsJsonObject().get("label").getAsString();
			}
		}
		checkin.addProperty("label", label);
		checkin.addProperty("lastUpdated", format(new Date(now())));
		checkins.add(checkin);
		return Reply.text(200, "OK");
	}

	/** The last check-in of every shared identity other than fbid, unless it was a check-out. */
	private JsonArray currentCheckins(App app, String fbid)
	{
		Map<String, JsonObject> last = new LinkedHashMap<String, JsonObject>();
		for (JsonElement element : app.stores.get("checkins").getAsJsonArray()) {
			JsonObject checkin = element.getAsJsonObject();
			last.put(checkin.get("identityId").getAsString(), checkin);
		}
		JsonArray result = new JsonArray();
		for (JsonObject checkin : last.values()) {
			String message = checkin.has("message") ? checkin.get("message").getAsString() : "";
			if (!checkin.get("identityId").getAsString().equals(fbid) && !"CHECKOUT".equals(message)
					&& "1".equals(checkin.get("share").getAsString())) {
				JsonObject info = new JsonObject();
				for (String key : new String[] { "identitySource", "identityId", "label", "latitude", "longitude", "lastUpdated" }) {
					info.add(key, checkin.get(key));
				}
				result.add(info);
			}
		}
		return result;
	}

	/** Room messages and those to or from the delegate (by page id or user name), newer than since (ms). */
	private JsonObject messagesFor(App app, long delegateId, String user, String since)
	{
		long after = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
		JsonArray messages = new JsonArray();
		for (JsonElement element : app.stores.get("messages").getAsJsonArray()) {
			JsonObject message = element.getAsJsonObject();
			boolean mine = message.has("room") || isLong(message, "toPageId", delegateId) || isLong(message, "fromPageId", delegateId)
					|| user != null && (user.equals(text(message, "to")) || user.equals(text(message, "from")));
			if (mine && message.get("timestamp").getAsLong() > after) {
				messages.add(message);
			}
		}
		JsonObject result = new JsonObject();
		result.add("messages", messages);
		return result;
	}

	/**
	 * The room page of the user (query "user", "userId"): the room's messages, oldest first, and a form that
	 * posts a message from the user to the room (or the other delegate) through the message POST.
	 */
	private Reply chatRoom(App app, Request r) throws IOException
	{
		String user = r.query.get("user");
		String userId = r.query.get("userId");
		String room = r.m.group(4);
		long a = room == null ? Long.parseLong(r.m.group(2)) : 0;
		long b = room == null ? Long.parseLong(r.m.group(3)) : 0;
		StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Chat</title></head><body>\n<ul>\n");
		for (JsonElement element : app.stores.get("messages").getAsJsonArray()) {
			JsonObject message = element.getAsJsonObject();
			if (room != null ? room.equals(text(message, "room")) : !message.has("room")
					&& (isLong(message, "fromPageId", a) && isLong(message, "toPageId", b)
					|| isLong(message, "fromPageId", b) && isLong(message, "toPageId", a))) {
				page.append("<li><b>").append(html(text(message, "from"))).append(":</b> ")
						.append(html(text(message, "message"))).append("</li>\n");
			}
		}
		String back = r.path + "?user=" + URLEncoder.encode(String.valueOf(user), "UTF-8") + "&userId=" + userId;
		page.append("</ul>\n<form method=\"post\" action=\"/mea-na-").append(r.appId()).append("/~").append(html(userId))
				.append(".json?back=").append(URLEncoder.encode(back, "UTF-8")).append("\">\n")
				.append(hidden("from", user)).append(hidden("fromPageId", userId));
		if (room != null) {
			page.append(hidden("room", room));
		} else {
			page.append(hidden("toPageId", Long.toString(String.valueOf(a).equals(userId) ? b : a)));
		}
		page.append("<input name=\"message\"> <input type=\"submit\" value=\"Send\">\n</form>\n</body></html>\n");
		return new Reply(200, "text/html; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------------------------- helpers

	private static String hidden(String name, String value)
	{
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + html(value) + "\">\n";
	}

	private static String html(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private boolean isLockedDown(App app)
	{
		return app.festival.has("features") && app.festival.getAsJsonArray("features").contains(new JsonPrimitive("api-lockdown"));
	}

	/** The user of the key, if the user's festivalIds hold the app. */
	private JsonObject userForKey(App app, String authorization)
	{
		String[] credentials = basic(authorization);
		for (JsonElement user : users) {
			if (credentials != null && "api".equals(credentials[0]) && isUserOf(user.getAsJsonObject(), app)
					&& user.getAsJsonObject().get("key").getAsString().equals(credentials[1])) {
				return user.getAsJsonObject();
			}
		}
		return null;
	}

	/** The user of the name and password, if the user's festivalIds hold the app. */
	private JsonObject userForPassword(App app, String authorization)
	{
		String[] credentials = basic(authorization);
		for (JsonElement user : users) {
			JsonObject u = user.getAsJsonObject();
			if (credentials != null && isUserOf(u, app) && u.get("username").getAsString().equals(credentials[0])
					&& u.get("password").getAsString().equals(credentials[1])) {
				return u;
			}
		}
		return null;
	}

	private static boolean isUserOf(JsonObject user, App app)
	{
		return user.getAsJsonArray("festivalIds").contains(app.festival.get("id"));
	}

	private static String[] basic(String authorization)
	{
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}

	private static String text(JsonObject object, String key)
	{
		return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
	}

	private static boolean isLong(JsonObject object, String key, long value)
	{
		return object.has(key) && object.get(key).getAsLong() == value;
	}

	/** A lastUpdated for a change: now, but always after the app's newest stamp so a `since` sees it. */
	private String stamp(App app)
	{
		long newest = lastUpdated(app.festival);
		for (JsonArray section : app.sections.values()) {
			for (JsonElement item : section) {
				newest = Math.max(newest, lastUpdated(item.getAsJsonObject()));
			}
		}
		app.lastStamp = Math.max(now() / 1000 * 1000, Math.max(newest, app.lastStamp) + 1000);
		return format(new Date(app.lastStamp));
	}

	/**
	 * The wall clock. (Robolectric turns System.currentTimeMillis() calls in the classes it loads into
	 * its paused test clock; the JDK's own classes read the real one.)
	 */
	private static long now()
	{
		return java.time.Instant.now().toEpochMilli();
	}

	private static long lastUpdated(JsonObject item)
	{
		try {
			return item.has("lastUpdated") ? dateFormat().parse(item.get("lastUpdated").getAsString()).getTime() : 0;
		} catch (ParseException e) {
			return 0;
		}
	}

	private static String format(Date date)
	{
		return dateFormat().format(date);
	}

	private static SimpleDateFormat dateFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static Map<String, String> parseForm(String text)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				try {
					result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return result;
	}

	private static JsonElement readJson(File file, JsonElement missing)
	{
		if (!file.exists()) {
			return missing;
		}
		try {
			return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
