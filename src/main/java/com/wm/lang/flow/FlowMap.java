package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A MAP step, or the input or output map of an invoke (mode INPUT, OUTPUT;
 * STANDALONE for a step). Its links and transformers run first, in order,
 * then its set values, then its drops.
 */
public class FlowMap extends FlowElement {

  public FlowMap(Values def) {
    super(def);
  }

  public String getMode() {
    String m = def.getString("mode");
    return m == null ? "STANDALONE" : m;
  }

  public FlowMapInvoke[] getInvokeMaps() {
    return collect(FlowMapInvoke.class).toArray(new FlowMapInvoke[0]);
  }

  public FlowMapForEach[] getForEachMaps() {
    return collect(FlowMapForEach.class).toArray(new FlowMapForEach[0]);
  }

  public FlowMapCopy[] getCopyMaps() {
    return collect(FlowMapCopy.class).toArray(new FlowMapCopy[0]);
  }

  public FlowMapSet[] getSetMaps() {
    return collect(FlowMapSet.class).toArray(new FlowMapSet[0]);
  }

  public FlowMapDelete[] getDeleteMaps() {
    return collect(FlowMapDelete.class).toArray(new FlowMapDelete[0]);
  }

  private <T> List<T> collect(Class<T> kind) {
    List<T> out = new ArrayList<T>();
    for (FlowElement n : nodes)
      if (kind.isInstance(n))
        out.add(kind.cast(n));
    return out;
  }

  protected void invoke(FlowState state) throws Exception {
    apply(state, state.getPipeline());
  }

  /** Applies the map to the pipeline. */
  public void apply(FlowState state, IData pipe) throws Exception {
    for (FlowElement n : nodes)
      if (n.isEnabled() && (n instanceof FlowMapCopy || n instanceof FlowMapInvoke || n instanceof FlowMapForEach))
        n.run(state);
    for (FlowElement n : nodes)
      if (n.isEnabled() && n instanceof FlowMapSet)
        n.run(state);
    for (FlowElement n : nodes)
      if (n.isEnabled() && n instanceof FlowMapDelete)
        n.run(state);
  }

  /**
   * Renames a field the map's links, set values and drops name, under the
   * path prefix subPath (all paths when null).
   */
  public void changeFieldName(String oldName, String newName, String subPath, Namespace ns) {
    for (FlowElement n : nodes) {
      for (String key : new String[] { "from", "to", "field" }) {
        String p = n.getString(key);
        if (p == null || (subPath != null && !p.startsWith(subPath)))
          continue;
        String[] parts = p.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
          int semi = parts[i].indexOf(';');
          String name = semi < 0 ? parts[i] : parts[i].substring(0, semi);
          if (name.equals(oldName))
            parts[i] = newName + (semi < 0 ? "" : parts[i].substring(semi));
        }
        n.setString(key, String.join("/", parts));
      }
    }
  }
}
