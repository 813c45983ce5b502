/*
 * Base class for turning a service's output pipeline into the HTTP response of an OpenAPI
 * operation. Subclasses build the body data. addResponseHeaders copies only the headers that the
 * operation's header record declares onto the response.
 */
package com.talrero.is.rest.openapi;

import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IDataCursor;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.util.Values;

/**
 * Builds the HTTP response of an OpenAPI operation from the service's output pipeline.
 */
public abstract class APIResponse {

	/** The response body data for the response the operation declares. */
	protected abstract IData buildResponse(ProtocolState state, Values pipeline, Response response, NSField serviceOutput)
			throws ServiceException;

	/**
	 * Sets a response header for each field of the header record that the pipeline's headers
	 * hold; array values are joined with commas.
	 */
	protected void addResponseHeaders(ProtocolState state, NSRecord headerRecord, Values headers, Response response)
			throws ServiceException {
		IDataCursor c = headers.getCursor();
		while (c.next()) {
			// Pipeline headers that the record does not name are skipped.
			if (headerRecord.getFieldByName(c.getKey()) == null) {
				continue;
			}
			Object v = c.getValue();
			// Example: an array of "a" and 1 gives "a,1". Any other value goes through
			// String.valueOf, so a null value is written as "null".
			String value = v instanceof Object[] ? String.join(",", java.util.Arrays.stream((Object[]) v)
					.map(String::valueOf).toArray(String[]::new)) : String.valueOf(v);
			state.setResponseFieldValue(c.getKey(), value);
		}
		c.destroy();
	}
}
