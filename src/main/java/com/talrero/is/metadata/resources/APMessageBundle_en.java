package com.talrero.is.metadata.resources;

/**
 * English message bundle.
 *
 */
public class APMessageBundle_en extends APMessageBundle
{
}
