/*
 * Lists the three circuit states, each with a lowercase label returned by getStateTypeAsString.
 */
package com.talrero.is.circuitbreaker;

/**
 * The states of a service's circuit breaker: CLOSED lets requests through, OPEN refuses them,
 * HALF_OPEN lets a trial request through after the open period.
 */
public enum CircuitBreakerState
{
    CLOSED("closed"),
    OPEN("open"),
    HALF_OPEN("half-open");

    /**
     * HALF_OPEN's label is hyphenated, unlike its constant name.
     */
    private final String stateType;

    CircuitBreakerState(String stateType)
    {
        this.stateType = stateType;
    }

    public String getStateTypeAsString()
    {
        return stateType;
    }
}
