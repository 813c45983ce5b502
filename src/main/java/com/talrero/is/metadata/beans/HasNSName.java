package com.talrero.is.metadata.beans;

/**
 * Beans identified by a namespace name.
 */
public interface HasNSName {

    /**
     * The name is carried as a plain string.
     */
    public String /* NSName */ getNSName();

    public void setNSName(String value);

}
