package com.talrero.is.metadata.beans;

import java.util.Collection;

/**
 * Beans that record the URIs they originated from.
 */
public interface HasOriginURI {

    /**
     * A bean can hold more than one origin URI.
     */
    public Collection<String> getOriginURI();

    public void setOriginURI(Collection<String> value);

}
