package com.talrero.is.metadata.beans;

/**
 * Extension to basic Package interface.
 */
public interface IS_Package extends Package, ISNSBean {

}
