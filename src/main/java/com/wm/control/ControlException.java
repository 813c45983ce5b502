/*
 * Checked exception, carrying only a message, for failed control requests on a controlled
 * resource.
 */
package com.wm.control;

/**
 * Thrown when a controlled resource (a thread pool) cannot carry out a control request.
 */
public class ControlException extends Exception {

    private static final long serialVersionUID = 1L;

    public ControlException(String msg) {
        super(msg);
    }
}
