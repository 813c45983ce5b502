/*
 * Lists the properties of an operation bean as getter and setter pairs. Its digest, URI,
 * modifiable, namespace name and origin URI accessors match the signatures in ISNSBean,
 * IsModifiable, HasNSName and HasOriginURI, which IS_Service combines with it.
 */
package com.talrero.is.metadata.beans;

import java.util.Collection;

/**
 * Operation bean.
 */
public interface Operation {

    public String getVCSLocation();

    public void setVCSLocation(String value);

    public String /* Literal */ getDigest();

    public void setDigest(String value);

    public String /* Uri */ getHasURI();

    public void setHasURI(String value);

    public Boolean getModifiable();

    public void setModifiable(Boolean value);

    public String /* NSName */ getNSName();

    public void setNSName(String value);

    public Collection<String> getOriginURI();

    public void setOriginURI(Collection<String> value);

}
