package com.talrero.is.metadata.beans;

/**
 * Marker interface.
 */
public interface HasProduct {
}
