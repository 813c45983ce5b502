/*
 * Looks up the service an invoke step names in the namespace and returns that service's signature.
 */
package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

/**
 * The signature of the service an invoke step calls.
 */
public class InvokeSignature {

  /** The invoked service's signature; null when the service is unknown or has none. */
  public static NSSignature getSignature(FlowInvoke invoke, Namespace ns) {
    if (invoke.getService() == null || ns == null)
      return null;
    NSNode node = ns.getNode(invoke.getService());
    // A node that is not a service, or no node at all, also gives null.
    return node instanceof NSService ? ((NSService) node).getSignature() : null;
  }
}
