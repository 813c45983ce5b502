/*
 * Applies a group of data operations to a pipeline in a fixed order. apply runs the children by
 * kind in three passes: links, transformers and for-eaches first, then sets, then drops. As a
 * result, a set overrides a link's result and a drop can remove a value a link has just written.
 * The same class serves MAP steps, through invoke on the state's pipeline, and the input or output
 * map of an invoke step, through apply. The path-renaming methods edit the path strings stored in
 * the children's definitions.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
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
  /**
   * Schema info is held only in these fields, outside def, so getIData does not save it.
   */
  private NSRecord source;
  private NSRecord target;

  public FlowMap(Values def) {
    super(def);
  }

  public String getMode() {
    String m = def.getString("mode");
    return m == null || m.length() == 0 ? "STANDALONE" : m;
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

  /**
   * Keeps the children's order and includes disabled children.
   */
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
    // Children run through run and work on the state's pipeline, not on pipe, so callers pass a
    // state whose pipeline is pipe.
    for (FlowElement n : nodes)
      if (n.isEnabled() && (n instanceof FlowMapCopy || n instanceof FlowMapInvoke || n instanceof FlowMapForEach))
        n.run(state);
    // Sets run after every link, whatever their place among the children.
    for (FlowElement n : nodes)
      if (n.isEnabled() && n instanceof FlowMapSet)
        n.run(state);
    for (FlowElement n : nodes)
      if (n.isEnabled() && n instanceof FlowMapDelete)
        n.run(state);
  }

  /** The pipeline documents the map reads from and writes to, as the designer last computed them. */
  public void setSchemaInfo(NSRecord source, NSRecord target) {
    this.source = source;
    this.target = target;
  }

  public NSRecord getSourceSchema() {
    return source;
  }

  public NSRecord getTargetSchema() {
    return target;
  }

  /**
   * Renames the field oldName to newName in the paths of the map's links, set
   * values and drops that lie under subPath (all of them when subPath is null).
   */
  public void changeFieldName(NSName oldName, NSName newName, String subPath, Namespace ns) {
    // Part 0 of each path step is the one renamed; ns is not consulted.
    renameInPaths(oldName.getFullName(), newName.getFullName(), subPath, 0);
  }

  /** Points the document references (the fourth part of a path step) at oldName to newName. */
  public void changeRecRefs(String newName, String oldName, Namespace ns) {
    // Note the argument order: newName comes first here, unlike in changeFieldName.
    renameInPaths(oldName, newName, null, 3);
  }

  private void renameInPaths(String oldName, String newName, String subPath, int part) {
    for (FlowElement n : nodes) {
      for (String key : new String[] { "from", "to", "field" }) {
        String p = n.getString(key);
        // subPath is compared as a plain text prefix of the whole path string.
        if (p == null || (subPath != null && !p.startsWith(subPath)))
          continue;
        // The path is split into steps at "/" and into parts at ";". The limit -1 keeps empty
        // trailing pieces, so the joined path differs only in the renamed part.
        String[] steps = p.split("/", -1);
        boolean changed = false;
        for (int i = 0; i < steps.length; i++) {
          String[] parts = steps[i].split(";", -1);
          // Renaming b to c at part 0 turns "a;p/b;q" into "a;p/c;q"; a step with too few parts is
          // left alone.
          if (parts.length > part && parts[part].equals(oldName)) {
            parts[part] = newName;
            steps[i] = String.join(";", parts);
            changed = true;
          }
        }
        if (changed)
          n.setString(key, String.join("/", steps));
      }
    }
  }
}
