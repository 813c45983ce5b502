/*
 * Adds nothing to its parent, so it serves the same message table and constants unchanged.
 */
package com.talrero.is.resources;

public class CircuitBreakerResourceBundle_en extends CircuitBreakerResourceBundle {

}
