/*
 * Combines schema, modifiable, digest, namespace and origin properties, and adds a collection of
 * element strings.
 */
package com.talrero.is.metadata.beans;

import java.util.Collection;

/**
* Integration Server type definition bean.
*/
public interface IS_Type_Definition extends XMLSchema, IsModifiable, ISNSBean, HasNSName, HasOriginURI {
	public Collection<String> getIs_element();

	public void setIs_element(Collection<String> value);

}
