package com.talrero.is.metadata.beans;

/**
* Beans that carry a modifiable flag.
*/
public interface IsModifiable {

	/**
	 * Boxed Boolean, so the flag can also be left unset as null.
	 */
	public Boolean getModifiable();

	public void setModifiable(Boolean value);

}
