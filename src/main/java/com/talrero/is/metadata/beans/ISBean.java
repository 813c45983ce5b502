package com.talrero.is.metadata.beans;

/**
* Common properties of IS beans.
*/
public interface ISBean {

	/**
	* The URI identifying this bean.
	*/
	public String getHasURI(); /* Uri */

	/**
	 * Every IS bean is identified by this URI.
	 */
	public void setHasURI(String value); /* Uri */

}
