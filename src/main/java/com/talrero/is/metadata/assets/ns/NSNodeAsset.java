package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.beans.HasNSName;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.util.IDataMapUtil;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.Map;
import java.util.TreeMap;

/**
 * General base class for node-related assets.  The asset registers itself as a member
 * of its interface (folder) asset and of its package asset, if those are known.
 */
public class NSNodeAsset extends NSAsset
{
	private final NSNode _nsNode;    // wM node wrapped, if any
	private final NSName _nsName;    // ... maybe set to null for virtual holders
	private final String _name;      // optional provided name
	private final String _displayName;  // ... special display name
	private final InterfaceAsset _ifaceAsset;  // ... if applicable, the wrapped asset of parent
	private final PackageAsset _pkgAsset;
	
	
	public NSNodeAsset(NSNode node, Package pkg)
	{
		this(node, pkg, null, null);
	}
	
	public NSNodeAsset(NSNode node, Package pkg, String name)
	{
		this(node, pkg, name, null);
	}

	public NSNodeAsset(NSNode node, Package pkg, String name, String displayName)
	{
		// A null node leaves the NSName null too, so name, display name, interface and description
		// all come out null.
		this(node, (node == null ? null : node.getNSName()), pkg, name, displayName);
	}
	
	// Define an alternative constructor that does NOT use the NSNode backing.
	public NSNodeAsset(NSName nodeName, Package pkg)
	{
		this(null, nodeName, pkg, null, null);
	}
	
	// This is the most complete and base definition for this object.  All constructors
	// ... boil down to it.
	public NSNodeAsset(NSNode node, NSName nsName, Package pkg, String name, String displayName)
	{
		super(pkg);
		_nsNode = node;
		_nsName = nsName;
		// The name falls back to the full NSName, and the display name to the node name only, e.g.
		// "a.b:svc" gives "svc".
		_name = (name == null ? (_nsName == null ? null : _nsName.getFullName()) : name);
		_displayName = (displayName == null ? (_nsName == null ? null : _nsName.getNodeName().toString()) : displayName);
		
		// Internal node name to populate the interface stuff
		NSName ifaceName = (_nsName == null ? null : _nsName.getInterfaceNSName());
		// A node that is itself an interface reports its own name as its interface, so the parent
		// folder is used instead; otherwise a folder would list itself as its own member.
		if(ifaceName != null && ifaceName.toString().equals(_nsName.toString())) ifaceName = ifaceName.getParent();
		// The lookup goes through the current Namespace at construction time, so a folder not yet
		// loaded leaves the interface asset null.
		Interface iface = (ifaceName == null ? null : (Interface)Namespace.current().getNode(ifaceName));
		// A fresh InterfaceAsset and PackageAsset are built for every node asset, so two siblings
		// do not share one parent object.
		_ifaceAsset = (iface == null ? null : new InterfaceAsset(iface, pkg));
		if(_ifaceAsset != null) _ifaceAsset.addMember(this);
		
		// Set the package member details.
		_pkgAsset = (pkg == null ? null : new PackageAsset(pkg));
		if(_pkgAsset != null) _pkgAsset.addMember(this);
	}
	
	public NSNode getNode() { return _nsNode; }
	@Override
	public String getDescription()
	{
		return (_nsNode == null ? null : _nsNode.getComment());
	}
	
	/**
	 * Repeats the constructor's interface lookup against the live Namespace rather than returning
	 * the cached interface asset.
	 */
	public Interface getParent() {
		NSName ifaceName = (_nsName == null ? null : _nsName.getInterfaceNSName());
		if(ifaceName != null && ifaceName.toString().equals(_nsName.toString())) ifaceName = ifaceName.getParent();
		Interface iface = (ifaceName == null ? null : (Interface)Namespace.current().getNode(ifaceName));
		return iface;
	}
	
	@Override
	public String getDisplayName() { return _displayName; }
	@Override
	public String getName() { return _name; }
	
	public InterfaceAsset getInterfaceAsset() { return _ifaceAsset; }
	
	public PackageAsset getPackageAsset() { return _pkgAsset; }
	
	public NSName getNSName() { return _nsName; }
	
	/**
	 * Return true if the asset can be shared.
	 */
	@Override
	public boolean isReusable()
	{
		// Assets without a backing node are never reusable.
		return _nsNode != null && _nsNode.isPublic();
	}
	
	/**
	 * Return a digest for the namespace element (if feasible).
	 */
	@Override
	public String getDigest()
	{
		if(_nsNode == null) return null;  // can not generate a digest
		
		IDataMap dm = new IDataMap(_nsNode.getAsData());
		return IDataMapUtil.toDigest(dm);
	}
	
	/**
	 * Populate the given bean with the full NSName of this node, or null if there is none.
	 */
	public void setNSName(HasNSName assetBean)
	{
		NSName nsName = getNSName();
		String nsNameStr = nsName == null ? null : nsName.getFullName();
		assetBean.setNSName(nsNameStr);
	}
	
   //------------------Overrides from NSAsset---------------------------

    /**
     * Return a map containing certain data about the node
     * @return  name-value pairs
     */
    @Override
    public Map<String, String> getTypeData() {
        final Map<String, String> data = new TreeMap<String, String>();
        data.put("nodeType", _nsNode.getNodeTypeObj().getType());
        return data;
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }

}
