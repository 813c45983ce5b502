/*
 * Definition named "Mock" that reports runtime support and ignores its configuration, building a
 * fresh ConnectionGroupImpl each time, so each group has its own topic storage.
 */
package com.talrero.is.eventstreaming.mock;

import com.talrero.eventstreaming.api.ConnectionDefinition;
import com.talrero.eventstreaming.api.ConnectionGroup;

import java.util.Map;

public class MockConnectionDefinition implements ConnectionDefinition {


    public String getName() {
        return "Mock";
    }

    public boolean runtimeSupported() {
        return true;
    }

    @Override
    public ConnectionGroup createConnectionGroup(Map<String, Object> configuration) {
        return new ConnectionGroupImpl();
    }

}
