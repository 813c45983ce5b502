/*
 * Static factories that build standard Java exceptions but do not throw them, so callers must
 * write throw themselves. Each message comes from MessageFactory.formatMessage, using a numeric
 * message key and its format arguments.
 */
package com.talrero.is.scaffolding;

import com.talrero.is.scaffolding.util.MessageFactory;

public interface AgentException {

    /**
     * Uses a fixed message key, with the parameter name as the only format argument.
     */
    static IllegalArgumentException missingParam(Object paramName) {
        return new IllegalArgumentException(MessageFactory.formatMessage(39, paramName));
    }

    static IllegalArgumentException illegalArgument(final int key, final Object... args) {
        return new IllegalArgumentException(MessageFactory.formatMessage(key, args));
    }

    static IllegalStateException illegalState(final int key, final Object... args) {
        return new IllegalStateException(MessageFactory.formatMessage(key, args));
    }

    static ExceptionInInitializerError initializerError(final int key, final Object... args) {
        return new ExceptionInInitializerError(MessageFactory.formatMessage(key, args));
    }
}
