package com.talrero.is.svc;

import com.talrero.is.resources.ServiceExceptionBundle;
import com.talrero.is.util.DataConverter;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * The Pipeline class is a utility class that extends IDataMap.
 * Since this class extends IDataMap, all of the IDataMap methods are supported. 
 */
public class Pipeline extends IDataMap {

	/**
	 * Whether a pipeline field must be present or may be left out.
	 */
	public enum FieldType { REQUIRED, OPTIONAL }
	
	
	/** 
	 * Constructor for creating a new empty pipeline
	 */
	public Pipeline() {
		super();
	}
	
	/**
	 * Constructor for creating a new pipeline initially populated from the specified IData
	 * @param data the IData to use to populate the pipeline
	 */
	public Pipeline(IData data) {
			super(data);
	}
	
	/**
	 * Constructor for creating a new pipeline initially populated from the specified IDataMap
	 * @param map the IDataMap to use to populate the pipeline
	 */
	public Pipeline(IDataMap map) {
		super(map);
	}
	
	/**
	 * This method is a utility to retrieve a named value from the pipeline.  
	 * If the named value does not exist, a ServiceException will be thrown. 
	 * @param key the key to look up in the pipeline.
	 * @return the requested value from the pipeline.
	 * @throws ServiceException on any failure.
	 */
	public Object fetch(Object key) throws ServiceException {
		// Fails when the key is absent, so a key that is present with a null value passes and is
		// handed to the converter.
		checkForKey(key);
		return get(key);
	}
	
	/**
	 * This method is a utility to retrieve a named value from the pipeline.
	 * @param key the key to look up in the pipeline.
	 * @return the requested value from the pipeline. 
	 * @throws ServiceException on any failure.
	 */
	public Boolean fetchAsBoolean(Object key) throws ServiceException {
		// The key must exist; its value is then converted with false as the default.
		return DataConverter.getAsBoolean(fetch(key), false);
	}
	
	/**
	 * This method is a utility to retrieve a named value from the pipeline.
	 * @param key the key to look up in the pipeline.
	 * @return the requested value from the pipeline. 
	 * @throws ServiceException on any failure.
	 */
	public IData fetchAsIData(Object key) throws ServiceException {
		return DataConverter.getAsIData(fetch(key), null);
	}
	
	/**
	 * This method is a utility to retrieve a named value from the pipeline.
	 * @param key the key to look up in the pipeline.
	 * @return the requested value from the pipeline. 
	 * @throws ServiceException on any failure.
	 */
	public IData[] fetchAsIDataArray(Object key) throws ServiceException {
		return DataConverter.getAsIDataArray(fetch(key), null);
	}
	
	/**
	 * This method is a utility to retrieve a named value from the pipeline.
	 * @param key the key to look up in the pipeline.
	 * @return the requested value from the pipeline. 
	 * @throws ServiceException on any failure.
	 */
	public Integer fetchAsInteger(Object key) throws ServiceException {
		return DataConverter.getAsInteger(fetch(key), null);
	}
	
	/**
	 * This method is a utility to retrieve a named value from the pipeline.
	 * @param key the key to look up in the pipeline.
	 * @return the requested value from the pipeline.
	 * @throws ServiceException on any failure.
	 */
	public Long fetchAsLong(Object key) throws ServiceException {
		return DataConverter.getAsLong(fetch(key), null);
	}
	
	/**
	 * This method is a utility to retrieve a named value from the pipeline.
	 * @param key the key to look up in the pipeline.
	 * @return the requested value from the pipeline. 
	 * @throws ServiceException on any failure.
	 */
	public String fetchAsString(Object key) throws ServiceException {
		return DataConverter.getAsString(fetch(key), null);
	}
	
	/**
	 * This method is a utility to retrieve a named value from the pipeline as a non-empty String.  
	 * @param key the key to look up in the pipeline.
	 * @return the requested value from the pipeline. 
	 * @throws ServiceException on any failure.
	 */
	public String fetchAsNonEmptyString(Object key) throws ServiceException {
		return DataConverter.getAsNonEmptyString(fetch(key), null);
	}
	
	/**
	 * This method is a utility to retrieve a named value from the pipeline.
	 * @param key the key to look up in the pipeline.
	 * @return the requested value from the pipeline. 
	 * @throws ServiceException on any failure.
	 */
	public String[] fetchAsStringArray(Object key) throws ServiceException {
		return DataConverter.getAsStringArray(fetch(key), null);
	}
	
	/**
	 * This method is a utility to retrieve a named value from the pipeline.
	 * @param key the key to look up in the pipeline.
	 * @return the requested value from the pipeline. 
	 * @throws ServiceException on any failure.
	 */
	public IDataMap fetchAsIDataMap(Object key) throws ServiceException {
		return DataConverter.getAsIDataMap(fetch(key), null);
	}
	
	/**
	 * Check that a key exists.  If the key does not exist, throw a ServiceException
	 * @param key the key to check if it exists
	 * @throws ServiceException if the key does not exist
	 */
	protected void checkForKey(Object key) throws ServiceException {
		if (!containsKey(key)) {
			// A null key is shown as an empty string in the message.
			throw new ServiceException(ServiceExceptionBundle.class,
	    				ServiceExceptionBundle.PARAM_REQD, "", key == null ? "" : key.toString());
		}
	}
	
}
