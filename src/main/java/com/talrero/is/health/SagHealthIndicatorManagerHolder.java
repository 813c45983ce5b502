/*
 * A static slot where the health indicator manager is published and fetched.
 */
package com.talrero.is.health;

/**
 * Hands the health indicator manager to code that knows it only by its interface.
 */
public class SagHealthIndicatorManagerHolder
{
	/**
	 * Volatile so that a manager set on one thread is seen on others. It is null until set.
	 */
	private static volatile ISagHealthIndicatorManager manager;

	private SagHealthIndicatorManagerHolder()
	{
	}

	public static void setSagHealthIndicatorManager(ISagHealthIndicatorManager mgr)
	{
		manager = mgr;
	}

	public static ISagHealthIndicatorManager getSagHealthIndicatorManager()
	{
		return manager;
	}
}
