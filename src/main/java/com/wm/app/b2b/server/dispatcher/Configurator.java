package com.wm.app.b2b.server.dispatcher;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The dispatcher's broker settings: the client prefix the server's broker clients are named with
 * and the clients a new default broker endpoint opens.
 */
public final class Configurator {

	private Configurator() {
	}

	/** The prefix of the server's broker client names: its host and port. */
	public static String getClientPrefix() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = "localhost";
		}
		return host + "_" + Config.getProperty("5555", "watt.server.port");
	}

	/** The clients of a new default broker endpoint: its default client, named by the client prefix. */
	public static IData createDefaultBrokerClients() {
		IData clients = IDataFactory.create();
		IData client = IDataFactory.create();
		IDataCursor c = client.getCursor();
		IDataUtil.put(c, "CLIENTPREFIX", getClientPrefix());
		IDataUtil.put(c, "ENABLED", "true");
		c.destroy();
		IDataCursor cc = clients.getCursor();
		IDataUtil.put(cc, "DEFAULT_CLIENT", client);
		cc.destroy();
		return clients;
	}
}
