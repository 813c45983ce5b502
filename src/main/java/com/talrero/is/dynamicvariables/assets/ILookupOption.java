/*
 * One choice offered for an asset property: a label to show and the value it stands for.
 */
package com.talrero.is.dynamicvariables.assets;

/**
 * A value an asset property may take, with its label.
 */
public interface ILookupOption {

	String getLabel();

	Object getValue();
}
