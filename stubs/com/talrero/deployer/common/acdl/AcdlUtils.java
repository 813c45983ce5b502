// Stand-in for the maker's deployer common library (asset composite descriptions, ACDL): helpers of asset composites.
package com.talrero.deployer.common.acdl;

public final class AcdlUtils {
	private AcdlUtils() {
	}

	/**
	 * Whether the target names an asset that ships with the runtime itself: for IS, a service of
	 * a package whose name starts with "Wm" or of the "wm." / "pub." folders.
	 */
	public static boolean isNativeAsset(String target, AcdlConstants.SAGApplicationNs ns) {
		if (target == null || ns != AcdlConstants.SAGApplicationNs.IS) {
			return false;
		}
		String t = target.startsWith("/") ? target.substring(1) : target;
		return t.startsWith("Wm") || t.startsWith("wm.") || t.startsWith("pub.");
	}
}
