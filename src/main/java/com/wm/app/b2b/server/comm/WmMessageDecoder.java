/*
 * Converts between message data and pipelines. Decoding returns the pipeline, and decodes
 * "$msgBytes" through the content handler when both are present. Encoding prefers bytes already
 * left in the invoke state under "$msgBytesOut", then the output coded by the handler, then the
 * raw output, and always turns the message into a reply.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Moves pipelines in and out of messages. A message whose data is coded in a content type (a
 * document message) carries the coded bytes as "$msgBytes"; other messages carry the pipeline
 * itself.
 */
public class WmMessageDecoder {

	public static final String MSG_BYTES = "$msgBytes";

	/** The input pipeline of the message, or null when it has none. */
	public static IData decodeMessage(WmMessage msg, ContentHandler handler) throws IOException {
		IData data = msg.getData();
		if (data == null) {
			return null;
		}
		IDataCursor c = data.getCursor();
		Object bytes = IDataUtil.get(c, MSG_BYTES);
		// The cursor is released before decoding; the data itself is only read.
		c.destroy();
		// Without a handler, or when "$msgBytes" is missing or not a byte array, the data is
		// returned as it is, "$msgBytes" included.
		if (handler != null && bytes instanceof byte[]) {
			return handler.getInputValues(new ByteArrayInputStream((byte[]) bytes), InvokeState.getCurrentState());
		}
		return data;
	}

	/**
	 * Puts the output into the message: bytes a handler already made ("$msgBytesOut" of the
	 * invoke state) or the output coded by the handler go in as "$msgBytes"; without a handler
	 * the output itself becomes the data.
	 */
	public static void encodeMessage(WmMessage msg, IData out, ContentHandler handler) throws IOException {
		InvokeState state = InvokeState.getCurrentState();
		// Pending bytes win over out: when a handler has already written its response, out is
		// ignored.
		byte[] bytes = state == null ? null : (byte[]) state.getPrivateData("$msgBytesOut");
		// With a null out and no pending bytes, the else branch sets the message data to null.
		if (bytes == null && handler != null && out != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			handler.putOutputValues(bos, Values.use(out), state);
			bytes = bos.toByteArray();
		}
		if (bytes != null) {
			IData d = IDataFactory.create();
			IDataCursor c = d.getCursor();
			IDataUtil.put(c, MSG_BYTES, bytes);
			c.destroy();
			msg.setData(d);
			if (state != null) {
				// Cleared so the same bytes are not sent again with a later reply on this invoke
				// state. DefaultServerRequestHandler tests this key to decide whether to send.
				state.setPrivateData("$msgBytesOut", null);
			}
		} else {
			msg.setData(out);
		}
		// Set in every branch, so an encoded message is always a reply.
		msg.setMsgType(WmMessage.REPLY);
	}
}
