/*
 * Builds and reads string paths that name a step of a flow by its child positions, optionally
 * followed by an attribute and a field path. createPath walks parent links up to the root.
 * parsePath splits a path into ServicePathItem steps, and the last item carries the attribute.
 * get, set and getPathNodes walk those items down from a FlowRoot. attributeKey maps the attribute
 * names used in paths to the keys the step definitions hold, so FlowRoot's searches and these
 * lookups agree on the same path text.
 */
package com.wm.lang.flow;

import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.search.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Paths into a flow: the positions of the steps from the root ("/0/2/1"),
 * optionally followed by ";attribute" (from_field, to_field or field, the
 * map path a link, set value or drop holds) and a field path within it
 * ("/0/2;to_field/order;2;0/id;1;0").
 */
public class FlowPathInfo extends ServicePathInfo {
  /**
   * FlowPathInfo declares no fields of its own, so every caller can share this one instance.
   */
  private static final FlowPathInfo current = new FlowPathInfo();

  public static FlowPathInfo current() {
    return current;
  }

  /** The path of the step. */
  public String createPath(FlowElement e) {
    StringBuilder b = new StringBuilder();
    // The loop stops at the element without a parent, so the root adds nothing. The step at index
    // 2 of the root's first child yields "/0/2", and the root alone yields "/".
    for (FlowElement p = e; p != null && p.getParent() != null; p = p.getParent()) {
      FlowElement[] sib = p.getParent().getNodes();
      int i = 0;
      while (i < sib.length && sib[i] != p)
        i++;
      b.insert(0, "/" + i);
    }
    return b.length() == 0 ? "/" : b.toString();
  }

  /** The path of a field path held in an attribute of the step. */
  public String createPath(FlowElement e, String attr, String wmPath) {
    String p = createPath(e);
    // The root's "/" is dropped so that an attribute of the root reads ";to_field/x" and not
    // "/;to_field/x".
    return ("/".equals(p) ? "" : p) + ";" + attr + (wmPath == null ? "" : wmPath);
  }

  /** One item per step; the last carries the attribute as its type and the field path as its sub path. */
  public ServicePathItem[] parsePath(String path) {
    String steps = path, attr = null, sub = "";
    // Only the first ';' splits the path; later ones belong to the field path. For
    // "/0/2;to_field/order;2;0", steps is "/0/2", attr is "to_field" and sub is "/order;2;0".
    int semi = path.indexOf(';');
    if (semi >= 0) {
      steps = path.substring(0, semi);
      String rest = path.substring(semi + 1);
      int slash = rest.indexOf('/');
      attr = slash < 0 ? rest : rest.substring(0, slash);
      sub = slash < 0 ? "" : rest.substring(slash);
    }
    List<ServicePathItem> items = new ArrayList<ServicePathItem>();
    for (String s : steps.split("/")) {
      if (s.length() > 0) {
        // The number is parsed only to reject a non-numeric step with NumberFormatException; the
        // name is kept as text.
        Integer.parseInt(s);
        items.add(new ServicePathItem(s, "", null));
      }
    }
    if (attr != null) {
      // The last step item is replaced by one that carries the attribute. With no steps, as for an
      // attribute of the root, its name is empty, and get reads an empty name as the parent
      // itself.
      String last = items.isEmpty() ? "" : items.remove(items.size() - 1).getName();
      items.add(new ServicePathItem(last, sub, attr));
    }
    return items.toArray(new ServicePathItem[0]);
  }

  /** The child step the item names, or the attribute value when the item carries one. */
  public Object get(Object parent, ServicePathItem item) {
    if (!(parent instanceof FlowElement))
      return null;
    FlowElement e = (FlowElement) parent;
    // An index outside the children gives null rather than an exception.
    if (item.getName().length() > 0) {
      int i = Integer.parseInt(item.getName());
      FlowElement[] kids = e.getNodes();
      if (i < 0 || i >= kids.length)
        return null;
      e = kids[i];
    }
    return item.getType() == null ? e : e.getString(attributeKey(item.getType()));
  }

  /** The step (or attribute value) the path names, or null. */
  public Object get(FlowRoot root, String path) {
    // A NumberFormatException from a non-numeric step becomes null here; set and getPathNodes do
    // not catch it.
    try {
      Object o = root;
      for (ServicePathItem item : parsePath(path)) {
        o = get(o, item);
        if (o == null)
          return null;
      }
      return o;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Sets the attribute the path names to the value. */
  public void set(FlowRoot root, String value, String path, Collection<Item> items) {
    ServicePathItem[] p = parsePath(path);
    if (p.length == 0 || p[p.length - 1].getType() == null)
      return;
    Object step = root;
    // Each item is looked up by name only, so the walk ends on the step itself and not on its
    // attribute value.
    for (int i = 0; i < p.length && step != null; i++)
      step = get(step, new ServicePathItem(p[i].getName(), "", null));
    if (step instanceof FlowElement) {
      ((FlowElement) step).setString(attributeKey(p[p.length - 1].getType()), value);
      // Only a step that was found and changed is reported to items.
      if (items != null)
        items.add(new Item(new com.wm.lang.ns.search.FlowBody(), path));
    }
  }

  /** The steps along the path. */
  public Object[] getPathNodes(FlowRoot root, String path) {
    // The root itself is not listed, and the walk stops at the first step that is not there, so a
    // bad index gives a shorter array.
    List<Object> nodes = new ArrayList<Object>();
    Object o = root;
    for (ServicePathItem item : parsePath(path)) {
      o = get(o, new ServicePathItem(item.getName(), "", null));
      if (o == null)
        break;
      nodes.add(o);
    }
    return nodes.toArray();
  }

  /** The path when the field path it holds does not lie in the document, else null. */
  public String validateMapPath(FlowRoot root, String path, NSRecord record) {
    ServicePathItem[] p = parsePath(path);
    if (p.length == 0)
      return path;
    String sub = p[p.length - 1].getSubPath();
    if (sub == null || sub.length() == 0)
      return null;
    // A field path whose steps are all found yields as many nodes as it has parsed steps. Fewer
    // nodes mean some step is missing, so the path is returned.
    int wanted = WmPathInfo.parsePath(sub).length;
    return getPathNodes(record, sub).length == wanted ? null : path;
  }

  /**
   * Paths use from_field and to_field, while step definitions hold from and to; any other name
   * passes through unchanged.
   */
  static String attributeKey(String attr) {
    if ("from_field".equals(attr))
      return "from";
    if ("to_field".equals(attr))
      return "to";
    return attr;
  }
}
