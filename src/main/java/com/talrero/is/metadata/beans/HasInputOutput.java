package com.talrero.is.metadata.beans;

/**
* Marker for beans that have an input/output signature.
*/
public interface HasInputOutput {
}
