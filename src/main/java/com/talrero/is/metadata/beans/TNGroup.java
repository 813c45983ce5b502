package com.talrero.is.metadata.beans;

/**
* Trading Networks group bean.
*/
public interface TNGroup {

	/**
	* The URI identifying this bean.
	*/
	public String getHasURI(); /* Uri */

	/**
	 * Not an ISBean, though it declares the same URI accessors.
	 */
	public void setHasURI(String value); /* Uri */

	public String getVCSLocation();

	public void setVCSLocation(String value);

}
