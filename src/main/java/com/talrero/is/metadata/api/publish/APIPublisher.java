/*
 * Contract for publishing one API bean, or a descriptor identified by name and API identifier.
 */
package com.talrero.is.metadata.api.publish;

import com.talrero.is.metadata.api.beans.APIBean;

public interface APIPublisher {

	boolean publish(APIBean apiBean);

	boolean publish(String descriptorName, String apiIdentifier);

}
