/*
 * A DAF asset whose type is "DAF" when it is built by name, and whose id is just its name.
 */
package com.talrero.is.projectmapping.model;

/**
 * A DAF asset of a project, known by its name alone.
 */
public class DAFAsset extends Asset {

    public static final String DAF = "DAF";

    /**
     * Leaves name and type null until setAsset is called.
     */
    DAFAsset() {
    }

    public DAFAsset(String name) {
        super(name, DAF);
    }

    @Override
    public String getAssetId() {
        return getName();
    }
}
