/*
 * Contract for a pool adjustable at runtime: read its identity, active count, bounds and step
 * size, change them, step its size up or down by units or to a value, reset it, and suspend or
 * resume it. Every operation except getPriority may throw ControlException.
 */
package com.wm.control;

/**
 * A resource whose size can be read and changed while the server runs, and which can be
 * suspended and resumed: the server's thread pools.
 */
public interface IControlObject {

    String getIdentity() throws ControlException;

    int getActive() throws ControlException;

    int getMin() throws ControlException;

    int getMax() throws ControlException;

    int getStepSize() throws ControlException;

    int getPriority();

    boolean isActive() throws ControlException;

    boolean isSuspended() throws ControlException;

    void setMin(int min) throws ControlException;

    void setMax(int max) throws ControlException;

    void setStepSize(int size) throws ControlException;

    void stepTo(int value) throws ControlException;

    void stepUp() throws ControlException;

    void stepUp(int units) throws ControlException;

    void stepDown() throws ControlException;

    void stepDown(int units) throws ControlException;

    void reset() throws ControlException;

    void suspend() throws ControlException;

    void resume() throws ControlException;
}
