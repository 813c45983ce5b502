/*
 * Treats null and zero-length arrays alike, so callers need no separate null check.
 */
package com.wm.util;

/**
 * Array helpers.
 */
public class ArrayUtil {

	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}
}
