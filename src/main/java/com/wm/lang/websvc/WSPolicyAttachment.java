/*
 * Pairs a policy id, fixed at construction, with a binding operation message type code that can be
 * set later.
 */
package com.wm.lang.websvc;

/**
 * A WS-Policy attached to a web service descriptor: the policy's id and the
 * messages of the binding operations it applies to (a message type code).
 */
public class WSPolicyAttachment {
  private final String policyId;
  /**
   * Stays 0 until setBindingOperationMessageType is called.
   */
  private int bindingOperationMessageType;

  public WSPolicyAttachment(String policyId) {
    this.policyId = policyId;
  }

  public String getPolicyId() {
    return policyId;
  }

  public int getBindingOperationMessageType() {
    return bindingOperationMessageType;
  }

  public void setBindingOperationMessageType(int type) {
    bindingOperationMessageType = type;
  }
}
