/*
 * Wraps the platform's default TLS socket factory. Each createSocket overload delegates to it and
 * passes the new socket through one helper that sets its enabled protocols, while cipher-suite
 * queries are forwarded unchanged. Because setEnabledProtocols replaces the whole list rather than
 * adding to it, sockets from this factory offer TLSv1.2 and no other version.
 */
package com.dravoro.mobilesdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the default "TLS" context that enables TLSv1.2 on every socket it creates.
 */
public class TLSSocketFactory extends SSLSocketFactory {

	private static final String[] TLS_PROTOCOLS = {"TLSv1.2"};
	private final SSLSocketFactory internalSSLSocketFactory;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make init use the platform defaults
		// for each.
		context.init(null, null, null);
		internalSSLSocketFactory = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return internalSSLSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return internalSSLSocketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// The unconnected socket gets its protocols set before it connects, so its handshake
		// already uses them.
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
	}

	private Socket enableTLSOnSocket(Socket socket) {
		// Sockets that are not SSLSocket instances are returned unchanged.
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
		}
		return socket;
	}
}
