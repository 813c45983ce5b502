/*
 * Builds a service asset from a service node, deriving either a specification asset or input and
 * output signature assets, never both. With a specification, the signature is not read, and the
 * specification asset takes the package of the specification node. Without one, each side of the
 * signature becomes an internal record or record-reference asset named under the service's full
 * name.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;

import java.util.Map;

public class NSServiceAsset extends NSNodeAsset
{
	public static final AssetCategoryType CATEGORY_TYPE_SERVICE = AssetCategoryType.SERVICE;
	
	private final NSName _specName;    // wM specification name, if any
	private final SpecServiceAsset _spec; // wm spec, if any
	private final NSNodeAsset _input;    // wm layout for input, if any
	private final NSNodeAsset _output;    // wM layout for output, if any
	
	private final NSService _service;
	
	
	public NSServiceAsset(NSService nss, Package pkg)
	{
		super(nss, pkg);
		_service = nss;
		
		final String name = getName();
		
		
		// Pick up the specification name
		_specName = nss.getSpecification();
		// Java requires every final field to be assigned on each path, so each branch sets the
		// fields it does not use to null.
		if(_specName == null) {
			NSSignature sig = nss.getSignature();
			if(sig == null) _input = _output = null;  // no signature; go away
			else { 
				_input = createSignatureMetadata(sig.getInput(), pkg, name, ".insig");
				_output = createSignatureMetadata(sig.getOutput(), pkg, name, ".outsig");
			}
			_spec = null;
		} else {
			NSNode specNode = Namespace.current().getNode(_specName);
			// If the specification node is not found, the specification asset is built with a null
			// package.
			_spec = new SpecServiceAsset(_specName, (Package)(specNode == null ? null : specNode.getPackage()));
			
			_input = _output = null;
		}
	}
	
	/**
	 * In the name-only form no node is wrapped, and there are no specification or signature
	 * assets.
	 */
	public NSServiceAsset(NSName svcName, Package pkg) { 
    	    super(svcName, pkg);
	    _service = null;
	    _specName = null;
	    _spec = null;
	    _input=null;
	    _output = null;
	}
	
	protected final NSNodeAsset createSignatureMetadata(NSRecord record, Package pkg, String svcName, String sigName)
	{
		if(record==null) { return null; }
		// For a service named "a:svc" and sigName ".insig", this gives "a:svc/.insig".
		final String fullName = svcName + "/" + sigName;

		final boolean isInternal = true;
		if(record instanceof NSRecordRef) {
			NSRecordRef recRef = (NSRecordRef)record;
			return new NSRecordRefAsset(recRef, pkg, fullName, sigName, isInternal);
		}
		// Plain records go through the factory, which returns an EForm asset instead when the
		// record's hints carry eForm metadata.
		return NSRecordAsset.create(record, pkg, fullName, sigName, isInternal);
	}
	
	public boolean isModifiable() { return _service.isModifiable(); }
	
	@Override
	public AssetCategoryType getCategory()
	{
		return CATEGORY_TYPE_SERVICE;
	}
	
	public NSName getSpecificationName() { return _specName; }
	public SpecServiceAsset getSpecification() { return _spec; }
	
	public NSNodeAsset getInput() { return _input; }
	public NSNodeAsset getOutput() { return _output; }
	
	
	//------------------Overrides from NSAsset---------------------------
    /**
     * service type and subtype are included.
     * @see NSNodeAsset#getTypeData()
     */
    @Override
    public Map<String, String> getTypeData() {
        // Starts from the base map, which holds the node type, then adds the service type and
        // subtype.
        final Map<String, String> data = super.getTypeData();
        final NSServiceType svcType = _service.getServiceType();
        
        data.put("serviceType", svcType.getType());
        data.put("serviceSubtype", svcType.getSubtype());
        return data;
    }

  
}
