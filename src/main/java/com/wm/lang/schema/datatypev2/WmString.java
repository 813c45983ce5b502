package com.wm.lang.schema.datatypev2;

/**
 * The string datatype, with its length, pattern and enumeration facets.
 */
public class WmString extends Datatype {

    private Constraint[] constraints = new Constraint[0];

    public void setConstraints(Constraint[] constraints) {
        this.constraints = constraints;
    }
}
