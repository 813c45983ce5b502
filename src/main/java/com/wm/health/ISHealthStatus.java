/*
 * Lists the three states a health check can report; getCode returns the constant's own name.
 */
package com.wm.health;

/**
 * The state a health check reports: UP, DOWN or UNKNOWN; its code is the name shown in the
 * health answer.
 */
public enum ISHealthStatus {
	UP, DOWN, UNKNOWN;

	public String getCode() {
		return name();
	}
}
