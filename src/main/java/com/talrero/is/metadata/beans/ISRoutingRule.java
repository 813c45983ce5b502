/*
 * Redeclares the digest, URI and namespace name accessors it inherits from ISNSBean and HasNSName,
 * and adds no new members.
 */
package com.talrero.is.metadata.beans;

/**
* Routing rule bean.
*/
public interface ISRoutingRule extends ISNSBean, HasNSName {
	@Override
	public String getDigest();

	@Override
	public void setDigest(String value);

	@Override
	public String getHasURI();

	@Override
	public void setHasURI(String value);

	@Override
	public String getNSName();

	@Override
	public void setNSName(String value);

}
