/*
 * Describes an XML schema bean by its namespace, version control location, documentation URLs and
 * schema domain. It also declares the digest, URI, modifiable, namespace name and origin URI
 * accessors that IS_Specification and IS_Type_Definition get from their other interfaces as well.
 */
package com.talrero.is.metadata.beans;

import java.util.Collection;

public interface XMLSchema {

    public String getNamespace();

    public void setNamespace(String value);

    public String getVCSLocation();

    public void setVCSLocation(String value);

    public Collection<String> getDocumentationURL();

    public void setDocumentationURL(Collection<String> value);

    public String getSchemaDomain();

    public void setSchemaDomain(String value);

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
