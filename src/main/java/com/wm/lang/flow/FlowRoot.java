/*
 * Holds the top of a flow service's step tree together with its namespace name and web service
 * descriptor, and offers searches over the whole tree. Both searches walk every step depth first,
 * disabled ones included. They report matches as FlowBody items whose paths FlowPathInfo builds,
 * so those paths can be handed back to FlowPathInfo to find or change the step. getSignatureState
 * hands the tree to a SignatureState, which computes pipeline signatures step by step.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.flow.sig.SignatureState;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchData;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The FLOW element of a flow service: its top steps, and the service's name.
 */
public class FlowRoot extends FlowElement {
  private String nsName;
  private String parentWSD;

  /** An empty flow, to be given its definition (as a coder rebuilding a saved flow does). */
  public FlowRoot() {
    this(new Values());
  }

  public FlowRoot(Values def) {
    super(def);
    // A definition without a type is marked FLOW; a null definition is passed to the superclass as
    // it is.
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

  /** The pipeline states of this flow's steps, starting from the signature's inputs. */
  public SignatureState getSignatureState(Namespace ns, NSSignature sig) {
    return new SignatureState(this, ns, sig);
  }

  /** Adds an item for each path a link, set value or drop holds that starts with the search path. */
  public void exactSearch(SearchData sd) {
    WmPathItem[] wanted = WmPathInfo.parsePath(sd.getSearchPath());
    // An empty search path finds nothing, rather than every link.
    if (wanted.length > 0)
      exactSearch(this, wanted, sd.getItems());
  }

  private void exactSearch(FlowElement e, WmPathItem[] wanted, Collection<Item> items) {
    for (String attr : new String[] { "from", "to", "field" }) {
      String path = e.getString(attr);
      if (path == null)
        continue;
      WmPathItem[] have = WmPathInfo.parsePath(path);
      // Only field names are compared, not types or indexes, and the held path may be longer.
      // Searching "/order" matches "/order;2;0/id;1;0".
      boolean match = have.length >= wanted.length;
      for (int i = 0; match && i < wanted.length; i++)
        match = wanted[i].getName().equals(have[i].getName());
      if (match)
        items.add(new Item(new FlowBody(), FlowPathInfo.current().createPath(e,
            "from".equals(attr) ? "from_field" : "to".equals(attr) ? "to_field" : attr, path)));
    }
    for (FlowElement k : e.getNodes())
      exactSearch(k, wanted, items);
  }

  /**
   * Adds an item for each step one of whose values (label, service, paths,
   * conditions, comment; with substitution also set values) the expression
   * finds.
   */
  public void regexSearch(String regex, Collection<Item> items, boolean substitution) {
    regexSearch(this, Pattern.compile(regex), items, substitution);
  }

  private void regexSearch(FlowElement e, Pattern p, Collection<Item> items, boolean substitution) {
    for (String key : new String[] { "label", "service", "from", "to", "field", "condition", "switch", "comment",
        substitution ? "data" : null }) {
      String v = key == null ? null : e.getString(key);
      // find matches anywhere in the value, and break keeps one item per step even when several
      // values match.
      if (v != null && p.matcher(v).find()) {
        items.add(new Item(new FlowBody(), FlowPathInfo.current().createPath(e)));
        break;
      }
    }
    for (FlowElement k : e.getNodes())
      regexSearch(k, p, items, substitution);
  }

  /**
   * Drops what a step's definition holds only for the designer and can be
   * rebuilt from the namespace; the flow keeps nothing of that kind at run
   * time, so the definition is left as read.
   */
  public void compressSchema(Namespace ns) {
  }
}
