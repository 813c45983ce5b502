/*
 * Declares a get and set pair for a digest string.
 */
package com.talrero.is.metadata.beans;

public interface HasDigest {
    public String getDigest();
    public void setDigest(String value);
}
