/*
 * Wraps an Integration Server package as an asset and builds its folder tree on demand. Static
 * helpers look a package up by name in the current namespace, or check the name against the
 * server's package lists. Construction reads only the name, the manifest version and the manifest
 * description, and leaves the member and child lists empty. Those lists are filled by
 * readInterface, which getAllAssets calls for each node under the namespace root. State builds up
 * across calls: addChild appends every time, while addMember skips repeats.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.lang.ArrayExt;
import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.assets.AssetFactory;
import com.talrero.is.metadata.assets.ContainerAsset;
import com.talrero.is.metadata.lang.APException;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.metadata.util.URIFactory;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PackageAsset extends NSAsset {

	public static final AssetCategoryType CATEGORY_TYPE_PACKAGE = AssetCategoryType.PACKAGE;

	public static URI createURI(String pkgName) {
		return createURI(CATEGORY_TYPE_PACKAGE, pkgName, URIFactory.UriType.Logical);
	}

	public static PackageAsset create(String name) {
		com.wm.app.b2b.server.Package pkg = getPackageForName(name);
		// Returns null, rather than throwing, when no server package of that name is found.
		return pkg == null ? null : new PackageAsset(pkg);
	}

	public static com.wm.app.b2b.server.Package getPackageForName(String name) {
		NSPackage pkg = Namespace.current().getPackage(name);
		// The namespace may hold an NSPackage that is not a server Package, and that case is
		// treated like a missing package.
		return (pkg != null && pkg instanceof com.wm.app.b2b.server.Package)
				? (com.wm.app.b2b.server.Package) pkg
				: null;
	}

	public static boolean exists(String name) {
		String[] pkgs = ServerAPI.getPackages();
		// Matches by name against the array from ServerAPI; isEnabled does the same against the
		// enabled-package array.
		return ArrayExt.contains(pkgs, name);
	}
	
	public static boolean isEnabled(String name) {
		String[] pkgs = ServerAPI.getEnabledPackages();
		return ArrayExt.contains(pkgs, name);
	}
	

	private final com.wm.app.b2b.server.Package _pkg;
	private final String _pkgName;
	private final String _version;
	private final String _description;
	/**
	 * _members gets every folder and node asset that readInterface registers; _children gets only
	 * folders read with a null parent, that is, directly under the root.
	 */
	private final List<Asset> _members;
	private final List<ContainerAsset> _children;

	public PackageAsset(com.wm.app.b2b.server.Package pkg) {
		super(pkg);
		_pkg = pkg;
		_pkgName = pkg.getName();
		
		Manifest man = pkg.getManifest();

		// set version
		_version = man.getVersion();

		// set description
		{
			Values manProps = man.getProperties();
			IDataMap manData = new IDataMap(manProps);
			_description = manData.getAsString("description");
		}

		// Both lists start empty, and nothing is read from the namespace until readInterface runs.
		_members = new ArrayList<Asset>();

		_children = new ArrayList<ContainerAsset>();
	}

	public List<Asset> getAllAssets(AssetFactory af) {
		List<Asset> assets = new ArrayList<Asset>();

		NSInterface root = Namespace.current().getRootNode();
		NSNode[] nodes = root.getNodes();
		// Each top-level node is walked with a null parent, so any folder found there becomes a
		// child of this package; a null result means the node has no description in this package
		// and is skipped.
		for (NSNode node : nodes) {
			List<Asset> subAssets = readInterface(af, (Interface) node, null);
			if (subAssets != null) {
				assets.addAll(subAssets);
			}
		}
		return assets;
	}

	public List<Asset> getAllAssets() {
		return getAllAssets(new AssetFactory());
	}

	/**
	 * Reads the assets of this package below the given interface.
	 *
	 * @return assets found, or null if the interface has no description in this package
	 */
	public List<Asset> readInterface(AssetFactory af, Interface iface, ContainerAsset parent) {
		// Only interfaces whose description path exists in this package's store are visited, which
		// limits a shared folder tree to this package. The returned list holds only REST resource
		// folders and this package's non-folder nodes; ordinary folders are registered as members
		// and children but not returned.
		List<Asset> assets = new ArrayList<Asset>();

		if (_pkg.getStore().descriptionPathExists(iface.getNSName())) {

			Asset folder = null;
			try {
				folder = af.create(iface, _pkg);

				if (folder instanceof RESTResourceAsset) {
					assets.add(folder);
				}

			} catch (APException ape) {
				// If the factory cannot build the folder, an empty list is returned and nothing
				// below it is registered or walked.
				return assets;
			}

			// A folder read with no parent becomes a child of the package, and a nested one
			// becomes a member of its parent container, so the hierarchy follows the namespace.
			if (parent == null) {
				addChild((ContainerAsset) folder);
			} else {
				parent.addMember(folder);
			}

			addMember(folder);

			{
				NSNode[] children = iface.getNodes();
				// Sub-interfaces recurse with this folder as their parent; other nodes are kept
				// only when their package name equals this package's name.
				for (NSNode child : children) {
					if (child instanceof Interface) {
						List<Asset> subAssets = readInterface(af, (Interface) child, (ContainerAsset) folder);
						if (subAssets != null) {
							assets.addAll(subAssets);
						}
					} else {
						// only nodes belonging to this package, compared by name
						boolean isSame = _pkg.getName().equals(child.getPackage().getName());
						if (isSame) {
							try {
								Asset asset = af.create(child, _pkg);
								if (asset != null) {
									assets.add(asset);
									((ContainerAsset) folder).addMember(asset);
									addMember(asset);
								}
							} catch (APException ape) {
								// A node the factory rejects is printed to standard output and
								// skipped, and the rest of the folder is still read.
								ape.printStackTrace(System.out);
							}
						}
					}
				}
			}

			return assets;
		} // description node exists

		// Returning null here, and an empty list on a factory failure, lets callers tell "not in
		// this package" apart from "failed to read".
		return null;
	};

	public void addMember(Asset member) {
		// Null members are dropped, and repeats are detected with the list's contains, which
		// depends on the asset's equals.
		if (member != null && !_members.contains(member)) {
			_members.add(member);
		}
	}

	public void addChild(ContainerAsset iface) {
		_children.add(iface);
	}

	@Override
	public String getName() {
		return _pkgName;
	}

	@Override
	public AssetCategoryType getCategory() {
		return CATEGORY_TYPE_PACKAGE;
	}

	@Override
	public com.wm.app.b2b.server.Package getPackage() {
		return _pkg;
	}

	@Override
	public String getPackageName() {
		return _pkgName;
	}

	public String getVersion() {
		return _version;
	}

	@Override // from NSAsset
	public String getDescription() {
		return _description;
	}

	public List<Asset> getMembers() {
		// getMembers and getChildren return copies, so callers cannot change the package's own
		// lists.
		return new ArrayList<Asset>(_members);
	}

	public List<ContainerAsset> getChildren() {
		return new ArrayList<ContainerAsset>(_children);
	}

	@Override
	public AssetType getType() {
		return AssetType.PACKAGE;
	}
}
