/*
 * Holds one client-protocol message and moves it to and from a byte stream. write packs the six
 * fields into a fresh IData under the keys id, cmd, type, locale, contentType and data, then
 * encodes it with IDataBinCoder. read decodes one such IData and rebuilds the message through
 * createMessage, so both ends depend on the same key names. createCorelatedMessage turns a
 * received request into its reply.
 */
package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.io.comm.IMessage;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A message of the server's client protocol (the "wm-message" directive): an id, a command (the
 * service or document asked for), a type, the locale and content type of the client, and the
 * data. On the wire a message is one binary-coded IData.
 */
public class WmMessage implements IMessage {

	/** Message types. */
	public static final int REQUEST = 1;
	public static final int REPLY = 2;
	public static final int ERROR = 3;
	public static final int DOCUMENT = 4;

	private String id;
	private String command;
	private String locale;
	private IData data;
	private int msgType;
	private String contentType;

	protected WmMessage() {
	}

	public static WmMessage createMessage(String id, String command, String locale, IData data, int type,
			String contentType) {
		// A DOCUMENT type gets the DocumentMessage subclass, both here and when read() rebuilds a
		// message, so the class matches the type that was given at creation.
		WmMessage m = type == DOCUMENT ? new DocumentMessage() : new WmMessage();
		m.id = id;
		m.command = command;
		m.locale = locale;
		m.data = data;
		m.msgType = type;
		m.contentType = contentType;
		return m;
	}

	/** The reply to a request: the same id and command, with the given data. */
	public static WmMessage createCorelatedMessage(WmMessage request, IData data) {
		if (request == null) {
			// A null request still yields a REPLY carrying the data, but with no id, command,
			// locale or content type.
			return createMessage(null, null, null, data, REPLY, null);
		}
		return createMessage(request.id, request.command, request.locale, data, REPLY, request.contentType);
	}

	public String getId() {
		return id;
	}

	@Override
	public String getCommand() {
		return command;
	}

	public String getLocale() {
		return locale;
	}

	@Override
	public IData getData() {
		return data;
	}

	@Override
	public void setData(IData data) {
		this.data = data;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int type) {
		msgType = type;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void write(OutputStream os) throws IOException {
		IData m = IDataFactory.create();
		IDataCursor c = m.getCursor();
		IDataUtil.put(c, "id", id);
		IDataUtil.put(c, "cmd", command);
		// The type travels as decimal text: ERROR goes out as "3", and read() parses it back into
		// 3.
		IDataUtil.put(c, "type", String.valueOf(msgType));
		IDataUtil.put(c, "locale", locale);
		IDataUtil.put(c, "contentType", contentType);
		IDataUtil.put(c, "data", data);
		c.destroy();
		new IDataBinCoder().encode(os, m);
	}

	/** Reads one message; null at the end of the stream. */
	public static WmMessage read(InputStream is) throws IOException {
		IData m = new IDataBinCoder().decode(is);
		if (m == null) {
			return null;
		}
		IDataCursor c = m.getCursor();
		int type;
		try {
			// If the type is absent, String.valueOf gives "null", which fails to parse like any
			// other non-number, so such a message is taken as a REQUEST.
			type = Integer.parseInt(String.valueOf(IDataUtil.getString(c, "type")));
		} catch (NumberFormatException e) {
			type = REQUEST;
		}
		WmMessage msg = createMessage(IDataUtil.getString(c, "id"), IDataUtil.getString(c, "cmd"),
				IDataUtil.getString(c, "locale"), IDataUtil.getIData(c, "data"), type,
				IDataUtil.getString(c, "contentType"));
		c.destroy();
		return msg;
	}
}
