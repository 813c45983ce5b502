/*
 * Carries what GRPCExecutor needs for one call. The constructor captures the SSL session, user
 * name, password and headers from GRPCAuthInterceptor when the object is built. The caller then
 * sets the request, response message, response observer and method name through setters before
 * handing the object to the executor.
 */
package com.wm.app.b2b.server.grpc;

import com.google.protobuf.GeneratedMessageV3;
import com.wm.lang.ns.NSName;

import io.grpc.stub.StreamObserver;

import java.util.Map;

import javax.net.ssl.SSLSession;

public class GRPCExecutorParms {
  private String _serviceName;

  private GeneratedMessageV3 _req;
  private GeneratedMessageV3 _resp;

  private StreamObserver _reqObserver;
  private StreamObserver _respObserver;

  private NSName _method;

  private SSLSession _sslSession;

  private String _userid;
  private String _password;

  private Map<String, Object> _headerMap;

  public GRPCExecutorParms(String servicename) {
    _serviceName = servicename;

    // These values are read once, here, so later changes in GRPCAuthInterceptor are not seen.
    // GRPCExecutor treats a null SSL session, user name or password as that login method being
    // absent.
    _sslSession = (SSLSession) GRPCAuthInterceptor.SSL_SESSION_CONTEXT.get();

    _userid = (String) GRPCAuthInterceptor.AUTH_USER_CONTEXT.get();
    _password = (String) GRPCAuthInterceptor.AUTH_PASS_CONTEXT.get();
    _headerMap = GRPCAuthInterceptor.getHeaderMap();
  }

  public void setRequest(GeneratedMessageV3 req) {
    _req = req;
  }

  /**
   * The response message is passed to the invoked service as "streamType".
   */
  public void setResponse(GeneratedMessageV3 resp) {
    _resp = resp;
  }

  public void setResponseObserver(StreamObserver respObserver) {
    _respObserver = respObserver;
  }

  public void setMethodNSName(NSName method) {
    _method = method;
  }

  public GeneratedMessageV3 getRequest() {
    return _req;
  }

  public GeneratedMessageV3 getResponse() {
    return _resp;
  }

  public StreamObserver getResponseObserver() {
    return _respObserver;
  }

  public NSName getMethodNSName() {
    return _method;
  }

  public String getServiceName() {
    return _serviceName;
  }

  public String getUserId() {
    return _userid;
  }

  public String getPassword() {
    return _password;
  }

  public SSLSession getSSLSession() {
    return _sslSession;
  }

  public Map<String, Object> getHeaderMap() {
    return _headerMap;
  }
}
