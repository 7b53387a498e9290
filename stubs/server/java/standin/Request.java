package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the stand-in. Parameters are taken from every form the app uses: "/key/value" path
 * segments after the method, the query string, a url-encoded form body and multipart parts (files
 * apart).
 */
final class Request {
	static final Charset UTF8 = Charset.forName("UTF-8");

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");

	final HttpExchange exchange;
	final String path;
	/** The path segment after the service prefix, e.g. "poiquota" in /yuanshisvcs/poiquota. */
	final String method;
	final Map<String, String> params = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		path = exchange.getRequestURI().getPath();
		String[] segments = exchange.getRequestURI().getRawPath().split("/");
		method = segments.length > 2 ? segments[2] : "";
		for (int i = 3; i + 1 < segments.length; i += 2) {
			params.put(decode(segments[i]), decode(segments[i + 1]));
		}
		form(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
		if (type != null && type.startsWith("multipart/") && boundary.find()) {
			multipart(body, ("--" + boundary.group(1)).getBytes(UTF8));
		} else if (body.length > 0) {
			form(new String(body, UTF8));
		}
	}

	String get(String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	long getLong(String name) {
		try {
			return Long.parseLong(get(name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	void send(int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	void json(JSONObject reply) throws IOException {
		send(200, "application/json; charset=utf-8", reply.toString().getBytes(UTF8));
	}

	/** Answers {"<method>":{"status":status, pairs...}}, the shape every parser of the app reads. */
	void reply(String status, Object... pairs) throws IOException, JSONException {
		json(obj(method, obj(pairs).put("status", status)));
	}

	void notFound() throws IOException {
		send(404, "text/plain", ("not found: " + path).getBytes(UTF8));
	}

	static JSONObject obj(Object... pairs) throws JSONException {
		JSONObject object = new JSONObject();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			object.put((String) pairs[i], pairs[i + 1]);
		}
		return object;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void form(String encoded) {
		if (encoded == null) return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
	}

	private void multipart(byte[] body, byte[] delimiter) {
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, UTF8);
			Matcher name = NAME.matcher(head);
			if (name.find()) {
				byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
				if (head.contains("filename=")) {
					files.put(name.group(1), content);
				} else {
					params.put(name.group(1), new String(content, UTF8));
				}
			}
			at = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
