// Stands in for the maker's common language library (com.talrero.lang.StringExt); the server's own StringExt does the work.
package com.talrero.lang;

/**
 * String helpers, as the server's own com.talrero.is.lang.StringExt has them.
 */
public class StringExt extends com.talrero.is.lang.StringExt {
}
