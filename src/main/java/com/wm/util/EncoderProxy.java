/*
 * One shared map from name to encoder. Setting a name replaces any earlier encoder, and later
 * getEncoder calls on any thread see the new one.
 */
package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The template encoders of the server, by name ("esapi"); output templates take theirs from here.
 */
public class EncoderProxy {

    private static final EncoderProxy instance = new EncoderProxy();

    private final ConcurrentHashMap<String, ITemplateEncoder> encoders = new ConcurrentHashMap<String, ITemplateEncoder>();

    public static EncoderProxy getInstance() {
        return instance;
    }

    public void setEncoder(String name, ITemplateEncoder encoder) {
        // A null name or encoder throws, since ConcurrentHashMap allows neither.
        encoders.put(name, encoder);
    }

    /** The encoder of the name; null when none is set. */
    public ITemplateEncoder getEncoder(String name) {
        return encoders.get(name);
    }
}
