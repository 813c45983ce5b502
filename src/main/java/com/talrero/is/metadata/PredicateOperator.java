/*
 * Seven comparison operators for the search API, each printed by toString.
 */
package com.talrero.is.metadata;

/**
 * Predicate operators used with IS search API
 * 
 *
 */
public enum PredicateOperator {

	EQ,
	NE,
	GT,
	GE,
	LT,
	LE,
	LIKE;

	/**
	 * Each branch returns the constant's own name, so EQ yields "EQ"; a constant added without a
	 * branch would yield null.
	 */
	@Override
	public String toString() {
		String stringOperator = null;

		if (this == EQ) {
			stringOperator = "EQ";
		} else if (this == NE) {
			stringOperator = "NE";
		} else if (this == GT) {
			stringOperator = "GT";
		} else if (this == GE) {
			stringOperator = "GE";
		} else if (this == LT) {
			stringOperator = "LT";
		} else if (this == LE) {
			stringOperator = "LE";
		} else if (this == LIKE) {
			stringOperator = "LIKE";
		} 

		return stringOperator;
	}
}
