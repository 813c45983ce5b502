package com.talrero.is.metadata.beans;

/**
 * IS beans that carry a digest.
 */
public interface ISNSBean extends ISBean, HasProduct {

	/**
	 * Adds the digest to the URI from ISBean.
	 */
	public String /* Literal */ getDigest();

	public void setDigest(String value);

}
