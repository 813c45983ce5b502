/*
 * Functional interface for a one-argument action that may throw a checked exception, with an
 * adapter to a plain Consumer.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.openapi.exception.UncheckedServiceException;

import java.util.function.Consumer;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception> {
    void accept(T t) throws E;

    /**
     * The returned Consumer rethrows any Exception from the action wrapped in
     * UncheckedServiceException, so the action can run where a Consumer is required.
     */
    static <T> Consumer<T> uncheck(ThrowingConsumer<T, Exception> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (Exception e) {
                throw new UncheckedServiceException(e);
            }
        };
    }
}
