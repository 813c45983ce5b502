/*
 * Holds the server's health indicators as a lazily created singleton, loads them from
 * healthindicators.cnf in the server's health indicators directory and writes them back there on
 * request. Callers register, replace, remove, enable or disable indicators in the shared in-memory
 * list. executeHealthIndicators runs every enabled indicator in parallel, one thread each, and
 * collects their builders into a second shared list. getHealthStatus then merges those builders
 * into one indented JSON summary and empties that list, so each run reports only its own results.
 */
package com.talrero.is.health;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.talrero.is.health.indicators.ClusterHealthIndicator;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.health.ISHealth;
import com.wm.health.ISHealthStatus;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SagHealthIndicatorManager implements ISagHealthIndicatorManager
{
	private static SagHealthIndicatorManager	instance;
	private List<SagHealthIndicator>			indicators	= null;

	/**
	 * Builders from the current run only; getHealthStatus fills its summary from this list and
	 * then empties it.
	 */
	private List<ISHealth.Builder>				builders	= new ArrayList<ISHealth.Builder>();

	private SagHealthIndicatorManager()
	{
		try
		{
			this.indicators = this.getHealthIndicatorClasses();
			// A missing config file gives null, which becomes an empty list here.
			if (indicators == null)
			{
				indicators = new ArrayList<SagHealthIndicator>();
			}
		}
		catch (Exception e)
		{
		}
	}

	private static SagHealthIndicatorManager instance()
	{
		if (instance == null)
		{
			synchronized (SagHealthIndicatorManager.class)
			{
				if (instance == null)
				{
					instance = new SagHealthIndicatorManager();
					// The holder receives the instance inside the lock, right after construction.
					SagHealthIndicatorManagerHolder.setSagHealthIndicatorManager(instance);
				}
			}
		}

		return instance;
	}

	public static SagHealthIndicatorManager current()
	{
		return instance();
	}

	public void updateHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException
	{

		if (healthIndicator == null || healthIndicator.getName() == null)
		{
			JournalLogger.logError(8, 67);
			throw new SagHealthIndicatorException(SagHealthIndicatorHelper.getMessage(8, null));
		}
		// Removing first drops the element that equals this one and appending puts the new object
		// at the end, so its settings replace the old ones; if nothing matched it is simply
		// appended.
		indicators.remove(healthIndicator);
		indicators.add(healthIndicator);
		if (save)
		{
			saveHealthIndicators();
		}
	}

	public void registerHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException
	{

		if (healthIndicator == null || healthIndicator.getName() == null)
		{
			JournalLogger.logError(8, 67);
			throw new SagHealthIndicatorException(SagHealthIndicatorHelper.getMessage(8, null));
		}

		// An indicator that equals one already held is ignored and nothing is saved.
		if (this.indicators.contains(healthIndicator))
		{
			return;
		}

		this.indicators.add(healthIndicator);

		if (save)
		{
			this.saveHealthIndicators();
		}
	}

	public void unRegisterHealthIndicator(SagHealthIndicator healthIndicator, boolean save) throws SagHealthIndicatorException
	{
		// Only the last equal occurrence is removed; if none matches, nothing is saved.
		int index = this.indicators.lastIndexOf(healthIndicator);
		if (index > -1)
		{
			this.indicators.remove(index);
			if (save)
			{
				this.saveHealthIndicators();
			}
		}
	}

	/**
	 * Changes the in-memory state only; it reaches the file on the next saveHealthIndicators call.
	 */
	public void enableHealthIndicator(String healthIndicatorClassName) throws SagHealthIndicatorException
	{
		SagHealthIndicator ind = getHealthIndicator(healthIndicatorClassName);
		if (ind != null)
		{
			ind.enable();
		}
	}

	public void disableHealthIndicator(String healthIndicatorClassName) throws SagHealthIndicatorException
	{
		SagHealthIndicator ind = getHealthIndicator(healthIndicatorClassName);
		if (ind != null)
		{
			ind.disable();
		}
	}

	public boolean isHealthIndicatorEnabled(String healthIndicatorClassName) throws SagHealthIndicatorException
	{
		SagHealthIndicator ind = getHealthIndicator(healthIndicatorClassName);
		if (ind != null)
		{
			return ind.isEnabled();
		}
		return false;
	}

	/**
	 * Matches on getName, so the enable, disable and isEnabled methods look indicators up by name;
	 * an unknown name gives null.
	 */
	public SagHealthIndicator getHealthIndicator(String healthIndicatorName) throws SagHealthIndicatorException
	{
		for (SagHealthIndicator ind : indicators)
		{
			if (ind.getName().equals(healthIndicatorName))
			{
				return ind;
			}
		}
		return null;
	}

	/**
	 * The live list is returned, so changes the caller makes to it change the manager's state.
	 */
	public List<SagHealthIndicator> getAllIndicators() throws SagHealthIndicatorException
	{

		return indicators;
	}

	public void clearAllStatuses() throws SagHealthIndicatorException
	{
		builders.clear();
	}

	public void disableAllHealthIndicators() throws SagHealthIndicatorException
	{

		for (SagHealthIndicator ind : indicators)
		{
			ind.disable();
		}
	}

	public String executeHealthIndicators() throws SagHealthIndicatorException
	{
		// The pool has one thread per enabled indicator, so all checks run at once; for example 3
		// enabled out of 5 gives 3 threads. With none enabled no pool is made and the summary has
		// no details and status up.
		int nthreads = indicators.stream().filter(SagHealthIndicator::isEnabled).toList().size();
		if (nthreads > 0)
		{
			ExecutorService executor = Executors.newFixedThreadPool(nthreads);
			ArrayList<Callable<ISHealth.Builder>> healthindicators = new ArrayList<Callable<ISHealth.Builder>>(nthreads);

			for (SagHealthIndicator ind : indicators)
			{
				if (ind.isEnabled())
				{
					// Each check starts from an unknown builder, so a check that sets no status
					// still counts as up in the summary.
					ISHealth.Builder builder = ISHealth.unknown();
					healthindicators.add(new SagHealthIndicatorExecutor(ind, builder));
				}
			}

			List<Future<ISHealth.Builder>> results = null;
			try
			{
				// invokeAll blocks until every check has finished and returns the futures in the
				// same order as the list.
				results = executor.invokeAll(healthindicators);
			}
			catch (InterruptedException ie)
			{
				// The interrupt flag is set again for the caller; results stays null, so this run
				// adds no builders.
				Thread.currentThread().interrupt();

			}
			catch (Exception e)
			{
				JournalLogger.logError(7, 67, new Object[] { e.toString() });
				throw new SagHealthIndicatorException(e);
			}
			finally
			{
				executor.shutdown();
				// Waits in 60-second steps until every pool thread has ended; an interrupt during
				// the wait is dropped and the loop keeps waiting.
				while (!executor.isTerminated())
				{
					try
					{
						executor.awaitTermination(60L, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			// results stays null when the invocation was interrupted
			if (results != null)
			{
				for (Future<ISHealth.Builder> result : results)
				{
					try
					{
						// The executor catches every Throwable, so get() normally yields a
						// builder. If it throws anyway, the method exits before the summary, and
						// builders added so far stay in the list until clearAllStatuses or the
						// next summary.
						builders.add(result.get());
					}
					catch (Exception e)
					{
						JournalLogger.logError(7, 67, new Object[] { e.toString() });
						throw new SagHealthIndicatorException(e);
					}
				}
			}
		}

		return getHealthStatus();
	}

	public void saveHealthIndicators() throws SagHealthIndicatorException
	{
		saveHealthIndicators(this.indicators);
	}

	/**
	 * The overall status is up only if every builder is UP or UNKNOWN; for example UP plus DOWN
	 * gives down. All details go into one builder, and each map-valued detail without a "status"
	 * key gets its indicator's own status.
	 */
	@SuppressWarnings("unchecked")
	private String getHealthStatus() throws SagHealthIndicatorException
	{
		String jsonString = "";
		ISHealth.Builder builder = ISHealth.unknown();
		boolean statusUP = true;
		for (ISHealth.Builder bldr : this.builders)
		{
			boolean builderUP = bldr.build().getHealthStatus().equals(ISHealthStatus.UP) || bldr.build().getHealthStatus().equals(ISHealthStatus.UNKNOWN);
			statusUP = statusUP && builderUP;

			Map<String, Object> details = bldr.build().getHealthDetails();
			Set<String> keys = details.keySet();
			for (String k : keys)
			{
				Object o = details.get(k);
				if (o instanceof Map)
				{
					Map<String, Object> dtl = (Map<String, Object>) o;
					if (!dtl.containsKey("status"))
					{
						dtl.put("status", bldr.build().getHealthStatus().toString());
					}
				}
				builder.withDetail(k, o);
			}
		}

		if (statusUP)
		{
			builder.up();
		}
		else
		{
			builder.down();
		}

		try
		{
			jsonString = getJsonString(builder);
		}
		catch (JsonProcessingException e)
		{
			JournalLogger.logCritical(5, 67, new Object[] { e.toString() });
			throw new SagHealthIndicatorException(e);
		}

		// Reached only after the JSON was built, so a serialization failure leaves the collected
		// builders in place.
		clearAllStatuses();
		return jsonString;
	}

	/**
	 * Flattens the builder into one map with "status" set to the status code and each detail as a
	 * top-level key; a detail named "status" is put afterwards and replaces it. Keys come out
	 * sorted and the output is indented.
	 */
	@SuppressWarnings("unchecked")
	private String getJsonString(ISHealth.Builder builder) throws JsonProcessingException
	{
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		mapper.enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
		mapper.enable(SerializationFeature.CLOSE_CLOSEABLE);
		Map<String, Object> details = builder.build().getHealthDetails();
		Map<String, Object> health = new HashMap();
		String status = builder.build().getHealthStatus().getCode();
		health.put("status", status);
		Set<String> keys = details.keySet();
		for (String k : keys)
		{
			Object o1 = details.get(k);
			health.put(k, o1);
		}
		String jsonString = mapper.writeValueAsString(health);
		return jsonString;

	}

	/**
	 * Returns null, not an empty list, when the file does not exist.
	 */
	public List<SagHealthIndicator> getHealthIndicatorClasses() throws SagHealthIndicatorException
	{
		File indFile = new File(Server.getResources().getHealthIndicatorsDir(), "healthindicators.cnf");

		if (indFile.exists())
		{
			IData data = loadIndicators(indFile);
			return initHealthIndicators(data);
		}
		else
		{
			return null;
		}
	}

	private IData loadIndicators(File indFile) throws SagHealthIndicatorException
	{
		IDataXMLCoder coder = new IDataXMLCoder();
		IData data = null;
		try
		{
			// A read or parse failure is logged as critical and rethrown wrapped.
			data = (IData) coder.readFromFile(indFile);
		}
		catch (Exception ex)
		{
			JournalLogger.logCritical(5, 67, new Object[] { ex.toString() });
			throw new SagHealthIndicatorException(ex);
		}

		return data;
	}

	/**
	 * Each indicator is written under its name as key and the file is replaced as a whole. The
	 * parameter hides the field, so any list can be saved.
	 */
	public void saveHealthIndicators(List<SagHealthIndicator> indicators) throws SagHealthIndicatorException
	{
		IDataXMLCoder coder = new IDataXMLCoder();

		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		for (SagHealthIndicator ind : indicators)
		{
			cursor.insertAfter(ind.getName(), ind.getAsIData());
		}
		cursor.destroy();

		try
		{
			coder.writeToFile(new File(Server.getResources().getHealthIndicatorsDir(), "healthindicators.cnf"), data);
		}
		catch (Exception ex)
		{
			JournalLogger.logCritical(4, 67, new Object[] { ex.toString() });
			throw new SagHealthIndicatorException(ex);
		}
	}

	/**
	 * Entry keys are ignored: each value must be an IData holding the indicator's settings.
	 * Entries that yield no indicator are left out, and file order is kept.
	 */
	public List<SagHealthIndicator> initHealthIndicators(IData data) throws SagHealthIndicatorException
	{
		IDataCursor cursor = data.getCursor();
		SagHealthIndicator indicator;
		List<SagHealthIndicator> indicators = new ArrayList<SagHealthIndicator>();
		while (cursor.next())
		{
			IData ind = (IData) cursor.getValue();
			indicator = initHealthIndicator(ind);
			if (indicator != null)
			{
				indicators.add(indicator);
			}
		}
		cursor.destroy();
		return indicators;
	}

   public SagHealthIndicator initHealthIndicator(IData data) throws SagHealthIndicatorException
   {
      String className = null;
      SagHealthIndicator indicator = null;
      IDataCursor cursor = data.getCursor();

      // The class is loaded by name and built through its no-argument constructor. A load or
      // construction failure is logged at info level and gives null; a class that is not a
      // SagHealthIndicator throws ClassCastException, which is not caught here.
      if (cursor.first("classname"))
      {
         try {
            className = (String) cursor.getValue();
            Class clazz = Class.forName(className);
            indicator = (SagHealthIndicator)clazz.newInstance();
         }
         catch (ClassNotFoundException ex)
         {
            JournalLogger.logInfo(1, 67, new Object[] { className, ex.toString() });
         }
         catch (InstantiationException ex)
         {
            JournalLogger.logInfo(2, 67, new Object[] { className, ex.toString() });
         }
         catch (IllegalAccessException ex)
         {
            JournalLogger.logInfo(1, 67, new Object[] { className, ex.toString() });
         }
      }

      if (indicator != null)
      {
         // The same IData that named the class also supplies the new instance's settings.
         indicator.setFromIData(data);
      }

      return indicator;
   }

	/**
	 * Adds the built-in ClusterHealthIndicator if no equal indicator is held. Each new one is
	 * saved to the file at once, and a failure is logged, not thrown.
	 */
	public void registerNewHealthIndicators()
	{
		List<SagHealthIndicator> indicatorsToBeRegistered = new ArrayList<SagHealthIndicator>(1);
		indicatorsToBeRegistered.add(new ClusterHealthIndicator());

		for (SagHealthIndicator ind : indicatorsToBeRegistered)
		{
			if (!indicators.contains(ind))
			{
				try
				{
					registerHealthIndicator(ind, true);
				}
				catch (SagHealthIndicatorException e)
				{
					JournalLogger.logError(7, 67, new Object[] { e.toString() });
				}
			}
		}
	}
}
