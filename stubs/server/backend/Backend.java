// Stand-in for the app's HTTP backend (the server behind KSUrl.URL_HOST): JDK HttpServer on 127.0.0.1,
// answering {"statusCode":8 (ok) or an error code,"msg":...,"result":...}, with an in-memory store seeded from seed.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {
	/** statusCode the app treats as success (KSKey.HTTP_SUCCESS). */
	public static final int OK = 8;
	/** Generic failure; the app shows the text for the code from res/raw/errorcode (see AccountRoutes for the others). */
	public static final int FAIL = 1500;
	static final String[] AREAS = { "backend.TongueRoutes", "backend.TizhiRoutes", "backend.PlanRoutes",
			"backend.DoctorRoutes", "backend.ReadRoutes", "backend.CircleRoutes", "backend.DiscoverRoutes",
			"backend.MyRoutes", "backend.MonitorRoutes", "backend.WeatherRoutes" };

	/** All data: table name -> rows. Seeded from seed.json; rows are plain maps, keys starting with "_" are never sent. */
	public final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<String, List<Map<String, Object>>>();
	/** Uploaded files by URL path ("/upload/3.jpg"). */
	public final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
	private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	private HttpServer server;

	/** A refusal: the reply carries this code and msg and no result. */
	public static class Fail extends RuntimeException {
		public final int code;

		public Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** A whole reply; a Route may return one to add top-level fields: return Backend.ok(x).with("k", v). */
	public static class Reply extends LinkedHashMap<String, Object> {
		public Reply with(String k, Object v) {
			put(k, v);
			return this;
		}
	}

	@SuppressWarnings("unchecked")
	public Backend() {
		Object seed = Json.parse(readSeed());
		for (Map.Entry<String, Object> e : ((Map<String, Object>) seed).entrySet()) {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Object o : (List<Object>) e.getValue()) rows.add((Map<String, Object>) o);
			tables.put(e.getKey(), rows);
		}
		AccountRoutes.register(this);
		for (String name : AREAS) {
			try {
				Method m = Class.forName(name).getDeclaredMethod("register", Backend.class);
				m.setAccessible(true);
				m.invoke(null, this);
			} catch (ClassNotFoundException e) {
				// that area is not written yet
			} catch (Exception e) {
				throw new RuntimeException("registering " + name, e);
			}
		}
	}

	/** seed.json: the file named by -Dbackend.seed, else stubs/server/seed.json under the working dir, else the class path resource "seed.json". */
	private static String readSeed() {
		try {
			File f = new File(System.getProperty("backend.seed", "stubs/server/seed.json"));
			if (f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			InputStream in = Backend.class.getClassLoader().getResourceAsStream("seed.json");
			if (in == null) throw new IllegalStateException("seed.json not found (working dir " + new File("").getAbsolutePath() + ")");
			return new String(Req.readAll(in), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Backend start(int port) throws Exception {
		Backend b = new Backend();
		b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		b.server.createContext("/", b::serve);
		b.server.start(); // default executor: one thread, so routes and the store need no locking
		return b;
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	public static void main(String[] args) throws Exception {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("backend listening on 127.0.0.1:" + b.port());
	}

	public void route(String path, Route r) { routes.put(path, r); }

	// ---- replies ----

	public static Reply ok(Object result) { return reply(OK, "success", result); }

	public static Reply reply(int code, String msg, Object result) {
		return new Reply().with("statusCode", code).with("msg", msg).with("result", result);
	}

	/** Use as: throw Backend.fail("..."). */
	public static Fail fail(String msg) { return new Fail(FAIL, msg); }

	public static Fail fail(int code, String msg) { return new Fail(code, msg); }

	private void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] file = uploads.get(path);
			Route r = routes.get(path);
			if ("GET".equals(ex.getRequestMethod()) && r == null && (file != null || !path.endsWith(".htm"))) {
				if (file == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					boolean png = file.length > 3 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G';
					send(ex, 200, path.endsWith(".html") ? "text/html; charset=utf-8" : png ? "image/png" : "image/jpeg", file);
				}
				return;
			}
			Object reply;
			if (r == null) {
				reply = reply(FAIL, "unknown path", null);
			} else {
				try {
					Req req = new Req(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
							ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
					Object res = r.handle(req);
					reply = res instanceof Reply ? res : ok(res);
				} catch (Fail f) {
					reply = reply(f.code, f.getMessage(), null);
				} catch (Exception e) {
					e.printStackTrace();
					reply = reply(FAIL, "server error: " + e, null);
				}
			}
			send(ex, 200, "application/json;charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---- store ----

	/** The rows of a table, created empty on first use. */
	public List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> t = tables.get(name);
		if (t == null) tables.put(name, t = new ArrayList<Map<String, Object>>());
		return t;
	}

	/** Adds a row; gives it "id" = 1 + the largest numeric id in the table when it has none. */
	public Map<String, Object> insert(String table, Map<String, Object> row) {
		if (row.get("id") == null) row.put("id", nextId(table));
		table(table).add(row);
		return row;
	}

	public long nextId(String table) {
		long max = 0;
		for (Map<String, Object> r : table(table)) {
			try {
				max = Math.max(max, Long.parseLong(String.valueOf(r.get("id"))));
			} catch (NumberFormatException e) {
				// non-numeric id
			}
		}
		return max + 1;
	}

	/** Values match when their texts match (1 and "1" are the same id). */
	public static boolean same(Object a, Object b) {
		return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
	}

	/** First row whose field equals value, or null. */
	public Map<String, Object> find(String table, String field, Object value) {
		for (Map<String, Object> r : table(table)) if (same(r.get(field), value)) return r;
		return null;
	}

	/** Rows whose field equals value (all rows when field is null), as a new list. */
	public List<Map<String, Object>> list(String table, String field, Object value) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : table(table)) if (field == null || same(r.get(field), value)) l.add(r);
		return l;
	}

	/** Removes the rows whose field equals value; returns how many. */
	public int delete(String table, String field, Object value) {
		int n = 0;
		for (Iterator<Map<String, Object>> it = table(table).iterator(); it.hasNext(); ) {
			if (same(it.next().get(field), value)) {
				it.remove();
				n++;
			}
		}
		return n;
	}

	/** The user with this userId, or null. */
	public Map<String, Object> user(String userId) { return find("users", "userId", userId); }

	/** Keeps an uploaded file in memory; returns the path to hand the app (served back by GET). */
	public String saveUpload(byte[] data) {
		String path = "/upload/" + (uploads.size() + 1) + ".jpg";
		uploads.put(path, data);
		return path;
	}

	/** A copy of a row without its "_" (server-only) keys; lists of rows are copied row by row. */
	@SuppressWarnings("unchecked")
	public static Object pub(Object v) {
		if (v instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!e.getKey().startsWith("_")) m.put(e.getKey(), pub(e.getValue()));
			}
			return m;
		}
		if (v instanceof List) {
			List<Object> l = new ArrayList<Object>();
			for (Object o : (List<Object>) v) l.add(pub(o));
			return l;
		}
		return v;
	}

	/** A page of rows as the app reads it: curPage, pageSize, total, totalPage, beginIndex, curPageDatas (params curPage, pageSize). */
	public static Map<String, Object> page(Req req, List<?> all) {
		int size = Math.max(1, req.i("pageSize", 10)), total = all.size();
		int pages = (total + size - 1) / size, cur = Math.max(1, req.i("curPage", 1));
		int from = Math.min(total, (cur - 1) * size);
		return map("curPage", cur, "pageSize", size, "total", total, "totalPage", pages, "beginIndex", from,
				"curPageDatas", pub(new ArrayList<Object>(all.subList(from, Math.min(total, from + size)))));
	}

	/** map("k1", v1, "k2", v2, ...) as an ordered, changeable map. */
	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k + 1 < kv.length; k += 2) m.put(String.valueOf(kv[k]), kv[k + 1]);
		return m;
	}

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	/** Today as "yyyy-MM-dd". */
	public static String today() { return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); }

	/** A number or numeric text as int; 0 when absent or not a number. */
	public static int getInt(Object o) {
		if (o instanceof Number) return ((Number) o).intValue();
		try {
			return (int) Double.parseDouble(String.valueOf(o).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** True when s is null or blank. */
	public static boolean empty(String s) { return s == null || s.trim().isEmpty(); }
}
