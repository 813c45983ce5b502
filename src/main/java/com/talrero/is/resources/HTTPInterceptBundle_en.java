/*
 * Adds nothing to its parent, so it serves the same message table and constants unchanged.
 */
package com.talrero.is.resources;

public class HTTPInterceptBundle_en extends HTTPInterceptBundle
{
}
