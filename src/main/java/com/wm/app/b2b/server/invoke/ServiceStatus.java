/*
 * A mutable holder created for one invoke and passed to every chain processor. Earlier processors
 * set flags such as topService and later ones read them. The last processor records the result or
 * the thrown exception, which getStatus and getStatusChar summarize.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.stats.IServiceStatus;
import com.wm.data.IData;
import com.wm.lang.flow.FlowState;

/**
 * What the processors of one invoke hand down the chain: the service's
 * place in the call, its result and what it threw.
 */
public class ServiceStatus implements IServiceStatus {
  /**
   * True only for the outermost call; DispatchProcessor and PipelineProcessor behave differently
   * depending on it.
   */
  private boolean topService;
  private boolean topSoapService;
  private boolean inReinvoke;
  private boolean inCircuitBreaker;
  private boolean needAccessCheck;
  private long startTime;
  private IData returnValue;
  private Throwable thrownException;
  /**
   * Set apart from thrownException; getException prefers it.
   */
  private Exception exception;
  private FlowState savedFlowState;
  private AuditRuntimeInfo auditRuntimeInfo;

  public boolean isTopService() { return topService; }
  public void setTopService(boolean topService) { this.topService = topService; }
  public boolean isTopSoapService() { return topSoapService; }
  public void setTopSoapService(boolean topSoapService) { this.topSoapService = topSoapService; }
  public boolean isInReinvoke() { return inReinvoke; }
  public void setInReinvoke(boolean inReinvoke) { this.inReinvoke = inReinvoke; }
  public boolean isInCircuitBreaker() { return inCircuitBreaker; }
  public void setInCircuitBreaker(boolean inCircuitBreaker) { this.inCircuitBreaker = inCircuitBreaker; }
  public boolean getNeedAccessCheck() { return needAccessCheck; }
  public void setNeedAccessCheck(boolean needAccessCheck) { this.needAccessCheck = needAccessCheck; }
  public long getStartTime() { return startTime; }
  public void setStartTime(long startTime) { this.startTime = startTime; }
  public IData getReturnValue() { return returnValue; }
  public void setReturnValue(IData returnValue) { this.returnValue = returnValue; }
  public FlowState getSavedFlowState() { return savedFlowState; }
  public void setSavedFlowState(FlowState savedFlowState) { this.savedFlowState = savedFlowState; }
  public AuditRuntimeInfo getAuditRuntimeInfo() { return auditRuntimeInfo; }
  public void setAuditRuntimeInfo(AuditRuntimeInfo auditRuntimeInfo) { this.auditRuntimeInfo = auditRuntimeInfo; }

  /** The exception the service itself threw, as recorded by the last processor. */
  public Throwable getThrownException() { return thrownException; }
  public void setThrownException(Throwable t) { this.thrownException = t; }

  /** The exception that reached the completion processor, if any. */
  public Exception getException() {
    if (exception != null)
      return exception;
    // Otherwise falls back to thrownException when that is an Exception. An Error thrown by the
    // service gives null here but still counts as a failure in getStatus.
    return (thrownException instanceof Exception) ? (Exception) thrownException : null;
  }
  public void setException(Exception e) { this.exception = e; }

  /** Forgets the exceptions of an earlier attempt before a retry. */
  public void cleanExceptionState() {
    // Both fields are cleared so that a retry which succeeds reports 1 or 0 rather than the
    // earlier failure.
    thrownException = null;
    exception = null;
  }

  /** -1 failed, 1 succeeded with a result, 0 not yet known. */
  public int getStatus() {
    // Any exception gives -1 even when a result is present. With returnValue set and no exception
    // the result is 1; with both null it is 0.
    if (getException() != null || thrownException != null)
      return -1;
    return returnValue != null ? 1 : 0;
  }

  public char getStatusChar() {
    int s = getStatus();
    // 1 maps to 'Y', -1 to 'N' and 0 to 'U'.
    return s == 1 ? 'Y' : (s == -1 ? 'N' : 'U');
  }
}
