package com.talrero.is.scaffolding.util;

import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility methods involving software versions
 *
 */
public final class VersionUtils {

	private VersionUtils() {}

	/**
	 * Compares an existing version versus an incoming one, deciding whether the new version is higher. For versions where the number of components does not match, only the components present in both are compared  
	 * Examples:
	 * <ul><li>1.17.2 and 1.17 -> newer version: <b>1.17.2</b></li>
	 * <li>1.17.1 and 1.17.2 -> newer version: <b>1.17.2</b></li>
	 * <li><b>1.17.1</b> and 1.16.3 -> newer version: <b>1.17.1</b></li>
	 * <li><b>1.17.2</b> and 1.17.1 -> newer version: <b>1.17.2</b></li>
	 * <li><b>1</b> and 0.10.1 -> newer version: <b>1</b></li>
	 * <li><b>1.8</b> and 1.7 -> newer version: <b>1.8</b></li>
	 * </ul>
	 * 
	 * @param existingVersion existing version
	 * @param incomingVersion version for which it is desired to know if higher
	 * @return <code>true</code> in case <code>incomingVersion</code> is higher, <code>false</code> otherwise
	 */
	public static boolean isVersionHigher(final String existingVersion, final String incomingVersion) {
		// A null or empty version on either side counts as higher, so the incoming one is
		// accepted.
		if(existingVersion !=null && incomingVersion!=null && !"".equals(existingVersion) && !"".equals(incomingVersion)) {
			String[] existingVersions = getVersion(existingVersion);
			String[] incomingVersions = getVersion(incomingVersion);

			if(!(existingVersions.length==0) && !(incomingVersions.length==0)) {
				// Only the shared prefix is compared, so 1.17 against 1.17.2 is equal here and
				// returns false.
				for(int i=0;i < Math.min(existingVersions.length, incomingVersions.length); i++) {
					// Unparsable components stay -1 and rank below any number; for example "1.x"
					// is lower than "1.0".
					int incomingComponent = -1;
					int existingComponent = -1;

					try {
						incomingComponent= Integer.parseInt(incomingVersions[i]);
					}
					catch(NumberFormatException ignored) {
						ManifestProcessorLogger.logWarning(19,incomingVersion, Integer.toString(i+1));
					}

					try {
						existingComponent= Integer.parseInt(existingVersions[i]);
					}
					catch(NumberFormatException ignored) {
						ManifestProcessorLogger.logWarning(19,existingVersion, Integer.toString(i+1));
					}

					//the first differing component decides
					if(incomingComponent > existingComponent) {
						return true;
					}
					if(incomingComponent < existingComponent) {
						return false;
					}
				}
				// Equal across the shared components means not higher.
				return false;
			}
			else {
				// Reached when a version is made of dots only, such as "..", which splits into no
				// components.
				return true;
			}
		}
		return true;
	}

	/**
	 * Decomposes a version into its components using a point, e.g. 1.17.1 -> 1,17,1
	 * 
	 * @param version software version numbering, e.g. 1.5.3
	 * @return string array containing the version components
	 */
	private static String[] getVersion(final String version) {
		// StringTokenizer skips empty tokens, so "1..2" splits into [1, 2].
		StringTokenizer st = new StringTokenizer(version, ".");
		final List<String> versions=new ArrayList<>();
		while(st.hasMoreTokens()) {
			versions.add(st.nextToken());
		}
		return versions.toArray(new String[0]);
	}
}
