package com.obnonor.localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in of the notes server (stubs/server): one request as the handlers see it,
 * with the path split into segments and the parameters of the query, a form-encoded body and a
 * multipart/form-data body (whose file parts are kept as bytes) gathered in order.
 */
final class Request {

	/** One uploaded file part. */
	static final class FilePart {
		final String filename;
		final String contentType;
		final byte[] data;

		FilePart(String filename, String contentType, byte[] data) {
			this.filename = filename;
			this.contentType = contentType;
			this.data = data;
		}
	}

	final String method;
	final String path;
	final List<String> segments = new ArrayList<String>();
	final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	final Map<String, FilePart> files = new LinkedHashMap<String, FilePart>();
	final HttpExchange exchange;

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
		this.path = exchange.getRequestURI().getRawPath();
		for (String s : path.split("/")) {
			if (s.length() > 0) {
				segments.add(decode(s));
			}
		}
		parseForm(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0) {
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
				parseMultipart(body, boundary(type));
			} else {
				parseForm(new String(body, StandardCharsets.ISO_8859_1));
			}
		}
	}

	String param(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	List<String> all(String name) {
		List<String> values = params.get(name);
		return values == null ? Collections.<String>emptyList() : values;
	}

	boolean has(String name) {
		return params.containsKey(name);
	}

	int intParam(String name, int fallback) {
		try {
			String v = param(name);
			return v == null ? fallback : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The access token: the access_token query parameter the client appends, or a Bearer header. */
	String token() {
		String t = param("access_token");
		if (t == null) {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
				t = auth.substring(7).trim();
			}
		}
		return t;
	}

	private void add(String name, String value) {
		List<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			params.put(name, values);
		}
		values.add(value);
	}

	private void parseForm(String raw) {
		if (raw == null || raw.length() == 0) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq < 0) {
				add(decode(pair), "");
			} else {
				add(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String boundary(String contentType) {
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				String b = p.substring(9);
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		return null;
	}

	private void parseMultipart(byte[] body, String boundary) {
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			readPart(body, start, end);
			pos = next;
		}
	}

	private void readPart(byte[] body, int start, int end) {
		int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int skip = 4;
		if (headersEnd < 0 || headersEnd > end) {
			headersEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
			skip = 2;
		}
		if (headersEnd < 0 || headersEnd > end) {
			return;
		}
		String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
		String name = null;
		String filename = null;
		String type = null;
		String charset = "UTF-8";
		for (String line : headers.split("\r?\n")) {
			String lower = line.toLowerCase(Locale.ROOT);
			if (lower.startsWith("content-disposition:")) {
				name = attribute(line, "name");
				filename = attribute(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				type = line.substring(13).trim();
				String cs = attribute(line, "charset");
				if (cs != null) {
					charset = cs;
					type = type.substring(0, type.indexOf(';')).trim();
				}
			}
		}
		if (name == null) {
			return;
		}
		int dataStart = headersEnd + skip;
		byte[] data = new byte[Math.max(0, end - dataStart)];
		System.arraycopy(body, dataStart, data, 0, data.length);
		boolean isFile = filename != null || (type != null && !type.toLowerCase(Locale.ROOT).startsWith("text/plain"));
		if (isFile) {
			files.put(name, new FilePart(filename, type, data));
		} else {
			try {
				add(name, new String(data, charset));
			} catch (java.io.UnsupportedEncodingException e) {
				add(name, new String(data, StandardCharsets.UTF_8));
			}
		}
	}

	/** A name="value" attribute of a header line (a token without quotes is taken too). */
	private static String attribute(String line, String attr) {
		for (String p : line.split(";")) {
			p = p.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(attr)) {
				String v = p.substring(eq + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
