/*
 * Applies web service policy attachments from dynamic variable properties and lists, describes and
 * updates those attachments as assets. process reads each property group as one policy, each key
 * in it as a message type and each value as comma-separated service names. From these it builds a
 * service → policy → message-type-flags map and hands it to the package manager. The asset methods
 * walk every web service descriptor in the namespace and identify an attachment by a dot-separated
 * ID of processor name, descriptor full name and policy ID.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSPolicyAttachment;
import com.wm.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;

public class WSPolicyDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	
	@Override
	public String getType() {
		return "wspolicy";
	}
	
    @Override
	public void process(Properties prop) throws DynamicVariablesException {
        Map<String, Properties> parsedProperties = DynamicVariablesHelper.groupProperties(prop);
        
		// Outer key is the service name and inner key the policy. Example: policy P with
		// input=svcA,svcB and output=svcA gives svcA→{P:3} and svcB→{P:1}.
		Map<String, Map<String, Integer>> WSPolicyProperties = new HashMap<String, Map<String, Integer>>();
		
		for (String policy : parsedProperties.keySet()) {
			Properties policyProp = parsedProperties.get(policy);
			
			for (Object msgType : policyProp.keySet()) {
				// The value is split on commas without trimming, so any surrounding spaces stay
				// part of the service name.
				String[] svcArray = ((String) policyProp.get(msgType)).split(",");
				int messageType = getMessageType((String) msgType);
				
				for (String svc: svcArray) {
					// merge ORs the flags, so input (1) and fault (4) for the same service and
					// policy are stored as 5.
					WSPolicyProperties
							.computeIfAbsent(svc, k -> new HashMap<>())
							.merge(policy, messageType, (oldMsgType, newMsgType) -> (oldMsgType | newMsgType));
				}
			}
		}
		
		// The package manager is not called when no entries were collected, for example when the
		// input properties are empty.
		if (MapUtils.isNotEmpty(WSPolicyProperties)) {
	        PackageManager.setDynamicWSPolicyProperties(WSPolicyProperties);
		}
	}

	// Message types are bit flags: input 1, output 2, fault 4; 7 stands for all of them.
	private static int getMessageType(String msgType) {
		// Matching ignores case, and any other string, such as "all", yields 7.
		switch (msgType.toLowerCase()) {
			case "input": 
				return 1;
			case "output": 
				return 2;
			case "fault": 
				return 4;
			default: return 7;
		}
	}

	/**
	 * Only the exact single flags 1, 2 and 4 get their own name, so combined values such as 3 or 5
	 * are reported as "All".
	 */
	private static String getMessageString(int msgType) {
		switch (msgType) {
			case 1:
				return "Input";
			case 2:
				return "Output";
			case 4:
				return "Fault";
			default:
				return "All";
		}
	}

	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
		// Each policy attachment of each descriptor becomes one asset, so a descriptor with no
		// attachments adds nothing.
		List<NSWSDescriptor> wssList = Namespace.getAllWebServiceDescriptors();
		if (wssList.isEmpty()) {
			return Collections.emptyList();
		}
		List<SimpleAsset> wsAsset = new ArrayList<>();
		for (NSWSDescriptor wsd : wssList) {
			wsAsset.addAll(mapToSimpleAsset(wsd));
		}
		return wsAsset;
	}

	@Override
	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
		validateAssetId(assetId);
		List<NSWSDescriptor> wssList = Namespace.getAllWebServiceDescriptors();
		if (wssList.isEmpty()) {
			throw new DynamicVariablesConfigException("NSWDescriptor list is empty.");
		}
		// The ID must split into exactly three parts: processor name, descriptor full name and
		// policy ID.
		String[] assetParts = assetId.split("\\.");

		if (assetParts.length != 3) {
			throw new DynamicVariablesConfigException("Invalid asset ID for describing WSPolicy");
		}

		SimpleAsset asset = new SimpleAsset(this.getType(), assetId, assetParts[1] + "." + assetParts[2]);

		// Only the first descriptor whose full name equals the middle part is used. If none
		// matches, the asset comes back without metadata. If one matches but has no attachment
		// with that policy ID, an exception is thrown.
		for (NSWSDescriptor wsd : wssList) {
			String nsName = wsd.getNSName().getFullName();

			if (nsName.equals(assetParts[1])) {
				int msgType = wsd.getPolicyAttachmentList().stream()
						.filter(wsPolicyAttachment -> wsPolicyAttachment.getPolicyId().equals(assetParts[2]))
						.findFirst()
						.map(WSPolicyAttachment::getBindingOperationMessageType)
						.orElseThrow(() -> new DynamicVariablesConfigException(
								String.format("Value fetch for assetId: %s failed at describeAsset.", assetId)));

				asset.addSourceMetadata("BindingOperationMessageType", getMessageString(msgType));
				break;
			}
		}

		return asset;
	}
	
	@SuppressWarnings("unlikely-arg-type")
	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException {
		validateAssetId(assetId);
		List<NSWSDescriptor> wssList = Namespace.getAllWebServiceDescriptors();
		if (wssList.isEmpty()) {
			throw new DynamicVariablesConfigException("NSWDescriptor list is empty.");
		}

		// Descriptor and policy come from the "assetId" entry of assetProperties.
		// BindingOperationMessageType must parse as an integer, or a NumberFormatException
		// propagates.
		String[] assetParts = assetProperties.get("assetId").split("\\.");
		int msgType = Integer.parseInt(assetProperties.get("BindingOperationMessageType"));
		boolean found;

		try {
			for (NSWSDescriptor wsd : wssList) {
				String nsName = wsd.getNSName().getFullName();

				if (nsName.equals(assetParts[1])) {

					// The descriptor is taken out of the web service stack before its attachments
					// change and deployed again afterwards, so the stack runs with the edited
					// list.
					WSStackDeploymentUtils.undeployWSDFromAxis(wsd);

					// A message type of -1 removes the policy attachment
					if (msgType != -1) {
						found = false;
						// Only the first attachment with the matching policy ID gets the new
						// message type.
						Iterator<WSPolicyAttachment> attachmentItr = wsd.getPolicyAttachmentList().iterator();
						while (attachmentItr.hasNext()) {
							WSPolicyAttachment policy = attachmentItr.next();
							if (policy.getPolicyId().equals(assetParts[2])) {
								policy.setBindingOperationMessageType(msgType);
								found = true;
								break;
							}
						}
					} else {
						// With -1, found reports whether any attachment was removed.
						found = wsd.getPolicyAttachmentList().removeIf(policy -> policy.getPolicyId().equals(assetParts[2]));
					}

					// A new attachment is added when an update found no match, so in that case the
					// method returns false even though the policy was applied.
					if (!found && msgType != -1) {
						WSPolicyAttachment wsp = new WSPolicyAttachment(assetParts[2]);
						wsp.setBindingOperationMessageType(msgType);
						List<WSPolicyAttachment> policyList = wsd.getPolicyAttachmentList();
						policyList.add(wsp);
						wsd.setPolicyAttachmentList(policyList);
					}

					// After redeploying, the descriptor's values are written to node.ndf in its
					// package store so the change persists.
					WSStackDeploymentUtils.deployWSDToAxis(wsd);
					((com.wm.app.b2b.server.Package) wsd.getPackage()).getStore().addToNode(wsd.getNSName(), "node.ndf", wsd.getValues());

					return found;
				}
			}
		} catch (ServiceException e) {
			// Both ServiceException and IOException are rethrown as a config exception that
			// carries only the message.
			throw new DynamicVariablesConfigException(e.getLocalizedMessage());
		} catch (IOException e) {
			throw new DynamicVariablesConfigException(e.getLocalizedMessage());
		}

		// Reached only when no descriptor name matches. The update is then handed to the
		// superclass.
		found = super.updateAsset(assetId, assetProperties);

		return found;

	}

	/**
	 * Builds IDs as processor name, descriptor full name and policy ID joined by dots. The raw
	 * integer message type, not its name, goes into the metadata.
	 */
	private List<SimpleAsset> mapToSimpleAsset(NSWSDescriptor wsd) {
		String serviceNameSpace = wsd.getNSName().getFullName();

		// A null attachment list is treated as empty.
		List<WSPolicyAttachment> attachmentList = wsd.getPolicyAttachmentList() == null ? 
				new ArrayList<>() : wsd.getPolicyAttachmentList();
		List<SimpleAsset> assetList = new ArrayList<SimpleAsset>();
		if (!attachmentList.isEmpty()) {
			for (WSPolicyAttachment policy : attachmentList) {
				String assetId = String.format("%s.%s.%s", getProcessorInfo().getName(), serviceNameSpace, policy.getPolicyId());
				SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetId, this.getType());
				simpleAsset.addSourceMetadata("BindingOperationMessageType", Integer.toString(policy.getBindingOperationMessageType()));
				assetList.add(simpleAsset);
			}
		}

		return assetList;
	}

	/**
	 * Null and empty IDs are rejected with separate messages.
	 */
	private void validateAssetId(String assetId) throws DynamicVariablesConfigException {
		if (assetId == null) {
			throw new DynamicVariablesConfigException("Asset Id cannot be null.");
		}
		if (Strings.isEmpty(assetId)) {
			throw new DynamicVariablesConfigException("Asset Id cannot be empty.");
		}
	}

}
