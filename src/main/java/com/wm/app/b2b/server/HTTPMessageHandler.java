/*
 * Serves requests whose URL starts with "wm-message": it reads a WmMessage from a ServerHTTPLink
 * built on the protocol state, registers a lifecycle listener for the duration of the call, and
 * dispatches the message by its command to a handler from a static command table or to a shared
 * default request handler. Without a session it sets a 401 or 503 status and raises an
 * AccessException. Every catch path builds error output and tries to send it back over the same
 * link, ignoring send failures. On exit the listener is unregistered and a text/html Content-Type
 * with the network charset is set if none exists.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.comm.DefaultServerRequestHandler;
import com.wm.app.b2b.server.comm.RemoteHTTPEventHandler;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.lang.ns.NSName;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;

/**
 * Handler for the wm-message request.
 */

public class HTTPMessageHandler implements HTTPHandler {
    public static final String DEFAULT_INVOKE_DIRECTIVE = "wm-message";
    public static final String ERROR_RSP_CMD = "wm.server:error";
    static final boolean log = false;

    /**
     * Maps command names to the IMessageHandler that serves them; static, so every instance shares
     * it, and it is filled once in the static block.
     */
    protected static Hashtable handleReq;
    protected static DefaultServerRequestHandler defReqHandler;
    protected static RemoteHTTPEventHandler httpEventHandler;
    /** The dump (stack trace) of the error message exception. */
    private static final String ERROR_DUMP_KEY   = "$errorDump";

    /** error information as Values object. */
    private static final String ERROR_INFO_KEY   = "$errorInfo";

    static {
        defReqHandler = new DefaultServerRequestHandler();
        handleReq = new Hashtable(11);
        httpEventHandler = new RemoteHTTPEventHandler();
        // The waitForEvent command is the only entry registered here, so every other command falls
        // through to defReqHandler in process.
        handleReq.put("wm.server.event.http:waitForEvent", httpEventHandler);
    }

    /**
     * Class Constructor
     */
    public HTTPMessageHandler() {
    }

    /**
     * Returns false without touching the state when the URL lacks the directive, so another
     * handler can be tried; otherwise returns true even after a handled error, except that an
     * AccessException is rethrown.
     */
    public boolean process(ProtocolState state)
        throws IOException, AccessException {
        WmMessage replyMsg;
        WmMessage requestMsg = null;
        LifecycleListener listener = null;
        IData out = IDataFactory.create();
        String cmd = null;
        NSName svcName = null;
        ServerHTTPLink link = null;
        String directive = DEFAULT_INVOKE_DIRECTIVE;

        // set invoke context for wm-message
        
        if (! state.gReqUrl.startsWith(directive))
            return false;

        InvokeState.getCurrentState().setWmMessage();

        // Read before the try block so the catch blocks can see it; the unknown-service path
        // deletes it when it was newly created.
        Session context = state.gInvokeState.getSession();

        try {
            link = new ServerHTTPLink(state);
            requestMsg = (WmMessage)link.receive(false);
            // Created only after a message is received, so a failure in receive leaves nothing to
            // unregister; the finally block checks for null for that reason.
            listener = new HTTPMessageLifecycleListener(state, link, requestMsg);
            LifecycleManager.registerLifecycleListener(listener);

            cmd = requestMsg.getCommand();
            svcName = NSName.create(cmd);

            // reset state to not display ugly prints for invoke calls
            state.gInvokeState.setJsonPrettyPrint(null);

            // No session: a presented session ID means it is no longer valid, so the client gets
            // 401 and a cleared cookie; otherwise 503 tells whether the server is quiesced or at
            // its limit.
            if (context == null) {
                // if the request had session id then return 401 and
                // let the client know that login is required
                if (state.gPresentedSsnID != null) {
                    // WWW-Auth header will tell us to release session
                    state.setCookieID(null, null);
                    state.gRespHdr.setResponse(401,
                        HTTPMessages.getClientMessage("2"));

                    state.checkAndAddWWWAuthHeader();

                    throw new AccessException(AccessExceptionBundle.class,
                        AccessExceptionBundle.INVALID_SESSION_ID,
                        "");
                }

                // Set proper responses indicating the status
                if (StateManager.isQuiesced()) {
                    state.gRespHdr.setResponse(
                        HttpURLConnection.HTTP_UNAVAILABLE,
                        HTTPMessages.getClientMessage("3"));

                    throw new AccessException(AccessExceptionBundle.class,
                        AccessExceptionBundle.NOT_ACCEPT_REQS,
                        "");
                } else {
                    state.gRespHdr.setResponse(
                        HttpURLConnection.HTTP_UNAVAILABLE,
                        HTTPMessages.getClientMessage("4"));

                    throw new AccessException(AccessExceptionBundle.class,
                        AccessExceptionBundle.SERVER_REACH_LIMIT,
                        "");
                    }
            } else {
                // pass message along according to command
                IMessageHandler rh;
                // For example, cmd "wm.server:waitForEvent" misses the table and goes to
                // defReqHandler, while "wm.server.event.http:waitForEvent" goes to
                // httpEventHandler; a null cmd also uses defReqHandler.
                if ((cmd != null) && ((rh = (IMessageHandler)
                        handleReq.get(cmd)) != null)) {

                    rh.handleMessage(link, requestMsg);
                } else {
                    defReqHandler.handleMessage(link, requestMsg);
                }
            }
        } catch (AccessException e) {
            // The error reply is correlated with the request, then the exception is rethrown so
            // the caller still sees the access failure and the status set above.
            out = ServiceManager.handleError(e);
            replyMsg = WmMessage.createCorelatedMessage(requestMsg, out);

            try {
                link.send(replyMsg);
            } catch (Exception e1) {
                // We already have a problem don't shutdown the server
                // just go away peacefully.
            }

            throw e;
        } catch (UnknownServiceException e) {
            state.gRespHdr.setResponse(HttpURLConnection.HTTP_FORBIDDEN,
                                       HTTPMessages.getClientMessage("5"));

            out = ServiceManager.handleError(e, cmd);
            // A session created just for this failed request is deleted so it does not linger in
            // the state manager.
            if (context != null
                    && context.isNewSession()) {
                StateManager.deleteContext(context.getSessionID());
            }

            replyMsg = WmMessage.createCorelatedMessage(requestMsg, out);

            try {
                link.send(replyMsg);
            } catch (Exception e1) {
                // We already have a problem don't shutdown the server
                // just go away peacefully.
            }
        } catch (Throwable e) {
            state.gRespHdr.setResponse(HttpURLConnection.HTTP_FORBIDDEN,
                                       HTTPMessages.getClientMessage("6"));

            // Error info already recorded in the current invoke state is preferred; only when none
            // exists is the throwable logged and converted into output.
            Values errInfo = InvokeState.getCurrentErrorInfo();
            if (errInfo == null) {
                // This means that it wasn't something we forgot to catch
                // so we should log a bad error
                Server.logError(e);
                out = ServiceManager.handleError(e,cmd).getIData();
            } else {
                out = errInfo.getIData();
            }

            // With a received request, that same message object carries the error data back;
            // otherwise a new message under ERROR_RSP_CMD with a generated ID is built.
            if (requestMsg != null) {
                replyMsg = requestMsg;
                replyMsg.setData(out);
            } else {
                replyMsg = WmMessage.createMessage(UUID.generate(),
                                                   ERROR_RSP_CMD,
                                                   null,
                                                   out,
                                                   3,
                                                   null);
            }
            try {
                link.send(replyMsg);
            } catch (Exception e1) {
                // We already have a problem don't shutdown the server
                // just go away peacefully.
            }
        } finally {
            if (listener != null)
                LifecycleManager.unregisterLifecycleListener(listener);

            // Runs on success and failure alike, so every response leaves with a Content-Type,
            // using the one a handler set if present.
            if ( (state != null) &&
                 (state.gRespHdr.getFieldValue("Content-Type") == null)) {
                String charset = "; charset=" + EncodingNames.getIANAName(EncUtil.getNetEncoding());
                state.gRespHdr.setField("Content-Type",
                                        "text/html" + charset);
            }
        }

        return true;
    }

    // retrieve the event handler
    public static RemoteHTTPEventHandler getRemoteHTTPEventHandler() {
        return httpEventHandler;
    }

    /**
     * Strips the dump at this level and recurses into nested error info, so a chain of $errorInfo
     * values loses every $errorDump; it changes the given object in place and returns it.
     */
    private static Values removeStackTrace(Values output) {
        output.remove(ERROR_DUMP_KEY);
        Values errorInfo = (Values) output.get(ERROR_INFO_KEY);

        if (errorInfo != null)
            removeStackTrace(errorInfo);

        return output;
    }

}
