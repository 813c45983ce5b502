/*
 * Unchecked exception that carries another exception as its cause.
 */
package com.talrero.is.scaffolding.util;

public class AssetFileCalculationException extends RuntimeException {

	public AssetFileCalculationException(Exception e) {
		super(e);
	}

}
