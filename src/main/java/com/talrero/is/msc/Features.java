package com.talrero.is.msc;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.JSONCoder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 
 * This class provides ability to check to see if a feature or package is present
 * before referencing a service or class that is part of that feature or package.
 *
 */
public class Features
{

  public static final String CDS = "CDS";
  public static final String DD_CJDBC = "DD-CJDBC";
  public static final String WMTOMCAT = "WmTomcat";
  public static final String WEB_SERVICES = "WebServices";

  private static final String configFileName = "features.cnf";
  private static HashSet availableFeatures = null;
  private static Resources resources = null;
  private static HashMap<String, IDataMap> allFeatures;

  // Strings used in keys
  private static final String FEATURE_CLASS = "class";
  private static final String FEATURE_DIRECTORY = "directory";

  private static ResourceBundle getBundle()
  {
    String bundleNm = "com.talrero.is.resources.MicroservicesResourceBundle";
    Locale locale = InvokeState.getCurrentLocale();
    if (locale == null)
    {
      return BundleUtil.getBundle(bundleNm);
    }
    return BundleUtil.getBundle(bundleNm, locale);
  }

  /**
   * @param feature
   *        the name of the feature to check to see if it is available
   * @return true if the specified feature is available
   */
  public static boolean isAvailable(String feature)
  {
    // Lazy initialization on first use; unsynchronized, so concurrent first callers may each run
    // init, with the last assignment winning.
    if (availableFeatures == null)
    {
      // init was never called. initialize now.
      try
      {
        Features.init();
      }
      catch (IOException e)
      {
        // A config read failure is logged and reported as unavailable rather than propagated, so
        // every feature reads as missing until init succeeds.
        String msg = BundleUtil.getString(getBundle(), "ISS.0058.8001", e.getLocalizedMessage());
        Server.logError(e, msg);
        return false;
      }
    }
    return availableFeatures.contains(feature);
  }

  /**
   * Verify that the specified feature is available. If it is not, a
   * FeatureUnavailableException will be thrown.
   * 
   * @param feature
   *        the name of the feature to check to see if it is available
   * @throws FeatureUnavailableException
   *         if the feature is not available.
   */
  public static void verifyAvailable(String feature) throws FeatureUnavailableException
  {
    // Triggers the same lazy init as isAvailable, so a read failure surfaces here as
    // FeatureUnavailableException.
    if (!isAvailable(feature))
    {
      String msg = getExceptionMessage(feature);
      throw new FeatureUnavailableException(msg);
    }
  }

  /**
   * @param feature
   *        the key of the feature in the feature config file.
   * @return an error string that should be used to explain why the feature
   *         is unavailable.
   */
  public static String getExceptionMessage(String feature)
  {
    String msg = null;

    // allFeatures is null until init completes, in which case the generic "not configured" message
    // is used.
    if (allFeatures != null && allFeatures.containsKey(feature))
    {
      IDataMap featureData = allFeatures.get(feature);
      if (featureData != null)
      {
        String featureNm = featureData.getAsString("name");
        msg = BundleUtil.getString(getBundle(), "ISS.0058.8002", new String[] { featureNm, feature });
      }
      else
      {
        msg = BundleUtil.getString(getBundle(), "ISS.0058.8003", new String[] { feature, configFileName });
      }
    }
    else
    {
      msg = BundleUtil.getString(getBundle(), "ISS.0058.8003", new String[] { feature, configFileName });
    }
    return msg;
  }

  /**
   * Initializes the list of installed features available to the server.
   * 
   * @throws IOException
   *         exception performing file IO
   */

  public static void init() throws IOException
  {
    // Both collections are built locally and published only at the end, so a failure midway leaves
    // the previous state untouched.
    HashSet installedFeatures = new HashSet();

    HashMap<String, IDataMap> features = new HashMap<>();

    File cfgFile = new File(Server.getResources().getMicroservicesConfigDir(), configFileName);
    IData cfg = readConfigFile(cfgFile);

    IDataCursor cfgCur = cfg.getCursor();
    while (cfgCur.next())
    {
      String featureKey = cfgCur.getKey();
      // Every top-level value in features.cnf must be an IData object; any other type fails this
      // cast with ClassCastException.
      IData feature = (IData) cfgCur.getValue();
      IDataMap featureMap = new IDataMap(feature);
      features.put(featureKey, featureMap);
      // Throws IllegalStateException for an entry with neither class nor directory, aborting init
      // before any state is published.
      if (featureIsInstalled(featureKey, featureMap))
      {
        installedFeatures.add(featureKey);
      }
    }

    // allFeatures is assigned before availableFeatures because isAvailable tests only
    // availableFeatures for null; once that is set, message lookups already see the full map.
    Features.allFeatures = features;
    availableFeatures = installedFeatures;
  }

  /**
   * Determines whether the specified feature
   * is installed.
   * 
   * @param key
   *        - key of the feature
   * @param feature
   *        - IDataMap of the IData object that represents the feature
   *        configuration
   * @return true if the specified feature is installed.
   */
  private static boolean featureIsInstalled(String key, IDataMap feature)
  {
    boolean installed = false;
    String classNm = feature.getAsNonEmptyString(FEATURE_CLASS);
    String dirNm = feature.getAsNonEmptyString(FEATURE_DIRECTORY);

    // An entry must name a class or a directory; this is a configuration error, not an absent
    // feature.
    if (classNm == null && dirNm == null)
    {
      String msg = BundleUtil.getString(getBundle(), "ISS.0058.8004", new String[] { key, configFileName });
      throw new IllegalStateException(msg);
    }

    // When both keys are present, the class check wins and the directory is never consulted.
    if (classNm != null)
    {
      try
      {
        // Loading the class also runs its static initializers; only ClassNotFoundException counts
        // as absent, other linkage errors propagate.
        Class.forName(classNm);
        installed = true;
      }
      catch (ClassNotFoundException e)
      {
      }

    }
    else if (dirNm != null)
    {
      // Resources is built once from the watt.server.homeDir property (default "."), independent
      // of the running Server's Resources.
      if (resources == null)
      {
        // init it
        resources = new Resources(System.getProperty("watt.server.homeDir", "."), false);
      }
      File instanceDir = resources.getRootDir();

      File featureDir = new File(instanceDir, dirNm);
      if (featureDir.exists())
      {
        installed = true;
      }
    }

    return installed;
  }

  /**
   * @return IData containing JSON configuration data
   * @throws IOException
   *         exception performing file IO
   */
  private static IData readConfigFile(File file) throws IOException
  {
    // A missing file is recreated with the built-in defaults, so deleting features.cnf restores
    // the default feature list.
    if (!file.exists())
    {
      createConfigFile();
    }

    Coder coder = getCoder();
    Values vals = coder.readFromFile(file);
    // An empty or unparsable-to-null file yields an empty IData, leaving no features available.
    return (vals == null) ? IDataFactory.create() : vals.getIData();
  }

  /**
   * create the configuration file containing available features
   * 
   * @throws IOException
   *         exception performing file IO
   */
  private static void createConfigFile() throws IOException
  {
    IDataMap features = new IDataMap();

    appendFeature(features, CDS, "Common Directory Services", "com.talrero.sc.directory.IDirectorySession", FEATURE_CLASS);
    appendFeature(features, DD_CJDBC, "Data Direct Connect JDBC Driver", "com.wm.dd.jdbc.oracle.OracleDriver", FEATURE_CLASS);
    appendFeature(features, WMTOMCAT, "WmTomcat package", "packages/WmTomcat", FEATURE_DIRECTORY);
    appendFeature(features, WEB_SERVICES, "WebServices Support", "org.apache.axis2.engine.AxisEngine", FEATURE_CLASS);

    File cfgFile = new File(Server.getResources().getMicroservicesConfigDir(), configFileName);
    Values vals = Values.use(features.getIData());
    getCoder().writeToFile(cfgFile, vals);
  }

  private static void appendFeature(IDataMap features, String key, String name, String item, String featureType)
  {
    IDataMap feature = new IDataMap();
    feature.put("name", name);
    // featureType is used as the key, so each entry carries either "class" or "directory",
    // matching what featureIsInstalled reads.
    feature.put(featureType, item);

    features.put(key, feature);
  }

  /**
   * @return coder offering pretty printing
   */
  private static Coder getCoder()
  {
    JSONCoder coder = new JSONCoder();
    coder.setPrettyPrint(true);
    return coder;
  }

}
