package com.talrero.is.metadata.beans;

/**
 * Extension to basic Server interface.
 */
public interface IS_Server extends ApplicationServer, ISBean, HasProduct {

}
