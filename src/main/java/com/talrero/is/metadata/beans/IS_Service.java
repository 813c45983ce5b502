package com.talrero.is.metadata.beans;

/**
 * Integration Server service bean.
 */
public interface IS_Service extends Operation, HasInputOutput, IsModifiable, ISNSBean, HasNSName, HasOriginURI {

}
