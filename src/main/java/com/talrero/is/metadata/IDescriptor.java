/*
 * Contract for objects that report a descriptor type code and produce descriptor text.
 */
package com.talrero.is.metadata;

public interface IDescriptor {
	public static final String DESCRIPTOR_NAME_MISSING = "Illegal argument : descriptor name is a required field.";
	public String getDescriptorType();
	public String getDescriptorString() throws Exception;
}
