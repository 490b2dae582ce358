import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the request handler, for local runs and tests of CalSelector with
 * calselector.input.files=NGRH. It listens on localhost, keeps data entities (datasets) and their
 * files in memory and answers the calls that RequestHandlerResourceServiceImpl makes. Bodies are
 * form data; lists are comma-separated, and the lists of one call are parallel.
 *
 *   GET  /                            "dataEntities:" then "<name> <files>" entries, comma-separated
 *   GET  /dataEntities                "<name> <files>" entries, comma-separated
 *   GET  /dataEntities/<name>/files   "<fileID> <rank> <type>" entries of the files not cancelled
 *   POST /dataEntities                dataEntityName=N: creates N (201)
 *                                     cancel=true&rank=R: cancels the files of rank R of every entity
 *                                     dataEntityNames, states, folders, types: sets them per entity
 *   POST /dataEntities/fileTypes      type="<name> <fileID> <type>" entries: sets the file types
 *   POST /dataEntities/<name>/merge   dataEntityName=M: moves the files of M into <name>, drops M
 *   POST /dataEntities/<name>/files   cancel=true&rank=R: cancels the files of rank R of <name>
 *                                     fileID, nameSpace, fileName, fileURI, size, rank, type and
 *                                     optionally permission: adds the files (a file with the same
 *                                     fileID is replaced)
 *   GET  /dump                        everything held, in plain text
 *
 * Every call but /dump needs the Basic credentials given at start (401 otherwise). An unknown
 * entity in a path gives 404; names and files not held are passed over in the lists of
 * fileTypes and of the entity states.
 *
 * Run: java stubs/RequestHandlerStub.java <port> <user:password> [<entity name> ...]
 *  e.g. java stubs/RequestHandlerStub.java 18080 user:pass SAF+XSHOO.2012-03-04T05:06:07.890
 */
public class RequestHandlerStub {

	static class Entity {
		final Map<String, String> attrs = new LinkedHashMap<>();
		final Map<String, Map<String, String>> files = new LinkedHashMap<>();

		long liveFiles() {
			return files.values().stream().filter(f -> !"CANCELLED".equals(f.get("status"))).count();
		}
	}

	static final String[] FILE_FIELDS = { "fileID", "nameSpace", "fileName", "fileURI", "size", "rank", "type" };

	static final Map<String, Entity> entities = new TreeMap<>();

	static String auth;

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: java RequestHandlerStub.java <port> <user:password> [<entity name> ...]");
			System.exit(2);
		}
		auth = "Basic " + Base64.getEncoder().encodeToString(args[1].getBytes(StandardCharsets.UTF_8));
		for (int i = 2; i < args.length; i++)
			entities.put(args[i], new Entity());
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", RequestHandlerStub::handle);
		server.start();
		System.out.println("Request handler stand-in on http://127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		System.out.println(method + " " + path);
		try {
			if (path.equals("/dump")) {
				reply(ex, 200, dump());
			} else if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"request handler\"");
				reply(ex, 401, "Wrong credentials");
			} else if (method.equals("GET")) {
				get(ex, path);
			} else if (method.equals("POST")) {
				Map<String, String> form = new HashMap<>();
				for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
				System.out.println("  " + form);
				post(ex, path, form);
			} else {
				reply(ex, 405, "Method not allowed");
			}
		} catch (RuntimeException e) {
			reply(ex, 400, "Bad request: " + e);
		}
	}

	static void get(HttpExchange ex, String path) throws IOException {
		List<String> entries = new ArrayList<>();
		if (path.equals("/") || path.equals("/dataEntities")) {
			entities.forEach((name, e) -> entries.add(name + " " + e.liveFiles()));
			reply(ex, 200, (path.equals("/") ? "dataEntities:" : "") + String.join(",", entries));
			return;
		}
		String[] parts = path.split("/");
		Entity e = parts.length == 4 && parts[3].equals("files") ? entities.get(parts[2]) : null;
		if (e == null) {
			reply(ex, 404, "Not found: " + path);
			return;
		}
		for (Map<String, String> f : e.files.values())
			if (!"CANCELLED".equals(f.get("status")))
				entries.add(f.get("fileID") + " " + f.get("rank") + " " + f.get("type"));
		reply(ex, 200, String.join(",", entries));
	}

	static void post(HttpExchange ex, String path, Map<String, String> form) throws IOException {
		String[] parts = path.split("/");
		if (path.equals("/dataEntities")) {
			if (form.containsKey("dataEntityName")) {
				entities.putIfAbsent(form.get("dataEntityName"), new Entity());
				reply(ex, 201, "Created " + form.get("dataEntityName"));
			} else if ("true".equals(form.get("cancel")) && form.containsKey("rank")) {
				for (Entity e : entities.values())
					cancel(e, form.get("rank"));
				reply(ex, 200, "Cancelled rank " + form.get("rank"));
			} else {
				String[] names = list(form, "dataEntityNames", -1);
				String[] states = list(form, "states", names.length);
				String[] folders = list(form, "folders", names.length);
				String[] types = list(form, "types", names.length);
				for (int i = 0; i < names.length; i++) {
					Entity e = entities.get(names[i]);
					if (e != null) {
						e.attrs.put("state", states[i]);
						e.attrs.put("folder", folders[i]);
						e.attrs.put("type", types[i]);
					}
				}
				reply(ex, 200, "Updated " + names.length + " entities");
			}
		} else if (path.equals("/dataEntities/fileTypes")) {
			String[] entries = list(form, "type", -1);
			for (String entry : entries) {
				String[] t = entry.split(" ");
				Entity e = entities.get(t[0]);
				Map<String, String> f = e == null ? null : e.files.get(t[1]);
				if (f != null)
					f.put("type", t[2]);
			}
			reply(ex, 200, "Updated " + entries.length + " file types");
		} else if (parts.length == 4 && parts[1].equals("dataEntities") && entities.containsKey(parts[2])) {
			Entity e = entities.get(parts[2]);
			if (parts[3].equals("merge")) {
				Entity merged = entities.get(form.get("dataEntityName"));
				if (merged == null || merged == e) {
					reply(ex, 404, "Not found: " + form.get("dataEntityName"));
					return;
				}
				merged.files.forEach(e.files::putIfAbsent);
				entities.remove(form.get("dataEntityName"));
				reply(ex, 200, "Merged " + form.get("dataEntityName") + " into " + parts[2]);
			} else if (parts[3].equals("files") && "true".equals(form.get("cancel")) && form.containsKey("rank")) {
				cancel(e, form.get("rank"));
				reply(ex, 200, "Cancelled rank " + form.get("rank") + " of " + parts[2]);
			} else if (parts[3].equals("files")) {
				String[] ids = list(form, "fileID", -1);
				Map<String, String[]> lists = new LinkedHashMap<>();
				for (String field : FILE_FIELDS)
					lists.put(field, list(form, field, ids.length));
				String[] permissions = form.containsKey("permission") ? list(form, "permission", ids.length) : null;
				for (int i = 0; i < ids.length; i++) {
					Map<String, String> f = new LinkedHashMap<>();
					for (String field : FILE_FIELDS)
						f.put(field, lists.get(field)[i]);
					f.put("permission", permissions == null ? "" : permissions[i]);
					f.put("status", "ACTIVE");
					e.files.put(ids[i], f);
				}
				reply(ex, 201, "Added " + ids.length + " files to " + parts[2]);
			} else {
				reply(ex, 404, "Not found: " + path);
			}
		} else {
			reply(ex, 404, "Not found: " + path);
		}
	}

	/** The comma-separated list of a form field, which must hold n values when n is not -1. */
	static String[] list(Map<String, String> form, String field, int n) {
		String value = form.get(field);
		if (value == null)
			throw new IllegalArgumentException("missing " + field);
		String[] values = value.split(",", -1);
		if (n != -1 && values.length != n)
			throw new IllegalArgumentException(field + " holds " + values.length + " values, not " + n);
		return values;
	}

	static void cancel(Entity e, String rank) {
		for (Map<String, String> f : e.files.values())
			if (rank.equals(f.get("rank")))
				f.put("status", "CANCELLED");
	}

	static String dump() {
		StringBuilder sb = new StringBuilder();
		entities.forEach((name, e) -> {
			sb.append(name);
			e.attrs.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
			sb.append('\n');
			for (Map<String, String> f : e.files.values()) {
				sb.append("  ");
				f.forEach((k, v) -> sb.append(k).append('=').append(v).append(' '));
				sb.setCharAt(sb.length() - 1, '\n');
			}
		});
		return sb.toString();
	}

	static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
