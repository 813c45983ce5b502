/*
 * Forwards a gateway request to the internal server on a fixed port and streams the reply back to
 * the client. processRequest hands the incoming state to the dispatch as is. It then copies the
 * returned response header onto the protocol state and writes the response stream to the client
 * output stream. On any failure it prints and logs the error and sets an error status on the
 * original state's protocol state instead of writing a body.
 */
package com.talrero.is.apigateway;

import com.wm.app.b2b.server.APIGRequestDispatch;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpOutputStream;

import java.io.InputStream;

public final class APIGRequestProcessorImpl implements APIGRequestProcessor {
	private final APIGRequestDispatch dispatch;
	private final int internalPortNumber;
	public APIGRequestProcessorImpl(APIGRequestDispatch dispatch, int internalPortNumber){
		this.dispatch = dispatch;
		this.internalPortNumber = internalPortNumber;
	}

	@Override
	public APIGState processRequest(APIGState beforeRequestMediation) {
		try {
			// Add logic to apply request mediation rules...
			final APIGState afterRequestMediation = beforeRequestMediation; 
			// The returned state supplies the protocol state and response header used below.
			final APIGState beforeResponseMediation = this.dispatch.forwardToInternalServer(afterRequestMediation, internalPortNumber);
			// Add logic to apply response mediation rules...
			final APIGState afterResponseMediation = beforeResponseMediation;
			final ProtocolState protocolState = afterResponseMediation.getProtocolState();
			protocolState.setResponseHeader(afterResponseMediation.getRespHeader());
			final HttpOutputStream clientOutputStream = protocolState.getOutStream();
	        final HTTPResponse response = new HTTPResponse(clientOutputStream);
			final InputStream inputStream = afterRequestMediation.getResponse();
			// available() supplies the byte count passed as the response length.
			response.setOutputByStream(inputStream, inputStream.available());
			return afterResponseMediation;
		} catch (final HttpFormatException e) {
			System.out.println(Server.getErrorText(e));
			Server.logError(e);
			final ProtocolState protocolState = beforeRequestMediation.getProtocolState();
			protocolState.setResponse(e.getCode(), e.getLocalizedMessage());
			return beforeRequestMediation;
		} catch (final Exception e) {
			System.out.println(Server.getErrorText(e));
			Server.logError(e);
			final ProtocolState protocolState = beforeRequestMediation.getProtocolState();
			protocolState.setResponse(500, e.getLocalizedMessage());
			return beforeRequestMediation;
		}
	}

	@Override
	public boolean isMediatorRequest(String reqURI) {

		// every request is treated as a mediator request
		return true;
	}
}
