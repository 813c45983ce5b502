/*
 * Lets code that throws checked exceptions be passed where a plain java.util.function.Function is
 * expected, by wrapping each call and rethrowing any failure unchecked.
 */
package com.talrero.is.rest.openapi;

import com.talrero.is.rest.openapi.exception.UncheckedServiceException;

import java.util.function.Function;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
    R apply(T t) throws E;

    /**
     * Wraps the function for use where a java.util.function.Function is needed; any exception
     * becomes UncheckedServiceException and keeps the original as its cause.
     */
    static <T, R> Function<T, R> uncheck(ThrowingFunction<T, R, Exception> function) {
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception e) {
                // Catching Exception also catches runtime exceptions, so those are wrapped too
                // rather than passing through unchanged.
                throw new UncheckedServiceException(e);
            }
        };
    }
}
