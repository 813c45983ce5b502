/*
 * Computes, for a chosen step, the top-level pipeline fields before and after it.
 * getPipelineSignature seeds a name-to-field map with the flow's inputs. walk then replays,
 * through apply, every enabled step that comes before the target in document order, and apply
 * finally plays the target itself to give the output side. Fields are keyed by the first name of
 * their path, so nested fields are never tracked.
 */
package com.wm.lang.flow.sig;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pipeline a flow's steps see: it starts with the flow's inputs, gains
 * the outputs of each invoked service and the targets of links and set
 * values, and loses dropped fields, step by step in document order. Only the
 * top level of the pipeline is followed.
 */
public class SignatureState {
  private final FlowRoot root;
  private final Namespace ns;
  private final NSSignature sig;

  public SignatureState(FlowRoot root, Namespace ns, NSSignature sig) {
    this.root = root;
    this.ns = ns;
    this.sig = sig;
  }

  public NSSignature getPipelineSignature(FlowElement step) {
    return getPipelineSignature(step, false);
  }

  /** The pipeline before the step (input) and after it (output). */
  public NSSignature getPipelineSignature(FlowElement step, boolean includeChildren) {
    // A LinkedHashMap keeps fields in the order they were first added; a later put of the same
    // name keeps the old position.
    Map<String, NSField> pipe = new LinkedHashMap<String, NSField>();
    if (sig != null && sig.getInput() != null && sig.getInput().getFields() != null)
      for (NSField f : sig.getInput().getFields())
        pipe.put(f.getName(), f);
    walk(root, step, pipe);
    // The input record is taken before the target is applied; a disabled target leaves the output
    // equal to it.
    NSRecord before = toRecord(pipe);
    apply(step, pipe);
    return new NSSignature(before, toRecord(pipe));
  }

  /** Applies the steps before target; true once target is reached. */
  private boolean walk(FlowElement e, FlowElement target, Map<String, NSField> pipe) {
    if (e == null)
      return false;
    if (e == target)
      return true;
    FlowElement[] kids = e.getNodes();
    // Invokes and maps are applied whole; other steps are containers whose children are walked one
    // by one.
    boolean container = !(e instanceof FlowInvoke || e instanceof FlowMap);
    if (container) {
      // A disabled container adds nothing but still reports whether it holds the target, so the
      // walk stops there.
      if (!e.isEnabled())
        return contains(e, target);
      for (FlowElement k : kids)
        if (walk(k, target, pipe))
          return true;
      return false;
    }
    // When the target lies inside an invoke or map, nothing of that step is applied.
    if (contains(e, target))
      return true;
    apply(e, pipe);
    return false;
  }

  private static boolean contains(FlowElement e, FlowElement target) {
    for (FlowElement p = target; p != null; p = p.getParent())
      if (p == e)
        return true;
    return false;
  }

  private void apply(FlowElement e, Map<String, NSField> pipe) {
    if (e == null || !e.isEnabled())
      return;
    if (e instanceof FlowInvoke) {
      NSSignature s = InvokeSignature.getSignature((FlowInvoke) e, ns);
      if (s != null && s.getOutput() != null && s.getOutput().getFields() != null)
        for (NSField f : s.getOutput().getFields())
          pipe.put(f.getName(), f);
      return;
    }
    if (e instanceof FlowMapCopy) {
      String to = leaf(((FlowMapCopy) e).getTo());
      String from = leaf(((FlowMapCopy) e).getFrom());
      // The target takes the source field's definition when the source is known; otherwise it
      // becomes a scalar string field.
      if (to != null)
        pipe.put(to, from != null && pipe.containsKey(from) ? pipe.get(from) : new NSField(ns, to, NSField.FIELD_STRING, NSField.DIM_SCALAR));
    } else if (e instanceof FlowMapSet) {
      String f = leaf(((FlowMapSet) e).getField());
      if (f != null)
        pipe.put(f, ((FlowMapSet) e).getInputType());
    } else if (e instanceof FlowMapDelete) {
      String f = leaf(((FlowMapDelete) e).getField());
      if (f != null)
        pipe.remove(f);
    } else {
      // Maps and containers pass their children through apply in order, so the effect of the whole
      // step is played.
      for (FlowElement k : e.getNodes())
        apply(k, pipe);
    }
  }

  /** The name of the first step of a map path ("/a;1;0/b;1;0" gives "a"). */
  static String leaf(String path) {
    if (path == null)
      return null;
    for (String step : path.split("/")) {
      if (step.length() > 0) {
        int semi = step.indexOf(';');
        return semi < 0 ? step : step.substring(0, semi);
      }
    }
    // An empty path, or one made only of slashes, gives null, which the callers skip.
    return null;
  }

  private NSRecord toRecord(Map<String, NSField> pipe) {
    NSRecord rec = new NSRecord(ns);
    for (NSField f : pipe.values())
      rec.addField((NSField) f.deepClone());
    return rec;
  }
}
