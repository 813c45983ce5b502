/*
 * Carries the run of one flow. The steps read and replace its pipeline and mark the current step,
 * and failures pass through handleException to an optional handler. invoke runs the root and keeps
 * the outcome as the error instead of throwing it. The invoking flow's state is taken from the
 * thread's InvokeState when the object is built.
 */
package com.wm.lang.flow;

import com.talrero.g11n.util.iContext;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.Namespace;

/**
 * The run of one flow service: its pipeline, the step that runs, the error it
 * ended with, and the flow state of the flow that invoked it.
 */
public class FlowState {
  private final FlowRoot root;
  private final Namespace ns;
  private IData pipeline;
  private FlowElement current;
  private Exception error;
  private FlowExceptionHandler handler;
  private iContext icontext;
  private String workspaceId;
  private final FlowState parent;
  private Throwable lastHandled;

  public FlowState(FlowRoot root, Namespace ns, IData pipeline) {
    this.root = root;
    this.ns = ns;
    this.pipeline = pipeline == null ? IDataFactory.create() : pipeline;
    InvokeState is = InvokeState.getCurrentState();
    // The parent is read once, at construction, from the calling thread's InvokeState; no
    // InvokeState means no parent.
    this.parent = is == null ? null : is.getFlowState();
  }

  /** Runs the flow. A failure is kept as the error, not thrown. */
  public void invoke() {
    try {
      if (root != null)
        root.run(this);
    } catch (FlowExitSignal exit) {
      // An exit signal ends the flow, and the failure it carries becomes the error.
      error = exit.failure;
    } catch (Exception e) {
      error = e;
    }
  }

  void handleException(FlowElement step, Throwable t) {
    // A throwable equal to the one last reported is skipped, so one failure passing up through
    // enclosing steps reaches the handler once.
    if (t == lastHandled || t instanceof FlowExitSignal)
      return;
    lastHandled = t;
    if (handler != null)
      handler.handleException(this, step, t);
  }

  /** Replaces each %path% of the text with the pipeline's value at that path. */
  public String interpolate(String text) {
    if (text == null || text.indexOf('%') < 0)
      return text;
    StringBuilder b = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      int s = text.indexOf('%', i);
      // An unmatched '%' is left as text, so "100%" stays "100%".
      int e = s < 0 ? -1 : text.indexOf('%', s + 1);
      if (e < 0) {
        b.append(text, i, text.length());
        break;
      }
      b.append(text, i, s);
      // With name set to "Bob", "Hi %name%!" becomes "Hi Bob!"; a missing value becomes an empty
      // string.
      Object v = PipelinePath.parse(text.substring(s + 1, e)).get(pipeline);
      b.append(v == null ? "" : v.toString());
      i = e + 1;
    }
    return b.toString();
  }

  public Exception getError() {
    return error;
  }

  public IData getPipeline() {
    return pipeline;
  }

  public void setPipeline(IData pipeline) {
    this.pipeline = pipeline;
  }

  /** The step that runs now. */
  public FlowElement current() {
    return current;
  }

  void setCurrent(FlowElement e) {
    current = e;
  }

  public FlowRoot getRoot() {
    return root;
  }

  public Namespace getNamespace() {
    return ns;
  }

  /** The flow state of the flow that invoked this one, if any. */
  public FlowState getParent() {
    return parent;
  }

  public void setFlowExceptionHandler(FlowExceptionHandler handler) {
    this.handler = handler;
  }

  public iContext getIContext() {
    return icontext;
  }

  public void setIContext(iContext icontext) {
    this.icontext = icontext;
  }

  public String getWorkspaceId() {
    return workspaceId;
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
  }
}
