/*
 * Handles client-protocol messages. A document message goes to DefaultServerDocHandler, and a
 * reply is sent here only when that handler left encoded output behind. Any other message names a
 * service, which is invoked with the message data and answered with a correlated message that
 * carries the output.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.lang.ns.NSName;

/**
 * Serves the messages of the client protocol that have no handler of their own: a document
 * message gets the package page it names, any other runs the service its command names with
 * its data and is answered with the output.
 */
public class DefaultServerRequestHandler implements IMessageHandler {

	static {
		DefaultServerDocHandler.init(); // the listing's date formatter and the host map, as HTTPDispatch.init makes them for HTTP
	}

	/**
	 * One doc handler per request handler, shared by every message this handler serves.
	 */
	private final DefaultServerDocHandler docHandler = new DefaultServerDocHandler();

	@Override
	public void handleMessage(ILink link, IMessage msg) throws Exception {
		WmMessage request = (WmMessage) msg;
		if (request.getMsgType() == WmMessage.DOCUMENT) {
			docHandler.handleMessage((WmLink) link, request);
			if (InvokeState.getCurrentState().getPrivateData("$msgBytesOut") != null) { // a folder listing is left unsent
				// With no output and no content handler, encodeMessage uses only the pending bytes
				// and then clears them from the invoke state.
				WmMessageDecoder.encodeMessage(request, null, null);
				link.send(request);
			}
			return;
		}
		// A message without data runs the service on an empty pipeline rather than on null.
		IData in = request.getData() == null ? IDataFactory.create() : request.getData();
		// An exception from the service goes up to the caller, and no reply is sent.
		IData out = Service.doInvoke(NSName.create(request.getCommand()), in);
		link.send(WmMessage.createCorelatedMessage(request, out));
	}
}
