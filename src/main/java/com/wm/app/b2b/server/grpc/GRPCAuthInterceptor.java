/*
 * Runs before each gRPC call on the server. It parses an HTTP Basic authorization header into a
 * user and a password, copies the text headers into a map, and reads the TLS session from the
 * transport attributes. All four values are bound to a new Context that stays current while the
 * call's handlers run. Code serving the call reads them back through the public keys or
 * getHeaderMap; outside such a call the keys yield null.
 */
package com.wm.app.b2b.server.grpc;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSession;

/**
 * Takes the caller's credentials (HTTP Basic "authorization" header), TLS
 * session and headers of a gRPC call into the call's context, where the
 * executor reads them.
 */
public class GRPCAuthInterceptor implements ServerInterceptor {
  /**
   * The public keys let code outside this package read the bound values, which are typed Object,
   * so readers cast them. HEADERS_CONTEXT stays package-private and is read through getHeaderMap.
   */
  public static final Context.Key<Object> SSL_SESSION_CONTEXT = Context.key("wm-ssl-session");
  public static final Context.Key<Object> AUTH_USER_CONTEXT = Context.key("wm-auth-user");
  public static final Context.Key<Object> AUTH_PASS_CONTEXT = Context.key("wm-auth-pass");
  static final Context.Key<Map<String, Object>> HEADERS_CONTEXT = Context.key("wm-headers");

  private static final Metadata.Key<String> AUTHORIZATION =
      Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

  /** The headers of the current call. */
  public static Map<String, Object> getHeaderMap() {
    Map<String, Object> m = HEADERS_CONTEXT.get();
    // Outside an intercepted call the key is unbound, so a fresh empty map is returned each time
    // and anything put into it is lost.
    return m == null ? new HashMap<String, Object>() : m;
  }

  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
      ServerCallHandler<ReqT, RespT> next) {
    String user = null, pass = null;
    String auth = headers.get(AUTHORIZATION);
    // The six characters "Basic " are matched ignoring case; any other scheme, or no header,
    // leaves user and password null.
    if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
      String dec = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
      // Splitting at the first colon lets the password contain colons: "u:p:q" gives user "u" and
      // password "p:q". With no colon the whole text is the user and the password is empty.
      int colon = dec.indexOf(':');
      user = colon < 0 ? dec : dec.substring(0, colon);
      pass = colon < 0 ? "" : dec.substring(colon + 1);
    }
    Map<String, Object> map = new HashMap<String, Object>();
    // Keys with the binary suffix are skipped because they cannot be read with the ASCII
    // marshaller. For a repeated key, get returns the last value.
    for (String key : headers.keys())
      if (!key.endsWith(Metadata.BINARY_HEADER_SUFFIX))
        map.put(key, headers.get(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER)));
    // Null on a connection without TLS.
    SSLSession ssl = call.getAttributes().get(Grpc.TRANSPORT_ATTR_SSL_SESSION);
    Context ctx = Context.current().withValue(AUTH_USER_CONTEXT, user).withValue(AUTH_PASS_CONTEXT, pass)
        .withValue(SSL_SESSION_CONTEXT, ssl).withValue(HEADERS_CONTEXT, map);
    // Contexts.interceptCall attaches ctx around each listener callback, so the values are current
    // on whichever thread serves the call.
    return Contexts.interceptCall(ctx, call, headers, next);
  }
}
