/*
 * Holds one package's manifest settings in typed fields and converts them to and from a flat
 * Values map through setValues and getValues. setValues keeps the given map itself as the backing
 * property map and parses each known key. getValues writes the fields, except the error table,
 * back into that same map and returns it, so keys added with setProperty or left over from the
 * input travel along. Booleans are encoded as yes/no strings, service lists as the keys of a
 * nested Values, and dependencies as package-name to version pairs. addDependency and
 * delDependency edit dependencies given as name;version strings.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.lic.PackageLicenseManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Manifest implements ValuesCodable
{
    public static final String KEY_STARTUP = "startup_services";
    public static final String KEY_SHUTDOWN = "shutdown_services";
    public static final String KEY_REQUIRES = "requires";
    public static final String KEY_REPLICATE = "replication_services";
    public static final String KEY_VERSION = "version";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_LAZY_LOAD = "lazy_load";
    public static final String KEY_LISTACL = "listACL";
    public static final String KEY_SYSTEM_PKG = "system_package";
    public static final String KEY_WEBAPP_LOAD = "webappLoad";
    public static final String KEY_RELOAD_WITH_DEPENDENT_PKG = "reloadWithDependentPackage";
    public static final String KEY_CREATED_DATE = "created_date";
    public static final String KEY_BUILD_NUMBER = "build";
    public static final String KEY_EXTENDED_PROPERTIES = "extendedProperties";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_TARGET_SERVER_VERSION = "target_server_version";
    
    public static final String KEY_NAME = "name";
    public static final String DEL_ERROR_MESSAGE = "Could not delete dependency.";
    public static final String DEL_SUCCESS_MESSAGE = "Removed dependency";
    public static final String _YES = "yes";
    public static final String _NO = "no";
    
    /**
     * The three service lists hold service names as strings (NSName.toString()); each stays null
     * until setValues finds its key or the first add call creates it.
     */
    private Vector gStartup;
    private Vector gShutdown;
    /**
     * Holds Requires objects, not strings; null means no requires entry was loaded and no
     * dependency has been added yet.
     */
    private Vector gRequires;
    private Vector gReplicate;
    private String gVersion;
    private String gTargetServerVersion;
    private String gName;
    /**
     * Created on the first setError call; getValues does not write it into the property map.
     */
    private Hashtable gErrors;
    /**
     * Backing map for every manifest key; after setValues it is the caller's own Values object,
     * and getValues returns it again rather than a copy.
     */
    private Values gPackageProps;
    private boolean gEnabled = true;
    private boolean gLazyLoad = true;
    private boolean gSystemPkg;
    private boolean gWebAppLoad;
    /**
     * A null value makes getBrowseAcl fall back to the system default ACL.
     */
    private String gListACL;
    private boolean gReloadWithDependentPackage;
    private IData[] gExtendedProperties;
    
    
    public IData[] getExtendedProperties() {
		return gExtendedProperties;
	}
	/**
	 * Builds a new array of the same length, but each element is the caller's IData trimmed in
	 * place, so the caller sees the trimmed strings too; null clears the property.
	 */
	public void setExtendedProperties(IData[] extendedProperties) {
		if (extendedProperties != null) {
			gExtendedProperties = new IData[extendedProperties.length];
			for (int i = 0; i < extendedProperties.length; i++) {
				gExtendedProperties[i] =  trimIData(extendedProperties[i]);
			}
		} else {
			gExtendedProperties = null;
		}
	}

	/**
	 * Walks only the top-level entries and replaces each String value with its trimmed form (" abc
	 * " becomes "abc"); nested IData and non-String values are left as they are, and the same
	 * instance is returned.
	 */
	private IData trimIData(IData extendedProperties) {
		IDataCursor cursor = extendedProperties.getCursor();
    	
    	while(cursor.next())
    	{
    		Object value = cursor.getValue();
    		if(value != null && String.class.isAssignableFrom(cursor.getValue().getClass()))
    			cursor.setValue(((String)cursor.getValue()).trim());
    	}
    	
    	return extendedProperties;
	}


	/**
	 * buildNumber carries the build number of the package
	 */
	private String gBuildNum;

	/**
     * description contain the description string of the package
     */
    private String gDescription;

	/**
	 * createdDate holds the time at which package is created
	 */
	private String gCreatedDate;

    /**
     * Only the property map is created here; the service lists, dependencies and text fields stay
     * null until set.
     */
    public Manifest() {
        gPackageProps = new Values();
    }

    /**
     * A null map is replaced by an empty Values inside setValues, so the object is usable either
     * way.
     */
    public Manifest(Values vals) {
        setValues(vals);
    }

    /**
     * Non-static inner class pairing a required package name with its version; toPrettyString
     * joins them with ';', the separator getPkgNVers splits on.
     */
    public class Requires {
        public String pkg;
        public String ver;

        public Requires(String pkgname, String version) {
            pkg = pkgname;
            ver = version;
        }

        public String getPackage() {
            return pkg;
        }

        public String getVersion() {
            return ver;
        }

        @Override
        public String toString() {
            return pkg + " " + ver;
        }
        
        public String toPrettyString() {
            return pkg + ";" + ver;
        }
    }
  
    public Object getProperty(String key) {
        return gPackageProps.get(key);
    }

    public Values getProperties() {
        return gPackageProps;
    }

    public String getVersion() {
        return gVersion;
    }

    public String getTargetServerVersion() {
		return gTargetServerVersion;
	}

	public Hashtable getErrors() {
        return gErrors;
    }

    public Vector getStartupServices() {
        return gStartup;
    }

    public Vector getShutdownServices() {
        return gShutdown;
    }

    public Vector getReplicationServices() {
        return gReplicate;
    }

    public Vector getRequires() {
        return gRequires;
    }

    /**
     * Returns null, not an empty array, when there are no dependencies; otherwise entries like
     * "PkgA;1.0", in vector order.
     */
    public String[] getRequiresAsStr() {
        if (gRequires == null || gRequires.size() == 0)
          return null;

        String[] depends = new String[gRequires.size()];
        for (int i=0; i<gRequires.size(); i++)
            depends[i] = ((Requires) gRequires.elementAt(i)).toPrettyString();

        return depends;
    }

    /**
     * Same null-on-empty rule as getRequiresAsStr, but only the package names.
     */
    public String[] getRequiredPackageNames() {
        if (gRequires == null || gRequires.size() == 0)
            return null;

        String[] depends = new String[gRequires.size()];
        for (int i=0; i<gRequires.size(); i++)
            depends[i] = ((Requires) gRequires.elementAt(i)).getPackage();
        return depends;
    }

    /**
     * Splits at the first ';' and returns the name part when which is true, the version part when
     * false. "PkgA;2.0" gives "PkgA" and "2.0"; "PkgA" with no ';' gives the whole string as name
     * and "1.*" as version.
     */
    private String getPkgNVers(String pkgNversion, boolean which) {
        int delimit = pkgNversion.indexOf( ";" );
        String pkgVersion;

        if (delimit == -1) {
            delimit = pkgNversion.length();
            pkgVersion = new String("1.*");
        } else
            pkgVersion = pkgNversion.substring(delimit+1, pkgNversion.length());

        if (!which)
            return pkgVersion;
        String pkgDep = pkgNversion.substring( 0, delimit );
        return pkgDep;
    }

    /**
     * Matches name and version case-insensitively and removes only the first matching entry; the
     * result is one of the two message constants rather than a boolean. A bare name matches only
     * an entry whose version is "1.*".
     */
    public String delDependency(String pkgNversion) {
        String pkg = getPkgNVers(pkgNversion, true);
        String pkgVersion = getPkgNVers(pkgNversion, false);
        Vector reqs = getRequires();
        String msg = new String (DEL_ERROR_MESSAGE);

        if (reqs != null) {
            for (int i=0; i<reqs.size(); i++) {
                Requires req = (Requires) reqs.elementAt(i);
                if (req != null) {
                    if (pkg.equalsIgnoreCase(req.getPackage()) && pkgVersion.equalsIgnoreCase(req.getVersion())) {
                        reqs.removeElementAt(i);
                        return new String (DEL_SUCCESS_MESSAGE);
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Returns true only when a new entry was appended; statusMsg is optional and, when given, is
     * cleared and then receives one outcome message.
     */
    public boolean addDependency(String parentPkg, String pkgNversion, StringBuffer statusMsg) {
        String msg = new String("Could not add dependency.");
        String pkg = getPkgNVers(pkgNversion, true);
        String pkgVersion = getPkgNVers(pkgNversion, false);

        if(statusMsg != null){
        statusMsg.setLength(0);	
        }
        
		// The license manager is asked first, so a refused package fails before the duplicate
		// check runs.
		if( !PackageLicenseManager.addDependency(pkg))
		{
			if(statusMsg != null){
				statusMsg.insert(0, msg);
			}
			return false;
		}
        
        Vector reqs = getRequires();
        if (reqs != null) {
            for (int i=0; i<reqs.size(); i++) {
                Requires req = (Requires) reqs.elementAt(i);
                if (req != null) {
                    // Duplicates are judged case-insensitively on both parts, so "pkga;1.0" counts
                    // as a copy of "PkgA;1.0".
                    if (pkg.equalsIgnoreCase(req.getPackage()) && pkgVersion.equalsIgnoreCase(req.getVersion())) {
                    	if(statusMsg != null){
                    	    statusMsg.insert(0, "Duplicate entries."); 
                    	}
                        return false;
                    }
                }
            }
        }
        else {
            // The first added dependency creates the vector, which getValues then writes out under
            // the requires key.
            gRequires = new Vector();
            reqs = gRequires;
            if (reqs == null){
            	if(statusMsg != null){
            	    statusMsg.insert(0, msg); 
            	}
                return false;
            }
        }

        Requires newReq = new Requires(pkg, pkgVersion);
        reqs.addElement(newReq);

        if(statusMsg != null){
    		statusMsg.insert(0, "Added dependency.");
    	}
        
        return true;
    }

    public boolean isEnabled() {
        return gEnabled;
    }

    public boolean isSystemPkg() {
        return gSystemPkg;
    }

    public boolean isWebAppLoad() {
        return gWebAppLoad;
    }
    public void setReloadWithDependentPackage(
			boolean gReloadWithDependentPackage) {
		this.gReloadWithDependentPackage = gReloadWithDependentPackage;
	}

	public boolean isReloadWithDependentPackage() {
		return gReloadWithDependentPackage;
	}

	public void setVersion(String version) {
        this.gVersion = version;
    }

    public void setTargetServerVersion(String targetServerVersion) {
		this.gTargetServerVersion = targetServerVersion;
	}

	/**
	 * A value starting with '<' is stored as null, so getBrowseAcl later returns the default
	 * system ACL instead.
	 */
	public void setBrowseAcl(String browseacl)
    {
        if (browseacl != null && browseacl.startsWith("<"))
            browseacl = null;
        this.gListACL = browseacl;
    }

    /**
     * getBrowseAcl returns the browse ACL of the package.
     * @return set value of gListACL. In case gListACL is NULL then default system ACL shall be
     * returned.
     */
    public String getBrowseAcl()
    {
    	if (gListACL == null)
		{
			return ACLManager.defaultSystemACL;
		}
		else
			return gListACL;
    }

    public void setProperty(String key, Object value) {
        gPackageProps.put(key, value);
    }

    /**
     * A second call with the same key overwrites the earlier text.
     */
    public void setError(String key, String text) {
        if (gErrors == null)
            gErrors = new Hashtable();
        gErrors.put(key, text);
    }

    /**
     * The vector accepts the same name twice, but getValues writes names as map keys, so the names
     * no longer repeat in its output.
     */
    public void addStartupService(NSName name) {
        if (gStartup == null)
            gStartup = new Vector();
        gStartup.addElement(name.toString());
    }

    public void addShutdownService(NSName name) {
        if (gShutdown == null)
            gShutdown = new Vector();
        gShutdown.addElement(name.toString());
    }

    public void addReplicationService(NSName name) {
        if (gReplicate == null)
            gReplicate = new Vector();
        gReplicate.addElement(name.toString());
    }

    /**
     * Does nothing if the list was never created; otherwise removes only the first equal name
     * string.
     */
    public void removeStartupService(NSName name) {
        if (gStartup != null)
            gStartup.removeElement(name.toString());
    }

    public void removeShutdownService(NSName name) {
        if (gShutdown != null)
            gShutdown.removeElement(name.toString());
    }

    public void removeReplicationService(NSName name) {
        if (gReplicate != null)
            gReplicate.removeElement(name.toString());
    }

    public void setEnabled(boolean b) {
        gEnabled = b;
    }

    public void setSystemPkg(boolean b) {
        gSystemPkg = b;
    }

    public void setWebAppLoad(boolean b) {
        gWebAppLoad = b;
    }

    public void setName(String name)
    {
        gName = name;
    }

    public String getName()
    {
        return gName;
    }

    /**
     * Overwrites these keys in the shared map on each call; a null list or field is written as a
     * null value rather than removing the key.
     */
    @Override
    public Values getValues() {
        gPackageProps.put(KEY_ENABLED, gEnabled ? _YES : _NO);
        gPackageProps.put(KEY_LAZY_LOAD, gLazyLoad ? _YES : _NO);
        gPackageProps.put(KEY_SYSTEM_PKG, gSystemPkg ? _YES : _NO);
        gPackageProps.put(KEY_VERSION, gVersion);
        gPackageProps.put(KEY_NAME, gName);


        // Each list becomes a Values whose keys are the service names with null values, the shape
        // vectorFromKeys reads back.
        gPackageProps.put(KEY_STARTUP, valuesFromStringVector(gStartup));
        gPackageProps.put(KEY_SHUTDOWN, valuesFromStringVector(gShutdown));
        gPackageProps.put(KEY_REPLICATE, valuesFromStringVector(gReplicate));
        gPackageProps.put(KEY_REQUIRES, valuesFromRequires());
        gPackageProps.put(KEY_LISTACL, gListACL);
        gPackageProps.put(KEY_WEBAPP_LOAD, gWebAppLoad ? _YES : _NO);
        gPackageProps.put(KEY_RELOAD_WITH_DEPENDENT_PKG, gReloadWithDependentPackage ? _YES : _NO); 
        gPackageProps.put(KEY_BUILD_NUMBER, gBuildNum);
        gPackageProps.put(KEY_DESCRIPTION, gDescription);
        gPackageProps.put(KEY_CREATED_DATE, gCreatedDate);
        gPackageProps.put(KEY_EXTENDED_PROPERTIES, valuesFromExtendedProperties(gExtendedProperties));
        gPackageProps.put(KEY_TARGET_SERVER_VERSION, gTargetServerVersion);
        return gPackageProps;
    }

    /**
     * The given map is kept by reference, so later changes to it by the caller are seen by
     * getProperty. When a boolean key is missing, enabled, lazy_load, webappLoad and
     * reloadWithDependentPackage default to true and system_package to false.
     */
    public void setValues(Values vals) {
        gPackageProps = vals;

        if (gPackageProps == null)
            gPackageProps = new Values();

        gEnabled = booleanValue(gPackageProps, KEY_ENABLED, true);
        gLazyLoad = booleanValue(gPackageProps, KEY_LAZY_LOAD, true);
        gSystemPkg = booleanValue(gPackageProps, KEY_SYSTEM_PKG, false);
        // Plain casts: a non-String value under one of these keys raises ClassCastException.
        gVersion = (String) gPackageProps.get(KEY_VERSION);
        gName = (String)gPackageProps.get(KEY_NAME);
        gListACL = (String) gPackageProps.get(KEY_LISTACL);
        gStartup = vectorFromKeys(gPackageProps, KEY_STARTUP);
        gShutdown = vectorFromKeys(gPackageProps, KEY_SHUTDOWN);
        gRequires = vectorFromRequires(gPackageProps, KEY_REQUIRES);
        gReplicate = vectorFromKeys(gPackageProps, KEY_REPLICATE);
        gWebAppLoad = booleanValue(gPackageProps, KEY_WEBAPP_LOAD, true);
        gReloadWithDependentPackage = booleanValue(gPackageProps, KEY_RELOAD_WITH_DEPENDENT_PKG, true);
        gBuildNum = (String) gPackageProps.get(KEY_BUILD_NUMBER);
        gDescription = (String) gPackageProps.get(KEY_DESCRIPTION);
        gCreatedDate = (String) gPackageProps.get(KEY_CREATED_DATE);
        gExtendedProperties = idataFromExtendedProperties(gPackageProps, KEY_EXTENDED_PROPERTIES);
    }

    /**
     * Reads only the keys of the nested Values and ignores their values; an absent key gives null,
     * not an empty vector.
     */
    private Vector vectorFromKeys(Values vals, String key) {
        Vector v = null;
        Values tmp = (Values) vals.get(key);
        if (tmp != null) {
            v = new Vector();
            Enumeration en = tmp.keys();
            while (en.hasMoreElements())
                v.addElement(en.nextElement());
        }
        return v;
    }

    /**
     * Each key of the nested Values is a package name and its value is the version string, the
     * reverse of valuesFromRequires.
     */
    private Vector vectorFromRequires(Values vals, String key) {
        Vector v = null;
        Values tmp = (Values) vals.get(key);
        if (tmp != null) {
            v = new Vector();
            Enumeration en = tmp.keys();
            while (en.hasMoreElements()) {
                String pkg = (String) en.nextElement();
                String ver = (String) tmp.get(pkg);
                v.addElement(new Requires(pkg, ver));
            }
        }
        return v;
    }

    /**
     * Null in gives null out, so a list that was never created is written as a null entry.
     */
    private Values valuesFromStringVector(Vector vec) {
        Values v = null;
        if (vec != null) {
            v = new Values();
            for (int i=0; i<vec.size(); i++)
                v.put((String) vec.elementAt(i), null);
        }
        return v;
    }

    /**
     * Writes each dependency as name → version, the shape vectorFromRequires parses back.
     */
    private Values valuesFromRequires() {
        Values v = null;
        if (gRequires != null) {
            v = new Values();
            for (int i=0; i<gRequires.size(); i++) {
                Requires r = (Requires) gRequires.elementAt(i);
                v.put(r.pkg, r.ver);
            }
        }
        return v;
    }

    /**
     * Gets the value of the gLazyLoad field.
     * @return the value of the gLazyLoad field.
     */
    public boolean isLazyLoad()
    {
        return gLazyLoad;
    }

    /**
     * Sets the value of the gLazyLoad field.
     * @param lazyLoad new value.
     */
    public void setLazyLoad(boolean lazyLoad)
    {
        gLazyLoad = lazyLoad;
    }


    /**
     * Only "yes" in any letter case reads as true; any other string, such as "true", reads as
     * false, and only a missing key gives def.
     */
    private boolean booleanValue(Values vals, String key, boolean def) {
        String val = vals.getString(key);
        if (val != null)
            return val.equalsIgnoreCase(_YES);
        return def;
    }
    
    /**
	 * @return the createdDate
	 */
    public String getCreatedDate() {
		return gCreatedDate;
	}
	/**
     * @return the buildNumber
     */
    public String getBuildNum() {
        return gBuildNum;
    }

    /**
     * gets the description string
     * 
     * @return the description
     */
    public String getDescription() {
    	return gDescription;
    }

    /**
     * @param gStartup the gStartup to set
     */
    public void setStartup(Vector gStartup) {
        this.gStartup = gStartup;
    }

    /**
     * Sets created date
     * @param gCreatedDate the gCreatedDate to set
     */
    public void setCreatedDate(String gCreatedDate) {
        this.gCreatedDate = gCreatedDate;
    }
   
    /**
     * @param gBuildNum the gBuildNum to set
     */
    public void setBuildNum(String gBuildNum) {
        this.gBuildNum = gBuildNum;
    }

    /**
     * @param gDescription the gDescription to set
     */
    public void setDescription(String gDescription) {
        this.gDescription = gDescription;
    }
    
    /**
     * Wraps each extended property IData as Values.
     * @param gExtendedProperties the extended properties to convert
     */
    private Values[] valuesFromExtendedProperties(IData[] gExtendedProperties) {
        Values[] v = null;
        IData data;
        if (gExtendedProperties != null) {
            v = new Values[gExtendedProperties.length];
            for (int i=0; i<gExtendedProperties.length; i++) {
            	data = gExtendedProperties[i];
            	if(data != null)
            		v[i] = Values.use(data);
            }
        }
        return v;
    }
    
    /**
     * gets the IData[] which contains user defined properties. 
     * @param vals
     * @param extendedPropertiesKey
     */
    private IData[] idataFromExtendedProperties(Values vals, String extendedPropertiesKey) {
		IData[] data = null;
		if(vals.get(extendedPropertiesKey) != null)
			data = (IData[])vals.get(extendedPropertiesKey);
		return data;
	}
}
