/*
 * Builds a metadata index of a package's namespace nodes by walking its ns directory on disk. Each
 * top-level folder is searched recursively until a folder holding a node definition file is found.
 * That folder is loaded as a node through the package manager in offline mode and becomes an
 * AssetMetadata keyed by its namespace name. createMetadata runs the walk and then writes the
 * index as assets.json in the package directory.
 */
package com.talrero.is.lazyload;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSTrigger;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class AssetManager {

	com.wm.app.b2b.server.Package pkg;
	static final String ASSETS_FILE = "assets.json";
	/**
	 * A directory containing any of these names is treated as a single node rather than a folder.
	 */
	private static final HashSet<String> NODE_DEF_FILE = new HashSet<>(Set.of("node.bin", "node.json", "node.ndf"));

	public AssetManager(com.wm.app.b2b.server.Package pkg) {
		this.pkg = pkg;
	}

	public AssetManager(String pkgName, File packageFile) {
		pkg = new com.wm.app.b2b.server.Package(pkgName, packageFile);
	}

	public Map<String, AssetMetadata> createMetadata() {
		Map<String, AssetMetadata> assets = getMetadata(pkg.getStore().getNSDir());
		AssetOperations.write(assets, new File(pkg.getPackageDir(), ASSETS_FILE));
		return assets;
	}

	private Map<String, AssetMetadata> getMetadata(File nsDir) {
		Map<String, AssetMetadata> assets = new HashMap<>();
		try (Stream<java.nio.file.Path> files = Files.list(nsDir.toPath())) {
			files.filter(dir -> Files.isDirectory(dir)).forEach(child -> {
				try {
					processDirectory(child, child.getFileName().toString(), assets);
				} catch (IOException e) {
				}
			});
		} catch (IOException e) {
		}
		return assets;
	}

	private void processDirectory(java.nio.file.Path directory, String currentPath,
			Map<String, AssetMetadata> assets) throws IOException {
		List<Path> subPaths;
		try (var paths = Files.list(directory)) {
			subPaths = paths.toList();
		}

		boolean hasNodeFile = subPaths.stream()
				.anyMatch(path -> NODE_DEF_FILE.contains(path.getFileName().toString()));

		if (hasNodeFile) {
			String parentPath = formatParent(currentPath);
			String currentFolder = directory.getFileName().toString();
			// Example: directory ns/a/b/svc holding node.ndf arrives with currentPath "a.b.svc";
			// formatParent gives "a.b", so nodePath is "a.b:svc".
			String nodePath = parentPath + ":" + currentFolder;
			NSName nsName = NSName.create(nodePath);
			NSNode nsNode = null;
			try {
				// Offline initialisation runs before every node creation; a node that fails to
				// load is printed to stderr and left out of the index.
				PackageManager.initOffline();
				nsNode = PackageManager.createNode(pkg, nsName, Values.use(pkg.getStore().getDescription(nsName)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (nsNode != null) {
				assets.putIfAbsent(nodePath, createAssetMetadata(nsNode));
			}
		} else {
			// Recursion happens only for directories without a node file, so nothing below a node
			// folder is indexed.
			for (java.nio.file.Path subPath : subPaths) {
				if (Files.isDirectory(subPath)) {
					processDirectory(subPath, currentPath + "." + subPath.getFileName(), assets);
				}
			}
		}
	}

	private AssetMetadata createAssetMetadata(NSNode node) {
		AssetMetadata assetMetadata = new AssetMetadata(node.getNodeTypeObj().getType(),
				getSubType(node), pkg.getName());
		// Each reference is keyed by the referenced node's full name with its path as value.
		// References without a target are skipped, and the map is attached only when it ends up
		// non-empty.
		NSReference[] references = NSDependencyManager.current().getReferenceInfo(node);
		if (references != null && references.length > 0) {
			Map<String, String> refs = new HashMap<>();
			for (NSReference ref : references) {
				if (ref.getReference() != null) {
					refs.put(ref.getReference().getFullName(), ref.getPath());
				}
			}
			if (!refs.isEmpty()) {
				assetMetadata.setReferences(refs);
			}
		}
		return assetMetadata;
	}

	private static String formatParent(String path) {
		int lastDotIndex = path.lastIndexOf(".");
		return lastDotIndex == -1 ? path : path.substring(0, lastDotIndex);
	}

	/**
	 * Services report their service type and triggers their trigger type; other nodes use the
	 * subtype of their node type.
	 */
	private String getSubType(NSNode node) {
		if (node instanceof NSService) {
			NSService nsNode = (NSService) node;
			return nsNode.getServiceType().toString();
		} else if (node instanceof NSTrigger) {
			NSTrigger nsNode = (NSTrigger) node;
			return nsNode.getTriggerType().toString();
		}
		return node.getNodeTypeObj().getSubType();
	}

}
