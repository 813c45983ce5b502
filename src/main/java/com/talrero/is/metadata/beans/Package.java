/*
 * Declares digest, URI and user version accessors for a package bean, and IS_Package extends it.
 */
package com.talrero.is.metadata.beans;

public interface Package {

    public String getDigest();

    public void setDigest(String value);

    public String getHasURI();

    public void setHasURI(String value);

    public String getUserVersion();

    public void setUserVersion(String value);
}
