/*
 * Describes an application server as a bean made of getter and setter pairs: version, IPv4 and
 * IPv6 addresses, hostname, port collections, and JVM and operating system details. It also
 * carries digest, URI and namespace name properties that other bean interfaces declare as well.
 */
package com.talrero.is.metadata.beans;

import java.util.Collection;

/**
 * Application server bean.
 */
public interface ApplicationServer {

    public String getServer_Version();

    public void setServer_Version(String value);

    public String getIP_V4();

    public void setIP_V4(String value);

    public String getIP_V6();

    public void setIP_V6(String value);

    /**
     * Ports are kept as a collection of integers, so a server can list several, and HTTPS ports
     * are held separately.
     */
    public Collection<Integer> getPort();

    public void setPort(Collection<Integer> value);

    public String getHostname();

    public void setHostname(String value);

    public Collection<Integer> getHTTPSPorts();

    public void setHTTPSPorts(Collection<Integer> value);

    public String /* Literal */ getDigest();

    public void setDigest(String value);

    public String /* Uri */ getHasURI();

    public void setHasURI(String value);

    public String /* NSName */ getNSName();

    public void setNSName(String value);

    /**
     * Java Virtual Machine type/vendor.
     */
    public String getJVMName();

    public void setJVMName(String value);

    public String getOSName();

    public void setOSName(String value);

    public String getOSRelease();

    public void setOSRelease(String value);

    public String getUserVersion();

    public void setUserVersion(String value);
}
