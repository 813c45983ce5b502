/*
 * Base type of every step: it holds the step's definition, its children and its parent link, and
 * it runs steps. create picks the subclass from the definition's type, and setIData builds the
 * child tree by calling create on each child, so a whole flow comes from one root definition. run
 * is the single entry for executing any step: it skips disabled steps, marks the state's current
 * step, calls the subclass's invoke, and turns exit signals aimed at this step into normal
 * completion or their failure. runChildren holds the TRY/CATCH/FINALLY rules that most step types
 * reuse.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a flow service. A step is built from its definition (the keys
 * FlowSvcImpl reads from flow.xml: type, label, disabled, ..., and "nodes",
 * the definitions of its child steps) and keeps that definition so the flow
 * can be saved back unchanged. Running a plain step runs its children in
 * order.
 */
public class FlowElement implements IDataCodable {
  /**
   * Holds every definition key except nodes; children live only in the nodes field and are added
   * back by getIData.
   */
  protected Values def;
  /**
   * Set by setIData and setNodes and null only at the root, which getFlowRoot and FlowExit rely on
   * to find the top of the flow.
   */
  protected FlowElement parent;
  protected FlowElement[] nodes = new FlowElement[0];

  public FlowElement(Values def) {
    setIData(def);
  }

  /** Builds the step of the definition's type, with its children. */
  public static FlowElement create(IData def) {
    if (def == null)
      return null;
    Values v = Values.use(def);
    String type = v.getString("type");
    // A missing type falls through to the plain FlowElement, which only runs its children.
    if (type == null)
      type = "";
    switch (type) {
    case "FLOW": return new FlowRoot(v);
    case "INVOKE": return new FlowInvoke(v);
    case "SEQUENCE": return new FlowSequence(v);
    case "BRANCH": return new FlowBranch(v);
    // Several types share one class, and that class reads getFlowType again where they differ, as
    // FlowExit does for BREAK and CONTINUE.
    case "SWITCH": return new FlowBranch(v);
    case "LOOP": return new FlowLoop(v);
    case "RETRY": return new FlowRetry(v);
    case "EXIT": return new FlowExit(v);
    case "BREAK": return new FlowExit(v);
    case "CONTINUE": return new FlowExit(v);
    case "WHILE": return new FlowWhile(v);
    case "DO": return new FlowWhile(v);
    case "UNTIL": return new FlowWhile(v);
    case "MAP": return new FlowMap(v);
    case "MAPCOPY": return new FlowMapCopy(v);
    case "MAPSET": return new FlowMapSet(v);
    case "MAPDELETE": return new FlowMapDelete(v);
    case "MAPINVOKE": return new FlowMapInvoke(v);
    case "MAPFOREACH": return new FlowMapForEach(v);
    default: return new FlowElement(v);
    }
  }

  // ---- the definition ----

  public IData getIData() {
    // Fills a new Values, so callers can add or remove keys in the result without touching def.
    Values v = new Values();
    for (IDataCursor c = def.getCursor(); c.next();)
      v.put(c.getKey(), c.getValue());
    IData[] kids = new IData[nodes.length];
    for (int i = 0; i < nodes.length; i++)
      kids[i] = nodes[i].getIData();
    // Always writes nodes, as an empty array for a leaf; def never holds nodes, because setIData
    // keeps it out.
    v.put("nodes", kids);
    return v;
  }

  public void setIData(IData data) {
    // Replaces def and the child list entirely, so calling this again discards the old children.
    def = new Values();
    List<FlowElement> kids = new ArrayList<FlowElement>();
    if (data != null) {
      for (IDataCursor c = data.getCursor(); c.next();) {
        String key = c.getKey();
        Object val = c.getValue();
        if ("nodes".equals(key)) {
          // A nodes value of any other type is dropped, leaving a step with no children; create
          // returns null for null entries and they are skipped.
          if (val instanceof IData[]) {
            for (IData k : (IData[]) val) {
              FlowElement e = create(k);
              if (e != null)
                kids.add(e);
            }
          }
        } else {
          def.put(key, val);
        }
      }
    }
    nodes = kids.toArray(new FlowElement[0]);
    for (FlowElement k : nodes)
      k.parent = this;
  }

  /**
   * The keys a step's definition may hold, with the flow.xml attribute each
   * is written as.
   */
  public static final String[][] ATTRIBUTES = { { "label", "NAME" }, { "timeout", "TIMEOUT" }, { "scope", "SCOPE" },
      { "disabled", "DISABLED" }, { "service", "SERVICE" }, { "validate-in", "VALIDATE-IN" },
      { "validate-out", "VALIDATE-OUT" }, { "as-user", "AS-USER" }, { "exit-on", "EXIT-ON" }, { "form", "FORM" },
      { "failures", "FAILURES" }, { "select", "SELECT" }, { "switch", "SWITCH" }, { "evaluate-labels", "LABELEXPRESSIONS" },
      { "from", "FROM" }, { "to", "TO" }, { "signal", "SIGNAL" }, { "failure-message", "FAILURE-MESSAGE" },
      { "in-array", "IN-ARRAY" }, { "out-array", "OUT-ARRAY" }, { "count", "COUNT" }, { "backoff", "BACK-OFF" },
      { "repeat-on", "LOOP-ON" }, { "mode", "MODE" }, { "field", "FIELD" }, { "overwrite", "OVERWRITE" },
      { "variables", "VARIABLES" }, { "globalVariables", "GLOBALVARIABLES" }, { "condition", "CONDITION" },
      { "maxiterations", "MAXITERATIONS" }, { "switchkey", "SWITCHKEY" }, { "casevalue", "CASEVALUE" } };

  /**
   * The step's definition as flow.xml is written from it: every key of
   * {@link #ATTRIBUTES} and the others a step may hold, "" where the step has
   * none, and its children under "nodes".
   */
  public Values getValues() {
    // Works on a fresh getIData copy, so the empty-string defaults never reach def.
    Values v = Values.use(getIData());
    for (String[] a : ATTRIBUTES)
      if (v.get(a[0]) == null)
        v.put(a[0], "");
    for (String k : new String[] { "type", "comment", "data", "d_enc", "mapseti18n", "source", "target" })
      if (v.get(k) == null)
        v.put(k, "");
    IData[] kids = new IData[nodes.length];
    // Children go through getValues, not getIData, so every level gets the defaults.
    for (int i = 0; i < nodes.length; i++)
      kids[i] = nodes[i].getValues();
    v.put("nodes", kids);
    return v;
  }

  public String getString(String key) {
    return def.getString(key);
  }

  public void setString(String key, String value) {
    def.put(key, value);
  }

  // ---- tree ----

  public String getFlowType() {
    return def.getString("type");
  }

  public String getLabel() {
    return def.getString("label");
  }

  public String getComment() {
    return def.getString("comment");
  }

  public boolean isEnabled() {
    return !"true".equalsIgnoreCase(def.getString("disabled"));
  }

  /** The step's timeout in milliseconds; 0 when it sets none. */
  public long getTimeout() {
    String t = def.getString("timeout");
    try {
      // A blank, missing or non-numeric timeout gives 0; " 1500 " gives 1500.
      return (t == null || t.trim().length() == 0) ? 0 : Long.parseLong(t.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public FlowElement getParent() {
    return parent;
  }

  public void setParent(FlowElement parent) {
    this.parent = parent;
  }

  public FlowElement[] getNodes() {
    return nodes;
  }

  public int getNodeCount() {
    return nodes.length;
  }

  public FlowElement getNodeAt(int i) {
    return nodes[i];
  }

  public void setNodes(FlowElement[] kids) {
    // The array is kept as given, not copied; the loop then sets this step as the parent of each
    // child.
    nodes = kids == null ? new FlowElement[0] : kids;
    for (FlowElement k : nodes)
      k.parent = this;
  }

  public void addNode(FlowElement kid) {
    // Each call builds an array one longer, so adding n children one by one copies O(n²) entries;
    // setNodes then sets the parents.
    FlowElement[] n = new FlowElement[nodes.length + 1];
    System.arraycopy(nodes, 0, n, 0, nodes.length);
    n[nodes.length] = kid;
    setNodes(n);
  }

  /** The root of the flow this step belongs to. */
  public FlowElement getFlowRoot() {
    FlowElement e = this;
    while (e.parent != null)
      e = e.parent;
    return e;
  }

  /** The input map of an invoke step; null for other steps. */
  public FlowMap getInputMap() {
    return null;
  }

  /** The output map of an invoke step; null for other steps. */
  public FlowMap getOutputMap() {
    return null;
  }

  // ---- running ----

  /** Runs the step on the state's pipeline; disabled steps are skipped. */
  public final void run(FlowState state) throws Exception {
    if (!isEnabled())
      return;
    // The previous current step is restored in finally, so after nested runs the state points at
    // the caller again, even on failure.
    FlowElement saved = state.current();
    state.setCurrent(this);
    try {
      invoke(state);
    } catch (FlowExitSignal exit) {
      // A signal for another step, or an iteration exit, passes on; the loop's own invoke handles
      // iteration exits. Reaching the target ends this step normally, or with the exit's failure.
      if (exit.target != this || exit.iteration)
        throw exit;
      // Because this is thrown from a catch clause, the catch below does not see it, so
      // handleException is not called here for this failure.
      if (exit.failure != null)
        throw exit.failure;
    } catch (Exception e) {
      // Each ordinary failure is reported once for every step it passes through, innermost first,
      // and then rethrown.
      state.handleException(this, e);
      throw e;
    } finally {
      state.setCurrent(saved);
    }
  }

  /** Runs the children in order. */
  protected void invoke(FlowState state) throws Exception {
    runChildren(state);
  }

  /**
   * Runs the children in order. A child of form TRY that fails hands on to
   * the CATCH child after it (its failure told to the exception handler);
   * a FINALLY child runs whether they failed or not, and a failure left
   * over fails the step after it. At most one CATCH runs for a failed TRY,
   * and an exit out of a TRY or CATCH takes effect after the FINALLY.
   */
  protected void runChildren(FlowState state) throws Exception {
    runChildren(state, 0, nodes.length);
  }

  /** Runs the children from index from up to to, as {@link #runChildren(FlowState)} does. */
  void runChildren(FlowState state, int from, int to) throws Exception {
    Exception failed = null;
    boolean caught = false;
    for (int i = from; i < to; i++) {
      FlowElement n = nodes[i];
      String form = n.getForm();
      // After a failure, the first child that is neither CATCH nor FINALLY stops the loop, so no
      // later child runs, whatever its form.
      if (failed != null && !form.equals("CATCH") && !form.equals("FINALLY"))
        break;
      // A CATCH runs only after a failed TRY, only once for it, and never for an exit signal,
      // which must go on to its target.
      if (form.equals("CATCH") && (failed == null || caught || failed instanceof FlowExitSignal))
        continue;
      // A TRY resets caught, so a later TRY can have its own CATCH.
      if (form.equals("TRY") || form.equals("CATCH"))
        caught = form.equals("CATCH");
      // Entering CATCH clears the failure: if the CATCH succeeds, the TRY's failure counts as
      // handled; if it fails, its own failure takes the TRY's place.
      if (form.equals("CATCH"))
        failed = null;
      try {
        n.run(state);
      } catch (Exception e) {
        // Failures from steps of other forms propagate at once, skipping any FINALLY after them.
        if (!(form.equals("TRY") || form.equals("CATCH")))
          throw e;
        // For an ordinary failure, n's run has already passed it to handleException; an exit
        // signal reaches the handler only here.
        state.handleException(n, e);
        failed = e;
      }
    }
    // A failure or exit still held after the last child is rethrown, so the parent sees it after
    // the FINALLY has run.
    if (failed != null)
      throw failed;
  }

  /** The form (TRY, CATCH or FINALLY) of an enabled step. */
  String getForm() {
    // String.valueOf turns a missing form into "null", then "NULL", which matches no form; a
    // disabled step gets "" and is treated as plain.
    return isEnabled() ? String.valueOf(def.getString("form")).toUpperCase() : "";
  }

  public String toString() {
    String l = getLabel();
    return getFlowType() + (l == null ? "" : " " + l);
  }

  /**
   * Destroys the cursor even if the lookup throws.
   */
  static String getString(IData d, String key) {
    IDataCursor c = d.getCursor();
    try {
      return IDataUtil.getString(c, key);
    } finally {
      c.destroy();
    }
  }
}
