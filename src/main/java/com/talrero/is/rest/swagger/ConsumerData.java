/*
 * Carries the consumer-specific inputs: the chosen HTTP methods per path, and the raw Swagger text
 * that is later stored with the descriptor. The builder hands its own instance to the base builder
 * through setData before calling super.build(). The base then fills that same object, which is
 * what build returns.
 */
package com.talrero.is.rest.swagger;

import com.wm.lang.ns.Namespace;
import com.wm.net.HTTPMethod;

import java.util.Collection;
import java.util.Map;

public class ConsumerData extends SwaggerData {

	/**
	 * Path to the methods chosen for it; null or empty means no selection.
	 */
	private Map<String, Collection<HTTPMethod>> selectedOperations;
	private String swaggerContent;

	public Map<String, Collection<HTTPMethod>> getSelectedOperations() {
		return selectedOperations;
	}

	public void setSelectedOperations(
			Map<String, Collection<HTTPMethod>> selectedOperations) {
		this.selectedOperations = selectedOperations;
	}

	public String getSwaggerContent() {
		return swaggerContent;
	}

	public void setSwaggerContent(String swaggerContent) {
		this.swaggerContent = swaggerContent;
	}

	public static class ConsumerDataBuilder extends SwaggerDataBuilder {
		
		ConsumerData data = new ConsumerData();
		
		public ConsumerDataBuilder(Namespace nodeNamespace) {
	        super(nodeNamespace);
	        
	    }

		@Override
	    public ConsumerData build() {
	        super.setData(data);
	        super.build();
	        return data;
	    }		
	}
	
}
