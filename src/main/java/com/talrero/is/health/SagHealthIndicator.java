/*
 * Base class for one health check. Subclasses supply doHealthCheck and validateProperty; this
 * class keeps the name, the enabled flag, and string properties with optional display labels.
 * getAsIData and setFromIData convert that state to and from its stored form, and updateProperty
 * is the validated way to change a property.
 */
package com.talrero.is.health;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.health.ISHealth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A health check of one part of the server. It has a name, is enabled or not, and has properties
 * (e.g. a threshold) that validateProperty checks. In healthindicators.cnf it is stored under its
 * name as {classname, enabled, properties: {name: {value}}}.
 */
public abstract class SagHealthIndicator
{
	/** The status an indicator reports for each of the things it checks. */
	public enum STATUS
	{
		UP, DOWN, UNKNOWN
	}

	protected String indicatorName;
	private boolean enabled = true;
	/**
	 * Kept in insertion order, so getAsIData writes properties in the order they were first set.
	 * Labels are held apart and are never written out.
	 */
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private final Map<String, String> labels = new LinkedHashMap<String, String>();

	protected SagHealthIndicator(String name)
	{
		this.indicatorName = name;
	}

	/** Runs the check, setting the builder's status and details. */
	public abstract void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException;

	/** Whether value is allowed for the property. */
	public abstract boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException;

	public String getName()
	{
		return indicatorName;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void enable()
	{
		enabled = true;
	}

	public void disable()
	{
		enabled = false;
	}

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, String value)
	{
		// Not validated, and any label already set for this name stays in place.
		properties.put(name, value);
	}

	/** A property with the label it is shown under. */
	public void setProperty(String name, String value, String label)
	{
		properties.put(name, value);
		labels.put(name, label);
	}

	public String getPropertyLabel(String name)
	{
		// Falls back to the property name when no label was given.
		return labels.containsKey(name) ? labels.get(name) : name;
	}

	/** Puts the failure into a detail map: its class and message under "exception". */
	protected void reportException(Map<String, Object> detail, Throwable t)
	{
		// For example, an IOException with the message disk full is stored as
		// "java.io.IOException: disk full". A later call replaces the entry.
		detail.put("exception", t.getClass().getName() + ": " + t.getMessage());
	}

	public Map<String, String> getProperties()
	{
		return properties;
	}

	/** Sets a property after validateProperty accepts its value. */
	public void updateProperty(String name, String value) throws SagHealthIndicatorException
	{
		// Validation runs first, so a refused value leaves the old one in place. The message would
		// read, for example: Health indicator property threshold has the invalid value abc.
		if (!validateProperty(name, value))
		{
			throw new SagHealthIndicatorException(SagHealthIndicatorHelper.getMessage(9, new Object[] { name, value }));
		}
		setProperty(name, value);
	}

	/** A number from 0 to 100. */
	protected boolean validatePercentPropertyValue(String value)
	{
		try
		{
			double d = Double.parseDouble(value);
			// NaN fails both comparisons and is refused. "50.5" and "0" pass, while "100.1" does
			// not; a null value makes parseDouble throw NullPointerException, which is also
			// refused.
			return d >= 0 && d <= 100;
		}
		catch (NumberFormatException | NullPointerException e)
		{
			return false;
		}
	}

	/** A whole number of zero or more. */
	protected boolean validateIntegerPropertyValue(String value)
	{
		try
		{
			// parseInt throws NumberFormatException for null, for decimals such as "1.5" and for
			// values outside the int range, and all of these are refused. "-1" parses but then
			// fails the test.
			return Integer.parseInt(value) >= 0;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public IData getAsIData()
	{
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		c.insertAfter("classname", getClass().getName());
		// Stored as the text true or false.
		c.insertAfter("enabled", String.valueOf(enabled));
		IData props = IDataFactory.create();
		IDataCursor pc = props.getCursor();
		for (Map.Entry<String, String> e : properties.entrySet())
		{
			IData p = IDataFactory.create();
			IDataCursor vc = p.getCursor();
			vc.insertAfter("value", e.getValue());
			vc.destroy();
			// Each property becomes a nested record that holds its value under "value", for
			// example threshold becomes {value: 90}.
			pc.insertAfter(e.getKey(), p);
		}
		pc.destroy();
		c.insertAfter("properties", props);
		c.destroy();
		return data;
	}

	public void setFromIData(IData data)
	{
		IDataCursor c = data.getCursor();
		if (c.first("enabled"))
		{
			// Any text other than true, in any letter case, disables the indicator. A missing key
			// keeps the current flag.
			enabled = Boolean.parseBoolean(String.valueOf(c.getValue()));
		}
		if (c.first("properties") && c.getValue() instanceof IData)
		{
			IDataCursor pc = ((IData) c.getValue()).getCursor();
			while (pc.next())
			{
				Object v = pc.getValue();
				if (v instanceof IData)
				{
					IDataCursor vc = ((IData) v).getCursor();
					if (vc.first("value"))
					{
						// Merges into the current properties: names absent from the data keep
						// their values, and entries that are not records or have no "value" are
						// skipped.
						properties.put(pc.getKey(), String.valueOf(vc.getValue()));
					}
					vc.destroy();
				}
			}
			pc.destroy();
		}
		c.destroy();
	}

	/** Indicators are the same when they have the same class and name. */
	@Override
	public boolean equals(Object o)
	{
		// Within one class the name alone decides equality, which is why hashCode uses only the
		// name. Indicators of different classes are never equal.
		return o != null && o.getClass() == getClass() && indicatorName != null
				&& indicatorName.equals(((SagHealthIndicator) o).indicatorName);
	}

	@Override
	public int hashCode()
	{
		return indicatorName == null ? 0 : indicatorName.hashCode();
	}
}
