/*
 * Serves HTTP requests addressed to a namespace node named by the first path segment of the
 * request URL. getRADNode resolves that node, optionally refreshing it first. If the node cannot
 * be found, process throws NotFoundException. A document handler selected from the query string
 * takes precedence. Otherwise the node's subtype picks either the shared openAPI RequestHandler or
 * the shared RADHandler.
 */
package com.talrero.is.rest;

import com.talrero.is.rest.openapi.RequestHandler;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPInvokeHandler;
import com.wm.app.b2b.server.NotFoundException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.RADHandler;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.io.IOException;

public class RestHandlerFactory implements HTTPHandler {

	RADHandler radHandler = new RADHandler();
	RequestHandler requestHandler = new RequestHandler();
	
	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		NSNode  rad = getRADNode(state);
		if(rad == null){
			throw new NotFoundException();
		}
		// Checked before the subtype, so a query string that yields a document handler overrides
		// the normal routing for any node type.
		DocumentHandler restDocHandler = DocumentHandlerFactory.getHandler(state.getUrlQuery());
		if(restDocHandler != null){
			return restDocHandler.process(state);
		} else if (rad.getNodeTypeObj().getSubType().equals("openAPIProvider")) {
			return requestHandler.process(state);
		} else if(rad.getNodeTypeObj().getSubType().equals("restv2Descriptor")) {
			return radHandler.process(state);
		} else {
			return radHandler.process(state);
		}
	}
	
	private NSNode getRADNode(ProtocolState state) {
        NSNode rad = null;
        String url = state.getReqUrl();
        // For a request URL "/myRad/res/1" the split gives ["", "myRad", "res", "1"], so index 1
        // is the first path segment.
        String[] pathParams = url.split("/");
        if (pathParams != null && pathParams.length >= 2) {
            rad = Namespace.current().getNode(pathParams[1]);
            // When the flag is set, the node is refreshed before use. A failure is logged and
            // yields null, which process turns into NotFoundException.
            if (HTTPInvokeHandler.updateFromGitForILive) {
                try {
                    (new HTTPInvokeHandler()).updateFromGit(state, rad, NSName.create(pathParams[1]));
                } catch (IOException | ServerException e) {
                    JournalLogger.logDebugPlus(3, 9999, 9998, e.getLocalizedMessage());
                    return null;
                }
            }
            // Looked up again so that a node replaced by the refresh is the one returned.
            rad = Namespace.current().getNode(pathParams[1]);
        }
        return rad;

    }

}
