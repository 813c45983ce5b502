package com.wm.app.b2b.server.streamprocessing.util;

import com.talrero.is.rest.swagger.NSServiceFactory;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.admin.EventSource;
import com.wm.app.b2b.server.streamprocessing.serialization.Coder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.streamprocessing.serialization.CoderConfig.CoderType;
import com.wm.streamprocessing.windowing.WindowConfig.WindowType;

/**
 * Utility class to provide convenience functions for IS services of streaming triggers
 */
public class ServiceUtil {
	
	/**
	 * Create or update the IS service representing the given Trigger created using the 
	 * standard (non-FG) wizard. Creation and updates are based on the parameters of the
	 * Trigger and the name of the locally defined document to be created in IS.
	 * @param serviceName Namespace name of the service
	 * @param packageName String name of the IS package for the service
	 * @param connectionAliasName String name of the connection alias defined for use with this trigger
	 * @param eventSourceName String name of the event source defined for use with this trigger
	 * @param labelName String name of the data label (stream alias) used with this trigger
	 * @param collectDocumentName String local name of the document to hold the resulting output
     * @throws StreamingSubsystemException
	 */
	public static void setForStandardTransform(NSName serviceName, String packageName,  
			String connectionAliasName, String eventSourceName, String labelName, String collectDocumentName) 
	        throws StreamingSubsystemException {
		
		// Transform services carry the raw stream data only, no calculations, and are the only
		// callers that can add an output document.
		setForStandard(serviceName, "streamingTransform", packageName, connectionAliasName, eventSourceName, 
				labelName, false, false, true, false, collectDocumentName, null);
	}

	/**
	 * Create or update the IS service representing the given Trigger created using the 
	 * standard (non-FG) wizard. Creation and updates are based on the parameters of the
	 * Trigger. This version is appropriate for Collect type triggers.
	 * @param serviceName Namespace name of the service
     * @param packageName String name of the IS package for the service
     * @param connectionAliasName String name of the connection alias defined for use with this trigger
     * @param eventSourceName String name of the event source defined for use with this trigger
     * @param labelName String name of the data label (stream alias) used with this trigger
     * @param isGroup True if grouping is defined on this trigger
     * @param isInputAnArray True if the stream input is a document list
     * @param windowType WindowType of the trigger's window
     * @throws StreamingSubsystemException
	 */
	public static void setForStandardCollect(NSName serviceName, String packageName, 
			String connectionAliasName, String eventSourceName, String labelName, boolean isGroup, boolean isInputAnArray, 
			WindowType windowType) throws StreamingSubsystemException {
		
		// Collect services carry the stream data and never the calculation list.
		setForStandard(serviceName, "streamingService", packageName, 
				connectionAliasName, eventSourceName, labelName, isGroup, isInputAnArray, true, false, null, windowType);
	}

	/**
	 * Create or update the IS service representing the given Trigger created using a
	 * custom (FG) wizard. Creation and updates are based on the parameters of the
	 * Trigger. This version is appropriate for Collect type triggers.
     * @param serviceName Namespace name of the service
     * @param packageName String name of the IS package for the service
     * @param labelName String name of the data label (stream alias) used with this trigger
     * @param isGroup True if grouping is defined on this trigger
     * @param windowType WindowType of the trigger's window
     * @throws StreamingSubsystemException
	 */
	public static void setForCustomCollect(NSName serviceName, String packageName,
			String labelName, boolean isGroup, WindowType windowType) throws StreamingSubsystemException {

		setForCustom(serviceName, "streamingService", packageName, labelName, isGroup, windowType);
	}

	/**
	 * Create or update the IS service representing the given Trigger created using the 
	 * standard (non-FG) wizard. Creation and updates are based on the parameters of the
	 * Trigger. This version is appropriate for Calculate type triggers.
     * @param serviceName Namespace name of the service
     * @param packageName String name of the IS package for the service
     * @param connectionAliasName String name of the connection alias defined for use with this trigger
     * @param eventSourceName String name of the event source defined for use with this trigger
     * @param labelName String name of the data label (stream alias) used with this trigger
     * @param isGroup True if grouping is defined on this trigger
     * @param windowType WindowType of the trigger's window
     * @throws StreamingSubsystemException
	 */
	public static void setForStandardCalculate(NSName serviceName, String packageName, 
			String connectionAliasName, String eventSourceName, String labelName, boolean isGroup, 
			WindowType windowType) throws StreamingSubsystemException {
		
		// Calculate services always take a list and carry only the calculation record. The stream
		// data record is not built for them.
		setForStandard(serviceName, "streamingService", packageName, 
				connectionAliasName, eventSourceName, labelName, isGroup, true, false, true, null, windowType);
	}

	
	/**
	 * Rename the service in IS
	 * @param sourceServiceName NSName current name of a StreamingTrigger service
     * @param packageName String name of the package for the Trigger service
     * @param targetServiceName NSName new name for the service
	 */
	public static void renameService(NSName sourceServiceName, String packageName, 
			NSName targetServiceName) throws StreamingSubsystemException {
		
		if (sourceServiceName == null) {
			throw new IllegalArgumentException(
				"Cannot rename trigger service: Missing required input - serviceName");
		}
		// Names under the system prefixes are refused, so this can never move a service into or
		// out of those trees.
		if (sourceServiceName.getInterfaceName().toString().startsWith("wm.") ||
				sourceServiceName.getInterfaceName().toString().startsWith("pub.")) {
			throw new IllegalArgumentException(
				"Cannot rename trigger service: Source service name cannot start with 'wm.' or 'pub.'");
		}
		if (targetServiceName == null) {
			throw new IllegalArgumentException(
				"Cannot rename trigger service: Missing required input - targetServiceName");
		}
		if (targetServiceName.getInterfaceName().toString().startsWith("wm.") ||
				targetServiceName.getInterfaceName().toString().startsWith("pub.")) {
			throw new IllegalArgumentException(
				"Cannot rename trigger service: Target service name cannot start with 'wm.' or 'pub.'");
		}
		if (packageName == null || packageName.length() < 1) {
			throw new IllegalArgumentException(
    		    "Cannot rename trigger service: Missing required input - packageName");
		}

        // This does nothing, and throws nothing, when the source node is missing or is not a
        // service.
        NSNode sourceNode = Namespace.current().getNode(sourceServiceName);
        if (sourceNode != null && sourceNode.getNodeTypeObj().equals(NSService.TYPE)) {
            IData svcData = IDataFactory.create();
            IDataCursor ic = svcData.getCursor();
            IDataUtil.put(ic, "source", sourceServiceName.getFullName());
            IDataUtil.put(ic, "target", targetServiceName.getFullName());
            IDataUtil.put(ic, "targetpkg", packageName);

            // Target folders must exist in the target package before moveNode runs, so they are
            // created first.
            createNestedFolders(targetServiceName.getFullName(), packageName);

            try {
                Service.doInvoke(NSName.create("wm.server.ns:moveNode"), svcData);
            } catch (Exception e) {
                throw new StreamingSubsystemException(e);
            }
        }
	}
	
	
	/**
	 * Create or update the IS service representing the given Trigger created using the
     * standard (non-FG) wizard. Creation and updates are based on the parameters of the
     * Trigger
	 * @param serviceName
	 * @param svcSubType
	 * @param packageName
	 * @param labelName
	 * @param connectionAliasName
	 * @param eventSourceName
     * @param isGroup
	 * @param isInputAnArray
     * @param includeStreamData
     * @param includeStreamCalculations
     * @param collectDocumentName
     * @param windowType
	 * @throws StreamingSubsystemException
	 */
	private static void setForStandard(NSName serviceName, String svcSubType,
			String packageName, String connectionAliasName, String eventSourceName, 
			String labelName, boolean isGroup, boolean isInputAnArray, boolean includeStreamData, 
			boolean includeStreamCalculations, String collectDocumentName, WindowType windowType)
            throws StreamingSubsystemException {
		
		// Stays null when the alias or the event source is missing, or when the lookup fails. The
		// key and value fields then fall back to untyped objects.
		EventSource source = null;

		if (serviceName == null) {
			throw new IllegalArgumentException(
					"Cannot create or update trigger service: Missing required input - serviceName");
		}
		if (serviceName.getInterfaceName().toString().startsWith("wm.") ||
				serviceName.getInterfaceName().toString().startsWith("pub.")) {
			throw new IllegalArgumentException(
					"Cannot create or update trigger service: Service name cannot start with 'wm.' or 'pub.'");
		}
		if (packageName == null || packageName.length() < 1) {
    		throw new IllegalArgumentException(
    			"Cannot create or update trigger service: Missing required input - packageName");
		}
		if (labelName == null || labelName.length() < 1) {
    		throw new IllegalArgumentException(
    			"Cannot create or update trigger service: Missing required input - labelName");
		}

		if (connectionAliasName != null && eventSourceName != null) {
			try {
				// A failed lookup is logged and not rethrown, so the service is still generated
				// with generic key and value fields.
				source = StreamingSubsystem.getInstance().getRuntimeConfiguration().
						getSubjectFromAlias(connectionAliasName, eventSourceName);
		    } catch (Exception e) {
		    	Server.logError(e);
		    }
		}

        // Top-level input document. The stream record, or a group wrapping it, is added first, and
        // window data is added after it.
        NSRecord inputRecord = new NSRecord(null, "input", 0);

        NSRecord streamRecord = null;
        // The stream record is named after the label. It is a list when isInputAnArray is set, and
        // holds a header plus key and value fields.
        if (includeStreamData) {
		    // Stream data
		    streamRecord = new NSRecord(null, labelName, isInputAnArray ? 1 : 0);

            // Create header object
            NSRecord headerRecord = new NSRecord(null, "header", 0);
            addObject(headerRecord, "timestamp", true, 7);
            addObject(headerRecord, "eventId", true, 0);
            addNode(streamRecord, headerRecord, true);

            // Key and value field types follow the event source's coders.
            addNodeData(streamRecord, source == null ? null : source.getKeyCoder(), "key");
            addNodeData(streamRecord, source == null ? null : source.getValueCoder(), "value");
        }
        
		// When set, this replaces any stream record built above, so calculations and raw data are
		// never both in the signature.
		if (includeStreamCalculations) {
            // Statistic Calculation data
    		streamRecord = new NSRecord(null, labelName + "_calculations", 1);

            addString(streamRecord, "element", true);
            addString(streamRecord, "average", true);
            addString(streamRecord, "count", true);
            addString(streamRecord, "max", true);
            addString(streamRecord, "min", true);
            addString(streamRecord, "sum", true);
            addObject(streamRecord, "first", true, 0);
            addObject(streamRecord, "last", true, 0);
		}

		// With grouping, the input becomes labelName_group[], where each entry holds groupName and
		// the stream record. For label "orders" that is orders_group/groupName and
		// orders_group/orders.
		if (isGroup) {
			NSRecord groupRecord = new NSRecord(null, labelName + "_group", 1);
			addString(groupRecord, "groupName", false);
			addNode(groupRecord, streamRecord, false);
			addNode(inputRecord, groupRecord, false);
		} else {
			addNode(inputRecord, streamRecord, false);
		}

		// Only time-based windows expose their begin and end bounds to the service.
		if (windowType != null && windowType.equals(WindowType.TIME_BASED)) {
			NSRecord windowRecord = new NSRecord(null, "windowData", 0);
			addObject(windowRecord, "begin", false, 7);
			addObject(windowRecord, "end", false, 7);
			addNode(inputRecord, windowRecord, false);
		}

		NSRecord outputRecord = null;
		NSRecord topRecord = null;
		
		// The output document is skipped when its name is empty, is "/", or is the label itself or
		// a path under it.
		if (collectDocumentName != null && collectDocumentName.length() > 0 &&
				!collectDocumentName.equals("/") && !collectDocumentName.equals(labelName) 
				&& !collectDocumentName.startsWith(labelName + "/")) {
			// For example, "/a/b/c" loses its leading slash and becomes output/a/b/c, with each
			// level a single document.
			if (collectDocumentName.contains("/")) {
				if (collectDocumentName.startsWith("/")) {
					collectDocumentName = collectDocumentName.substring(1);
				}
				// Nested IS document name, create each of the nested levels
				String [] listOfDocuments = collectDocumentName.split("/");
				String docName = listOfDocuments[0];
				// A leading empty segment leaves topRecord null, so no output is built. Later
				// empty segments, as in "a//b", are skipped and give a/b.
				if (docName != null && docName.length() > 0) {
					topRecord = new NSRecord(null, docName, 0);
					
					if (listOfDocuments.length > 1) {
						NSRecord lastRecord = topRecord;
						for (int i = 1; i < listOfDocuments.length; i++) {
							String nextDocName = listOfDocuments[i];
							if (nextDocName != null && nextDocName.length() > 0) {
								NSRecord nextRecord = new NSRecord(null, nextDocName, 0);
								
								addNode(lastRecord, nextRecord, false);
								
								lastRecord = nextRecord;
							}
						}
					}
				}
			} else {
				// Simple collect document name, not nested
				topRecord = new NSRecord(null, collectDocumentName, 0);
			}

			if (topRecord != null) {
				outputRecord = new NSRecord(null, "output", 0);

				addNode(outputRecord, topRecord, false);
			}
		}
			
		// A null output lets updateOrCreateService keep the existing output or use a default one.
		updateOrCreateService(serviceName, svcSubType, packageName, inputRecord, outputRecord);
	}

    /**
     * Creates or updates an IS service definition for custom wizards
     * @param serviceName
     * @param svcSubType
     * @param packageName
     * @param labelName
     * @param isGroup
     * @param windowType
     */
    private static void setForCustom(NSName serviceName, String svcSubType,
            String packageName, String labelName, boolean isGroup, WindowType windowType)
            throws StreamingSubsystemException {

        if (serviceName == null) {
            throw new IllegalArgumentException(
                "Cannot create or update trigger service: Missing required input - serviceName");
        }
        if (serviceName.getInterfaceName().toString().startsWith("wm.") ||
                serviceName.getInterfaceName().toString().startsWith("pub.")) {
            throw new IllegalArgumentException(
                "Cannot create or update trigger service: Service name cannot start with 'wm.' or 'pub.'");
        }
        if (packageName == null || packageName.length() < 1) {
            throw new IllegalArgumentException(
                "Cannot create or update trigger service: Missing required input - packageName");
        }
        if (labelName == null || labelName.length() < 1) {
            throw new IllegalArgumentException(
                "Cannot create or update trigger service: Missing required input - labelName");
        }

        // Stays null unless the existing input can be reused as is.
        NSRecord inputRecord = null;

        // If the current input's first field already names this label, or its group form, that
        // input is kept so manual edits made to the custom definition survive.
        NSService service = Namespace.getService(serviceName);
        if (service != null) {
            NSSignature currentSig = service.getSignature();
            if (currentSig != null) {
                NSRecord currentInput = currentSig.getInput();
                if (currentInput != null) {
                    NSField currentFirstField = currentInput.getField(0);
                    if (currentFirstField != null) {
                        String newFirstFieldName = isGroup ? labelName + "_group" : labelName;
                        if (currentFirstField.getName().equals(newFirstFieldName)) {
                            // Already points to the same stream alias, use current document
                            inputRecord = currentInput;
                        }
                    }
                }
            }
        }

        // Custom services always take the stream as a list, with no header, key or value fields
        // generated.
        if (inputRecord == null) {
            // Unable to determine that we already have a valid definition, create the top node
            inputRecord = new NSRecord(null, "input", 0);


            // Stream data
            NSRecord streamRecord = new NSRecord(null, labelName, 1);

            if (isGroup) {
                NSRecord groupRecord = new NSRecord(null, labelName + "_group", 1);
                addString(groupRecord, "groupName", false);
                addNode(groupRecord, streamRecord, false);
                addNode(inputRecord, groupRecord, false);
            } else {
                addNode(inputRecord, streamRecord, false);
            }
        }

        // This also runs on a reused input record, so window data is added to the existing
        // definition only when it is not already there.
        if (inputRecord.getFieldByName("windowData") == null
                && windowType != null && windowType.equals(WindowType.TIME_BASED)) {
            NSRecord windowRecord = new NSRecord(null, "windowData", 0);
            addObject(windowRecord, "begin", false, 7);
            addObject(windowRecord, "end", false, 7);
            addNode(inputRecord, windowRecord, false);
        }

        // Output is never generated here. The current output is kept on update.
        updateOrCreateService(serviceName, svcSubType, packageName, inputRecord, null);
    }
	
	/**
	 * Utility method to generate all needed folders in the namespace for this local serviceName
	 * @param serviceName String
	 * @param packageName String the FQ name of the package
	 * @throws StreamingSubsystemException
	 */
	private static void createNestedFolders(String serviceName, String packageName) 
	        throws StreamingSubsystemException {
		
		// The name must contain ':'. Otherwise indexOf returns -1 and substring throws. The folder
		// part is everything before the first colon.
		String folderName = serviceName.substring(0, serviceName.indexOf(":"));
    	String [] folders = folderName.split("\\.");
    	StringBuilder folderBuilder = new StringBuilder();
    	// Each prefix is created in order, parents first. For example, "a.b.c:svc" creates a, then
    	// a.b, then a.b.c.
    	for (String folder : folders) {
    		if (folderBuilder.length() != 0) {
        		folderBuilder.append('.');
    		}
    		folderBuilder.append(folder);
    		createFolder(folderBuilder.toString(), packageName);
    	}
	}
	
	/**
	 * Utility method to generate a folder in the namespace
	 * @param folder String the name of the folder to be generated
	 * @param packageName String the FQ name of the package
	 * @throws StreamingSubsystemException
	 */
	private static void createFolder(String folder, String packageName) throws StreamingSubsystemException {
        Interface folderNode = (Interface) Namespace.current().getNode(NSName.create(folder));
        com.wm.app.b2b.server.Package pkgNode = (com.wm.app.b2b.server.Package) Namespace.current()
                .getPackage(packageName);

        // A folder is created when it is missing, and also when it exists but this package's store
        // has no description for it.
        if (folderNode == null || !pkgNode.getStore().descriptionExists(folderNode.getNSName())) {
            try {
   	        	Interface ifc = new Interface(NSName.create(folder));
   		    	ifc.setPackage(pkgNode);
   		        Service.doInvoke((NSName) NSName.create("wm.server.ns:makeNode"), (IData) ifc.getAsData());
       	    } catch (Exception e) {
        		throw new StreamingSubsystemException(e);
			}
		}
	}

	/**
	 * Update the service or create if it does not already exist in the namespace
	 * @param serviceName NSName
	 * @param svcSubType String
	 * @param packageName String
	 * @param inputRecord NSRecord
	 * @param outputRecord NSRecord
	 * @throws StreamingSubsystemException
	 */
	private static void updateOrCreateService(NSName serviceName, String svcSubType, 
			String packageName, NSRecord inputRecord, NSRecord outputRecord) throws StreamingSubsystemException {

		NSService service = Namespace.getService(serviceName);
		// An existing node of any other service type is refused rather than overwritten.
		if (service != null && 
				!"flow".equals(service.getServiceType().getType()) && 
				!"java".equals(service.getServiceType().getType())) {
			throw new IllegalArgumentException(
				"Cannot create or update trigger service: IS asset " 
				+ service.getNSName().getFullName() 
				+ " already exists with an incorrect type");
		} else if (service == null) {
			// New service: the signature, the flow type with the given subtype, and the folders
			// are all set up before the node is made.
			NSServiceFactory serviceBuilderFactory = NSServiceFactory.getInstance();
			service = (NSService) serviceBuilderFactory.createFromNodeDef(
					new com.wm.app.b2b.server.Package(packageName), serviceName, null);
		
			if (outputRecord == null) {
	            // Default output when none is supplied. It is empty and is named "input" as
	            // written.
	            outputRecord = new NSRecord(null, "input", 0);
			}
		    NSSignature sig = new NSSignature(inputRecord, outputRecord);
		    service.setSignature(sig);
		    
		    service.setServiceType(NSServiceType.create("flow", svcSubType));
		    
	        IData svcData = service.getAsData();
			
		    createNestedFolders(serviceName.getFullName(), packageName);
		    
	        try {
		        // In this server mode the node is registered locally and then saved with putNode,
		        // instead of being made through makeNode.
		        if (Server.inILive()) {
					Namespace.current().makeNode(service);
					Service.doInvoke(NSName.create("wm.server.ns:putNode"), (IData) service.getAsData());
		        } else {
		            Service.doInvoke(NSName.create("wm.server.ns:makeNode"), svcData);
				}
		    } catch (Exception e) {
		    	throw new StreamingSubsystemException(e);
		    }
		} else {
		    // Existing service: the input is always replaced, and the output is handled by the
		    // branches below.
		    NSSignature currentSig = service.getSignature();
		
		    // Without a new output, the current output is kept, or an empty default is used if
		    // there is no signature.
		    if (outputRecord == null) {
		    	if (currentSig != null) {
			        outputRecord = currentSig.getOutput();		    		
		    	} else {
		            outputRecord = new NSRecord(null, "input", 0);		    		
		    	}
		    } else if (currentSig != null && currentSig.getOutput() instanceof NSRecordRef) {
		        outputRecord = currentSig.getOutput();
		    }
		    
		    NSSignature sig = new NSSignature(inputRecord, outputRecord);
		    service.setSignature(sig);
	        IData svcData = service.getAsData();
	        
	        try {
	            // putNode overwrites the stored definition with the new signature. The service
	            // type is left as it was.
	            Service.doInvoke(NSName.create("wm.server.ns:putNode"), svcData);
	        } catch (Exception e) {
	        	throw new StreamingSubsystemException(e);
	        }
		}
	}

	
	/**
	 * Create a field in the provided record for the provided coder object
	 * @param streamRecord NSRecord
	 * @param coder Coder<?>
	 * @param fieldName String
	 */
	private static void addNodeData(NSRecord streamRecord, Coder<?> coder, String fieldName) {
		CoderType coderType;
		// A null coder is treated as RAW, so the coder is dereferenced below only when it is
		// non-null.
		if (coder != null) {
			coderType = coder.getCoderType();
		} else {
			coderType = CoderType.RAW;
		}
		
		if (coderType == null || coderType.equals(CoderType.RAW)) {
			addObject(streamRecord, fieldName, false, 0);
		} else if (coderType.equals(CoderType.STRING) || coder.isDecodeAsString()) {
			addString(streamRecord, fieldName, false);
		} else if (coderType.equals(CoderType.DOUBLE)) {
			addObject(streamRecord, fieldName, false, 4);
		} else if (coderType.equals(CoderType.FLOAT)) {
			addObject(streamRecord, fieldName, false, 5);
		} else if (coderType.equals(CoderType.INTEGER)) {
			addObject(streamRecord, fieldName, false, 6);
		} else if (coderType.equals(CoderType.LONG)) {
			addObject(streamRecord, fieldName, false, 7);
		} else if (coderType.equals(CoderType.JSON) || coderType.equals(CoderType.XML)) {
			// Doc ref or open rec
			Namespace namespace = Namespace.current();  
			String documentType = coder.getDocumentType();
			if (documentType != null) {
				NSName ref = NSName.create(documentType);
				NSRecordRef record = new NSRecordRef(namespace, fieldName, ref, 0);
				addNode(streamRecord, record, false);
			} else {
				NSRecord record = new NSRecord(namespace, fieldName, 0);
				addNode(streamRecord, record, false);
			}
		}
	}

	
	/**
	 * Create a string field with the provided name in the provided NSRecord
	 * @param record NSRecord
	 * @param fieldName String
	 * @param isOptional boolean
	 */
	private static void addString(NSRecord record, String fieldName, boolean isOptional) {
		Namespace namespace = Namespace.current();  
		// Every generated string field goes through this, so they all share the same field
		// settings.
		NSField field = new NSField(namespace, fieldName, 1, 0);

		field.setJavaWrapperType(6);

		addNode(record, field, isOptional);
	}

	
	/**
	 * Generalized method to add an object (of any type) to the provided NSRecord
	 * @param record NSRecord
	 * @param fieldName String
	 * @param isOptional boolean
	 * @param wrapperType int
	 */
	private static void addObject(NSRecord record, String fieldName, boolean isOptional, int wrapperType) {
		Namespace namespace = Namespace.current();  
		NSField field = new NSField(namespace, fieldName, 3, 0);

		field.setJavaWrapperType(wrapperType);

		addNode(record, field, isOptional);
	}

	
	/**
	 * Add the given field to the provided NSRecord
	 * @param record NSRecord
	 * @param field NSField
	 * @param isOptional boolean
	 */
	private static void addNode(NSRecord record, NSField field, boolean isOptional) {
		// Fields are required unless marked optional. Passing false never clears a flag that is
		// already set.
		if (isOptional) {
			field.setOptional(true);
		}
		record.addField(field);
	}
}
