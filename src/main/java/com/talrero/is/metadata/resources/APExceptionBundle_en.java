package com.talrero.is.metadata.resources;

/**
 * English exception message bundle.
 *
 */
public class APExceptionBundle_en extends APExceptionBundle
{
}
