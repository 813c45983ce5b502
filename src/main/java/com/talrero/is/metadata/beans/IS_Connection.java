package com.talrero.is.metadata.beans;

/**
 * Integration Server connection bean.
 */
public interface IS_Connection extends ApplicationServer, ISNSBean, HasNSName {

}
