/*
 * Runs one health indicator's check on a pool thread and returns the builder it filled in. Before
 * the check it creates an invoke state, looks up the Administrator user, opens a "healthCheck"
 * session context for that user and sets both as current, so the check runs as that user. The
 * context is deleted only after a check that returns normally.
 */
package com.talrero.is.health;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.health.ISHealth;
import com.wm.util.JournalLogger;

import java.util.concurrent.Callable;

public class SagHealthIndicatorExecutor implements Callable<ISHealth.Builder>
{
	private SagHealthIndicator	indicator;
	private ISHealth.Builder	builder;

	/**
	 * The caller supplies the builder and the check writes into it in place; call() returns that
	 * same object.
	 */
	public SagHealthIndicatorExecutor(SagHealthIndicator indicator, ISHealth.Builder builder)
	{
		this.builder = builder;
		this.indicator = indicator;
	}

	public ISHealth.Builder getBuilder()
	{
		return this.builder;
	}

	@Override
	public ISHealth.Builder call()
	{
		try
		{
			InvokeState.create();
			User admin = UserManager.getUser("Administrator");
			Session ssn = SessionManager.create().createContext("healthCheck", admin);
			InvokeState.setCurrentUser(admin);
			InvokeState.setCurrentSession(ssn);
			// Health check activity
			indicator.doHealthCheck(builder);
			SessionManager.create().deleteContext(ssn.getSessionID());
		}
		catch (Throwable ex)
		{
			// Any failure is logged under the indicator's name and swallowed; the caller still
			// gets the builder, marked down with the error.
			JournalLogger.logError(7, 67, indicator.indicatorName + ":" + ex.getLocalizedMessage());
			builder.withException(ex);
		}
		return builder;
	}
}
