package com.google.zxing.client.android;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Part of the AndroidHttpClient replacement: https sockets from the platform's default TLS (its
 * trust store, host name checked as browsers do), for the schemes of the client's connection
 * manager. Apache HttpClient's own org.apache.http.conn.ssl.SSLSocketFactory is not used: the
 * Android platform jar under Robolectric holds an older class of that name, which breaks the
 * client's default schemes.
 */
final class TlsSocketFactory implements SchemeLayeredSocketFactory {

	private TlsSocketFactory() {
	}

	/** http on port 80 and https on port 443. */
	static SchemeRegistry schemes() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new TlsSocketFactory()));
		return registry;
	}

	@Override
	public Socket createSocket(HttpParams params) {
		return new Socket();
	}

	@Override
	public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params)
			throws IOException {
		Socket plain = socket != null ? socket : new Socket();
		if (local != null) {
			plain.bind(local);
		}
		plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		plain.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
		return createLayeredSocket(plain, remote.getHostName(), remote.getPort(), params);
	}

	@Override
	public boolean isSecure(Socket socket) {
		return socket instanceof SSLSocket;
	}

	@Override
	public Socket createLayeredSocket(Socket socket, String host, int port, HttpParams params) throws IOException {
		SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
		SSLParameters parameters = ssl.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		ssl.setSSLParameters(parameters);
		ssl.startHandshake();
		return ssl;
	}
}
