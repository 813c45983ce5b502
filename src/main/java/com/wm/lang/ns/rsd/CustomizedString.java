/*
 * Carries the limits on a string value as a mutable bean: optional minimum and maximum length, a
 * pattern and a list of allowed values. The bounds are boxed Integer so they can be absent (null)
 * rather than 0. The three-argument constructor leaves the allowed values null.
 */
package com.wm.lang.ns.rsd;

import java.util.List;

/**
 * The constraints of a string parameter: length bounds, pattern and allowed values.
 */
public class CustomizedString {

    private Integer minLength;
    private Integer maxLength;
    private String pattern;
    /**
     * Null until setEnumeration is called; the list is stored as the reference given.
     */
    private List<String> enumeration;

    public CustomizedString() {
    }

    public CustomizedString(Integer minLength, Integer maxLength, String pattern) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.pattern = pattern;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public List<String> getEnumeration() {
        return enumeration;
    }

    public void setEnumeration(List<String> enumeration) {
        this.enumeration = enumeration;
    }
}
