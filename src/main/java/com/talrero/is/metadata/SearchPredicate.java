/*
 * Empty class with no fields or methods, so it carries no state.
 */
package com.talrero.is.metadata;

public class SearchPredicate {

}
