/*
 * Functional interface for a one-argument action allowed to throw a checked exception of type E.
 */
package com.talrero.is.rest.openapi;

@FunctionalInterface
interface ThrowException<T, E extends Exception> {
    void accept(T t) throws E;
}
