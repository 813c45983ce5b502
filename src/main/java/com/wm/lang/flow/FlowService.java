/*
 * Lets such a service node record and report the web service descriptor it came from.
 */
package com.wm.lang.flow;

/**
 * A flow service node of a namespace that is not the server's own flow
 * service implementation (such as a copy held by a client), told of the web
 * service descriptor it was generated for.
 */
public interface FlowService {
  public void setParentWSD(String parent);

  public String getParentWSD();
}
