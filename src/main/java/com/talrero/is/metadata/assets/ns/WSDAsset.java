/*
 * Base asset for web service descriptors. At construction it captures the dependencies, the WSDL
 * URL and, when the package manager is online, the generated WSDL text. Later accessors read the
 * descriptor again through getNode, cast to NSWSDescriptor, to get the aspect, the origin URI and
 * the binders.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.types.AspectType;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.WSDescriptorRef;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.namespace.QName;

public abstract class WSDAsset extends ServiceInterface {

	public static final String WSD_URI_ROOT = "uri://is/ns/.wsd/";

	private final String _wsdlUrl;
	private String _wsdl;
	private NSReference[] _references;

	private List<String> webSvcsToBeDeleted = new ArrayList<String>();

	public WSDAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
		super(wsd, pkg);

		_references = WSDescriptorRef.getDependencies(wsd);
		// set wsd url
		_wsdlUrl = wsd.getWSDLURL();

		// set wsd
		if (!PackageManager.isOffline()) {
			// _wsdl stays null when offline and becomes empty text if generation throws, so the
			// two cases can be told apart.
			try {
				_wsdl = wsd.writeWSDL();
			} catch (Exception e) {
				// WSDL could not be generated from the descriptor
				_wsdl = "";
			}
		}
	}

	public NSReference[] getWSDReferences() {
		// Returns a shallow clone, so callers cannot replace the array's entries, but the
		// references themselves are shared.
		return _references == null ? null : _references.clone();
	}

	public String getWSDLURL() {
		return _wsdlUrl;
	}

	public String getWSDL() {
		return _wsdl;
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.WSD;
	}

	@Override
	public AssetType getType() {
		return AssetType.WEB_SERVICE_DESCRIPTOR;
	}

	public AspectType getAspectType() {
		AspectType atype = AspectType.CONSUMER;
		NSWSDescriptor wsd = (NSWSDescriptor) getNode();
		// An inbound descriptor is reported as a provider; any other is a consumer.
		if (wsd.isInbound()) {
			atype = AspectType.PROVIDER;
		}
		return atype;
	}

	@Override
	public String getOriginURI() {
		NSWSDescriptor wsd = (NSWSDescriptor) getNode();
		return wsd.getOriginURI();
	}

	public List<String> getWSToDelete() {
		return webSvcsToBeDeleted;
	}

	private QName getWebServiceQName() {
		NSWSDescriptor wsd = (NSWSDescriptor) getNode();
		QName qName = null;

		if (wsd.getWSDType() == 3) {
			qName = wsd.getExternalServiceName();
		} else {
			qName = wsd.getServiceName();
		}
		return qName;
	}

	public static boolean isWSD(Asset asset) {
		AssetType type = asset.getType();
		// Compares only the asset type, so any subclass that keeps the descriptor type also
		// matches.
		return type.equals(AssetType.WEB_SERVICE_DESCRIPTOR);
	}

	public ListIterator<WSBinder> getBinderList() {
		NSWSDescriptor wsd = (NSWSDescriptor) getNode();
		return wsd.getBinderList();
	}
}
