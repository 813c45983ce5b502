/*
 * Keeps a last-in, first-out stack of activation ids: callers push an id when an activation starts
 * and pop it when it ends, and the top is the current id.
 */
package com.wm.app.b2b.server;

import java.util.Stack;

import com.wm.util.text.UUID;

/**
 * Envelope data of the current invoke: the stack of activation ids that tie published documents
 * to the request that caused them.
 */
public class EnvelopeData {

    /**
     * Empty when no activation is active; the getters then return null instead of throwing
     * EmptyStackException.
     */
    private final Stack<String> activations = new Stack<String>();

    /** Pushes a new, generated activation id and returns it. */
    public String pushActivation() {
        return pushActivation(UUID.generate());
    }

    public String pushActivation(String activationID) {
        // The id is pushed as given, including null or an id already on the stack.
        activations.push(activationID);
        return activationID;
    }

    /** Removes the current activation id and returns it; null when there is none. */
    public String popActivation() {
        return activations.isEmpty() ? null : activations.pop();
    }

    public String getCurrentActivationID() {
        return activations.isEmpty() ? null : activations.peek();
    }
}
