// Stand-in for the expansion server: serves the expansions listed in FOLDER/catalog.json.
// Run: java stubs/ExpansionServer.java FOLDER PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a folder's catalog.json entries over HTTP on the loopback address, rereading the catalog
 * on each request: /expansions lists entries of the requested type as public (no package) or
 * private (package equal to the query's), /expansion gives the highest-version visible entry with
 * the requested id, and /files/ returns a file's bytes; anything else, or no match, gets 404.
 */
public class ExpansionServer {
	static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
	static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"[^\"]*\"|[-\\w.]+)");

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Expansion server on http://localhost:" + args[1] + "/ serving " + args[0]);
	}

	/** Starts the server on the loopback address (port 0: a free one). */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(folder, exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	/** catalog.json: an array of flat objects; each value kept as its JSON text, strings without quotes. */
	static List<Map<String, String>> catalog(File folder) throws IOException {
		List<Map<String, String>> res = new ArrayList<>();
		Matcher obj = OBJECT.matcher(Files.readString(new File(folder, "catalog.json").toPath()));
		while (obj.find()) {
			Map<String, String> entry = new HashMap<>();
			Matcher field = FIELD.matcher(obj.group());
			while (field.find()) {
				entry.put(field.group(1), field.group(2).replace("\"", ""));
			}
			res.add(entry);
		}
		return res;
	}

	static String desc(Map<String, String> e, File folder, String base) {
		return "{\"id\":" + e.get("id") + ",\"version\":" + e.get("version") + ",\"type\":\"" + e.get("type")
				+ "\",\"name\":\"" + e.get("name") + "\",\"size\":" + new File(folder, e.get("file")).length()
				+ ",\"url\":\"" + base + "files/" + e.get("file") + "\""
				+ (e.containsKey("icon") ? ",\"icon\":\"" + base + "files/" + e.get("icon") + "\"" : "") + "}";
	}

	static void handle(File folder, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		String pkg = query.get("package");
		if (path.startsWith("/files/")) {
			File f = new File(folder, path.substring("/files/".length()));
			if (f.isFile()) {
				reply(exchange, 200, Files.readAllBytes(f.toPath()));
				return;
			}
		} else if (path.equals("/expansions")) {
			StringBuilder pub = new StringBuilder(), priv = new StringBuilder();
			for (Map<String, String> e : catalog(folder)) {
				StringBuilder to = e.get("package") == null ? pub : e.get("package").equals(pkg) ? priv : null;
				if (to != null && e.get("type").equals(query.get("type"))) {
					to.append(to.length() > 0 ? "," : "").append(desc(e, folder, base));
				}
			}
			reply(exchange, 200, ("{\"public\":[" + pub + "],\"private\":[" + priv + "]}").getBytes(StandardCharsets.UTF_8));
			return;
		} else if (path.equals("/expansion")) {
			Map<String, String> newest = null;
			for (Map<String, String> e : catalog(folder)) {
				boolean visible = e.get("package") == null || e.get("package").equals(pkg);
				if (visible && e.get("id").equals(query.get("id"))
						&& (newest == null || Integer.parseInt(e.get("version")) > Integer.parseInt(newest.get("version")))) {
					newest = e;
				}
			}
			if (newest != null) {
				reply(exchange, 200, desc(newest, folder, base).getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
