/*
 * Describes a web service connector flow service, together with its parent consumer descriptor and
 * the operation it calls. At construction the parent descriptor name is read from the service and
 * resolved in the current namespace. The connector's node name is then matched against each
 * binder's port type and operation names.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;

public class WSConnectorServiceAsset extends FlowServiceAsset {
	
	private final String _parentConsumer;
	private final String _operation;
	
	public WSConnectorServiceAsset(FlowSvcImpl wsc, com.wm.app.b2b.server.Package pkg) {
		super(wsc, pkg);
		_parentConsumer = wsc.getParentWSD();
		// The operation stays null when the parent node is not a web service descriptor or when no
		// binder matches.
		_operation = findOperationName(wsc);
	}
	
	public final String findOperationName(String wscName, NSWSDescriptor wsd) {
		WSBinder[] binders = wsd.getBinders();
		for (WSBinder binder : binders) {
			String portTypeName = binder.getPortTypeName();
			// Connector names have the form portType_operation; for example, a binder with port
			// type OrderPort and operations get and put matches connector OrderPort_put and
			// returns put. The prefix test only skips binders early; the exact comparison decides.
			if (wscName.startsWith(portTypeName)) {
				String[] opnNames = binder.getOperationNames();
				for (String opnName : opnNames) {
					if (wscName.equals(portTypeName+"_"+opnName)) {
						return opnName;
					}
				}
			}
		}
		return null;
	}
	
	
	public final String findOperationName(FlowSvcImpl wsc) {
		NSName nsName  = NSName.create(wsc.getParentWSD());
		NSNode nsNode = Namespace.current().getNode(nsName);
		String wscName = wsc.getNSName().getNodeName().toString();
		if (nsNode instanceof NSWSDescriptor) {
			return findOperationName(wscName, (NSWSDescriptor) nsNode);
		}
		return null;
	}
	
	/**
	 * Name of the parent consumer WSD
	 * 
	 * @return name or null
	 */
	public String getParentConsumer() {
		return _parentConsumer;
	}
	
	/**
	 * Returns operation name, if found.
	 * 
	 * @return name or null
	 */
	public String getOperation() {
		return _operation;
	}

	
	@Override
	public AssetType getType() {
		return AssetType.WS_CONNECTOR_SERVICE;
	}
}
