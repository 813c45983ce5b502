/*
 * Runs one gRPC call by invoking a server service on the calling thread. run looks up the service
 * named by the parameters' method name and checks that its signature has an "inputRecord" record
 * field; at the first check that fails it sends an INTERNAL status to the response observer and
 * stops. It then opens a private session and picks the user from the peer certificate chain, from
 * the supplied user name and password, or else the default user, answering UNAUTHENTICATED on
 * failure. The protobuf request is decoded into IData against the input record, call headers are
 * added, and the service is invoked with a pipeline that carries the response observer. However
 * run ends, it deletes the session and restores the thread name.
 */
package com.wm.app.b2b.server.grpc;

import com.google.protobuf.GeneratedMessageV3;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.grpc.resources.GRPCExceptionMsgBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataProtoBufCoder;

import io.grpc.Status;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class GRPCExecutor implements Runnable {

  /**
   * All inputs of the call. The request, response message, response observer and method name are
   * read from it without null checks, so they must be set before run starts.
   */
  private final GRPCExecutorParms grpcp;

  public GRPCExecutor(GRPCExecutorParms grpcp) {
    this.grpcp = grpcp;
  }

  public void run() {

    GeneratedMessageV3 req = null;
    String serviceName = null;

    NSName methodNSName = null;

    NSService methodService = null;
    NSNode node = null;
    NSSignature sig = null;

    Namespace ns = null;

    Session session = null;
    User user = null;

    req = grpcp.getRequest();
    serviceName = grpcp.getServiceName();
    methodNSName = grpcp.getMethodNSName();

    SessionManager sessMgr = null;
    String currentThreadName = Thread.currentThread().getName();
    try {
      // The suffix is appended for the duration of the call and removed when the call ends.
      Thread.currentThread().setName(currentThreadName + " - gRPC ExecutionTask - " + serviceName);

      JournalLogger.logDebugPlus(1, 998, 177, "GRPCExecutor started Service:" + serviceName + " Method:" + methodNSName);

      ns = Namespace.current();
      // Every refusal below follows the same pattern: log through Server and the journal, then end
      // the call with an INTERNAL status whose description is the exception message, so the client
      // sees the cause.
      if (ns == null) {
        ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,
            GRPCExceptionMsgBundle.EXECUTOR_NO_NAMESPACE);

        Server.logError(ex);
        JournalLogger.logError(12, 177, new Object[] { serviceName + ":" + methodNSName, ex.getMessage() });

        Status status = Status.INTERNAL.withDescription(ex.getMessage());
        grpcp.getResponseObserver().onError(status.asException());

        return;
      }

      node = ns.getNode(methodNSName);
      if (node == null) {
        ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,
            GRPCExceptionMsgBundle.EXECUTOR_NO_IS_SERVICE, null, methodNSName.getFullName());
        Server.logError(ex);
        JournalLogger.logError(12, 177, new Object[] { serviceName + ":" + methodNSName, ex.getMessage() });

        Status status = Status.INTERNAL.withDescription(ex.getMessage());
        grpcp.getResponseObserver().onError(status.asException());

        return;
      }

      if (!(node instanceof NSService)) {
        ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,
            GRPCExceptionMsgBundle.EXECUTOR_INVALID_IS_SERVICE, null, methodNSName.getFullName());
        Server.logError(ex);
        JournalLogger.logError(12, 177, new Object[] { serviceName + ":" + methodNSName, ex.getMessage() });

        Status status = Status.INTERNAL.withDescription(ex.getMessage());
        grpcp.getResponseObserver().onError(status.asException());

        return;
      }

      methodService = (NSService) node;

      sig = methodService.getSignature();
      if (sig == null) {
        ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,
            GRPCExceptionMsgBundle.EXECUTOR_NO_SERVICE_SIGNATURE, null, methodNSName.getFullName());
        Server.logError(ex);
        JournalLogger.logError(12, 177, new Object[] { serviceName + ":" + methodNSName, ex.getMessage() });

        Status status = Status.INTERNAL.withDescription(ex.getMessage());
        grpcp.getResponseObserver().onError(status.asException());

        return;
      }

      NSRecord inRec = sig.getInput();
      if (inRec == null) {
        ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,
            GRPCExceptionMsgBundle.EXECUTOR_NO_INPUT_SERVICE_SIGNATURE, null, methodNSName.getFullName());
        Server.logError(ex);
        JournalLogger.logError(12, 177, new Object[] { serviceName + ":" + methodNSName, ex.getMessage() });

        Status status = Status.INTERNAL.withDescription(ex.getMessage());
        grpcp.getResponseObserver().onError(status.asException());

        return;
      }

      // The decoder needs the record that describes the request message, which is taken from the
      // input field named "inputRecord". Any other field type, or no such field (null fails
      // instanceof), is refused.
      NSField inField = inRec.getFieldByName("inputRecord");
      JournalLogger.logDebugPlus(1, 998, 177, "GRPCExecutor - inputRecord:" + inField);

      if (!(inField instanceof NSRecord)) {
        ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,
            GRPCExceptionMsgBundle.EXECUTOR_INVALID_INPUT_RECORD, null, methodNSName.getFullName());
        Server.logError(ex);
        JournalLogger.logError(12, 177, new Object[] { serviceName + ":" + methodNSName, ex.getMessage() });

        Status status = Status.INTERNAL.withDescription(ex.getMessage());
        grpcp.getResponseObserver().onError(status.asException());

        return;
      }

      // A record reference is replaced by the record it points to; if that lookup gives null, the
      // call is refused just below.
      if (inField instanceof NSRecordRef) {
        inField = ((NSRecordRef) inField).getNSRecord();
      }

      if (inField == null) {
        ServiceException ex = new ServiceException(GRPCExceptionMsgBundle.class,
            GRPCExceptionMsgBundle.EXECUTOR_INVALID_INPUT_RECORD_REF, null, methodNSName.getFullName());
        Server.logError(ex);
        JournalLogger.logError(12, 177, new Object[] { serviceName + ":" + methodNSName, ex.getMessage() });

        Status status = Status.INTERNAL.withDescription(ex.getMessage());
        grpcp.getResponseObserver().onError(status.asException());

        return;
      }

      // Create its own session
      sessMgr = SessionManager.create();
      // The session exists only for this call. The finally block deletes it by ID, and only when
      // it was created, so the early returns above leave nothing to clean up.
      session = sessMgr.createContext("GRPCUser");
      // No session when the server is quiesced or has no licence seat left (createContext has
      // logged which); the call is refused rather than run without one.
      if (session == null) {
        grpcp.getResponseObserver().onError(Status.RESOURCE_EXHAUSTED
            .withDescription("No session available for " + methodNSName.getFullName()).asException());
        return;
      }

      try {
        // Anything thrown in this block, including by AuthenticationManager, ends the call with
        // UNAUTHENTICATED instead of INTERNAL.
        X509Certificate[] certChain = null;

        String username = null;
        String passString = null;
        char[] password = null;

        username = grpcp.getUserId();
        passString = grpcp.getPassword();

        if (passString != null) {
          password = passString.toCharArray();
        }

        SSLSession sslSession = grpcp.getSSLSession();

        try {
          if (sslSession != null) {
            // The chain is used whole or not at all. One entry that is not an X509Certificate
            // discards it: [X509, X509, other] stops at index 2 with certChain null, so only user
            // name and password can log in.
            Certificate[] certs = sslSession.getPeerCertificates();
            if (certs != null && certs.length > 0) {
              certChain = new X509Certificate[certs.length];

              for (int i = 0; i < certs.length; i++) {
                if (!(certs[i] instanceof X509Certificate)) {
                  certChain = null;
                  JournalLogger.logDebugPlus(1, 998, 177,
                      "GRPCExecutor - Invalid Certificate Chain Entry:" + i);
                  break;
                }

                certChain[i] = (X509Certificate) certs[i];
              }
            }
          }
        } catch (SSLPeerUnverifiedException peerEx) {
          // an unverified peer only means no certificate login is attempted
          JournalLogger.logDebugPlus(1, 998, 177,
              "GRPCExecutor - SSLPeerUnverifiedException:" + peerEx.getMessage());
        }

        // certificate first, then user name and password, then the default user when no user name or password is given
        if (certChain != null) {
          user = AuthenticationManager.authenticate(ISCredentials.create(certChain), session, null);
        }

        // A certificate that yields no user falls through to user name and password. When those
        // were supplied but also yield no user, the call is refused rather than run as the default
        // user.
        if ((user == null) && ((username != null) || (password != null))) {
          user = AuthenticationManager.authenticate(ISCredentials.create(username, password), session, null);
          if (user == null) {
            throw new ServiceException("Authentication failed");
          }
        }

        if (user == null) {
          user = UserManager.getDefaultUser();
        }

      } catch (Exception e) {
        Server.logError(e);
        JournalLogger.logError(12, 177, new Object[] { serviceName + ":" + methodNSName, e.getMessage() });

        Status status = Status.UNAUTHENTICATED.withDescription(e.getMessage());
        grpcp.getResponseObserver().onError(status.asException());

        return;
      }

      // The coder is built from the resolved input record and turns the request message into
      // IData. An exception here reaches the outer catch and ends the call with INTERNAL.
      IDataProtoBufCoder idpbc = new IDataProtoBufCoder((NSRecord) inField);
      IData inputData = idpbc.decodeGRPC(req);

      IData pipeline = IDataFactory.create();
      IData headerMapData = IDataFactory.create();
      // Each header becomes a field of its own IData, keyed by its name. The whole set is added to
      // the decoded input under "Custom-Metadata", so the service reads headers inside inputRecord
      // rather than at the top of the pipeline.
      for (Map.Entry<String, Object> entry : grpcp.getHeaderMap().entrySet()) {
        headerMapData.getCursor().insertAfter(entry.getKey().toString(), entry.getValue());
      }

      inputData.getCursor().insertAfter("Custom-Metadata", headerMapData);
      headerMapData.getCursor().destroy();

      IDataCursor pipelineCursor = pipeline.getCursor();

      // The service receives the response observer and response message under "streamObserver" and
      // "streamType", and the decoded request with its headers under "inputRecord".
      IDataUtil.put(pipelineCursor, "streamObserver", grpcp.getResponseObserver());
      IDataUtil.put(pipelineCursor, "streamType", grpcp.getResponse());
      IDataUtil.put(pipelineCursor, "inputRecord", inputData);

      pipelineCursor.destroy();

      // The session and user are bound to this thread's invoke state just before the invoke, so
      // the service runs as the authenticated or default user.
      session.setUser(user);
      InvokeState.setCurrentSession(session);
      InvokeState.setCurrentUser(user);

      // The invoke uses the name held in the parameters, the same one resolved and checked above.
      Service.doInvoke(grpcp.getMethodNSName(), pipeline);
    } catch (Exception e) {
      // Any other exception, whether from decoding or from the service itself, is logged and
      // reported to the client as INTERNAL.
      Server.logError(e);
      JournalLogger.logError(12, 177, new Object[] { serviceName + ":" + methodNSName, e.getMessage() });

      Status status = Status.INTERNAL.withDescription(e.getMessage());
      grpcp.getResponseObserver().onError(status.asException());

      return;
    } finally {
      // session is non-null only after sessMgr was created, so sessMgr is set whenever the context
      // is deleted here.
      if (session != null) {
        sessMgr.deleteContext(session.getSessionID());
      }
      Thread.currentThread().setName(currentThreadName);
    }

  }
}
