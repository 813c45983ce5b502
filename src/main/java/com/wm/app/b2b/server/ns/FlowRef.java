package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlowRef {
	static final ResourceBundle 	bundle = ResourceBundle.getBundle("com.wm.lang.ns.resources.RefactorMessageBundle"); // $NON-NLS-1$
    public static final String GLOBAL_VARIABLE_PREFIX = "globalVar_";
    private static final Pattern GLOBAL_VARIABLE_PATTERN = Pattern.compile("%(.*?)%");

    /**
     * Collects service references from the input flow.
     * 
     * @param flowSvc a reference to a FlowRoot instance
     * @return the collected references, <code>NSReference.REFERENCE_NONE</code> if there are none,
     *         or null if <code>flowSvc</code> is null
     */
    static NSReference[] getReferencedServices(FlowRoot flowSvc) {
        // quick sanity check
        if (flowSvc == null) return null;

        // collect references
        List collector = new List();
        collectServiceRef(flowSvc, collector);

        // check results
        if (collector.size() == 0) return NSReference.REFERENCE_NONE;

        // The list is copied into a fresh array so callers never share the collector's storage;
        // order follows a depth-first walk of the flow tree.
        NSReference[] refs = new NSReference[collector.size()];
        collector.copyInto(refs);
        return refs;
    }

    /**
     * Collect flow references inside the flow tree.
     * 
     * @param flow 
     * 		a FlowElement instance
     * @param collector 
     * 		an <code>List</code> instance with a method for adding elements
     */
    private static void collectServiceRef(FlowElement flow, List collector) {
        // quick check
        if (flow == null)
            return;
        
        // The path processor is fetched once per call; recursive calls fetch it again, so it must
        // be the same per-thread instance for paths to stay consistent.
        final FlowPathInfo pathProc = (FlowPathInfo)FlowPathInfo.current();
        
        // Each branch below stops recursion: invokes descend only into their input and output
        // maps, and map copy, set and delete steps are leaves whose references come from their
        // parsed paths.
        if (flow instanceof FlowInvoke) {
            // recurse down a level for invoke inputs
            if (flow.getInputMap() != null)
                collectServiceRef(flow.getInputMap(), collector);

            // collect node-level reference
            NSName reference = ((FlowInvoke)flow).getService();
            // Invokes with no service name add no reference, but their maps are still scanned.
            if (reference != null) {
                String path = pathProc.createPath(flow);
                collector.addElement(new NSReference(reference,path));
            }

            // recurse down a level for invoke outputs
            if (flow.getOutputMap() != null)
                collectServiceRef(flow.getOutputMap(), collector);
        }
        else if (flow instanceof FlowMapCopy) {
            FlowMapCopy copy = (FlowMapCopy)flow;
            // collect copy from
            collectRecordRef(copy.getParsedFrom(), copy, "from_field", collector);
            // collect copy to
            collectRecordRef(copy.getParsedTo(), copy, "to_field", collector);
        }
        else if (flow instanceof FlowMapSet) {
            FlowMapSet set = (FlowMapSet)flow;
            collectRecordRef(set.getParsedPath(), set, "field", collector);
            
            // Global variable names are written as %name% inside set values; every such name
            // becomes a reference prefixed with globalVar_ and is registered as an interface node
            // in the current namespace.
            if (set.isGlobalVariables()) {
            	ArrayList<String> inputs = new ArrayList<String>(5);
				if(set.getInput() instanceof String[]){
					inputs.addAll(Arrays.asList((String[])set.getInput()));
				}
				else if(set.getInput() instanceof String){
					inputs.add(((String)set.getInput()));
				}
				else if(set.getInput() instanceof Values){
					Values val = (Values) set.getInput();
					for(String key : val.getValueKeys()){
						inputs.add(key);
						inputs.add(val.getString(key));
					}
				}
				else if(set.getInput() instanceof Values[]){
					Values[] val = (Values[]) set.getInput();
					for(Values value : val){
						for(String key : value.getValueKeys()){
							inputs.add(key);
							inputs.add(value.getString(key));
						}
					}
					
				}
				
				for(String input : inputs){
					// Null and empty entries are skipped because record values may be absent.
					if(input != null && !input.isEmpty()){
						ArrayList<String> globalVarList = extractGlobalVariablesFromInput(input);
						for (String gvName : globalVarList) {
							// Example: the input "a%host%b%port%" yields globalVar_host and
							// globalVar_port; the pattern is non-greedy, so two markers never
							// merge into one name.
							NSName nsName = NSName.create(GLOBAL_VARIABLE_PREFIX + gvName);
							collector.addElement(new NSReference(nsName, null));
							Interface nodeInterface = new Interface(nsName);
							Namespace.current().registerNode(nodeInterface);
						}
					}
				}
			}    
            
        }
        else if (flow instanceof FlowMapDelete) {
            FlowMapDelete delete = (FlowMapDelete)flow;
            collectRecordRef(delete.getParsedPath(), delete, "field", collector);
        }
        else { // non-invoke, non-map elements
            // Any other element is a container; a null node list marks a leaf.
            FlowElement[] nodes = flow.getNodes();
            if (nodes == null) return; // terminal element

            for (int i=0; i < nodes.length; i++)
                collectServiceRef(nodes[i], collector);
        }
    }


    /**
     * Collect record field references inside the flow tree.
     * 
     * @param pathInfo 
     * 			a MapWmPathInfo instance
     * @param node 
     * 			a FlowElement instance
     * @param attr 
     * 			<code>String</code> representing the name of attribute
     * @param collector 
     * 			an <code>List</code> instance with a method for adding elements
     */
    private static void collectRecordRef(MapWmPathInfo pathInfo,
                                         FlowElement node, 
                                         String attr, 
                                         List collector) {
        // quick sanity check
        if (pathInfo == null) return;

        WmPathItem[] items = pathInfo.getPathItems();
        // A path such as a/b/c may reference the namespace at several levels; each level that does
        // gets its own reference whose path is the prefix up to and including that item.
        for (int i = 0; i < items.length; i++) {
            // only add path items which reference namespace items
            if (items[i].getNSName() != null) {
                StringBuilder wmpath = new StringBuilder();
                for (int j = 0; j<=i; j++)
                    wmpath.append(items[j].toString());
                String path = ((FlowPathInfo)FlowPathInfo.current()).createPath(node, attr, wmpath.toString());
                collector.addElement(new NSReference(NSName.create(items[i].getNSName()),path));
            }
        }
    }
    

    /**
     * Collect service references inside the map tree, and replace any reference
     * that matches the name with a new one.  Note that we are passing in the 
     * relative path, rather than the node, to the hosted container data from 
     * the resolver.
     *
     * @param  root
     * @param  paths 
     *         the relative paths to the flow construct to be changed, relative
     *         to the root
     * @param  oldName	
     * 			a <code>NSName</code> instance representing the old name
     * @param  newName 
     * 			a <code>NSName</code> instance representing the new name
     * @param  items
     * 			collection of actions taken
     * @return true if something was changed
     */
    static boolean changeFlowReferences(FlowRoot root,
    			                        String[] paths,
                                        NSName oldName,
                                        NSName newName,
                                        Collection<Item> items, 
                                        String varSubPath,
                                        final boolean isRefactor) {
    	// changed is never reset between paths, so once one path changes, later iterations also
    	// run the pipeline field rename in the enclosing map.
    	boolean changed = false;

    	final String oldString = oldName.toString();
    	final String newString = newName.toString();

    	for (int i = 0; i < paths.length; i++) {
    		String path = paths[i];
    		if (path == null)
    			continue;

    		Object node;
    		FlowElement parent = root;
    		String attr = null;

    		String subPath = null;
    		ServicePathInfo.ServicePathItem[] servicePathItems = null;

    		// Parse failures are swallowed, leaving parent as the root and attr and subPath null;
    		// the lookup by full path below still runs.
    		try {
    			servicePathItems = ((FlowPathInfo)FlowPathInfo.current()).parsePath(path);
    			// recurse down to the last node to get access to the proper set map's node tree
    			for (int j = 0; j < servicePathItems.length-1; j++) {
    				Object o = ((FlowPathInfo)FlowPathInfo.current()).get(parent, servicePathItems[j]);
    				if (o instanceof FlowElement)
    					parent = (FlowElement)o;
    			}
    			attr = servicePathItems[servicePathItems.length-1].getType();
    			subPath = servicePathItems[servicePathItems.length-1].getSubPath();
    		} catch (Exception e) {
    		}

    		// check for dangling invokes
    		node = ((FlowPathInfo)FlowPathInfo.current()).get(root, path);
    		// An invoke whose service equals the old name is repointed directly.
    		if (node instanceof FlowInvoke && oldName.equals(((FlowInvoke)node).getService())) {
    				((FlowInvoke)node).setService(newName);
    				changed = true;
    				Item item = new Item(new FlowBody(), paths[i]);
					item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
					items.add(item);
    				// Handled paths are set to null so the final loop reports only those left
    				// unhandled.
    				paths[i] = null; // mark as done
    		}

    		else if (node instanceof FlowMapSet) {
    			FlowMapSet mapSet = (FlowMapSet) node;
    			NSField inputType = mapSet.getInputType();
    			Object input = mapSet.getInput();
    			NSSignature sig = getPipelineSignature(root,parent);
    			boolean changedBefore = changed;
    			changed = false;

    			// type 1 holds string input, type 2 holds record input
    			if (inputType.getType() == 1 && inputType.getDimensions() == 0) {
    				String field = (String)input;
    				String updatedString =  SearchUtil.replaceStringInExpressionUsingSimple(field, oldString,  newString, varSubPath,  sig);
    				// An empty result from the replacement means nothing matched, so the input is
    				// kept as is.
    				if (!Strings.isEmpty(updatedString)) {
    					mapSet.setInput(updatedString);
    					changed = true;
    				}
    			} else if (inputType.getType() == 1 && inputType.getDimensions() == 1) {
    				String[] fields = (String[])input;
    				for(int arrayIndex = 0; arrayIndex < fields.length; arrayIndex++){
    					String updatedString =  SearchUtil.replaceStringInExpressionUsingSimple(fields[arrayIndex], oldString,  newString, varSubPath,  sig);
    					if (!Strings.isEmpty(updatedString)) {
        					fields[arrayIndex] = updatedString;
        					changed = true;
        				}
    				}
    			} else if (inputType.getType() == 1 && inputType.getDimensions() == 2) {
    				String[][] fields = (String[][])input;
    				for(int arrayIndex = 0; arrayIndex < fields.length; arrayIndex++){
    					for(int nestedIndex = 0; nestedIndex < fields[arrayIndex].length; nestedIndex++){
    						String updatedString =  SearchUtil.replaceStringInExpressionUsingSimple(fields[arrayIndex][nestedIndex], oldString,  newString, varSubPath,  sig);
    						if (!Strings.isEmpty(updatedString)) {
    							fields[arrayIndex][nestedIndex] = updatedString;
    							changed = true;
    						}
    					}
    				}
    			} else if (inputType.getType() == 2 && inputType.getDimensions() == 0){
    				Values fieldValue = (Values)input;
    				NSField[] fields = ((NSRecord)inputType).getFields();
    				String val = fieldValue.getString(fields[0].getName());
    				String updatedString =  SearchUtil.replaceStringInExpressionUsingSimple(val, oldString,  newString, varSubPath,  sig);
    				if (!Strings.isEmpty(updatedString)) {
    					fieldValue.put(fields[0].getName(), updatedString);
    					changed = true;
    				}
    			} else if (inputType.getType() == 2 && inputType.getDimensions() == 1){
    				Values[] fieldValue = (Values[])input;
    				NSField[] fields = ((NSRecord)inputType).getFields();
    				for (int j = 0 ; j < fieldValue.length ; j++){
    					String val = fieldValue[j].getString(fields[0].getName());
    					String updatedString =  SearchUtil.replaceStringInExpressionUsingSimple(val, oldString,  newString, varSubPath,  sig);
    					if (!Strings.isEmpty(updatedString)) {
    						fieldValue[j].put(fields[0].getName(), updatedString);
    						changed = true;
    					}
    				}
    			} 				

    			if (changed) {
    				Item item = new Item(new FlowBody(), paths[i]);
					item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
					items.add(item);
					paths[i] = null; // mark as done
    			}
    			changed = changed || changedBefore;
    		}

    		// they need to be modified in the parent's children
    		else if (node instanceof String) {
    			if (isRefactor) {
    				String field = (String)node;
    				int index = -1;
    				
    				// For expressions the old name is searched for in the extracted paths first,
    				// then in the whole text, so a match found anywhere triggers the
    				// expression-aware replacement.
    				if (SearchUtil.isExpression(field)) {
    					java.util.List<String> tokenList = SearchUtil.getPathFromExpression(field, false);
    					for (String token : tokenList) {
    						index = token.indexOf(oldString);
    						if (index >= 0)break;
    					}
    					if (index < 0) {
        					index = field.indexOf(oldString);
    					}
    				} else {
    					index = field.indexOf(oldString);
    				}

    				if (index >= 0){
						NSSignature sig = getPipelineSignature(root,parent);
    					String updatedString = SearchUtil.replaceStringInExpressionUsingEE(field, oldString,  newString, varSubPath,  sig);
    					((FlowPathInfo)FlowPathInfo.current()).set(root, updatedString, path, items);
    					changed = true;
    					paths[i] = null; // mark as done
    				} else if (parent.getParent() instanceof FlowMap && 
    						parent instanceof FlowMapSet &&
    						"field".equals(attr)) {
    					((FlowMapSet)parent).setField(field);

						// Handle the scenario when mapping by value is used to update names in pipeline data
						WmPathItem[] mapPathItem = WmPathInfo.parsePath(((FlowMapSet)parent).getParsedPath().getPathString());
						WmPathItem[] subPathItem = WmPathInfo.parsePath(subPath);
						// The set step's own path is dropped from the front of the sub path,
						// leaving the part that lies inside the set value. Example: a set path of
						// 2 items and a sub path of 4 items leave the last 2.
						WmPathItem[] filteredPathItem = Arrays.copyOfRange(subPathItem, mapPathItem.length, subPathItem.length);
						NSField inputTypeField = ((FlowMapSet)parent).getInputType();
						if(inputTypeField instanceof NSRecord) {
							NSField fieldFound = NSRecordWmPathProcessor.get((NSRecord)inputTypeField, filteredPathItem);
							if (fieldFound != null && oldString.equals(fieldFound.getName())) {
								fieldFound.setName(newString);
							}
						}

						Object input =  ((FlowMapSet)parent).getInput();
						if (input instanceof IData) {
							boolean varUpdated = updateVariableNameInMapSet ((IData) input,  filteredPathItem, newString);
							if (varUpdated) {
        						Item item = new Item(new FlowBody(), path);
								item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
								items.add(item);
								changed = true;
								paths[i] = null; // mark as done
        					}
						} else if (input instanceof IData[]) {
							for(int j = 0;((IData[])input).length > j ; j++) {
								boolean varUpdated = updateVariableNameInMapSet (((IData[])input)[j],  filteredPathItem, newString);
								if (varUpdated) {
	        						Item item = new Item(new FlowBody(), path);
									item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
									items.add(item);
									changed = true;
									paths[i] = null; // mark as done
								}
								
							}
						}
						

					}
    			} else {
    				// Outside refactoring every occurrence is replaced literally. Example: "a.x.a"
    				// with old "a" and new "b" gives "b.x.b".
    				String field = (String)node;
    				int index = field.indexOf(oldString);
    				if (index >= 0){
						StringBuilder newPath = new StringBuilder();
						int start = 0;
						for( ; index >= start ; index = field.indexOf(oldString, start)){
							newPath.append(field.substring(start, index));
							newPath.append(newString);
							start = index + oldString.length();
    						// This stops once the match reaches the end, so indexOf is never
    						// called past the string.
    						if(start >= field.length()) break;
						}
						if(start < field.length()){
							newPath.append(field.substring(start));
						}

						((FlowPathInfo)FlowPathInfo.current()).set(root, newPath.toString(), path, items);
						changed = true;
						paths[i] = null; // mark as done
					}
    			}

    		}

    		else if (isRefactor) {
    			Item item = new Item(new FlowBody(), paths[i]);
				item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED, bundle.getString("160.3"))); // $NON-NLS-1$
				items.add(item);

    			// log a non-cross-reference error
    			JournalLogger.logError(8,160,root.getNSName(),paths[i]);
    			paths[i] = null; // mark as done
    		}


    		if (changed) {
    			FlowElement mapElement = parent.getParent();

    			// update any recref of this variable in the inputmap of type doc.  
    			if (mapElement instanceof FlowMap) {
    				// A standalone map renames the field under both the resolved sub path and the
    				// variable sub path; a map inside an invoke renames it in that invoke's input
    				// and output maps and in any map above it.
    				if ("STANDALONE".equals(((FlowMap)mapElement).getMode())) {
    	    			((FlowMap)mapElement).changeFieldName(oldName, newName, subPath, Namespace.current());
						((FlowMap)mapElement).changeFieldName(oldName, newName, varSubPath, Namespace.current());
    				} else {
    					// This cast assumes a non-standalone map always sits directly under an
    					// invoke.
    					FlowInvoke flowInvoke = (FlowInvoke)mapElement.getParent();
       					if (flowInvoke.getInputMap() != null)
       						flowInvoke.getInputMap().changeFieldName(oldName, newName, subPath, Namespace.current());
       					if (flowInvoke.getOutputMap() != null)
       						flowInvoke.getOutputMap().changeFieldName(oldName, newName, subPath, Namespace.current());       					   				
       					
       					FlowElement parentMap = flowInvoke.getParent();
       					if (parentMap instanceof FlowMap)
       						((FlowMap)parentMap).changeFieldName(oldName, newName, subPath, Namespace.current());
       				}
    			}
    		}
    	}

    	// remaining references were not changed; log non-cross-reference errors
    	// for each.
    	for (String remainingPath : paths) {
    		// "PARENT_WSD" entries are markers, not flow paths, and are never reported.
    		if (remainingPath != null && !remainingPath.equals("PARENT_WSD")){ //$NON-NLS-1$
				Item item = new Item(new FlowBody(), remainingPath);
				item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED, bundle.getString("160.3"))); // $NON-NLS-1$
				items.add(item);

    			JournalLogger.logError(8,160,root.getNSName(),remainingPath);
    		}
    	}

    	// Record references are updated across the whole tree whatever the outcome for each path.
    	changeRecRefs(root,newString,oldString);
    	return changed;
    }


	/**
	 * Walks the path items down through nested records and renames the key of the last item found
	 * to the new name. For record lists each element is handled recursively with the remaining
	 * items, yet the outer loop then continues on the current record. Returns true if any key was
	 * renamed.
	 */
	private static boolean updateVariableNameInMapSet(IData data, WmPathItem[] filteredPathItem, String updatedString) {
		boolean isUpdated  = false;
		IDataCursor foundCursor = null;
		IData tempData = data;
		for (int pathItemIdx = 0; pathItemIdx < filteredPathItem.length; pathItemIdx++) {
			foundCursor = IDataWmPathProcessor.findCursor(tempData, filteredPathItem[pathItemIdx]);
			// A missing item stops the walk; the last cursor found is still renamed.
			if (foundCursor == null) break;
			Object valueAtCursor = foundCursor.getValue();
			if (valueAtCursor instanceof IData) {
				tempData = (IData) valueAtCursor; 
			} else if (valueAtCursor instanceof IData[]) {
				for (int i = 0 ; i < ((IData[])valueAtCursor).length; i++) {
					boolean thisUpdated = updateVariableNameInMapSet ( ((IData[])valueAtCursor)[i]  ,  Arrays.copyOfRange(filteredPathItem, pathItemIdx + 1, filteredPathItem.length),  updatedString);
					if (thisUpdated) isUpdated = true;
				}
			}
		}
		if (foundCursor != null) {
			foundCursor.setKey(updatedString);
			isUpdated = true;
		}
		return isUpdated;
	}

	/**
	 * Returns the pipeline signature.
	 * 
	 * @param root
	 * @param element
	 * @return
     * 		NSSignature instance
	 **/
	private static NSSignature getPipelineSignature(FlowRoot root, FlowElement element) {
		// Returns null when the element is not a map and does not sit directly in one, or when the
		// map's mode is none of the three handled modes.
		NSSignature pipelineSignature = null;

		FlowMap map = null;
		if (element instanceof FlowMap)
			map = (FlowMap)element;
		else
			if (element.getParent() instanceof FlowMap)
				map = (FlowMap)element.getParent();


		if (map != null) {
			String mode = map.getMode();

			if ("STANDALONE".equals(mode)) {	// $NON-NLS-1$
				pipelineSignature = root.getSignatureState(Namespace.current(),null).getPipelineSignature(element, true);
			}
			else if ("INVOKEINPUT".equals(mode)) {	// $NON-NLS-1$
				BaseService service;
				NSSignature svcSig;
				NSName invokedSvc = ((FlowMapInvoke)map.getParent()).getService();
				service = Namespace.current().getService(invokedSvc);
				svcSig = service.getSignature();
				// For an invoke input map the source is the pipeline at this step and the target
				// is the invoked service's input.
				pipelineSignature = new NSSignature(root.getSignatureState(Namespace.current(),null).getPipelineSignature(element, true).getInput(), svcSig.getInput());
			} else if ("INVOKEOUTPUT".equals(mode)) {	// $NON-NLS-1$
				BaseService service;
				NSSignature svcSig;
				NSName invokedSvc = ((FlowMapInvoke)map.getParent()).getService();
				service = Namespace.current().getService(invokedSvc);
				svcSig = service.getSignature();
				// For an invoke output map the source is the invoked service's output and the
				// target is the pipeline after the invoke step.
				pipelineSignature = new NSSignature(svcSig.getOutput(), root.getSignatureState(Namespace.current(),null).getPipelineSignature(map.getParent().getParent(), true).getOutput());
			}
		}
		return pipelineSignature;
	}


    /**
     * Change recref.
     *
     * @param  fe
     * 			a FlowElement instance
     * @param  newName
     * 			<code>String</code> representing the new name
     * @param  oldName
     * 			<code>String</code> representing the old name
     */
    static void changeRecRefs( FlowElement fe , String newName , String oldName )
    {
	    if( fe == null ) return;
	
	    if( fe instanceof FlowMap ) {
	    	FlowMap fm = (FlowMap)fe;
	    	fm.changeRecRefs( newName , oldName, Namespace.current());
	    }
	
	    if( fe instanceof FlowInvoke ) {
	    	FlowMap fmIn = fe.getInputMap();
	    	FlowMap fmOut = fe.getOutputMap();
	    	
	        if(fmIn != null) {
	        	fmIn.changeRecRefs( newName , oldName, Namespace.current());
	        }	
	        if(fmOut != null) {
	        	fmOut.changeRecRefs( newName , oldName, Namespace.current());
	        }	
	    }
	
	    // Recurses into all child nodes after the element's own maps, so every nested map is
	    // visited.
	    FlowElement[] nodes = fe.getNodes();
	    if( nodes == null ) return;
	
	    for( int i = 0 ; i < nodes.length ; i++ )
	    	changeRecRefs( nodes[i] , newName , oldName );
    }
    
    
    /**
     * Validate a path against a record. 
     * 
     * @param root
     * 			a FlowRoot instance
     * @param paths
     * 			paths as an <code>String</code> array
     * @param record
     * 			a NSRecord instance
     * @return
     * 			invalid paths as a <code>String</code> array
     */
    static String[] getInvalidFlowMapPaths(FlowRoot root, String[] paths, NSRecord record)
    {
        String[] invalid;

        // quick sanity check
        if (root == null || paths == null || record == null)
            return null;

        // verify each path against the input signature
         invalid = new String[paths.length];
         // Returns null rather than an all-null array when every path is valid; otherwise the
         // result holds one entry per input path, null for valid ones.
         boolean found = false;
         for (int i = 0; i < paths.length; i++) {
             invalid[i] = ((FlowPathInfo)FlowPathInfo.current()).validateMapPath(root, paths[i], record);
     
             if (invalid[i] != null)
                 found = true;
         }

         // cleanup
         if (!found)
            invalid = null;

        return invalid;
    }

    /**
     * Returns ArrayList containing key names of global variables used in FlowMapSet operation.
     * The key names are strings between % % characters.
     * 
     * @param input a string
     * @return list of global variable key names
     */
    private static ArrayList<String> extractGlobalVariablesFromInput(String input) {
        ArrayList<String> elements = new ArrayList<>();
        Matcher matcher = GLOBAL_VARIABLE_PATTERN.matcher(input);
        while (matcher.find()) {
            elements.add(matcher.group(1));
        }
        return elements;
    }
}
