/*
 * log reads the properties on every call and builds one line from the socket and its SSLSession.
 * It resolves the log file against the server home and appends under a class-wide lock, opening
 * and closing the file each time. The result is false only when the write fails; true also covers
 * logging switched off and plain sockets.
 */
package com.wm.app.b2b.server.ssllog;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.Socket;
import java.time.Instant;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Writes one line per inbound TLS connection (port, client, protocol, cipher suite, client
 * certificate) to the SSL session log when watt.net.ssl.server.sessionlog is on.
 */
public class SSLSessionLogger {

	/** Logs the session of the connection; true when there is nothing more to log for it. */
	public static boolean log(Socket socket, String listenerKey, HTTPState state) {
		if (!Config.getBooleanProperty(false, "watt.net.ssl.server.sessionlog") || !(socket instanceof SSLSocket)) {
			return true;
		}
		// SSLSocket.getSession starts the handshake if it has not happened yet.
		SSLSession session = ((SSLSocket) socket).getSession();
		StringBuilder sb = new StringBuilder();
		if (Config.getBooleanProperty(false, "watt.net.ssl.server.sessionlog.includeTimestamp")) {
			sb.append(Instant.now()).append(' ');
		}
		sb.append("port=").append(listenerKey).append(" client=").append(socket.getInetAddress().getHostAddress())
				.append(':').append(socket.getPort()).append(" protocol=").append(session.getProtocol())
				.append(" cipherSuite=").append(session.getCipherSuite());
		// getPeerPrincipal throws when the client sent no certificate, and the peer field is then
		// left out of the line.
		try {
			sb.append(" peer=\"").append(session.getPeerPrincipal().getName()).append('"');
		} catch (SSLPeerUnverifiedException e) {
			// no client certificate
		}
		// The default is relative, so it ends up under the server home.
		String name = Config.getProperty("logs/inboundSSLSessions.log", "watt.net.ssl.server.sessionlog.file");
		File file = new File(name);
		if (!file.isAbsolute()) {
			file = new File(Server.getHomeDir(), name);
		}
		// The class lock keeps lines from concurrent connections from interleaving in the shared
		// file.
		synchronized (SSLSessionLogger.class) {
			try (Writer w = new FileWriter(file, true)) {
				w.write(sb.append(System.lineSeparator()).toString());
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
