/*
 * English variant that inherits getContents, so English lookups read the same table as the base
 * bundle.
 */
package com.talrero.is.metadata.resources;

public class APStringsBundle_en extends APStringsBundle
{
}
