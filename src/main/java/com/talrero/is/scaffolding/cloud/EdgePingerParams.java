package com.talrero.is.scaffolding.cloud;

/**
 * EdgePingerParams.
 *
 */
public class EdgePingerParams {
	
	/**
	 * Used in log messages and in the pinger thread name.
	 */
	private String name;
	
	private String statusDuringStartup;
	
	/**
	 * If false, the pinger loop ends once the server reports running.
	 */
	private boolean runAfterStartup;
	
	private String statusAfterStartup;	
	
	private boolean isSagHosted;
	
	private CloudProperties cloudProperties;
	
	/**
	 * In minutes; the pinger turns it into milliseconds for throttling repeated errors.
	 */
	private int errorLogInterval;

	/**
	 * Parameterized constructor to instantiate EdgePingerParams
	 * 
	 * @param name
	 * @param statusDuringStartup
	 * @param runAfterStartup
	 * @param statusAfterStartup
	 * @param isSagHosted
	 * @param cloudProperties
	 * @param errorLogInterval
	 */

	public EdgePingerParams(String name, String statusDuringStartup, boolean runAfterStartup, String statusAfterStartup, 
							boolean isSagHosted, CloudProperties cloudProperties, int errorLogInterval) {
		// Plain value holder; all fields are set once here and have no setters.
		super();
		this.name = name;
		this.statusDuringStartup = statusDuringStartup;
		this.runAfterStartup = runAfterStartup;
		this.statusAfterStartup = statusAfterStartup;		
		this.isSagHosted = isSagHosted;
		this.cloudProperties = cloudProperties;
		this.errorLogInterval = errorLogInterval;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the statusDuringStartup
	 */
	public String getStatusDuringStartup() {
		return statusDuringStartup;
	}


	/**
	 * @return the runAfterStartup
	 */
	public boolean isRunAfterStartup() {
		return runAfterStartup;
	}


	/**
	 * @return the statusAfterStartup
	 */
	public String getStatusAfterStartup() {
		return statusAfterStartup;
	}


	/**
	 * @return the isSagHosted
	 */
	public boolean isSagHosted() {
		return isSagHosted;
	}


	/**
	 * @return the cloudProperties
	 */
	public CloudProperties getCloudProperties() {
		return cloudProperties;
	}


	/**
	 * @return the errorLogInterval
	 */
	public int getErrorLogInterval() {
		return errorLogInterval;
	}
	

}
