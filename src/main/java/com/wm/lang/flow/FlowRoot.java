package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * The FLOW element of a flow service: its top steps, and the service's name.
 */
public class FlowRoot extends FlowElement {
  private String nsName;
  private String parentWSD;

  public FlowRoot(Values def) {
    super(def);
    if (def != null && def.getString("type") == null)
      this.def.put("type", "FLOW");
  }

  /** Rebuilds a root from its saved definition; null for none. */
  public static FlowRoot createRoot(IData def) {
    return def == null ? null : new FlowRoot(Values.use(def));
  }

  public String getNSName() {
    return nsName;
  }

  public void setNSName(String name) {
    nsName = name;
  }

  public String getParentWSD() {
    return parentWSD;
  }

  public void setParentWSD(String parent) {
    parentWSD = parent;
  }

  /**
   * Drops what a step's definition holds only for the designer and can be
   * rebuilt from the namespace; the flow keeps nothing of that kind at run
   * time, so the definition is left as read.
   */
  public void compressSchema(Namespace ns) {
  }
}
