/*
 * Server replacement: stands in for the app's own backend server (the "mojo/*.json" endpoints under the
 * string resource base_url), which does not exist here. A small JDK HTTP server on 127.0.0.1 that keeps its
 * users in memory and computes every answer from that state and the request.
 *
 * Each area of the app registers its endpoints in its own class (AccountEndpoints, ...), called from start().
 */
package free.data.mobile.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BackendServer implements HttpHandler {

	/** One endpoint: its answer from the signed-in user (null when it needs no sign-in), the form fields and the request. */
	public interface Endpoint {
		JSONObject answer(User user, Map<String, String> form, Request req) throws Exception;
	}

	/** A request as the endpoints see it: the fields of the form (or query) and the one file of a multipart body. */
	public static class Request {
		public String method;
		public String path;
		public final Map<String, String> form = new LinkedHashMap<String, String>();
		public String fileField;
		public String fileName;
		public byte[] fileBytes;
	}

	private static final String ISO = "ISO-8859-1";

	private final HttpServer http;
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private final Set<String> openPaths = new HashSet<String>();
	private final Map<String, User> usersByEmail = new LinkedHashMap<String, User>();
	private final Map<String, User> usersById = new HashMap<String, User>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final JSONObject catalogue;
	private int lastUserId = 100;
	/** The paths of the requests received, in order (tests check what the app sent). */
	public final List<String> requests = new ArrayList<String>();
	/** Paths whose requests get no answer, the connection closed as when it drops (tests of the app offline). */
	public final Set<String> unanswered = new HashSet<String>();

	public static BackendServer start(int port) {
		try {
			BackendServer server = new BackendServer(port);
			// the areas of the app, one line each
			AccountEndpoints.register(server);
			TaskEndpoints.register(server);
			DealEndpoints.register(server);
			WalletEndpoints.register(server);
			HistoryEndpoints.register(server);
			SupportEndpoints.register(server);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("server replacement cannot listen on port " + port, e);
		}
	}

	private BackendServer(int port) throws IOException {
		catalogue = loadData("catalogue.json");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
	}

	public void stop() {
		http.stop(0);
	}

	/** Answers path (e.g. "mojo/login.json", no leading slash) for GET and POST; needsAuth checks the user's auth_token first. */
	public synchronized void register(String path, boolean needsAuth, Endpoint endpoint) {
		endpoints.put(path, endpoint);
		if (!needsAuth) {
			openPaths.add(path);
		}
	}

	/** A data file of the server replacement, from the classpath resource "server/" + name. */
	public static JSONObject loadData(String name) {
		InputStream in = BackendServer.class.getClassLoader().getResourceAsStream("server/" + name);
		if (in == null) {
			throw new IllegalStateException("missing data file server/" + name);
		}
		try {
			try {
				return new JSONObject(new String(readAll(in), "UTF-8"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read server/" + name, e);
		}
	}

	public JSONObject catalogue() {
		return catalogue;
	}

	public static JSONObject ok(String message) throws Exception {
		return new JSONObject().put("status", "1").put("message", message);
	}

	public static JSONObject error(String message) throws Exception {
		return new JSONObject().put("status", "0").put("message", message);
	}

	public synchronized User userByEmail(String email) {
		return email == null ? null : usersByEmail.get(email.trim().toLowerCase(Locale.US));
	}

	public synchronized User userById(String id) {
		return id == null ? null : usersById.get(id);
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(usersByEmail.values());
	}

	public synchronized User addUser(String email, String password) {
		User user = new User(String.valueOf(++lastUserId), email.trim().toLowerCase(Locale.US), password);
		usersByEmail.put(user.email, user);
		usersById.put(user.id, user);
		return user;
	}

	/** Keeps a file (or a page) and gives the address it is served at; name itself is served too (e.g. "mojo/support.html"). */
	public synchronized String putFile(String name, byte[] bytes) {
		files.put(name, bytes);
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/files/" + name;
	}

	public synchronized byte[] getFile(String name) {
		return files.get(name);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		if (unanswered.contains(exchange.getRequestURI().getPath().replaceFirst("^/+", ""))) {
			throw new IOException("no answer: the connection drops");
		}
		try {
			Request req = new Request();
			req.method = exchange.getRequestMethod();
			req.path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
			requests.add(req.path);
			byte[] file = files.get(req.path.startsWith("files/") ? req.path.substring(6) : req.path);
			if (file != null) {
				send(exchange, 200, URLConnection.guessContentTypeFromName(req.path), file);
				return;
			}
			readForm(exchange, req);
			Endpoint endpoint = endpoints.get(req.path);
			JSONObject answer;
			int code = 200;
			if (endpoint == null) {
				code = 404;
				answer = error("Unknown request: " + req.path);
			} else {
				boolean open = openPaths.contains(req.path);
				User user = open ? null : sessionUser(req.form);
				if (!open && user == null) {
					answer = new JSONObject().put("status", "2").put("message", "Session expired");
				} else {
					try {
						answer = endpoint.answer(user, req.form, req);
					} catch (Exception e) {
						e.printStackTrace();
						answer = error("Server error: " + e.getMessage());
					}
				}
			}
			send(exchange, code, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", new byte[0]);
		}
	}

	/** The user named by userId, user_id or ciruserId (else by email) whose auth_token the form carries, or null. */
	private User sessionUser(Map<String, String> form) {
		String id = form.get("userId");
		if (id == null) {
			id = form.get("user_id");
		}
		if (id == null) {
			id = form.get("ciruserId");
		}
		User user = id != null ? usersById.get(id) : userByEmail(form.get("email"));
		String authToken = form.get("auth_token");
		return user != null && user.authToken != null && user.authToken.equals(authToken) ? user : null;
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void readForm(HttpExchange exchange, Request req) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parseUrlEncoded(query, "UTF-8", req.form);
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
			parseMultipart(body, param(type, "boundary"), req);
		} else if (body.length > 0) {
			String charset = param(type, "charset");
			charset = charset != null ? charset : ISO;
			parseUrlEncoded(new String(body, charset), charset, req.form);
		}
	}

	private static void parseUrlEncoded(String text, String charset, Map<String, String> form) throws IOException {
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
		}
	}

	/** Text parts go to the form, the part with a filename is kept as the request's file. */
	private static void parseMultipart(byte[] body, String boundary, Request req) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes(ISO);
		byte[] headerEnd = "\r\n\r\n".getBytes(ISO);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, start);
			int dataStart = indexOf(body, headerEnd, start);
			if (next < 0 || dataStart < 0 || dataStart > next) {
				break;
			}
			String headers = new String(body, start, dataStart - start, ISO);
			byte[] data = Arrays.copyOfRange(body, dataStart + 4, next - 2);
			String fileName = param(headers, "filename");
			if (fileName != null) {
				req.fileField = param(headers, "name");
				req.fileName = fileName;
				req.fileBytes = data;
			} else {
				String charset = param(headers, "charset");
				req.form.put(param(headers, "name"), new String(data, charset != null ? charset : ISO));
			}
			pos = next;
		}
	}

	/** The value of name=value (quoted or not) in a header, or null. */
	private static String param(String header, String name) {
		if (header == null) {
			return null;
		}
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
