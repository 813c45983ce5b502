package com.wm.app.b2b.server.grpc;

import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSNode;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gRPC provider descriptors of the loaded packages, by name, as packages
 * register them while they load and drop them while they unload.
 */
public class GRPCAdmin {
  private static final Map<String, NSGRPCDescriptor> providers = new ConcurrentHashMap<String, NSGRPCDescriptor>();

  public static void registerProvider(NSNode node) {
    if (node instanceof NSGRPCDescriptor)
      providers.put(node.getNSName().getFullName(), (NSGRPCDescriptor) node);
  }

  public static void unRegisterProvider(NSGRPCDescriptor desc) {
    providers.remove(desc.getNSName().getFullName());
  }

  public static Collection<NSGRPCDescriptor> getProviders() {
    return providers.values();
  }
}
