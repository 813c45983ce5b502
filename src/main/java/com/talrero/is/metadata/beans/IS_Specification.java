package com.talrero.is.metadata.beans;

/**
* Integration Server specification bean.
*/
public interface IS_Specification extends XMLSchema, HasInputOutput, IsModifiable, ISNSBean, HasNSName, HasOriginURI {

}
