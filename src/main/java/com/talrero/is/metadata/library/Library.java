/*
 * Empty class with no fields, methods or constructors of its own.
 */
package com.talrero.is.metadata.library;

public class Library
{
}
