package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.streamprocessing.operations.CollectConfig;
import com.wm.streamprocessing.operations.TerminalConfig;

/***
 * Implementation of the Collect terminal operation.
 * <p>
 * This class is used internally by the server and is not
 * exposed publicly.
 */
public class Collect extends Terminal {
	
	private final CollectConfig config;

	public Collect(CollectConfig config) {
		this.config = config;
	}
	
	public String getGroupByField() {
		return config.getGroupByField();
	}
	
	public void setGroupByField(String groupByField) {
		config.setGroupByField(groupByField);
	}

	
	@Override
	public TerminalConfig.OperationType getType() {
		return config.getType();
	}
	
	public IData getTypeData() {
		return config.getTypeData();
	}

	/**
	 * This returns the config's retain policy.
	 */
	public CollectConfig.Retain getRetainPolicy() {
		return config.getRetain();
	}

	public String getDocumentToInclude() {
		return config.getDocumentToInclude();
	}

	/**
	 * Returns the last "/"-separated segment of the path, for example "a/b/doc" gives "doc". A
	 * null or empty path is returned unchanged.
	 */
	public String getDocumentToIncludeLeafName() {
		String docPath = getDocumentToInclude();
	    String leaf = docPath;
	    if (docPath != null && docPath.length() > 0) {
	        String []parts = docPath.split("/");
	        // split drops trailing empty strings, so "a/b/" gives "b". A path of only slashes
	        // gives an empty array, and this index then throws.
	        leaf = parts[parts.length-1];   
	    }
	    return leaf;
	}
	
	public long getMaxCollectionCount() {
		return config.getMaxCollectionCount();
	}
	
	/**
	 * This returns the config's retain field as the document key.
	 */
	public String getDocumentKey(){
		//The name config.getRetainField is misleading
		return config.getRetainField();
	}

	/**
	 * Per-event calls do nothing in this class and always report success.
	 */
	@Override
	public boolean performOperation(IData pipeline, InvokeState invokeState) {
		// Nothing to do per event; always reports success
		return true;
	}
	
	public void validate() {
		config.validate();
	}
}
