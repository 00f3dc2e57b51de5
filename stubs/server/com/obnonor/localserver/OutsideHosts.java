package com.obnonor.localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in of the notes server (stubs/server): plain stand-ins of the outside hosts
 * that the app names with no setting, reached through the hosts file stubs/server/hosts (the JVM
 * property jdk.net.hosts.file maps their names to 127.0.0.1). The venue search of
 * FoursquareSearchTask (https://api.foursquare.com/v2/venues/search, so TLS on port 443 with the
 * build's key pair, whose names include api.foursquare.com) answers venues around the asked
 * position; the product lookup of ProductLookupAsyncTask (http://www.google.TLD/m/products, plain
 * HTTP on port 80) answers a product named after the scanned code. Ports below 1024 need root.
 */
public final class OutsideHosts {

	/** The host names the stand-ins answer for (as in stubs/server/hosts). */
	public static final List<String> NAMES = List.of("api.foursquare.com", "www.google.com", "www.google.co.uk",
			"www.google.de", "www.google.fr", "www.google.it", "www.google.es", "www.google.co.jp", "www.google.ca",
			"www.google.com.au", "www.google.nl");

	private static final String[] KINDS = { "Cafe", "Bakery", "Park", "Library", "Bookshop", "Station", "Museum",
			"Market", "Pharmacy", "Cinema", "Gallery", "Post Office" };

	private static HttpsServer venues;
	private static HttpServer products;

	private OutsideHosts() {
	}

	/**
	 * Starts both stand-ins once per JVM (443 and 80 on 127.0.0.1). A port another process holds
	 * already (another run's stand-ins) is left to it, with a warning.
	 */
	public static synchronized void start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		if (venues == null) {
			try {
				HttpsServer s = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
				s.setHttpsConfigurator(new HttpsConfigurator(NotesServer.tls()));
				s.createContext("/v2/venues/search", OutsideHosts::venues);
				s.start();
				venues = s;
			} catch (BindException e) {
				System.err.println("OutsideHosts: port 443 is taken, the venue search stays with its holder: " + e.getMessage());
			}
		}
		if (products == null) {
			try {
				HttpServer s = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
				s.createContext("/m/products", OutsideHosts::product);
				s.start();
				products = s;
			} catch (BindException e) {
				System.err.println("OutsideHosts: port 80 is taken, the product lookup stays with its holder: " + e.getMessage());
			}
		}
	}

	public static synchronized void stop() {
		if (venues != null) {
			venues.stop(0);
			venues = null;
		}
		if (products != null) {
			products.stop(0);
			products = null;
		}
	}

	/** Venues around ll=lat,lng: up to limit of them, nearest first, named after their place. */
	static void venues(HttpExchange x) throws IOException {
		Map<String, List<String>> q = query(x);
		double lat;
		double lng;
		try {
			String[] ll = first(q, "ll").split(",");
			lat = Double.parseDouble(ll[0].trim());
			lng = Double.parseDouble(ll[1].trim());
		} catch (RuntimeException e) {
			send(x, 400, "application/json", "{\"meta\":{\"code\":400,\"errorType\":\"param_error\","
					+ "\"errorDetail\":\"Must provide parameter ll\"},\"response\":{}}");
			return;
		}
		int limit = 30;
		try {
			limit = Math.max(1, Math.min(50, Integer.parseInt(first(q, "limit"))));
		} catch (RuntimeException e) {
			// the default
		}
		int count = Math.min(limit, KINDS.length);
		int seed = (int) Math.abs(Math.round(lat * 1000) * 31 + Math.round(lng * 1000));
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < count; i++) {
			int distance = 40 + i * 65;
			double bearing = (seed + i * 47) % 360 * Math.PI / 180;
			double vLat = lat + distance * Math.cos(bearing) / 111320.0;
			double vLng = lng + distance * Math.sin(bearing) / (111320.0 * Math.max(0.01, Math.cos(Math.toRadians(lat))));
			String kind = KINDS[(seed + i) % KINDS.length];
			String street = String.format(Locale.ROOT, "%d %s Street", 1 + (seed + i * 13) % 200,
					i % 2 == 0 ? "North" : "Market");
			list.add(Api.map("id", String.format(Locale.ROOT, "v%08x%02d", seed, i),
					"name", kind + " at " + street,
					"location", Api.map("address", street, "lat", round(vLat), "lng", round(vLng), "distance", distance)));
		}
		send(x, 200, "application/json; charset=utf-8",
				Json.write(Api.map("meta", Api.map("code", 200), "response", Api.map("venues", list))));
	}

	/** A product page for q=CODE: its name and a price worked out from the code's digits. */
	static void product(HttpExchange x) throws IOException {
		String code = first(query(x), "q");
		if (code == null || !code.matches("[0-9]{6,14}")) {
			send(x, 404, "text/html", "<html><body>No products found</body></html>");
			return;
		}
		int sum = 0;
		for (char c : code.toCharArray()) {
			sum += c - '0';
		}
		String price = String.format(Locale.ROOT, "$%d.%02d", 1 + sum % 40, Integer.parseInt(code.substring(code.length() - 2)));
		send(x, 200, "text/html; charset=utf-8", "<html><body><div class=\"owb63p\">Product " + code
				+ "</div> <span class=\"zdi3pb\">" + price + "</span></body></html>");
	}

	private static double round(double d) {
		return Math.round(d * 1e6) / 1e6;
	}

	private static Map<String, List<String>> query(HttpExchange x) throws IOException {
		return new Request(x).params;
	}

	private static String first(Map<String, List<String>> q, String name) {
		List<String> v = q.get(name);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	private static void send(HttpExchange x, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
		x.close();
	}
}
