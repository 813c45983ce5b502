/*
 * Manages a password-manager configuration stored as an XML-encoded IData in passman.cnf inside a
 * given directory, and converts it to and from PassManConfig. On first use, asPassManConfig reads
 * that file, or builds defaults when the file is missing, empty or cannot be decoded. It may then
 * merge overrides from configPassman.cnf and write the result back; the loaded IData is cached in
 * the instance. Merging goes key by key through oneOverride and reports whether anything changed,
 * and that result decides whether to save. Static helpers expose raw or merged data and build a
 * display dump of a PassManConfig.
 */
package com.wm.app.b2b.server.util.security;

import com.talrero.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public class OPMConfig
{
  public static final String MSG_BUNDLE = "com.wm.resources.B2BServMsgBundle";

  /**
   * Log facility number passed to every JournalLogger warning, critical and info call in this
   * class.
   */
  public static final int LOG_FAC = 14;

  public static final String DS_CLASS_NAME_KEY = "DataStoreClass";
  public static final String DS_PARAMS_KEY = "DataStoreParams";
  public static final String MPW_CLASS_NAME_KEY = "MasterPasswordClass";
  public static final String MPW_PARAMS_KEY = "MasterPwParams";
  public static final String ENC_INFO_KEY = "EncryptorInfo";
  public static final String ENC_LIST_KEY = "EncryptorList";
  public static final String ENC_CLASS_NAME_KEY = "EncryptorClass";
  public static final String ENC_PARAMS_KEY = "EncryptorParams";
  public static final String DEF_ENC_KEY = "DefaultEncryptorCode";
  public static final String SANITY_ENC_KEY = "SanityEncryptorCode";
  public static final String DEF_DEF_ENC_CODE = "AesEcbPkcs5";
  public static final String DEF_DS_FILE = "txnPassStore.dat";
  public static final String DEF_MPW_FILE = "ae256mpwd.dat";
  public static final String DEF_SANITY_ENC_CODE = "AesEcbPkcs5";
  /**
   * Kept as a String because it is inserted directly as the "repeatLimit" value in the default
   * master-password params.
   */
  public static final String DEF_MPW_REPEAT_LIMIT = "4";

  static final String DEF_DS_CLASS = "com.talrero.sc.security.passman.impl.datastore.DefaultDataStore";
  public static final String DEF_MPW_CLASS = "com.talrero.sc.security.passman.impl.masterpw.AesEcbP5MasterPassword";
  static final String DEF_NOFILE_MPW_CLASS = "com.talrero.sc.security.passman.impl.masterpw.LoginMasterPassword";
  static final String DEF_ENC_NONE_CLASS = "com.talrero.sc.security.passman.impl.encryption.EncryptorImpl";
  static final String DEF_ENC_BASE64_CLASS = "com.talrero.sc.security.passman.impl.encryption.DefaultEncryptor";
  static final String DEF_AES_ENC_CLASS = "com.talrero.sc.security.passman.impl.encryption.AesEcbP5Encryptor";

  public static final String DEF_ILIVE_DEF_ENC_CODE = "AesEcbPkcs5";
  public static final String DEF_ILIVE_DS_FILE = "txnPassStore.dat";
  public static final String DEF_ILIVE_MPW_FILE = "ae256mpwd.dat";
  public static final String DEF_ILIVE_SANITY_ENC_CODE = DEF_ILIVE_DEF_ENC_CODE;
  /**
   * The iLive defaults use a repeat limit of "0" where the normal defaults use "4".
   */
  public static final String DEF_ILIVE_MPW_REPEAT_LIMIT = "0";
  static final String DEF_ILIVE_DS_CLASS = "com.talrero.sc.security.passman.impl.datastore.DefaultDataStore";
  static final String DEF_ILIVE_MPW_CLASS = "com.talrero.sc.security.passman.impl.masterpw.AesEcbP5MasterPassword";
  static final String DEF_ILIVE_ENC_NONE_CLASS = "com.talrero.sc.security.passman.impl.encryption.EncryptorImpl";
  static final String DEF_ILIVE_ENC_BASE64_CLASS = "com.talrero.sc.security.passman.impl.encryption.DefaultEncryptor";
  static final String DEF_ILIVE_ENC_JCE_CLASS = "com.talrero.sc.security.passman.impl.encryption.JceEncryptor";

  /**
   * Main XML-encoded IData file that is read and written in the configured directory.
   */
  public static final String CONFIG_FILE = "passman.cnf";
  /**
   * Optional properties file whose values override the main file during a merge.
   */
  public static final String PROPS_FILE = "configPassman.cnf";


  /**
   * Cache of the configuration tree; it stays null until the first asPassManConfig call fills it,
   * and later calls reuse it without rereading the file.
   */
  private IData _configData = null;
  private File  _configDir = null;
  private File  _configFile = null;
  private String _fileName = null;
  /**
   * Selects the iLive path: defaults come from the iLive constants, and asPassManConfig neither
   * merges nor saves.
   */
  private boolean _isIniLive = false;

  /**
   * Map keys used only by the dump helpers, not by the stored file format.
   */
  private static final String CLASS_KEY = "Class";
  private static final String PARAMS_KEY = "Params";

  private static final String DATASTORE_KEY = "DataStore";
  private static final String MPW_KEY = "MasterPassword";
  private static final String ENC_LIST_FACT_KEY = "EncryptorList";
  private static final String DEF_ENC_CODE_FACT_KEY = "DefaultCode";
  private static final String SANITY_ENC_CODE_FACT_KEY = "SanityCode";

  /**
   * A null directory is rejected with a localized NullPointerException, so every instance has a
   * non-null _configDir and _configFile.
   */
  public OPMConfig(File inDir, boolean isIniLive)
  {
    if (inDir == null)
    {
      String msg = ResourceBundle.getBundle(MSG_BUNDLE).getString("14.35");
      throw new NullPointerException(msg);
    }
    _configDir = inDir;
    _configFile = new File(_configDir, CONFIG_FILE);
    _fileName = _configFile.getName();
    _configData = null;
    _isIniLive = isIniLive;
  }

  public OPMConfig(File inDir) {
	this(inDir, false);
  }

  /**
   * The first call loads and caches _configData. In normal mode, props are merged and the file is
   * saved if anything changed. In iLive mode, the plain file contents or defaults are used. Each
   * call builds a fresh PassManConfig from the cached tree, so later file edits are not seen by
   * the same instance.
   */
  public final PassManConfig asPassManConfig()
  throws PasswordManagerException
  {
    if (_configData == null) {
    	// if server isn't iLive...
    	if (!_isIniLive) {
    		_configData = getConfigData(true, true); // ensure everything is set (and saved)
    	} else { // plain file contents or defaults for iLive, nothing merged or saved
    		_configData = getConfigData(false, false);
    	}
    }
    PassManConfig returnConfig = iDataToConfig(_configData);
    return returnConfig;
  }

  /**
   * Overwrites passman.cnf with the given config. It does not refresh the _configData cache, so a
   * later asPassManConfig on this instance still returns the earlier data.
   */
  public final void savePassManConfig(PassManConfig inConfig)
  throws PasswordManagerException
  {
    saveConfigData(configToIData(inConfig));
  }

  /**
   * Returns the params read from the props file in the given directory.
   *
   * @param inDir The directory expected to contain legacy config file(s)
   * @return IData populated with converted params
   */
  public static IData getConfigProps(String inDir) {
    // Returns null when configPassman.cnf is absent, empty or fails to parse.
    return dataFromProps(new File(inDir));
  }

  /**
   * Returns the full map as an IData, including data store info.
   *
   * @param inDir The directory containing the legacy config file(s)
   * @return IData populated with all parameters from the config file
   */
  public static IData getConfigData(String inDir) {
    // Merges props into the loaded data but never saves. Any exception, including a null-directory
    // rejection, is turned into an IData built from a two-row table of error type and message
    // instead of being thrown.
    IData                 returnData = null;

    try {
      OPMConfig             oc = new OPMConfig(new File(inDir));

      returnData = oc.getConfigData(true, false);
    } catch (Exception e) {
      String[][] errorRows = new String[][] {  {"errorType", "errorMsg"},
                                               {e.getClass().getName(), e.getMessage()} };

      returnData = IDataFactory.create(errorRows);
    }
    return returnData;
  }


  /**
   * Same as getConfigData(String) but without merging, so it shows the file contents or the
   * defaults exactly. Failures are likewise returned as an error-row IData.
   */
  public static IData getRawConfigData(String inDir) {
    IData                 returnData = null;

    try {
      OPMConfig             oc = new OPMConfig(new File(inDir));

      returnData = oc.getConfigData(false, false);
    } catch (Exception e) {
      String[][] errorRows = new String[][] {  {"errorType", "errorMsg"},
                                               {e.getClass().getName(), e.getMessage()} };

      returnData = IDataFactory.create(errorRows);
    }
    return returnData;
  }

  /**
   * With both flags true this is the load-merge-save path; the static helpers pass false for
   * saving.
   */
  private final IData getConfigData(boolean inMergeFlag, boolean inSaveFlag)
  throws PasswordManagerException
  {
    IData returnData = null;

    // A zero-length file is treated like a missing one, so defaults are loaded instead of decoding
    // empty input.
    if (_configFile.exists() && (_configFile.length() > 0)) {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(_configFile);
      } catch (Exception e) {
        logExceptionError("new FileInputStream() for " + _fileName, e,
                          "new FileInputStream(" + _fileName + "): " + e.toString());
      }
      try {
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.setUseOIDs(true);
        coder.setUseXMLHeader(true);
        // Any decode failure is only logged, which leaves returnData null and sends control to the
        // defaults below.
        returnData = coder.decode(fis);
      } catch (Exception e) {
        logExceptionError("IData xml decoding", e, "coder.decode(): " + e.toString());
      } finally {
        try {
          fis.close();
        } catch (Exception e) {
          logExceptionError("fis.close() for " + _fileName, e, "fis.close(): " + e.toString());
        }
      }
    }
    // Decides whether to persist: true after defaults are built, or when the merge changes a
    // value.
    boolean needToSave = false;
    boolean logOverrides = true;

    if (returnData == null) {
      returnData = loadDefaults();
      needToSave = true;
      // Overrides applied to freshly built defaults are not logged as warnings, because nothing
      // was overridden in a stored file.
      logOverrides = false;
    }
    if (inMergeFlag) {
      // The merge runs before the || so it always executes, even when needToSave is already true.
      needToSave = mergePropsData(returnData, logOverrides) || needToSave;
    }
    if (needToSave && inSaveFlag) {
      saveConfigData(returnData);
    }
    return returnData;
  }


  /**
   * Returns true when inData was changed and should be saved.
   */
  private final boolean mergePropsData(IData inData,
                                       boolean inLogOverride)
  {
    boolean returnBool = false;

    // if props file doesn't exist
    IData propsData = dataFromProps(_configDir);
    // When no props file exists and the directory lies under a path containing "packages", stored
    // file paths are rewritten instead of merged, and true is returned so the rewrite is saved.
    // When there are no props outside a package, each merge below receives null and returns false.
    if (propsData == null  && isPackagePassMan()) {
      updateFilesPathFromAbsoluteToRelative(inData);
      returnBool= true;
    } else {
      returnBool  = mergeDatastoreProps(inData, propsData, inLogOverride);
      returnBool  = mergeMasterPwProps(inData, propsData, inLogOverride) || returnBool;
      returnBool  = mergeEncryptorProps(inData, propsData, inLogOverride) || returnBool;
    }
    return returnBool;
  }

  /**
   * Rewrites the "fileName" entries of the data-store and master-password params in place. Each
   * name becomes relative to the server root and is then prefixed for the current workspace. A
   * params block or fileName that is absent is skipped.
   */
  private void updateFilesPathFromAbsoluteToRelative(IData inData) {
    String basePath  = Server.getResources().getRootDir().getAbsolutePath();
    IDataCursor inDataCursor = inData.getCursor();
    IData dsParams = (IData)IDataUtil.get(inDataCursor, DS_PARAMS_KEY);
    if (dsParams != null) {
      IDataCursor dsCursor = dsParams.getCursor();
      String dsFileName = IDataUtil.getString(dsCursor, "fileName");
      if (dsFileName != null) {
        String relativeDsFileName = getRelativePath(basePath, dsFileName);
        String workspaceAdjustedDSFileName = adjustForWorkspace(relativeDsFileName);
        JournalLogger.logDebugPlus(16, 184, new Object[] {relativeDsFileName,workspaceAdjustedDSFileName,InvokeState.getCurrentState().getWorkspaceIdOrRoot()});
        IDataUtil.put(dsCursor, "fileName", workspaceAdjustedDSFileName);
      }
      dsCursor.destroy();
    }
    IData mpwParams = (IData)IDataUtil.get(inDataCursor,MPW_PARAMS_KEY);
    if (mpwParams != null) {
      IDataCursor mpwCursor = mpwParams.getCursor();
      String mpwFileName = IDataUtil.getString(mpwCursor, "fileName");
      if (mpwFileName != null) {
        String relativeMpwFileName = getRelativePath(basePath, mpwFileName);
        String workspaceAdjustedMpwFileName = adjustForWorkspace(relativeMpwFileName);
        JournalLogger.logDebugPlus(16, 184, new Object[] {relativeMpwFileName,workspaceAdjustedMpwFileName,InvokeState.getCurrentState().getWorkspaceIdOrRoot()});
        IDataUtil.put(mpwCursor, "fileName", workspaceAdjustedMpwFileName);
      }
      mpwCursor.destroy();
    }
    inDataCursor.destroy();
  }

  /**
   * Example: with multiple workspaces and workspace "ws1", "packages/P/config/a.dat" becomes the
   * workspace directory name + "/ws1/packages/P/config/a.dat". For "x/packages/P/a.dat", indexOf
   * finds "/packages" at 1 and substring(2) gives "packages/P/a.dat".
   */
  private String adjustForWorkspace(String relativeDsFileName) {
    String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
    if (relativeDsFileName.startsWith("packages"+File.separator)) {
      // The workspace prefix is added only in multi-workspace mode and when the current workspace
      // is not "_ROOT".
      if ((Server.isMultiWorkspace) && (!"_ROOT".equals(workspaceId))) {
        return Server.getResources().getWorkspaceDirName()+File.separator+workspaceId+File.separator+relativeDsFileName;
      }

      return relativeDsFileName; // root workspace or single workspace: keep just the packages path
    }

    // Otherwise drop everything before the packages directory
    int index = relativeDsFileName.indexOf(File.separator+"packages");
    String rootPath = relativeDsFileName.substring(index + 1);

    // Unlike the branch above, this check does not look at Server.isMultiWorkspace; only the
    // "_ROOT" id avoids the workspace prefix.
    if("_ROOT".equals(workspaceId)) {
      return rootPath;
    } else {
      return Server.getResources().getWorkspaceDirName()+File.separator+workspaceId+File.separator+rootPath;
    }
  }

  private boolean isPackagePassMan() {
    // This is a plain substring test on the directory path.
    if ((_configDir != null) && (_configDir.getPath().contains("packages"))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Example: base "/opt/is" and file "/opt/is/packages/P/a.dat" become "/opt/is/" and
   * "/opt/is/packages/P/a.dat/". Taking the substring from 8 to length-1 yields
   * "packages/P/a.dat". If the file path does not begin with the base, the normalized path is
   * returned unchanged.
   */
  private static String getRelativePath(String basePath, String filePath) {

    basePath = normalizeFilePath(basePath);
    filePath = normalizeFilePath(filePath);

    // This is a string-prefix check, not a check on path components.
    if(!filePath.startsWith(basePath))
      return filePath;

    basePath = basePath.endsWith(File.separator) ? basePath : basePath + File.separator ;
    filePath = filePath.endsWith(File.separator) ? filePath : filePath + File.separator ;

    // The separator appended to filePath above is dropped again by the length-1 end index.
    return filePath.substring(basePath.length(), filePath.length() - 1);
  }

  private static boolean mergeDatastoreProps(IData inCfgData,
                                             IData inPropsData,
                                             boolean inLogOverride)
  {
    return replaceParams(inCfgData, inPropsData, DS_PARAMS_KEY, inLogOverride);
  }

  private static String normalizeFilePath(String filePath) {
    // Converts both kinds of separator to the platform one so that the prefix comparison in
    // getRelativePath works for paths written on any platform.
    String updatedPath = filePath.replace("\\", File.separator);
    updatedPath = updatedPath.replace("/", File.separator);
    return updatedPath;
  }

  /**
   * Copies every entry of the props params block named inParamsKey over the config params block of
   * the same name. The result is true if any single entry was added or changed.
   */
  private static boolean replaceParams(IData inCfgData,
                                       IData inPropsData,
                                       String inParamsKey,
                                       boolean inLogOverride)
  {
    boolean returnBool = false;
    
    // With no matching props block, nothing is overridden and false is returned.
    IData propsParams = extractData(inPropsData, inParamsKey);
    if (propsParams == null) return returnBool;
    
    IDataCursor propsCsr = propsParams.getCursor();
    IData cfgParams = extractData(inCfgData, inParamsKey);
    if (propsCsr.first()) {
      do {
        String nextKey = propsCsr.getKey();
        String nextPropsValue = IDataUtil.getString(propsCsr, nextKey);
        // Uses |= rather than || so that every remaining key is still applied after the first
        // change.
        returnBool |= oneOverride(cfgParams, nextPropsValue, nextKey, inLogOverride);
      } while (propsCsr.next());
    }
    propsCsr.destroy();
    return returnBool;
  }

  private static void logConfigOverride(String inParam,
                                        String inOldValue,
                                        String inNewValue)
  {
    String[] msgParams = new String[] {inParam, inOldValue, inNewValue };
    JournalLogger.logWarning(36, LOG_FAC, msgParams);
  }


  /**
   * Sets inKey to inPropsValue in inCfgData when it differs or is absent, and returns true only in
   * that case. An equal value leaves the data untouched, and a null inCfgData changes nothing.
   */
  private static boolean oneOverride(IData inCfgData, String inPropsValue,
                                     String inKey, boolean inLogOverride)
  {
    boolean returnBool = false;
    
    if (inCfgData != null) {
      IDataCursor cfgCsr = inCfgData.getCursor();
      // Stays "" when the key is absent, so the override warning then shows an empty old value.
      String cfgValue = "";
      boolean needToInsert = false;
      if (cfgCsr.first(inKey)) {
        cfgValue = (String)cfgCsr.getValue();
        if (!inPropsValue.equals(cfgValue)) {
          // The old entry is deleted before insertion so that the key does not appear twice.
          cfgCsr.delete();
          needToInsert = true;
          }
      } else {
        needToInsert = true;
      }
      if (needToInsert) {
        cfgCsr.insertAfter(inKey, inPropsValue);
        if (inLogOverride) {
          logConfigOverride(inKey, cfgValue, inPropsValue);
        }
        returnBool = true;
      }
      cfgCsr.destroy();
    }
    return returnBool;
  }

  /**
   * Returns the nested IData stored under inKey, or null when inData is null or lacks the key.
   */
  private static IData extractData(IData inData, String inKey)
  {
    IData returnData = null;

    if (inData != null) {
      IDataCursor inCsr = inData.getCursor();
      if (inCsr.first(inKey)) {
        returnData = (IData)inCsr.getValue();
      }
      inCsr.destroy();
    }
    return returnData;
  }

  /**
   * The master-password class is overridden only by a non-empty props value, and the params are
   * then merged entry by entry.
   */
  private static boolean mergeMasterPwProps(IData inCfgData, IData inPropsData,
                                            boolean inLogOverride)
  {
    boolean returnBool = false;

    String propsClass = extractString(inPropsData, MPW_CLASS_NAME_KEY);
    if ((propsClass != null) && (propsClass.length() > 0)) {
      returnBool = oneOverride(inCfgData, propsClass, MPW_CLASS_NAME_KEY, inLogOverride);
    }
    // Runs regardless of the class result; |= keeps a change reported by either step.
    returnBool |= replaceParams(inCfgData, inPropsData, MPW_PARAMS_KEY, inLogOverride);
    return returnBool;
  }

  private static String extractString(IData inData, String inKey)
  {
    String returnStr = null;

    if (inData != null) {
      IDataCursor inCsr = inData.getCursor();
      returnStr = IDataUtil.getString(inCsr, inKey);
      inCsr.destroy();
    }
    return returnStr;
  }

  /**
   * Only the default and sanity encryptor codes are merged from props. The encryptor list itself
   * is never taken from the props file.
   */
  private static boolean mergeEncryptorProps(IData inCfgData, IData inPropsData,
                                             boolean inLogOverride)
  {
    boolean returnBool = false;
    
    IData propsData = extractData(inPropsData, ENC_INFO_KEY);
    if (propsData == null) return returnBool;
    
    IData encCfgData = extractData(inCfgData, ENC_INFO_KEY);
    String propsValue = extractString(propsData, DEF_ENC_KEY);
    if ((propsValue != null) && (propsValue.length() > 0)) {
      returnBool = oneOverride(encCfgData, propsValue, DEF_ENC_KEY, inLogOverride);
    }
    boolean returnBool2 = false;
    propsValue = extractString(propsData, SANITY_ENC_KEY);
    if ((propsValue != null) && (propsValue.length() > 0)) {
      returnBool2 = oneOverride(encCfgData, propsValue, SANITY_ENC_KEY, inLogOverride);
    }
    return returnBool || returnBool2;
  }

  /**
   * Parse errors are logged and mapped to null, so callers treat a bad props file like a missing
   * one.
   */
  private static IData dataFromProps(File inConfigDir)
  {
    IData returnData = null;

    File propsFile = new File(inConfigDir, PROPS_FILE);
    if (propsFile.exists() && (propsFile.length() > 0)) {
      try {
        returnData = ConfigProps.dataFromPropsFile(propsFile);
      } catch (Exception e) {
        logExceptionError("ConfigProps.dataFromPropsFile(" + propsFile.getName() + ")",
                          e, "ConfigProps.dataFromPropsFile(" + propsFile.getName()
                          + "): " + e.toString());
        returnData = null;
      }
    }
    return returnData;
  }

  /**
   * Expects inData to hold an EncryptorInfo block with an EncryptorList array, since both are
   * dereferenced without null checks. Missing data-store or master-password params become empty
   * maps.
   */
  public static PassManConfig iDataToConfig(IData inData)
  {
    PassManConfig returnConfig = new PassManConfig();

    IDataCursor crs = inData.getCursor();
    String className = IDataUtil.getString(crs, DS_CLASS_NAME_KEY);
    IData params = IDataUtil.getIData(crs, DS_PARAMS_KEY);
    Map paramsMap = paramsToMap(params);
    returnConfig.setDataStore(className, paramsMap);
    className = IDataUtil.getString(crs, MPW_CLASS_NAME_KEY);
    params = IDataUtil.getIData(crs, MPW_PARAMS_KEY);
    paramsMap = paramsToMap(params);
    returnConfig.setMasterPassword(className, paramsMap);
    IData encInfo = IDataUtil.getIData(crs, ENC_INFO_KEY);
    IDataCursor infoCrs = encInfo.getCursor();
    String encCode = IDataUtil.getString(infoCrs, DEF_ENC_KEY);
    returnConfig.setDefaultEncryptorCode(encCode);
    encCode = IDataUtil.getString(infoCrs, SANITY_ENC_KEY);
    returnConfig.setSanityEncryptorCode(encCode);
    IData[] encList = IDataUtil.getIDataArray(infoCrs, ENC_LIST_KEY);
    // Each list entry is registered on the config through the IData-reading overload of
    // transferEncryptor.
    for (int ndx = 0; ndx < encList.length; ndx++)  {
      transferEncryptor(encList[ndx], returnConfig);
    }
    infoCrs.destroy();
    crs.destroy();
    return returnConfig;
  }

  /**
   * Builds the same key layout that iDataToConfig reads, so the two convert back and forth. A null
   * config yields an empty IData.
   */
  public static IData configToIData(PassManConfig inConfig)
  {
    IData returnData = IDataFactory.create();

    if (inConfig != null) {
      IDataCursor crs = returnData.getCursor();
      crs.insertAfter(DS_CLASS_NAME_KEY, inConfig.getDataStoreClass());
      IData paramsData = mapToParams(inConfig.getDataStoreParams());
      crs.insertAfter(DS_PARAMS_KEY, paramsData);
      crs.insertAfter(MPW_CLASS_NAME_KEY, inConfig.getMasterPasswordClass());
      paramsData = mapToParams(inConfig.getMasterPasswordParams());
      crs.insertAfter(MPW_PARAMS_KEY, paramsData);
      IData encInfoData = IDataFactory.create();
      IDataCursor encInfoCrs = encInfoData.getCursor();
      encInfoCrs.insertAfter(DEF_ENC_KEY, inConfig.getDefaultEncryptorCode());
      encInfoCrs.insertAfter(SANITY_ENC_KEY, inConfig.getSanityEncryptorCode());
      // Each encryptor class name is turned into a class-plus-params entry through the String
      // overload of transferEncryptor.
      String[] encList = inConfig.listEncryptorClassNames();
      IData[] encData = new IData[encList.length];
      for (int ndx = 0; ndx < encList.length; ndx++) {
        encData[ndx] = transferEncryptor(encList[ndx], inConfig);
      }
      encInfoCrs.insertAfter(ENC_LIST_KEY, encData);
      encInfoCrs.destroy();
      crs.insertAfter(ENC_INFO_KEY, encInfoData);
      crs.destroy();
    }
    return returnData;
  }

  /**
   * A null IData gives an empty map; otherwise every top-level key and value is copied as it is.
   */
  private static Map paramsToMap(IData inData)
  {
    HashMap returnMap = new HashMap();

    if (inData != null) {
      IDataCursor crs = inData.getCursor();
      if (crs.first()) {
        do {
          returnMap.put(crs.getKey(), crs.getValue());
        } while (crs.next());
      }
      crs.destroy();
    }
    return returnMap;
  }

  /**
   * A null map gives an empty IData. The entry order follows the map's key iteration order.
   */
  private static IData mapToParams(Map inMap)
  {
    IData returnData = IDataFactory.create();

    if (inMap != null) {
      IDataCursor crs = returnData.getCursor();

      Iterator keys = inMap.keySet().iterator();
      while (keys.hasNext()) {
        String nextKey = (String)keys.next();
        crs.insertAfter(nextKey, inMap.get(nextKey));
      }
      crs.destroy();
    }
    return returnData;
  }

  /**
   * Reads one stored encryptor entry and registers its class and params on inConfig.
   */
  private static void transferEncryptor(IData inData, PassManConfig inConfig)
  {
    IDataCursor crs = inData.getCursor();
    String className = IDataUtil.getString(crs, ENC_CLASS_NAME_KEY);
    IData params = IDataUtil.getIData(crs, ENC_PARAMS_KEY);
    Map paramsMap = paramsToMap(params);
    inConfig.addEncryptor(className, paramsMap);
    crs.destroy();
  }

  /**
   * Builds one stored encryptor entry from the params that inConfig holds for inClassName.
   */
  private static IData transferEncryptor(String inClassName, PassManConfig inConfig)
  {
    IData returnData = IDataFactory.create();
    IDataCursor crs = returnData.getCursor();
    crs.insertAfter(ENC_CLASS_NAME_KEY, inClassName);
    Map paramsMap = inConfig.getEncryptorParams(inClassName);
    IData paramsData = mapToParams(paramsMap);
    crs.insertAfter(ENC_PARAMS_KEY, paramsData);
    crs.destroy();
    return returnData;
  }


  /**
   * Builds defaults whose file names lie inside the configured directory. The iLive variant
   * differs in its repeat limit and its encryptor list.
   */
  public final IData loadDefaults()
  {
    if (!_isIniLive) {
    	return loadDefaults(getConfigDirectoryName());
    }
    return loadDefaultsForiLive(_configDir.getPath());
  }

  /**
   * Example: for directory "cfg", this produces fileName "cfg" + separator + "txnPassStore.dat"
   * for the data store and "cfg" + separator + "ae256mpwd.dat" with repeatLimit "4" for the master
   * password.
   */
  private static IData loadDefaults(String inConfigDir)
  {
    IData returnData = IDataFactory.create();
    IDataCursor csr = returnData.getCursor();
    csr.insertAfter(DS_CLASS_NAME_KEY, DEF_DS_CLASS);
    IData tempData = IDataFactory.create();
    IDataCursor tCsr = tempData.getCursor();
    String tempFileName = inConfigDir + File.separator + DEF_DS_FILE;
    tCsr.insertAfter("fileName", tempFileName);
    tCsr.destroy();
    csr.insertAfter(DS_PARAMS_KEY, tempData);
    csr.insertAfter(MPW_CLASS_NAME_KEY, DEF_MPW_CLASS);
    tempData = IDataFactory.create();
    tCsr = tempData.getCursor();
    tempFileName = inConfigDir + File.separator + DEF_MPW_FILE;
    tCsr.insertAfter("fileName", tempFileName);
    tCsr.insertAfter("repeatLimit", DEF_MPW_REPEAT_LIMIT);
    tCsr.destroy();
    csr.insertAfter(MPW_PARAMS_KEY, tempData);

    csr.insertAfter(ENC_INFO_KEY, getDefaultEncryptorInfo(false));
    csr.destroy();
    return returnData;
  }

  private static IData loadDefaultsForiLive(String inConfigDir)
  {
    IData returnData = IDataFactory.create();
    IDataCursor csr = returnData.getCursor();
    csr.insertAfter(DS_CLASS_NAME_KEY, DEF_DS_CLASS);
    IData tempData = IDataFactory.create();
    IDataCursor tCsr = tempData.getCursor();
    String tempFileName = inConfigDir + File.separator + DEF_ILIVE_DS_FILE;
    tCsr.insertAfter("fileName", tempFileName);
    tCsr.destroy();
    csr.insertAfter(DS_PARAMS_KEY, tempData);
    // Logged at level 4 on the log facility, naming the master-password class chosen for iLive.
    JournalLogger.log(4, LOG_FAC, "OPMConfig.loadDefaultsForiLive: Using AES MasterPassword class: " + DEF_MPW_CLASS);
    csr.insertAfter(MPW_CLASS_NAME_KEY, DEF_MPW_CLASS);

    tempData = IDataFactory.create();
    tCsr = tempData.getCursor();
    tempFileName = inConfigDir + File.separator + DEF_ILIVE_MPW_FILE;
    tCsr.insertAfter("fileName", tempFileName);
    tCsr.insertAfter("repeatLimit", DEF_ILIVE_MPW_REPEAT_LIMIT);
    tCsr.destroy();
    csr.insertAfter(MPW_PARAMS_KEY, tempData);
    csr.insertAfter(ENC_INFO_KEY, getDefaultEncryptorInfo(true));
    csr.destroy();
    return returnData;
  }

  /**
   * The constructors reject a null directory, so the "./config" fallback does not arise for
   * instances built through them.
   */
  final String getConfigDirectoryName()
  {
    return (_configDir == null) ? "./config" : _configDir.getPath();
  }

  /**
   * The normal defaults list three encryptor classes; the iLive defaults list only the AES one.
   */
  private static IData getDefaultEncryptorInfo(boolean iniLive)
  {
    IData returnData = IDataFactory.create();

    IDataCursor rCsr = returnData.getCursor();
    if (!iniLive) {
    	rCsr.insertAfter(DEF_ENC_KEY, DEF_DEF_ENC_CODE);
    	rCsr.insertAfter(SANITY_ENC_KEY, DEF_SANITY_ENC_CODE);
    	rCsr.insertAfter(ENC_LIST_KEY, getDefaultEncryptorList());
    } else { // iLive
    	rCsr.insertAfter(DEF_ENC_KEY, DEF_ILIVE_DEF_ENC_CODE);
      rCsr.insertAfter(SANITY_ENC_KEY, DEF_ILIVE_SANITY_ENC_CODE);
      rCsr.insertAfter(ENC_LIST_KEY, getDefaultEncryptorListForiLive());
    }
    rCsr.destroy();
    return returnData;
  }

  /**
   * Entries carry only a class name and no params block, which iDataToConfig turns into an empty
   * params map.
   */
  static IData[] getDefaultEncryptorListForiLive()
  {
    IData[] returnData = new IData[1];

    int ndx = 0;
    IData mgrData = IDataFactory.create();
    IDataCursor mCsr = mgrData.getCursor();
    mCsr.insertAfter(ENC_CLASS_NAME_KEY, DEF_AES_ENC_CLASS);
    mCsr.destroy();
    returnData[ndx] = mgrData;
    return returnData;
  }

  /**
   * Fills slots 0, 1 and 2 in order, one class name each, none with params.
   */
  static IData[] getDefaultEncryptorList()
  {
    IData[] returnData = new IData[3];

    int ndx = 0;
    IData mgrData = IDataFactory.create();
    IDataCursor mCsr = mgrData.getCursor();
    mCsr.insertAfter(ENC_CLASS_NAME_KEY, DEF_ENC_NONE_CLASS);
    mCsr.destroy();
    returnData[ndx++] = mgrData;
    mgrData = IDataFactory.create();
    mCsr = mgrData.getCursor();
    mCsr.insertAfter(ENC_CLASS_NAME_KEY, DEF_ENC_BASE64_CLASS);
    mCsr.destroy();
    returnData[ndx++] = mgrData;
    mgrData = IDataFactory.create();
    mCsr = mgrData.getCursor();
    mCsr.insertAfter(ENC_CLASS_NAME_KEY, DEF_AES_ENC_CLASS);
    mCsr.destroy();
    returnData[ndx++] = mgrData;
    return returnData;
  }

  /**
   * Truncates and rewrites passman.cnf. Open or encode failures are logged and rethrown as
   * PasswordManagerException, while a failure on close is only logged.
   */
  private void saveConfigData(IData inData)
  throws PasswordManagerException
  {
    FileOutputStream fos = null;

    try {
      fos = new FileOutputStream(_configFile);
    } catch (Exception e) {
      logExceptionError("new FileOutputStream() for " + _fileName, e,
                        "new FileOutputStream(" + _fileName + "): " + e.toString());
      throw new PasswordManagerException(e);
    }
    try {
      IDataXMLCoder coder = new IDataXMLCoder();
      coder.encode(fos, inData);
    } catch (Exception e) {
      logExceptionError("IData xml encoding", e, "coder.encode(): " + e.toString());
      throw new PasswordManagerException(e);
    } finally {
      try {
        fos.close();
      } catch (Exception e) {
        logExceptionError("fos.close() for " + _fileName, e, "fos.close(): " + e.toString());
      }
    }
  }
  /**
   * Logs a critical message 39 with the source, the exception class and the message as parameters,
   * falling back to inDefaultMsg.
   */
  private static void logExceptionError(String inSource, Exception inCause,
                                        String inDefaultMsg)
  {
    String[] msgParams = new String[] { inSource, inCause.getClass().getName(),
                                        inCause.getMessage() };
    JournalLogger.logCritical(39, LOG_FAC, inDefaultMsg, msgParams);
  }


  /**
   * Adds "dataStore", "masterPassword" and "encryptorInfo" entries to the caller's IData; a null
   * inData is left as it is.
   */
  public static void dump(PassManConfig passManConfig, IData inData)
  {
    if (inData != null) {
      IDataCursor csr = inData.getCursor();

      IData dsData = dumpInfoMap("dataStore", getDataStoreMap(passManConfig));
      csr.insertAfter("dataStore", dsData);
      IData mpwData = dumpInfoMap("masterPassword", getMasterPasswordMap(passManConfig));
      csr.insertAfter("masterPassword", mpwData);
      IData encData = dumpEncryptorInfo(passManConfig);
      csr.insertAfter("encryptorInfo", encData);
      csr.destroy();
    }
  }
  /**
   * Carries only the class, so the dump shows "null " in place of the data-store params.
   */
  private static Map getDataStoreMap(PassManConfig passManConfig) {
    Map returnMap = new HashMap();
    returnMap.put(CLASS_KEY, passManConfig.getDataStoreClass());
    return returnMap;
  }
  /**
   * Produces label+"Class" and label+"Params" entries. A null map yields a single label entry of
   * "null ", and null params yield a params block that holds label+"Params" = "null ".
   */
  private static IData dumpInfoMap(String inLabel, Map inMap) {
    IData returnData = IDataFactory.create();
    IDataCursor topCsr = returnData.getCursor();

    if (inMap == null) {
      topCsr.insertAfter(inLabel, "null ");
    } else {
      topCsr.insertAfter(inLabel + "Class", inMap.get(CLASS_KEY));
      IData paramData = IDataFactory.create();
      IDataCursor paramCsr = paramData.getCursor();
      Map params = (Map)inMap.get(PARAMS_KEY);
      if (params == null) {
        paramCsr.insertAfter(inLabel + "Params", "null ");
      } else {
        for (Iterator it = params.keySet().iterator(); it.hasNext(); ) {
          String nextKey = (String)it.next();
          paramCsr.insertAfter(nextKey, params.get(nextKey));
        }
      }
      paramCsr.destroy();
      topCsr.insertAfter(inLabel + "Params", paramData);
    }
    topCsr.destroy();
    return returnData;
  }
  private static Map getMasterPasswordMap(PassManConfig passManConfig) {
    Map returnMap = new HashMap();
    returnMap.put(CLASS_KEY, passManConfig.getMasterPasswordClass());
    returnMap.put(PARAMS_KEY, passManConfig.getMasterPasswordParams());
    return returnMap;
   
  }

  /**
   * Null default or sanity codes are shown as "unknown". Each encryptor is dumped with the label
   * "encryptor", so every entry uses the keys encryptorClass and encryptorParams.
   */
  private static IData dumpEncryptorInfo(PassManConfig passManConfig) {
    IData returnData = IDataFactory.create();
    IDataCursor csr = returnData.getCursor();

    String defCode = passManConfig.getDefaultEncryptorCode();
    csr.insertAfter("defaultEncryptor", (defCode == null) ? "unknown" : defCode);
    String sanityCode = passManConfig.getSanityEncryptorCode();
    csr.insertAfter("sanityEncryptor", (sanityCode == null) ? "unknown" : sanityCode);
    String[] allEncClasses = passManConfig.listEncryptorClassNames();
    ArrayList encDataList = new ArrayList();
    for (int ndx=0; ndx < allEncClasses.length; ndx++) {
      HashMap encryptorMap = new HashMap();
      encryptorMap.put(CLASS_KEY, allEncClasses[ndx]);
      encryptorMap.put(PARAMS_KEY, passManConfig.getEncryptorParams(allEncClasses[ndx]));
      IData encData = dumpInfoMap("encryptor", encryptorMap);
      encDataList.add(encData);
    }
    csr.insertAfter("encryptorList", (IData[])encDataList.toArray(new IData[0]));
    csr.destroy();
    return returnData;
  }

  /**
   * Loads the configuration for a fixed directory, which may merge and save it, then prints the
   * resulting dump.
   */
  public static void main(String[] args) throws PasswordManagerException
  {
    IData inData = IDataFactory.create();
    
    dump(new OPMConfig(new File("D:\\offline.eas\\IS\\esb\\server\\product\\config")).asPassManConfig(), inData);
    System.out.println(inData);
  }
}
