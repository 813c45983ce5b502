/*
 * Consumer-side web service descriptor asset that always reports the consumer aspect. It fills a
 * bean with one binding entry for each operation of each binder, linking the operation to the full
 * name of its generated connector service.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.beans.IS_Service_Interface;
import com.talrero.is.metadata.lang.BeanExtractionException;
import com.talrero.is.metadata.types.AspectType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;

public class WSDConsumerAsset extends WSDAsset {

	public WSDConsumerAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
		super(wsd, pkg);
	}

	@Override
	public AspectType getAspectType() {
		return AspectType.CONSUMER;
	}
	
	protected void setBindingInfoProperties(IS_Service_Interface wsdBean) throws BeanExtractionException {
		NSWSDescriptor wsd = (NSWSDescriptor) getNode();
		String interfaceName = wsd.getNSName().getInterfaceName().toString() + ".";
		String wsdFolderName =wsd.getNSName().getNodeName().toString()+"_.";
		// The prefix is interface, dot, node name, "_.", then "connectors:". For example,
		// descriptor a.b:orders gives "a.b.orders_.connectors:", and the connector name
		// portType_operation is appended to it.
		String connectorServicePrefix =interfaceName+wsdFolderName + "connectors:" ;

		wsdBean.resetBindingInfoProperties(wsdBean);
		// Get the list of binders.
		WSBinder[] binders = wsd.getBinders();
		for (WSBinder binder : binders) {

			String bindingName = binder.getBindingName();
			String portTypeName = binder.getPortTypeName();
			for (String operationName : binder.getOperationNames()) {
				String connectorName = portTypeName + "_" + operationName;
				String nsNameForConnector = connectorServicePrefix + connectorName;

				IS_Service_Interface.BindingInfo bindingInfo = new IS_Service_Interface.BindingInfo();
				bindingInfo.setBindingName(bindingName);
				bindingInfo.setConnectorName(nsNameForConnector);
				bindingInfo.setOperationName(operationName);
				bindingInfo.setPortTypeName(portTypeName);

				try {
					wsdBean.addBindingInfoProperties(wsdBean, bindingInfo);
				} catch (Exception ex) {
					// Any failure while adding an entry is wrapped in a BeanExtractionException,
					// which ends processing of the remaining operations.
					throw new BeanExtractionException(ex);
				}
			}
		}
	}
}
