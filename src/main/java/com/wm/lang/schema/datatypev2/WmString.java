/*
 * Implements the string datatype as an ordered array of constraints. check applies them in that
 * order and returns the message of the first one broken. getAsData and create turn the constraints
 * into Values and back, so they can be stored with a field.
 */
package com.wm.lang.schema.datatypev2;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * The string datatype, with its length, pattern and enumeration facets.
 */
public class WmString extends Datatype {

    /**
     * Starts empty, so check passes every value until constraints are set.
     */
    private Constraint[] constraints = new Constraint[0];

    public void setConstraints(Constraint[] constraints) {
        this.constraints = constraints;
    }

    public Constraint[] getConstraints() {
        return constraints;
    }

    /**
     * Why the value breaks a facet; null when it keeps them all. A length below 0 is no limit, and
     * a pattern need only match a part of the value, as a JSON schema pattern.
     */
    public String check(String value) {
        for (Constraint c : constraints) {
            String[] v = c.getValues();
            // A constraint without values is skipped.
            if (v == null || v.length == 0) {
                continue;
            }
            // Only facets below 3 take a number from their first value, and a value that is not an
            // integer throws NumberFormatException.
            int limit = c.getFacet() < 3 ? Integer.parseInt(v[0].trim()) : -1;
            // With a minimum length of 3, "ab" fails. A negative minimum can never fail, since no
            // length is below 0.
            if (c.getFacet() == 1 && value.length() < limit) {
                return "String is shorter than the minimum length " + limit;
            } else if (c.getFacet() == 2 && limit >= 0 && value.length() > limit) {
                return "String is longer than the maximum length " + limit;
            } else if (c.getFacet() == 3 && !Pattern.compile(v[0]).matcher(value).find()) {
                return "String does not match the pattern " + v[0];
            } else if (c.getFacet() == 4 && !Arrays.asList(v).contains(value)) {
                return "Value is not one of " + Arrays.toString(v);
            }
        }
        return null;
    }

    /** The facets as data, as a field keeps them: "constraints", a record (facet, values, fixed) for each. */
    public Values getAsData() {
        IData[] list = new IData[constraints.length];
        for (int i = 0; i < list.length; i++) {
            // The facet and fixed flag are written as strings, and create parses them back.
            list[i] = new Values(new Object[][] {{"facet", String.valueOf(constraints[i].getFacet())},
                {"values", constraints[i].getValues()}, {"fixed", String.valueOf(constraints[i].isFixed())}});
        }
        return new Values(new Object[][] {{"type", "string"}, {"constraints", list}});
    }

    /** The datatype of data that getAsData made. */
    public static WmString create(Values data) {
        Values[] list = data.getValuesArray("constraints");
        WmString s = new WmString();
        // A missing constraints list gives a datatype with no constraints.
        s.constraints = new Constraint[list == null ? 0 : list.length];
        for (int i = 0; i < s.constraints.length; i++) {
            Object values = list[i].get("values");
            // A values entry that is not a String array becomes an empty array, which check then
            // skips. A missing fixed reads as false.
            s.constraints[i] = Constraint.create(Integer.parseInt(list[i].getString("facet")),
                    values instanceof String[] ? (String[]) values : new String[0], Boolean.parseBoolean(list[i].getString("fixed")));
        }
        return s;
    }
}
