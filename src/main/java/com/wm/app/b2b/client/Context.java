/*
 * connect only stores the host and credentials without contacting the server; each invoke opens
 * its own HTTP connection.
 */
package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A client's connection to a server: services are invoked on it over HTTP
 * (POST /invoke/folder/service with the pipeline as IData XML, answered the
 * same way), as the connected user.
 */
public class Context {
	private String server;
	private String user;
	private String password;

	/** Connects to host:port as the user. */
	public void connect(String server, String user, String password) {
		this.server = server;
		this.user = user;
		this.password = password;
	}

	public void disconnect() {
		// Only the server is cleared, which is all isConnected tests; user and password stay set.
		server = null;
	}

	public boolean isConnected() {
		return server != null;
	}

	public IData invoke(NSName name, IData input) throws IOException {
		if (server == null)
			throw new IOException("Not connected");
		URL url = new URL("http://" + server + "/invoke/" + name.getInterfaceName() + "/" + name.getNodeName());
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-wmrpc2");
		con.setRequestProperty("Accept", "application/x-wmrpc2");
		if (user != null) {
			// Basic authentication over user:password, with an empty password when none was given;
			// sent only when a user is set.
			String auth = user + ":" + (password == null ? "" : password);
			con.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		IDataXMLCoder coder = new IDataXMLCoder();
		try (OutputStream out = con.getOutputStream()) {
			coder.encode(out, input);
		}
		int code = con.getResponseCode();
		// An error body in the RPC format carries the server's $error text, which becomes the
		// exception message; otherwise the status, reason and URL are reported.
		if (code >= 400) {
			String type = con.getContentType();
			String error = type != null && type.startsWith("application/x-wmrpc2")
					? IDataUtil.getString(coder.decode(con.getErrorStream()).getCursor(), "$error") : null;
			throw new IOException(error != null ? error : "HTTP " + code + " " + con.getResponseMessage() + " from " + url);
		}
		try (InputStream in = con.getInputStream()) {
			return coder.decode(in);
		} finally {
			// The connection is released once the reply has been decoded or decoding has failed.
			con.disconnect();
		}
	}
}
