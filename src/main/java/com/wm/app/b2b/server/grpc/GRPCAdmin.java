/*
 * Keeps registered gRPC descriptors in a map by full name. While running, it rebuilds a Netty gRPC
 * server on the loopback address each time a descriptor is added or removed. Each rebuild loads
 * every descriptor's *Grpc classes through the package's class loader and reads their
 * ServiceDescriptor. Each unary method is bound to the package service with the same node name,
 * wrapped by GRPCAuthInterceptor and executed by GRPCExecutor. init must run before registrations
 * start a server, and the class monitor guards server and running.
 */
package com.wm.app.b2b.server.grpc;

import com.google.protobuf.GeneratedMessageV3;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the gRPC provider descriptors of the loaded packages. Each
 * descriptor's generated *Grpc classes (among its class files) describe its
 * gRPC services; each unary method is served by the package service of the
 * same name among the descriptor's services, run through
 * {@link GRPCExecutor}. The server listens on the loopback address at
 * watt.server.grpc.port (none when unset) and is rebuilt as descriptors come
 * and go; it serves plain connections only (watt.server.grpc.enable.TLS
 * false).
 */
public class GRPCAdmin {
  /**
   * A concurrent map lets registration update it outside the lock. A descriptor with a full name
   * already present replaces the earlier one.
   */
  private static final Map<String, NSGRPCDescriptor> providers = new ConcurrentHashMap<String, NSGRPCDescriptor>();
  private static Server server;
  /**
   * True only after init found a port above 0. shutdown clears it, so later registrations no
   * longer rebuild the server.
   */
  private static boolean running;

  /** Opens the gRPC port, if one is set, with the descriptors registered so far. */
  public static synchronized void init() {
    // With the port unset or 0 no server is opened, but descriptors are still recorded and would
    // be served after a later init.
    running = Config.getIntProperty(0, "watt.server.grpc.port") > 0;
    if (running)
      restart();
  }

  public static synchronized void shutdown() {
    running = false;
    if (server != null) {
      // shutdownNow cancels calls in flight, whereas restart shuts the old server down gracefully.
      server.shutdownNow();
      server = null;
    }
  }

  /** The port the gRPC server listens on, or -1. */
  public static synchronized int getPort() {
    return server == null ? -1 : server.getPort();
  }

  public static void registerProvider(NSNode node) throws ServiceException {
    if (!(node instanceof NSGRPCDescriptor))
      return;
    // The map is updated before the lock is taken, so the restart below already sees the new
    // descriptor.
    providers.put(node.getNSName().getFullName(), (NSGRPCDescriptor) node);
    synchronized (GRPCAdmin.class) {
      if (running)
        restart();
    }
  }

  public static void unRegisterProvider(NSGRPCDescriptor desc) throws ServiceException {
    // The server is rebuilt only when a descriptor was actually removed.
    if (providers.remove(desc.getNSName().getFullName()) != null) {
      synchronized (GRPCAdmin.class) {
        if (running)
          restart();
      }
    }
  }

  private static void restart() {
    if (server != null)
      server.shutdown();
    // server stays null whenever the new one is not built or fails to start, and getPort then
    // reports -1.
    server = null;
    // The TLS property defaults to true, so no port is opened unless it is set to false
    // explicitly.
    if (Config.getBooleanProperty(true, "watt.server.grpc.enable.TLS")) {
      JournalLogger.logError(9999, 177, "gRPC port not opened: TLS is enabled and only plain connections are served");
      return;
    }
    int port = Config.getIntProperty(0, "watt.server.grpc.port");
    // Defaults: 100 concurrent calls per connection and 4194304 bytes (4 MiB) per inbound message.
    NettyServerBuilder b = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .maxConcurrentCallsPerConnection(Config.getIntProperty(100, "watt.server.grpc.maxConcurrentCalls"))
        .maxInboundMessageSize(Config.getIntProperty(4194304, "watt.server.grpc.maxMessageSize"));
    // A single interceptor instance wraps the services of every descriptor.
    GRPCAuthInterceptor auth = new GRPCAuthInterceptor();
    for (NSGRPCDescriptor desc : providers.values()) {
      for (ServerServiceDefinition def : definitions(desc))
        b.addService(ServerInterceptors.intercept(def, auth));
    }
    try {
      server = b.build().start();
    } catch (IOException e) {
      JournalLogger.logError(9999, 177, "gRPC port " + port + " could not be opened: " + e);
    }
  }

  private static List<ServerServiceDefinition> definitions(NSGRPCDescriptor desc) {
    List<ServerServiceDefinition> defs = new ArrayList<ServerServiceDefinition>();
    // A descriptor without a package passes a null name to getPackageLoader.
    String pkg = desc.getPackage() == null ? null : desc.getPackage().getName();
    for (String file : desc.getClassFiles()) {
      if (!file.endsWith("Grpc.class"))
        continue;
      // Example: "com/ex/FooGrpc.class" becomes "com.ex.FooGrpc"; both slash kinds are accepted.
      String cls = file.substring(0, file.length() - ".class".length()).replace('/', '.').replace('\\', '.');
      try {
        Class<?> c = Class.forName(cls, true, ServerClassLoader.getPackageLoader(pkg));
        // Any reflection or cast failure is logged for this class alone, and the descriptor's
        // other classes are still tried.
        ServiceDescriptor sd = (ServiceDescriptor) c.getMethod("getServiceDescriptor").invoke(null);
        ServerServiceDefinition.Builder def = ServerServiceDefinition.builder(sd);
        for (MethodDescriptor<?, ?> md : sd.getMethods())
          addMethod(def, md, sd.getName(), service(desc, md.getBareMethodName()));
        defs.add(def.build());
      } catch (Exception e) {
        JournalLogger.logError(9999, 177, "gRPC service class " + cls + " of " + desc.getNSName() + ": " + e);
      }
    }
    return defs;
  }

  @SuppressWarnings("unchecked")
  private static <Q, R> void addMethod(ServerServiceDefinition.Builder def, MethodDescriptor<Q, R> md, String grpcService,
      NSName service) {
    // Streaming methods and methods without a matching service are left out, so the built
    // definition does not include them.
    if (md.getType() != MethodDescriptor.MethodType.UNARY || service == null)
      return;
    // The response prototype comes from the marshaller when it is a PrototypeMarshaller; otherwise
    // the executor gets null.
    final GeneratedMessageV3 prototype = md.getResponseMarshaller() instanceof MethodDescriptor.PrototypeMarshaller
        ? (GeneratedMessageV3) ((MethodDescriptor.PrototypeMarshaller<R>) md.getResponseMarshaller()).getMessagePrototype()
        : null;
    def.addMethod(md, ServerCalls.asyncUnaryCall((Q req, StreamObserver<R> observer) -> {
      // Each call gets fresh parameters, and the executor runs synchronously on the thread gRPC
      // uses for the call.
      GRPCExecutorParms parms = new GRPCExecutorParms(grpcService);
      parms.setRequest((GeneratedMessageV3) req);
      parms.setResponse(prototype);
      parms.setResponseObserver(observer);
      parms.setMethodNSName(service);
      new GRPCExecutor(parms).run();
    }));
  }

  /** The descriptor's service whose name is the method's name. */
  private static NSName service(NSGRPCDescriptor desc, String method) {
    if (desc.getServices() == null)
      return null;
    for (String s : desc.getServices()) {
      NSName n = NSName.create(s);
      // The match ignores case and the first match wins, e.g. method "SayHello" binds to a service
      // whose node name is "sayhello".
      if (n.getNodeName().toString().equalsIgnoreCase(method))
        return n;
    }
    return null;
  }
}
