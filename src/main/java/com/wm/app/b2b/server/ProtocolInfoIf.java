/*
 * Contract through which a service reads or sets properties of the transport that started it and
 * reads the response's header fields.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;

/**
 * Transport properties of the request a service runs for (HTTP headers, JMS or stream
 * properties), as the transport that started the invoke offers them.
 */
public interface ProtocolInfoIf {

    Object getProtocolProperty(String name);

    boolean setProtocolProperty(String name, String value);

    String[] getProtocolPropertyList();

    IData getResponseProtocolProperties();
}
