/*
 * Checked exception for health indicator failures; it carries either a message text or the
 * underlying cause.
 */
package com.talrero.is.health;

/**
 * A health indicator could not be read, saved, configured or run.
 */
public class SagHealthIndicatorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SagHealthIndicatorException(String message)
	{
		super(message);
	}

	public SagHealthIndicatorException(Throwable cause)
	{
		super(cause);
	}
}
