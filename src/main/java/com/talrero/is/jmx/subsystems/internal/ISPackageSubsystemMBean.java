package com.talrero.is.jmx.subsystems.internal;

import com.talrero.osgi.jmx.subsystems.SubsystemMBean;

/**
 * Management view of one Integration Server package exposed as a subsystem MBean.
 */
public interface ISPackageSubsystemMBean extends SubsystemMBean
  {

    /**
     * Return the package name
     * 
     * @return the package name
     */
    public String getPackageName();

    /**
     * Return a string which identifies the build of this package
     * 
     * @return the Build
     */
    public String getBuild();

    /**
     * Return the JVM version of this package e.g. 1.6_11
     * 
     * @return the JVM version
     */
    public String getJVMVersion();

    /**
     * Return the description of this package.
     * 
     * @return the description
     */
    public String getDescription();

    /**
     * Return the publisher of this package
     * 
     * @return the publisher
     */
    public String getPublisher();

    /**
     * Return the number of elements loaded on this package.
     * 
     * @return the number of elements loaded
     */
    public int getElementsLoaded();

    /**
     * Return the number of elements that could not be loaded on this package
     * 
     * @return the number of elements that could not be loaded
     */
    public int getElementsNotLoaded();

    /**
     * Reloads a package.
     * 
     * @return the result from the service
     */
    public String reload();

    /**
     * Refreshes a package's state
     */
    public void refresh();

  }
