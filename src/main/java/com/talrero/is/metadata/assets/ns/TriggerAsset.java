/*
 * Reads a trigger's conditions to list the services it invokes and the document types it
 * subscribes to, and exposes both through the routing-rule accessors. Each call rebuilds its list
 * from _trigger.getConditions(), and a null condition array gives an empty list. The assets
 * created here are built from names alone, with a null package.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.assets.Asset;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.ICondition;
import com.wm.msg.JoinCondition;
import com.wm.msg.SimpleCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TriggerAsset extends NSBrokerLocalTriggerAsset {
	
	private final Trigger _trigger;
	
	public TriggerAsset(Trigger trigger, com.wm.app.b2b.server.Package pkg) {
		super(trigger, pkg);
		_trigger = trigger;
	}
	
	public ArrayList<NSServiceAsset> getServices() {
		ArrayList<NSServiceAsset> svcAssets = new ArrayList();
		ICondition[] conditions = _trigger.getConditions();
		if (conditions != null) {
			for (ICondition condition : conditions) {
				NSName svcName = condition.getServiceName();
				com.wm.app.b2b.server.Package svcPkg = null;
				// Only the service name is known from the condition, so the package is null;
				// repeated services are filtered through contains, which depends on NSServiceAsset
				// equality.
				NSServiceAsset svcAsset = new NSServiceAsset(svcName,svcPkg);
				if(!svcAssets.contains(svcAsset)) {
					svcAssets.add(svcAsset);
				}
			}
		}
				
		return svcAssets;
	}

	/**
	 * Get Triggers Assets
	 */
	@Override
	public ArrayList<Asset> getTriggersAssets() {
		return new ArrayList(getServices());
	}

	/**
	 * Get Subscribes Assets
	 */
	public ArrayList<NSRecordAsset> getDocumentTypes() {
		ArrayList<NSRecordAsset> docTypeAssets = new ArrayList();
		
		ICondition[] conditions = _trigger.getConditions();
		if (conditions == null) {
			return docTypeAssets;
		}
		
		for (ICondition condition : conditions) {
			List<String> docList = null; 
			// A join condition lists its documents as an array, where null or empty means none. A
			// simple condition returns its subscription entries directly. Any other condition type
			// adds nothing.
			if(condition instanceof JoinCondition) {
				String[] docs = ((JoinCondition) condition).getDocumentArray();
				if(docs != null && docs.length > 0) {
					docList = Arrays.<String>asList(docs);
				}
			}
			else if(condition instanceof SimpleCondition) {
				docList = ((SimpleCondition) condition).getSubscriptionEntries();
			}
						
			if(docList != null) {
				for (String doc : docList) {
					// A new NSRecord is built from the document name to carry it; a document
					// listed by several conditions is added once per condition.
					NSRecord nsrec = new NSRecord(Namespace.current(), doc, 0);
					nsrec.setNSName(NSName.create(doc));
					NSRecordAsset doctypeAsset = new NSRecordAsset( nsrec, null );
					docTypeAssets.add(doctypeAsset);
				}	
			}
		}
				
		return docTypeAssets;
	}
	
	/**
	 * Get Subscribes Assets
	 */
	@Override
	public ArrayList<Asset> getSubscribesToAssets() {
		return new ArrayList(getDocumentTypes());
	}
	
	
}
