/*
 * Represents a document reference field as an asset, keeping the reference, a caller-supplied
 * identifier and an anonymous flag. The referenced record asset is not stored; it is rebuilt by
 * looking up the target name on each request.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

public class NSRecordRefAsset extends NSFieldAsset {
	
	private final NSRecordRef _ref;
	private final String _identifier;
	/**
	 * The four-argument constructor sets this to false.
	 */
	private final boolean _isAnonymous;
	
	public NSRecordRefAsset(NSRecordRef ref, Package pkg, String identifier, String displayName)
	{
		this(ref, pkg, identifier, displayName, false);
	}
	
	public NSRecordRefAsset(NSRecordRef ref, Package pkg, String identifier, String displayName, boolean isAnonymous)
	{
		super(ref, pkg, identifier, displayName);
		_ref = ref;
		_identifier = identifier;
		_isAnonymous = isAnonymous;
	}
	
	@Override
	public String getIdentifier() { return _identifier; }

	public NSRecordRef getRecordRef() {
		return _ref;
	}

	@Override
	public AssetCategoryType getCategory() { return AssetCategoryType.DOCTYPE; }

	public NSRecordRef getReference()
	{
		return _ref;
	}

	public boolean isAnonymous()
	{
		return _isAnonymous;
	}

	public NSRecordAsset getRecordAsset() {
		// The lookup runs in the reference's own namespace. A missing or non-record target gives
		// null, and the new asset takes the record's own package.
		NSNode node = _ref.getNamespace().getNode(_ref.getTargetName());
		NSRecord rec = (node instanceof NSRecord ? (NSRecord)node : null);
		return (rec == null ? null : NSRecordAsset.create(rec, (Package) rec.getPackage()));
	}
	
	@Override
	public String getFieldDescription() {
    	String desc = super.getFieldDescription();
    	NSRecordRef ref = getRecordRef();
		NSName tgtNSName = ref.getTargetName();
    	// Appends the target name, so a base description "desc" with target "folder:Doc" gives
    	// "desc#folder:Doc".
    	return desc + "#" + tgtNSName.getFullName();
    }

}
