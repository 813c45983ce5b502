/*
 * Runs a named service as one step. invoke applies the input map to the shared pipeline, calls the
 * service with that pipeline, merges any separate result into it, and then applies the output map.
 * The maps are child FlowMap steps found by their mode, which is why getInputMap and getOutputMap
 * override FlowElement's null defaults.
 */
package com.wm.lang.flow;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * An INVOKE step: its input map is applied to the pipeline, the service runs
 * on the pipeline through the invoke manager, its outputs join the pipeline,
 * and its output map is applied.
 */
public class FlowInvoke extends FlowElement {

  public FlowInvoke(Values def) {
    super(def);
  }

  public NSName getService() {
    String s = def.getString("service");
    // A blank name gives null, which invoke turns into a FlowException.
    return (s == null || s.trim().length() == 0) ? null : NSName.create(s.trim());
  }

  public void setService(NSName name) {
    def.put("service", name == null ? null : name.getFullName());
  }

  public FlowMap getInputMap() {
    return findMap("INPUT");
  }

  public FlowMap getOutputMap() {
    return findMap("OUTPUT");
  }

  /** The map of the mode; a transformer's maps have the modes INVOKEINPUT and INVOKEOUTPUT. */
  private FlowMap findMap(String mode) {
    // The first child with a matching mode wins; both INPUT and INVOKEINPUT count as the input
    // map.
    for (FlowElement n : nodes)
      if (n instanceof FlowMap && (mode.equalsIgnoreCase(((FlowMap) n).getMode())
          || ("INVOKE" + mode).equalsIgnoreCase(((FlowMap) n).getMode())))
        return (FlowMap) n;
    return null;
  }

  protected void invoke(FlowState state) throws Exception {
    IData pipe = state.getPipeline();
    FlowMap in = getInputMap();
    // apply bypasses run, so the enabled check is made here, and the map never becomes the state's
    // current step.
    if (in != null && in.isEnabled())
      in.apply(state, pipe);
    NSName svc = getService();
    if (svc == null)
      throw new FlowException("INVOKE step " + toString() + " names no service");
    IData out = InvokeManager.getDefault().invoke(svc, pipe, false);
    // When the service returns the pipeline itself, its changes are already in place; with a
    // separate result, each of its keys is copied over and replaces a pipeline value of the same
    // name.
    if (out != null && out != pipe) {
      IDataCursor oc = out.getCursor();
      IDataCursor pc = pipe.getCursor();
      while (oc.next())
        IDataUtil.put(pc, oc.getKey(), oc.getValue());
      oc.destroy();
      pc.destroy();
    }
    FlowMap o = getOutputMap();
    if (o != null && o.isEnabled())
      o.apply(state, pipe);
  }

  /** The messages of a validation result ("errors": pathName and errorMessage), one a line. */
  public static String getValidationMsgs(IData val) {
    if (val == null)
      return "";
    IDataCursor c = val.getCursor();
    IData[] errors = IDataUtil.getIDataArray(c, "errors");
    c.destroy();
    StringBuilder b = new StringBuilder();
    // Null entries are skipped but keep their number, so numbering follows the array index:
    // entries 0 and 2 appear as "[1]" and "[3]".
    for (int i = 0; errors != null && i < errors.length; i++) {
      if (errors[i] == null)
        continue;
      String path = getString(errors[i], "pathName");
      String msg = getString(errors[i], "errorMessage");
      if (b.length() > 0)
        b.append('\n');
      // For example, an error with pathName /a/b and errorMessage "missing" gives "[1] /a/b:
      // missing".
      b.append('[').append(i + 1).append("] ");
      if (path != null)
        b.append(path).append(": ");
      b.append(msg == null ? "" : msg);
    }
    return b.toString();
  }
}
