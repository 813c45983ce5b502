/*
 * Supplies the health indicator message texts that SagHealthIndicatorHelper looks up under "67."
 * plus a number.
 */
package com.talrero.is.health.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Log messages of the health indicators (facility 67).
 */
public class HealthIndicatorMsgBundle extends B2BListResourceBundle {

    protected Object[][] getContents() {
        return contents;
    }

    /**
     * With arguments, these texts go through MessageFormat: {n} is the nth argument, and a literal
     * single quote would need to be written twice. 67.101 takes six arguments and 67.102 takes
     * five.
     */
    static final Object[][] contents = {
        {"67.1", "Health indicator class {0} could not be loaded: {1}"},
        {"67.2", "Health indicator class {0} could not be created: {1}"},
        {"67.4", "Health indicators could not be saved: {0}"},
        {"67.5", "Health indicators could not be read: {0}"},
        {"67.7", "Health check failed: {0}"},
        {"67.8", "A health indicator must have a name."},
        {"67.9", "Health indicator property {0} has the invalid value {1}."},
        {"67.101", "Memory health: up {0}, free {1}, max {2}, total {3}, threshold {4}, limit {5}"},
        {"67.102", "Service thread health: up {0}, max {1}, used {2}, threshold {3}, available {4}"},
    };
}
