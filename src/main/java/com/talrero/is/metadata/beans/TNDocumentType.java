package com.talrero.is.metadata.beans;

/**
* Trading Networks document type bean.
*/
public interface TNDocumentType extends ISBean {

	/**
	* The URI identifying this bean.
	*/
	@Override
	public String getHasURI(); /* Uri */

	@Override
	public void setHasURI(String value); /* Uri */

	/**
	 * A separate ID from the URI identifying the bean.
	 */
	public String /* Literal */ getUniqueID();

	public void setUniqueID(String value);

	public String getVCSLocation();

	public void setVCSLocation(String value);

}
