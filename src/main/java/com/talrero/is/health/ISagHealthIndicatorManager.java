/*
 * Manages health indicators by name: registering, updating and removing them, switching them on
 * and off, running them and saving them.
 */
package com.talrero.is.health;

import java.util.List;

/**
 * Keeps the health indicators of the server, runs them and reports the server's health as JSON.
 */
public interface ISagHealthIndicatorManager
{
	void registerHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException;

	void unRegisterHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException;

	void updateHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException;

	/**
	 * The name here is the one SagHealthIndicator.getName returns, which is also what its equals
	 * compares.
	 */
	void enableHealthIndicator(String healthIndicatorName) throws SagHealthIndicatorException;

	void disableHealthIndicator(String healthIndicatorName) throws SagHealthIndicatorException;

	boolean isHealthIndicatorEnabled(String healthIndicatorName) throws SagHealthIndicatorException;

	SagHealthIndicator getHealthIndicator(String healthIndicatorName) throws SagHealthIndicatorException;

	List<SagHealthIndicator> getAllIndicators() throws SagHealthIndicatorException;

	/**
	 * Runs the indicators and returns the whole outcome as one String rather than as a structure.
	 */
	String executeHealthIndicators() throws SagHealthIndicatorException;

	void saveHealthIndicators() throws SagHealthIndicatorException;
}
