/*
 * Describes a web service as a bean of getter and setter pairs. These cover WS-I compliance, SOAP
 * version, implementation technology, namespace and local name, support contacts, endpoint and
 * documentation URLs. They also include the shared digest, URI, namespace name and origin URI
 * properties.
 */
package com.talrero.is.metadata.beans;

import java.util.Collection;

public interface Service {

    /**
     * This getter and getModifiable use Boolean wrappers, which allow null, so an unset flag stays
     * distinct from false.
     */
    public Boolean getWS_I_Compliant();

    public void setWS_I_Compliant(Boolean value);

    public String getSOAP_Version();

    public void setSOAP_Version(String value);

    public String getImplementation_Technology();

    public void setImplementation_Technology(String value);

    public String getNamespace();

    public void setNamespace(String value);

    public String getLocal_Name();

    public void setLocal_Name(String value);

    public String getDemo_WSDL_URL();

    public void setDemo_WSDL_URL(String value);

    public String getTechnical_Support_Email();

    public void setTechnical_Support_Email(String value);

    public String getTechnical_Support_Phone();

    public void setTechnical_Support_Phone(String value);

    public String getEndpoint();

    public void setEndpoint(String value);

    public String getARIS_GUID();

    public void setARIS_GUID(String value);

    public String getARISPublisherURL();

    public void setARISPublisherURL(String value);

    /**
     * Documentation URLs are a collection, so a service can list several of them or none at all.
     */
    public Collection<String> getDocumentationURL();

    public void setDocumentationURL(Collection<String> value);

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
