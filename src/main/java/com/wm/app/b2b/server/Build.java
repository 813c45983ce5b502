package com.wm.app.b2b.server;

import com.maverick.util.Arrays;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Build {
	// Version and build information is read from the 'Implementation-Version'
	// entry of the MANIFEST.MF that sits next to this class.

    private static int versionNumber = 0;
    /**
     * Each constant takes the next integer in declaration order, starting at 1. Inserting a
     * constant renumbers every later one, so only order comparisons between these values stay
     * meaningful.
     */
    public static final int EUPHRATES_VERSION = ++versionNumber;
    public static final int THREE_FIVE_ONE_VERSION = ++versionNumber;

    public static final int YARRA_VERSION = ++versionNumber;
    public static final int NILE_VERSION = ++versionNumber;
    public static final int UPDATE401_VERSION = ++versionNumber;
    public static final int UPDATE402_VERSION = ++versionNumber;
    public static final int CONGO_VERSION = ++versionNumber;
    public static final int DANUBE_VERSION = ++versionNumber;
    public static final int DANUBE_GA_VERSION = ++versionNumber;
    public static final int ELBE_VERSION = ++versionNumber;
    public static final int FUSION_VERSION = ++versionNumber;
    private static final int UNUSED_VERSION = ++versionNumber;
    public static final int ION_VERSION = ++versionNumber;
    public static final int JAEGERMEISTER_VERSION = ++versionNumber;
    public static final int K_VERSION = ++versionNumber;
    public static final int L_VERSION = ++versionNumber;
    public static final int M_VERSION = ++versionNumber;
    public static final int N_VERSION = ++versionNumber;
    public static final int O_VERSION = ++versionNumber;

    public static final int VERSION_9_9 = ++versionNumber;

    public static final int VERSION_9_10 = ++versionNumber;

    public static final int VERSION_9_12 = ++versionNumber;

    public static final int VERSION_10_0 = ++versionNumber;

    public static final int VERSION_10_1 = ++versionNumber;

    public static final int VERSION_10_2 = ++versionNumber;

    public static final int VERSION_10_3 = ++versionNumber;

    public static final int VERSION_10_4 = ++versionNumber;
    
    public static final int VERSION_10_5 = ++versionNumber;

    public static final int VERSION_10_7 = ++versionNumber;

    public static final int VERSION_10_11 = ++versionNumber;

    public static final int VERSION_10_15 = ++versionNumber;

    public static final int VERSION_11_0 = ++versionNumber;

    public static final int VERSION_11_1 = ++versionNumber;

    public static final int VERSION_12_0 = ++versionNumber;

    /**
     * Holds the last number handed out, so it is always the newest version constant.
     */
    static final int internalVersion = versionNumber;

    // Strings used for Core_Fix detection
    private static String coreFix = "Core_Fix";
    private static String IS = "IS";

    private Build() {
        throw new IllegalStateException("Utility class");
    }

    public static String getMajorVersion() {
        String ver = getVersion();
        // Throws StringIndexOutOfBoundsException when the version has no '.', which includes the
        // empty version returned when the manifest cannot be read.
        return ver.substring(0, ver.indexOf('.'));
    }
    
	// * Returns the IS version number, with its trailing number replaced by 0.
    public static String getVersion() {
        
    	String ver = getVersionBuild(0);
        
        // Only a run of digits at the very end becomes "0", so "10.15.0_5" gives "10.15.0_0" and
        // "10.15.0" gives "10.15.0". An empty version stays empty.
        ver = ver.replaceFirst("\\d+$", "0");
        return ver;
        
    }

    public static String getBuild() {
        return getVersionBuild(1);
    }

    /**
     * Returns the highest accessible Core Fix level of the current IS instance.
     *
     * e.g. for IS_10.15_Core_Fix9 the return value would be 9
     *
     * @return highest Core Fix level as a String, "0" if no Core Fix is installed
     */
    public static String getHighestCoreFix() {
        String version = getVersion();
        // The "major.minor" prefix must end before a second '.'. Without one, such as an empty or
        // one-dot version, no Core Fix is reported.
        int secondIndex = version.indexOf(".", version.indexOf(".")+1);
        if (secondIndex == -1)
            return "0";

        String ISVersion = version.substring(0, secondIndex);

        Properties props = System.getProperties();
        String versionInfo = props.getProperty("wm.server.updates", "");
        // split never returns an empty array here: an unset property yields one empty element,
        // which the filters drop. The check below therefore never fires.
        String[] patches = versionInfo.split(";");

        if (patches.length == 0)
            return "0";

        List<String> patchesList = Arrays.asList(patches);
        int latest = patchesList.stream()
                .map(String::trim)
                .filter(fix -> fix.startsWith(IS) && fix.contains(ISVersion) && fix.contains(coreFix)) // filter versions by current version
                .map(fix -> {
                    try {
                        int idx = fix.lastIndexOf(coreFix);
                        return fix.substring(idx + coreFix.length());
                    }
                    catch (Exception e) {
                        return null;
                    }
                    })
                .filter(Objects::nonNull)
                .filter(level -> level.chars().allMatch(Character::isDigit))
                .mapToInt(Integer::parseInt)
                .max()
                .orElse(0);

        return String.valueOf(latest);
    }
    
    public static final int getInternalVersion() {
        return internalVersion;
    }

	// * Extracts the IS version number or build number from the jar's
	// * 'Implementation-Version'
	// * after removing leading zeros
	// *
	// *
	// * @param verBldNumber 0 : version
	// *                     1 : build
	// * @return the requested part, or "" if the version has no such form
    private static String getVersionBuild(int verBldNumber) {
        String impVer = getImplementationVersion();
        // impVer will look like:
        // 10.5.0_5-1500
        // remove leading zeros
        String[] verBld = impVer.split("\\-0*");
        // verBld should now look like:
        // v[0] = 10.5.0_5
        // v[1] = 1500
        return verBld.length == 2 ? verBld[verBldNumber] : "";//NOPMD
    }

    // Derives the manifest location from the location of this class file.
    private static String getManifestPath() {
    	Class cls = Build.class;
    	String clsName = cls.getSimpleName() + ".class";
        URL clsRes = cls.getResource(clsName);
        String clsPath = clsRes == null? null : clsRes.toString();
        // A null resource URL passes through as null. Otherwise the fully qualified class file
        // name at the end of the URL is replaced, so the manifest is looked up at the root of the
        // same jar or directory.
        return clsPath == null? clsPath : clsPath.replaceFirst(cls.getName() + ".class$", "META-INF/MANIFEST.MF");
    }
    
    // Returns the 'Implementation-Version' entry defined in the appropriate manifest.
    private static String getImplementationVersion() {
        URL clsPath = null;
    	String manifestPath = getManifestPath();
        if(manifestPath == null) return "";
        try {
        	clsPath = new URL(manifestPath);
        	Manifest mani = new Manifest(clsPath.openStream());
        	Attributes attrs = mani.getMainAttributes();
        	// Can return null when the manifest has no Implementation-Version. Any failure to open
        	// or parse the manifest yields "".
        	return  attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        } catch (Exception e) {
        	return "";
        }
    }
}
