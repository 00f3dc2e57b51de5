package com.obnonor.localserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in of the notes server (stubs/server): an HTTPS server on this machine's loopback
 * address that answers the app's API calls from an in-memory {@link Store}. Its TLS key pair is the
 * one the build makes with keytool (target/localhost.jks, password "changeit", CN=localhost), which
 * the JVM that runs the app trusts. Start it in-process with {@link #start(int)} (0 takes a free
 * port), point the app at "localhost:" + {@link #port()}, and {@link #stop()} it; or run
 * {@link #main(String[])}:
 * <pre>java -cp target/test-classes com.obnonor.localserver.NotesServer [port] [--outside]</pre>
 */
public final class NotesServer {

	private final Store store = new Store();
	private final Api api = new Api(store);
	private HttpsServer server;
	private ExecutorService executor;

	/** Starts on the given port of 127.0.0.1 (0: a free one). */
	public static NotesServer start(int port) throws IOException {
		NotesServer s = new NotesServer();
		s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		s.server.createContext("/", s.api);
		s.executor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "notes-server");
			t.setDaemon(true);
			return t;
		});
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** What the app's server option takes: "localhost:PORT". */
	public String host() {
		return "localhost:" + port();
	}

	public Store store() {
		return store;
	}

	/** Prints each call and its status to stderr. */
	public NotesServer logCalls(boolean on) {
		api.log = on;
		return this;
	}

	/**
	 * The TLS context with the build's key pair: -Dnotes.server.keystore, else the trust store this
	 * JVM was given (the same file in tests), else target/localhost.jks.
	 */
	static SSLContext tls() throws IOException {
		String path = System.getProperty("notes.server.keystore");
		if (path == null) {
			String trust = System.getProperty("javax.net.ssl.trustStore");
			path = trust != null && trust.endsWith("localhost.jks") ? trust : "target/localhost.jks";
		}
		char[] password = System.getProperty("notes.server.storepass", "changeit").toCharArray();
		File file = new File(path);
		if (!file.isFile()) {
			throw new IOException("no key store at " + file.getAbsolutePath() + " (the build makes it: mvn test-compile)");
		}
		try (InputStream in = new FileInputStream(file)) {
			KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
			keys.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException("can't use the key store " + file, e);
		}
	}

	/** Runs the server until the process ends: [port] (default 8443), --outside for the outside hosts too. */
	public static void main(String[] args) throws Exception {
		int port = 8443;
		boolean outside = false;
		for (String a : args) {
			if (a.equals("--outside")) {
				outside = true;
			} else {
				port = Integer.parseInt(a);
			}
		}
		NotesServer s = start(port).logCalls(true);
		System.out.println("Notes server on https://" + s.host() + " (the app's server option: " + s.host() + ")");
		if (outside) {
			OutsideHosts.start();
			System.out.println("Outside hosts on 127.0.0.1:443 (https) and :80 (http): " + String.join(", ", OutsideHosts.NAMES));
		}
		Thread.currentThread().join();
	}
}
