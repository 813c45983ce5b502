/*
 * Carries one wm-message exchange over a request the server is already handling, through the
 * shared ProtocolState. receive parses the client's message from that state's request stream. send
 * sets the response content type and writes the reply. getSessionId reads the session from the
 * state's invoke state.
 */
package com.wm.app.b2b.server;

import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.IMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The server's end of a "wm-message" request: the request body holds the client's message and
 * the reply goes into the response body.
 */
public class ServerHTTPLink implements WmLink {

	public static final String CONTENT_TYPE = "application/x-wmmessage";

	private final ProtocolState state;

	public ServerHTTPLink(ProtocolState state) {
		this.state = state;
	}

	@Override
	public IMessage receive(boolean block) throws IOException {
		WmMessage msg = WmMessage.read(state.getInStream());
		// A null from read becomes an IOException, so callers never receive a null message.
		if (msg == null) {
			throw new IOException("No message in the request");
		}
		return msg;
	}

	@Override
	public void send(IMessage msg) throws IOException {
		// The content type is set before any of the body is written to the response stream.
		state.gRespHdr.setField("Content-Type", CONTENT_TYPE);
		// Only WmMessage instances can be sent; any other IMessage fails the cast with a
		// ClassCastException.
		OutputStream os = state.getResponse().getOutputStream();
		((WmMessage) msg).write(os);
	}

	/** The session of the request, or null. */
	public String getSessionId() {
		// Either a missing invoke state or a missing session gives null.
		Session s = state.getInvokeState() == null ? null : state.getInvokeState().getSession();
		return s == null ? null : s.getSessionID();
	}
}
