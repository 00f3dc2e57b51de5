package com.obnonor.localserver;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Part of the stand-in of the notes server (stubs/server): writes maps, lists, strings, numbers,
 * booleans and null as JSON text, and wraps answers in the server's {"status":"ok","result":...}
 * envelope.
 */
final class Json {

	private Json() {
	}

	/** The success envelope around a result. */
	static String ok(Object result) {
		return "{\"status\":\"ok\",\"result\":" + write(result) + "}";
	}

	/** The failure envelope: status "error" with the HTTP code and a message. */
	static String error(int code, String type, String message) {
		return "{\"status\":\"error\",\"error\":{\"code\":" + code + ",\"type\":" + quote(type)
				+ ",\"message\":" + quote(message) + "}}";
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object value, StringBuilder out) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Map) {
			out.append('{');
			Iterator<Map.Entry<Object, Object>> i = ((Map<Object, Object>) value).entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<Object, Object> e = i.next();
				out.append(quote(String.valueOf(e.getKey()))).append(':');
				write(e.getValue(), out);
				if (i.hasNext()) {
					out.append(',');
				}
			}
			out.append('}');
		} else if (value instanceof Collection) {
			out.append('[');
			Iterator<Object> i = ((Collection<Object>) value).iterator();
			while (i.hasNext()) {
				write(i.next(), out);
				if (i.hasNext()) {
					out.append(',');
				}
			}
			out.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else {
			out.append(quote(value.toString()));
		}
	}

	static String quote(String s) {
		StringBuilder out = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.append('"').toString();
	}
}
