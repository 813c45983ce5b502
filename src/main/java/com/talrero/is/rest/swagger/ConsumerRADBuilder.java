/*
 * Builds or refreshes the REST consumer descriptor node from the parsed Swagger document.
 * generateRAD creates a fresh descriptor and stores it through the server's makeNode service.
 * refreshSelf first copies the existing node into backupFolder, then updates it in place through
 * putNode. Both fill the same parts in the same order: common info, definitions, security, tags,
 * operations, and generated doc types and services. Both also add a lock flag and the original
 * Swagger text to the stored data. setOperations groups REST operations by path, limited to the
 * selected methods when there is a selection.
 */
package com.talrero.is.rest.swagger;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.net.HTTPMethod;
import com.wm.util.JournalLogger;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConsumerRADBuilder extends RADBuilder {

	public ConsumerRADBuilder(ConsumerData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void generateRAD() throws SwaggerBuilderException {

		// Describes the node to create: its name in the folder, its package, its node type and its
		// consumer subtype.
		IData inputNodeData = IDataFactory.create();
		IDataCursor inputNodeCursor = inputNodeData.getCursor();
		inputNodeCursor.insertAfter("node_nsName", NSName.create(restData.getFolder(), restData.getRADName()));
		inputNodeCursor.insertAfter("node_pkg",  restData.getPkg().getName());
		inputNodeCursor.insertAfter("node_type", NSRESTDescriptor.TYPE);
		inputNodeCursor.insertAfter("node_subtype", "consumerDescriptor");
		inputNodeCursor.destroy();

        NSRESTConsumerDescriptor restDescriptor = NSRESTConsumerDescriptor
                .create(restData.getNamespace(), inputNodeData);

		setCommonInfo(restDescriptor);

		restDescriptor.setRESTDefinitions(getSwaggerDefinitions(true));
		setSecurityInfo(restDescriptor);
		restDescriptor.setRestTags(getSwaggerTags());
		setOperations(restDescriptor);
		restDescriptor.setGeneratedDoctypes(restData.getDoctypes());
		restDescriptor.setGeneratedServices(restData.getServices());
		
		// These two keys go into the serialized data passed to the service, not onto the
		// descriptor object.
		IData restDescriptorIData = restDescriptor.getAsData();
		IDataUtil.put(restDescriptorIData.getCursor(), "LOCK_REQUIRED", "false");
		IDataUtil.put(restDescriptorIData.getCursor(), "swaggerContent", ((ConsumerData) restData).getSwaggerContent());
		
		// A failed makeNode is only logged, so generateRAD still returns normally.
		try {
			Service.doInvoke(NSName.create("wm.server.ns:makeNode"), restDescriptorIData);
			JournalLogger.logInfo(7, 166, restDescriptor.getNSName());
		} catch (Exception e) {
			JournalLogger.logError(1, 166, restDescriptor.getNodeTypeObj().toString(), restDescriptor.getNSName().getFullName());
		}

	}

	@Override
	protected void refreshSelf() throws SwaggerBuilderException {
		try {
			// The backup is made before anything is changed, so the previous node survives a
			// failed update.
			copyNode(restData.getFolder()+":"+restData.getRADName(),backupFolder+":"+restData.getRADName());


			// Expects the node at that name to be a consumer descriptor.
			NSRESTConsumerDescriptor restDescriptor = (NSRESTConsumerDescriptor) restData.getNamespace()
					.getNode(NSName.create(restData.getFolder(),restData.getRADName()));


			setCommonInfo(restDescriptor);

			restDescriptor.setRESTDefinitions(getSwaggerDefinitions(true));
			setSecurityInfo(restDescriptor);
			restDescriptor.setRestTags(getSwaggerTags());
			setOperations(restDescriptor);
			restDescriptor.setGeneratedDoctypes(restData.getDoctypes());
			restDescriptor.setGeneratedServices(restData.getServices());
			
			
			IData restDescriptorIData = restDescriptor.getAsData();
			IDataUtil.put(restDescriptorIData.getCursor(), "LOCK_REQUIRED", "false");
			IDataUtil.put(restDescriptorIData.getCursor(), "swaggerContent", ((ConsumerData) restData).getSwaggerContent());
			
			try {
				Service.doInvoke(NSName.create("wm.server.ns:putNode"), restDescriptorIData);
				JournalLogger.logInfo(7, 166, restDescriptor.getNSName());
			} catch (Exception e) {
				JournalLogger.logError(1, 166, restDescriptor.getNodeTypeObj().toString(), restDescriptor.getNSName().getFullName());
				// Keeps the service's message when there is one; otherwise the whole exception is
				// wrapped.
				if(e.getMessage() != null ) {
					throw new SwaggerBuilderException(e.getMessage());
				} else {
					throw new SwaggerBuilderException(e);
				}
			}


		} catch (SwaggerBuilderException e) {
			restData.setFailureLevel(4);
			throw e;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected String getBasePath(String serviceUrl) {
		// For a consumer, the service URL is used unchanged as the base path.
		return serviceUrl;
	}

	@SuppressWarnings("deprecation")
	private void setOperations(NSRESTConsumerDescriptor restDescriptor) throws SwaggerBuilderException {
		Map<String, Collection<RESTOperation>> pathOperations = new LinkedHashMap<>();
    	
		// With a selection, the descriptor stores it, and each selected path that exists in the
		// Swagger document gets only its selected methods. Unknown paths are skipped here.
		if(((ConsumerData) restData).getSelectedOperations() != null && !((ConsumerData) restData).getSelectedOperations().isEmpty()) {
			
			restDescriptor.setSelectedOperations(((ConsumerData) restData).getSelectedOperations());
			
			for(Map.Entry<String, Collection<HTTPMethod>> entry : ((ConsumerData) restData).getSelectedOperations().entrySet()) {
			    String pathStr = entry.getKey();
			    Path swaggerPath = ((ConsumerData) restData).getSwagger().getPath(pathStr);
			    if(swaggerPath != null) {
			        Map<HttpMethod, Operation> opMap = swaggerPath.getOperationMap();
			        Collection<RESTOperation> restOperations = new ArrayList<RESTOperation>();
			        for(Map.Entry<HttpMethod, Operation> opEntry : opMap.entrySet()) {
			         HttpMethod httpMethod = opEntry.getKey();
			         if(entry.getValue().contains(HTTPMethod.valueOf(httpMethod.name()))) {
			          Operation op = opEntry.getValue();
			         
			          // The identifier joins path and method, for example "/pets_GET", and is used
			          // to find the service generated for that operation.
			          String opIdentifier = pathStr + "_" + httpMethod.name();
			          NSName serviceName = restData.getService(opIdentifier);
			          
			          RESTOperation restOperation = getRestOperation(httpMethod, op, serviceName);
			          restOperations.add(restOperation);
			         }
			        }
			        
			        pathOperations.put(pathStr, restOperations);
			    }
			   }
		} else {
			// Without a selection, every path and operation is included, and a selection listing
			// all of them is built so the stored selection matches what was generated.
			Map<String, Collection<HTTPMethod>> selectedOperations =  new LinkedHashMap<String, Collection<HTTPMethod>>();
	        for(Map.Entry<String, Path> pathEntry : ((ConsumerData) restData).getSwagger().getPaths().entrySet()) {
	         String pathStr = pathEntry.getKey();
	         Map<HttpMethod, Operation> opMap = pathEntry.getValue().getOperationMap();
	         Collection<RESTOperation> restOperations = new ArrayList<RESTOperation>();
	         Collection<HTTPMethod> httpMethods = new ArrayList<HTTPMethod>();
	         for(Map.Entry<HttpMethod, Operation> opEntry : opMap.entrySet()) {
	          HttpMethod httpMethod = opEntry.getKey();
	          Operation op = opEntry.getValue();
	         
	          String opIdentifier = pathStr + "_" + httpMethod.name();
	          NSName serviceName = restData.getService(opIdentifier);
	          
	          RESTOperation restOperation = getRestOperation(httpMethod, op, serviceName);
	          restOperations.add(restOperation);
	          httpMethods.add(HTTPMethod.valueOf(httpMethod.name()));
	         }	         
	         selectedOperations.put(pathStr, httpMethods);
	         pathOperations.put(pathStr, restOperations);
	        }
	        restDescriptor.setSelectedOperations(selectedOperations);
		}
		
		
        restDescriptor.setPathOperations(pathOperations);
    	
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void setHostDetails(RESTGeneralInfo generalInfo) {
    	// The host comes from the Swagger document's host field.
    	generalInfo.setHostName(((ConsumerData)restData).getSwagger().getHost());
	}

}
