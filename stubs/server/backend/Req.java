// Stand-in for the backend's request object: GET query, url-encoded and multipart form fields, uploaded files.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Req {
	public final String method;
	public final String path;
	/** Every value given for each name, in order sent; "name[]" is also kept under "name". */
	public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	public Req(String method, String path, String query, String contentType, InputStream body) throws Exception {
		this.method = method;
		this.path = path;
		form(query);
		byte[] data = readAll(body);
		String ct = contentType == null ? "" : contentType;
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (ct.toLowerCase().startsWith("multipart/") && m.find()) {
			multipart(data, m.group(1));
		} else if (data.length > 0 && !ct.contains("json")) {
			form(new String(data, StandardCharsets.UTF_8));
		}
	}

	/** First value of a param, or null. */
	public String p(String name) {
		List<String> l = params.get(name);
		return l == null || l.isEmpty() ? null : l.get(0);
	}

	/** All values of a param (empty when absent). */
	public List<String> ps(String name) {
		List<String> l = params.get(name);
		return l == null ? new ArrayList<String>() : l;
	}

	public int i(String name, int def) {
		try {
			return Integer.parseInt(p(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public byte[] file(String name) { return files.get(name); }

	public List<String> fileNames() { return new ArrayList<String>(files.keySet()); }

	private void add(String k, String v) {
		if (k.endsWith("[]")) k = k.substring(0, k.length() - 2);
		List<String> l = params.get(k);
		if (l == null) params.put(k, l = new ArrayList<String>());
		l.add(v);
	}

	private void form(String s) throws Exception {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			add(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private void multipart(byte[] data, String boundary) {
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = new byte[data.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(data, 0, all, 2, data.length);
		int pos = indexOf(all, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') break;
			start += 2; // CRLF after the boundary line
			int next = indexOf(all, delim, start);
			if (next < 0) break;
			int hEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hEnd < 0 || hEnd > next) break;
			String head = new String(all, start, hEnd - start, StandardCharsets.UTF_8);
			byte[] part = Arrays.copyOfRange(all, hEnd + 4, next);
			Matcher n = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
			if (n.find()) {
				if (head.toLowerCase().contains("filename=")) files.put(n.group(1), part);
				else add(n.group(1), new String(part, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int k = from; k <= a.length - b.length; k++) {
			for (int j = 0; j < b.length; j++) if (a[k + j] != b[j]) continue outer;
			return k;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}
}
