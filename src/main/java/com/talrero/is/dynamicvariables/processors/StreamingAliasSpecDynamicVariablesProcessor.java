/*
 * Applies property-driven overrides to each package's streaming.cnf, an XML file that holds a root
 * array of streaming aliases, each with an array of subject specs. process groups the input
 * properties by package, then alias name, then spec key, and loads each existing package's file
 * with IDataXMLCoder. For every alias already in the file, it either rewrites fields of a matching
 * spec through processKey or appends a new spec built from a template in addNewSpec. Coder
 * settings can be given per field with the keyCoder_ and valueCoder_ prefixes, or as
 * comma-separated name=value lists that also set decodeAsString, charsetName and documentTypeName.
 * The file is written back with the inherited save only when at least one input alias matched an
 * alias in it.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads and writes the configuration through the IData XML coder support of its base class, whose
 * template loading and save it reuses.
 */
public class StreamingAliasSpecDynamicVariablesProcessor
    extends IDataXMLCoderDynamicVariablesProcessor {

  /**
   * Key of the root array of aliases in streaming.cnf; each alias record is identified by the
   * value of its name field.
   */
  private static final String STREAMING_ALIAS_ARRAY_KEY = "StreamingConfiguration";
  private static final String STREAMING_ALIAS_RECORD_KEY = "name";
  private static final String STREAMING_CONFIG_FILE = "streaming.cnf";
  /**
   * Each alias keeps its specs in a subjects array, and each spec record is identified by its
   * referenceId field.
   */
  private static final String STREAMING_SPEC_ARRAY_KEY = "subjects";
  private static final String STREAMING_SPEC_RECORD_KEY = "referenceId";
  private static final String VALUE_CODER = "valueCoder";
  private static final String KEY_CODER = "keyCoder";
  /**
   * Property names whose values are comma-separated name=value lists, for example
   * charsetName=UTF-8,decodeAsString=true, turned into the coder's parameters.nameValue records.
   */
  private static final String VALUE_CODER_NVP = "valueCoderNVP";
  private static final String KEY_CODER_NVP = "keyCoderNVP";
  private static final String CHARSETNAME = "charsetName";
  private static final String DOCUMENT_TYPE_NAME = "documentTypeName";
  private static final String PARAMETERS = "parameters";
  private static final String NAME = "name";
  private static final String VALUE = "value";
  private static final String NAME_VALUE = "nameValue";
  private static final String DECODE_AS_STRING = "decodeAsString";
  /**
   * A property such as keyCoder_charsetName targets the charsetName field inside the spec's
   * keyCoder record instead of a top-level spec field.
   */
  private static final String KEYCODER_PREFIX = "keyCoder_";
  private static final String VALUECODER_PREFIX = "valueCoder_";

  @Override
  public String getType() {
    return "streamingAliasSpec";
  }

  @Override
  /*
   * gets the XML template file to be used when creating new records called
   * StreamingAlias_Template.xml
   */
  protected IData getXMLDataTemplate() throws DynamicVariablesException {
    // New specs use a separate template, StreamingAliasSpec_Template.xml, which addNewSpec sets on
    // its own config object.
    return getXMLDataTemplate("StreamingAlias_Template.xml");
  }

  @Override
  public void process(Properties inputSpecProperties) throws DynamicVariablesException {

    /*
     * Steps to update streaming alias configurations:
     */

    // Step 1: group the input from properties file into a map by package.

    Map<String, Properties> inputPackages = DynamicVariablesHelper.groupProperties(inputSpecProperties);

    // Step 2: for each package, verify that it exists. Otherwise, skip this
    // step.

    Set<String> inputPackagesKeys = inputPackages.keySet();
    for (String inputPackageKey : inputPackagesKeys) {
      File packageConfigDir = Server.getResources().getPackageConfigDir(inputPackageKey, false);
      // A package without a config directory is logged and skipped; the remaining packages are
      // still processed.
      if (!packageConfigDir.exists()) {
        // There is a streamingAliasSpec property, but the package does not
        // exist.

        DynamicVariablesLogger.logError(117, inputPackageKey);
        continue;
      }

      // Step 3: group the input of this package by streaming alias name.

      Properties inputStreamingSpecProperties = inputPackages.get(inputPackageKey);
      Map<String, Properties> inputStreamingAliasesMap =
          DynamicVariablesHelper.groupProperties(inputStreamingSpecProperties);

      // Step 4: load the existing streaming.cnf file.

      File streamingConfigFile = getStreamingCfgFile(inputPackageKey);
      // Any read failure is wrapped in DynamicVariablesException and ends the whole call,
      // including the packages not yet processed.
      IData existingConfigRootIdata = loadAliasConfig(streamingConfigFile);

      IDataCursor existingConfigRootIdataCursor = existingConfigRootIdata.getCursor();

      // Step 5: now that we have the root of the streaming config file, get the
      // root array that has all of the existing aliases.

      IData[] existingAliasesArray = null;

      // If a file has no StreamingConfiguration array, the method returns at once, so packages
      // later in the iteration are left unchanged.
      if (existingConfigRootIdataCursor.first(STREAMING_ALIAS_ARRAY_KEY)) {

        existingAliasesArray = (IData[]) existingConfigRootIdataCursor.getValue();

        boolean needUpdate = false;

        // Step 6: for each streaming alias update, check to see if
        // the alias already exists in the streaming.cnf file:

        Set<String> inputStreamingAliasKeys = inputStreamingAliasesMap.keySet();
        // Only aliases already present in the file are changed; an input alias with no matching
        // name record is passed over and no alias record is created for it.
        for (String inputStreamingAliasKey : inputStreamingAliasKeys) {

          // Step 6.1: Search the config file for a matching streaming alias in
          // the file:

          IData matchingExistingAlias = findExistingAlias(existingAliasesArray, inputStreamingAliasKey);
          if (matchingExistingAlias != null) {

            // Step 6.2: Now that we have an existing alias, group the input
            // properties of this alias by spec key.
            // There can be multiple spec keys per streaming alias name.

            Properties thisAliasProperties = inputStreamingAliasesMap.get(inputStreamingAliasKey);
            // Splits this alias's properties once more, so each spec key maps to the properties of
            // a single spec.
            Map<String, Properties> inputSpecMap = DynamicVariablesHelper.groupProperties(thisAliasProperties);

            Set<String> inputSpecKeys = inputSpecMap.keySet();

            // Step 6.3: Value to hold the array of current specs associated
            // with the given alias
            IData[] existingSpecsArray = null;

            // Step 6.4: create a cursor for the existing alias found that
            // applies to the loop above:
            IDataCursor existingAliasCursor = matchingExistingAlias.getCursor();

            // When the alias already has a subjects array, each input spec either edits its
            // matching record in place or is appended as a new record.
            if (existingAliasCursor.first(STREAMING_SPEC_ARRAY_KEY)) {

                // Step 6.4.1: we have an existing array of subjects based on
                // the above search.
                existingSpecsArray = (IData[]) existingAliasCursor.getValue();
                
                // In-place edits change the IData records held inside the array, so only appends
                // replace existingSpecsArray, because addNewSpec returns a new, longer array.
                for (String inputSpecKey : inputSpecKeys) {

                // Step 6.4.1.1: verify if we have a matching streaming spec key
                // within the existing alias list.
                IData matchingExistingSpec = findExistingSpec(existingSpecsArray, inputSpecKey);

                // Step 6.4.2: if so, update the existing spec. If not, add a
                // new spec into this streaming alias.
                if (matchingExistingSpec != null) {

                    // Step 6.4.3: overwrite the values of the existing spec
                    // with those of the matching input properties.

                    updateExistingSpec(matchingExistingSpec, inputSpecMap, inputSpecKey);

                } else {

                    // Step 6.4.4: no matching spec was found in the
                    // streaming.cnf file. Insert a new spec record into it:

                    existingSpecsArray = addNewSpec(existingSpecsArray, inputSpecKey,
                            inputSpecMap.get(inputSpecKey), streamingConfigFile);

                }
                }

            } else {

                // the alias has no subjects array yet
                for (String inputSpecKey : inputSpecKeys) {

                    // Create the subjects array once and add every new spec to it.

                    if (existingSpecsArray == null) {
                        // An empty subjects array is inserted once so the alias cursor sits on the
                        // subjects field; every later spec is appended to the local array that
                        // setValue writes back below.
                        existingSpecsArray = new IData[0];

                        existingAliasCursor.insertAfter(STREAMING_SPEC_ARRAY_KEY, existingSpecsArray);
                    }

                    existingSpecsArray = addNewSpec(existingSpecsArray, inputSpecKey,
                            inputSpecMap.get(inputSpecKey), streamingConfigFile);

                }

          }
            
            // The cursor is on the subjects field in both branches, so this stores the possibly
            // grown array on the alias; without it, specs added through addNewSpec would be lost.
            existingAliasCursor.setValue(existingSpecsArray);  

          // Step 6.5: Finally, update the existing alias in the
          // streaming.cnf file that has been updated:

          updateExistingAlias(existingAliasesArray, inputStreamingAliasKey, matchingExistingAlias);
          needUpdate = true;
            
          }
        }

        if (needUpdate) {

          // Step 7: update the entire streaming.cnf file:
          if (existingConfigRootIdataCursor.first(STREAMING_ALIAS_ARRAY_KEY)) {
            // Writes the same array of alias records back under the root key; the records
            // themselves were changed through their own cursors.
            existingConfigRootIdataCursor.setValue(existingAliasesArray);
          }
          existingConfigRootIdataCursor.destroy();

          // The file is rewritten only when needUpdate is true, which the loop above sets only
          // when at least one input alias matched.
          save(existingConfigRootIdata, streamingConfigFile);
        }
      } else {
        // There is no root streaming alias array within the streamingCfgFile
        // file.
        return;
      }
    }

  }

  /**
   * Finds the alias with the given name.
   *
   * @param existingAliases aliases of the streaming.cnf file
   * @param inputAliasName name of the alias being searched for
   * @return the matching alias, or null if none is found
   */
  private IData findExistingAlias(IData[] existingAliases, String inputAliasName) {
    // Linear scan where the first record whose name equals the input wins; records without a name
    // field are passed over, and an empty array gives null.
    for (IData existingAlias : existingAliases) {
      IDataCursor c = existingAlias.getCursor();
      if (c.first(STREAMING_ALIAS_RECORD_KEY)) {
        String aliasName = (String) c.getValue();
        if (aliasName.equals(inputAliasName)) {
          c.destroy();
          return existingAlias;
        }
      }
      c.destroy();
    }
    return null;
  }

  private void updateExistingAlias(IData[] existingAliases, String inputAliasName, IData updatedAlias) {
    for (IData existingAlias : existingAliases) {
      IDataCursor c = existingAlias.getCursor();
      if (c.first(STREAMING_ALIAS_RECORD_KEY)) {
        String aliasName = (String) c.getValue();
        if (aliasName.equals(inputAliasName)) {
          existingAlias = updatedAlias;
        }
      }
      c.destroy();
    }
  }

  /**
   * This method is called when we want to determine if a specific streaming
   * spec exists within a streaming alias within the streaming.cnf file
   * 
   * @param existingSpecs -
   *           IData array of the specs of an alias that are being
   *           checked against
   * @param inputSpecName -
   *           The String input spec value being searched for within the
   *           existingSpecs array of IData objects representing all of the
   *           spec/subject objects within the streaming.cnf file.
   * @return - returns the IData object that contains the inputSpecName. If a
   *         spec object is not found matching the specified name, then return
   *         null.
   */
  private IData findExistingSpec(IData[] existingSpecs, String inputSpecName) {
    // The first spec whose referenceId equals the input name is returned, so with duplicate
    // referenceIds any later record is never reached.
    for (IData existingSpec : existingSpecs) {
      IDataCursor c = existingSpec.getCursor();
      if (c.first(STREAMING_SPEC_RECORD_KEY)) {
        String specName = (String) c.getValue();
        if (specName.equals(inputSpecName)) {
          c.destroy();
          return existingSpec;
        }
      }
      c.destroy();
    }
    return null;
  }

  /**
   * All properties of one spec group go through processKey against a single cursor on the spec
   * record, in the key-set order of the Properties object.
   */
  private void updateExistingSpec(IData matchingExistingSpec, Map<String, Properties> inputSpecMap, String inputSpecKey) {
    IDataCursor existingSpecCursor = matchingExistingSpec.getCursor();

    Properties inputStreamingAliasSpecProperties = inputSpecMap.get(inputSpecKey);
    Set<Object> inputPropertyKeys = inputStreamingAliasSpecProperties.keySet();
    for (Object k : inputPropertyKeys) {
      String key = (String) k;
      processKey(key, existingSpecCursor, inputStreamingAliasSpecProperties);
    }
    existingSpecCursor.destroy();
  }

  /**
   * Order of precedence: an exact top-level field of the spec, then a keyCoder_ or valueCoder_
   * field, then the two name=value lists; a key matching none of these changes nothing.
   */
  private void processKey(String key, IDataCursor existingSpecCursor,
      Properties inputSpecProperties) {
    // Only this single property value goes through replaceDynamicVariable; the name=value lists
    // below are read raw from the properties.
    String resolvedVariable =
        DynamicVariablesHelper.replaceDynamicVariable(inputSpecProperties.getProperty(key));
    if (existingSpecCursor.first(key)) {
      existingSpecCursor.setValue(resolvedVariable);
    } else {
      if (key.startsWith(KEYCODER_PREFIX)) {
        // For example, keyCoder_charsetName becomes charsetName, which is written only if the
        // keyCoder record already has that field; a missing field or missing keyCoder record is
        // silently ignored.
        String correctedKey = key.replaceAll(KEYCODER_PREFIX, "");
        if (existingSpecCursor.first(KEY_CODER)) {
          IData keyCoderIData = (IData) existingSpecCursor.getValue();
          IDataCursor keyCoderIDataCursor = keyCoderIData.getCursor();
          if (keyCoderIDataCursor.first(correctedKey)) {
            keyCoderIDataCursor.setValue(resolvedVariable);
          }
          keyCoderIDataCursor.destroy();
        }
      } else if (key.startsWith(VALUECODER_PREFIX)) {
        String correctedKey = key.replaceAll(VALUECODER_PREFIX, "");
        if (existingSpecCursor.first(VALUE_CODER)) {
          IData valueCoderIData = (IData) existingSpecCursor.getValue();
          IDataCursor valueCoderIDataCursor = valueCoderIData.getCursor();
          if (valueCoderIDataCursor.first(correctedKey)) {
            valueCoderIDataCursor.setValue(resolvedVariable);
          }
          valueCoderIDataCursor.destroy();
        }
      } else if (KEY_CODER_NVP.equals(key) || VALUE_CODER_NVP.equals(key)) {
        // Both lists are rebuilt from the properties whichever of the two keys triggered the call,
        // so a spec carrying both keys runs this block twice with the same result.
        String keyCoderNameValuePairs;
        String keyCoder_DecodeAsString = null;
        String keyCoder_charsetName = null;
        String keyCoder_documentTypeName = null;
        IData[] keyCoderNvpArray;
        String valueCoder_DecodeAsString = null;
        String valueCoder_charsetName = null;
        String valueCoder_documentTypeName = null;
        keyCoderNameValuePairs = (String) inputSpecProperties.get(KEY_CODER_NVP);
        keyCoderNvpArray = null;
        // An absent or empty list leaves its array null, and the matching coder record is then
        // left as it is.
        if (keyCoderNameValuePairs != null && !"".equals(keyCoderNameValuePairs)) {
          Map<String, String> keyCoderNvpMap = getNameValuePairs(keyCoderNameValuePairs);
          keyCoderNvpArray = new IData[keyCoderNvpMap.size()];
          int i = 0;
          for (Map.Entry<String, String> entry : keyCoderNvpMap.entrySet()) {
            IData keyCoderNvp = IDataFactory.create();
            IDataCursor keyCoderNvpCursor = keyCoderNvp.getCursor();
            keyCoderNvpCursor.insertAfter(NAME, entry.getKey());
            keyCoderNvpCursor.insertAfter(VALUE, entry.getValue());
            keyCoderNvpCursor.destroy();
            keyCoderNvpArray[i] = keyCoderNvp;


            // Three names are also copied onto the coder record itself; for example
            // decodeAsString=TRUE gives Boolean true, since Boolean.valueOf ignores case and
            // anything other than true gives false.
            if (DECODE_AS_STRING.equals(entry.getKey())) {
              keyCoder_DecodeAsString = entry.getValue();
            } else if (CHARSETNAME.equals(entry.getKey())) {
              keyCoder_charsetName = entry.getValue();
            } else if (DOCUMENT_TYPE_NAME.equals(entry.getKey())) {
              keyCoder_documentTypeName = entry.getValue();
            }

            i++;
          }
        }


        String valueCoderNameValuePairs = (String) inputSpecProperties.get(VALUE_CODER_NVP);
        IData[] valueCoderNvpArray = null;
        if (valueCoderNameValuePairs != null && !"".equals(valueCoderNameValuePairs)) {

          Map<String, String> valueCoderNvpMap = getNameValuePairs(valueCoderNameValuePairs);
          valueCoderNvpArray = new IData[valueCoderNvpMap.size()];
          int i = 0;
          for (Map.Entry<String, String> entry : valueCoderNvpMap.entrySet()) {
            IData valueCoderNvp = IDataFactory.create();
            IDataCursor valueCoderNvpCursor = valueCoderNvp.getCursor();
            valueCoderNvpCursor.insertAfter(NAME, entry.getKey());
            valueCoderNvpCursor.insertAfter(VALUE, entry.getValue());
            valueCoderNvpCursor.destroy();
            valueCoderNvpArray[i] = valueCoderNvp;


            if (DECODE_AS_STRING.equals(entry.getKey())) {
              valueCoder_DecodeAsString = entry.getValue();
            } else if (CHARSETNAME.equals(entry.getKey())) {
              valueCoder_charsetName = entry.getValue();
            } else if (DOCUMENT_TYPE_NAME.equals(entry.getKey())) {
              valueCoder_documentTypeName = entry.getValue();
            }

            i++;
          }
        }
        // Runs only when the spec already has a keyCoder record; parameters.nameValue is replaced
        // as a whole, and only when both parameters and nameValue exist.
        if (keyCoderNvpArray != null && existingSpecCursor.first(KEY_CODER)) {
          IData keyCoderIData = (IData) existingSpecCursor.getValue();
          IDataCursor keyCoderIDataCursor = keyCoderIData.getCursor();
          if (keyCoderIDataCursor.first(PARAMETERS)) {

            // Reset the name value pairs
            IData keyCoderNvpArrayData = (IData) keyCoderIDataCursor.getValue();
            IDataCursor keyCoderNvpArrayDataCursor = keyCoderNvpArrayData.getCursor();
            if (keyCoderNvpArrayDataCursor.first(NAME_VALUE)) {
              keyCoderNvpArrayDataCursor.setValue(keyCoderNvpArray);
              keyCoderNvpArrayDataCursor.destroy();
            }

          }

          // Each promoted setting overwrites the coder field if present, otherwise it is inserted
          // after the cursor's current position in the coder record.
          if (keyCoder_DecodeAsString != null) {
            if (keyCoderIDataCursor.first(DECODE_AS_STRING)) {
              keyCoderIDataCursor.setValue(Boolean.valueOf(keyCoder_DecodeAsString));
            } else {
              keyCoderIDataCursor.insertAfter(DECODE_AS_STRING,
                  Boolean.valueOf(keyCoder_DecodeAsString));
            }
          }

          if (keyCoder_charsetName != null) {
            if (keyCoderIDataCursor.first(CHARSETNAME)) {
              keyCoderIDataCursor.setValue(keyCoder_charsetName);
            } else {
              keyCoderIDataCursor.insertAfter(CHARSETNAME, keyCoder_charsetName);
            }
          }

          if (keyCoder_documentTypeName != null) {
            if (keyCoderIDataCursor.first(DOCUMENT_TYPE_NAME)) {
              keyCoderIDataCursor.setValue(keyCoder_documentTypeName);
            } else {
              keyCoderIDataCursor.insertAfter(DOCUMENT_TYPE_NAME, keyCoder_documentTypeName);
            }
          }


          keyCoderIDataCursor.destroy();

        }
        // Mirrors the keyCoder handling for the valueCoder record, using the valueCoder list and
        // its promoted settings.
        if (valueCoderNvpArray != null && existingSpecCursor.first(VALUE_CODER)) {
          IData valueCoderIData = (IData) existingSpecCursor.getValue();
          IDataCursor valueCoderIDataCursor = valueCoderIData.getCursor();
          if (valueCoderIDataCursor.first(PARAMETERS)) {

            // Reset the name value pairs
            IData valueCoderNvpArrayData = (IData) valueCoderIDataCursor.getValue();
            IDataCursor valueCoderNvpArrayDataCursor = valueCoderNvpArrayData.getCursor();
            if (valueCoderNvpArrayDataCursor.first(NAME_VALUE)) {
              valueCoderNvpArrayDataCursor.setValue(valueCoderNvpArray);
              valueCoderNvpArrayDataCursor.destroy();
            }
          }

          if (valueCoder_DecodeAsString != null) {
            if (valueCoderIDataCursor.first(DECODE_AS_STRING)) {
              valueCoderIDataCursor.setValue(Boolean.valueOf(valueCoder_DecodeAsString));
            } else {
              valueCoderIDataCursor.insertAfter(DECODE_AS_STRING,
                  Boolean.valueOf(valueCoder_DecodeAsString));
            }
          }

          if (valueCoder_charsetName != null) {
            if (valueCoderIDataCursor.first(CHARSETNAME)) {
              valueCoderIDataCursor.setValue(valueCoder_charsetName);
            } else {
              valueCoderIDataCursor.insertAfter(CHARSETNAME, valueCoder_charsetName);
            }
          }

          if (valueCoder_documentTypeName != null) {
            if (valueCoderIDataCursor.first(DOCUMENT_TYPE_NAME)) {
              valueCoderIDataCursor.setValue(valueCoder_documentTypeName);
            } else {
              valueCoderIDataCursor.insertAfter(DOCUMENT_TYPE_NAME, valueCoder_documentTypeName);
            }
          }


          valueCoderIDataCursor.destroy();

        }
      }
    }
  }

  private IData[] addNewSpec(IData[] existingSpecArray, String inputSpecKey,
      Properties inputStreamingSpecProperties, File streamingConfigFile)
          throws DynamicVariablesException {
    // Points a config at this package's streaming.cnf with the spec template and the subjects
    // array key, so the inherited getTemplateRecordData yields a spec-shaped record.
    DynamicVariablesConfig streamingConfigFileVarConfig =
        new DynamicVariablesConfig(streamingConfigFile);
    streamingConfigFileVarConfig.setTemplateFileName("StreamingAliasSpec_Template.xml");
    streamingConfigFileVarConfig.setArrayKey(STREAMING_SPEC_ARRAY_KEY);

    IData templateData = getTemplateRecordData(streamingConfigFileVarConfig);
    List<IData> existingSpecArrayData;
    // A null array is treated as empty, so the result then holds the new spec alone.
    if (existingSpecArray == null) {
      existingSpecArrayData = new ArrayList<IData>();
    } else {
      existingSpecArrayData = Arrays.stream(existingSpecArray).collect(Collectors.toList());
    }
    // Writes referenceId into the caller's Properties object so the new record carries the spec
    // key as its identifier.
    inputStreamingSpecProperties.put(STREAMING_SPEC_RECORD_KEY, inputSpecKey);

    // The record returned by substituteRequiredValues from the template and properties becomes the
    // new spec; coder lists are applied to it afterwards.
    IData newSpecRecordData =
        DynamicVariablesHelper.substituteRequiredValues(templateData, inputStreamingSpecProperties);
    String keyCoderNameValuePairs;
    String keyCoder_DecodeAsString = null;
    String keyCoder_charsetName = null;
    String keyCoder_documentTypeName = null;
    IData[] keyCoderNvpArray;
    String valueCoder_decodeAsString = null;
    String valueCoder_charsetName = null;
    String valueCoder_documentTypeName = null;
    keyCoderNameValuePairs = (String) inputStreamingSpecProperties.get(KEY_CODER_NVP);
    keyCoderNvpArray = null;
    // Builds the keyCoder and valueCoder name=value records as processKey does, including the
    // three settings promoted onto the coder record.
    if (keyCoderNameValuePairs != null && !"".equals(keyCoderNameValuePairs)) {
      Map<String, String> keyCoderNvpMap = getNameValuePairs(keyCoderNameValuePairs);
      keyCoderNvpArray = new IData[keyCoderNvpMap.size()];
      int i = 0;
      for (Map.Entry<String, String> entry : keyCoderNvpMap.entrySet()) {
        IData keyCoderNvp = IDataFactory.create();
        IDataCursor keyCoderNvpCursor = keyCoderNvp.getCursor();
        keyCoderNvpCursor.insertAfter(NAME, entry.getKey());
        keyCoderNvpCursor.insertAfter(VALUE, entry.getValue());
        keyCoderNvpCursor.destroy();
        keyCoderNvpArray[i] = keyCoderNvp;


        if (DECODE_AS_STRING.equals(entry.getKey())) {
          keyCoder_DecodeAsString = entry.getValue();
        } else if (CHARSETNAME.equals(entry.getKey())) {
          keyCoder_charsetName = entry.getValue();
        } else if (DOCUMENT_TYPE_NAME.equals(entry.getKey())) {
          keyCoder_documentTypeName = entry.getValue();
        }

        i++;
      }
    }

    String valueCoderNameValuePairs = (String) inputStreamingSpecProperties.get(VALUE_CODER_NVP);
    IData[] valueCoderNvpArray = null;
    if (valueCoderNameValuePairs != null && !"".equals(valueCoderNameValuePairs)) {

      Map<String, String> valueCoderNvpMap = getNameValuePairs(valueCoderNameValuePairs);
      valueCoderNvpArray = new IData[valueCoderNvpMap.size()];
      int i = 0;
      for (Map.Entry<String, String> entry : valueCoderNvpMap.entrySet()) {
        IData valueCoderNvp = IDataFactory.create();
        IDataCursor valueCoderNvpCursor = valueCoderNvp.getCursor();
        valueCoderNvpCursor.insertAfter(NAME, entry.getKey());
        valueCoderNvpCursor.insertAfter(VALUE, entry.getValue());
        valueCoderNvpCursor.destroy();
        valueCoderNvpArray[i] = valueCoderNvp;


        if (DECODE_AS_STRING.equals(entry.getKey())) {
          valueCoder_decodeAsString = entry.getValue();
        } else if (CHARSETNAME.equals(entry.getKey())) {
          valueCoder_charsetName = entry.getValue();
        } else if (DOCUMENT_TYPE_NAME.equals(entry.getKey())) {
          valueCoder_documentTypeName = entry.getValue();
        }

        i++;
      }
    }
    IDataCursor newSpecRecordDataCursor = newSpecRecordData.getCursor();
    // Applied only if the template record has a keyCoder field; unlike processKey, the promoted
    // settings are inserted without checking for an existing field.
    if (keyCoderNvpArray != null && newSpecRecordDataCursor.first(KEY_CODER)) {
      IData keyCoderIData = (IData) newSpecRecordDataCursor.getValue();
      IDataCursor keyCoderIDataCursor = keyCoderIData.getCursor();
      if (keyCoderIDataCursor.first(PARAMETERS)) {

        // Reset the name value pairs
        IData keyCoderNvpArrayData = (IData) keyCoderIDataCursor.getValue();
        IDataCursor keyCoderNvpArrayDataCursor = keyCoderNvpArrayData.getCursor();
        if (keyCoderNvpArrayDataCursor.first(NAME_VALUE)) {
          keyCoderNvpArrayDataCursor.setValue(keyCoderNvpArray);
          keyCoderNvpArrayDataCursor.destroy();
        }

      }

      if (keyCoder_DecodeAsString != null) {
        keyCoderIDataCursor.insertAfter(DECODE_AS_STRING, Boolean.valueOf(keyCoder_DecodeAsString));
      }

      if (keyCoder_charsetName != null) {
        keyCoderIDataCursor.insertAfter(CHARSETNAME, keyCoder_charsetName);
      }

      if (keyCoder_documentTypeName != null) {
        keyCoderIDataCursor.insertAfter(DOCUMENT_TYPE_NAME, keyCoder_documentTypeName);
      }


      keyCoderIDataCursor.destroy();

    }
    // Same handling for the template's valueCoder record when a valueCoder list was given.
    if (valueCoderNvpArray != null && newSpecRecordDataCursor.first(VALUE_CODER)) {
      IData valueCoderIData = (IData) newSpecRecordDataCursor.getValue();
      IDataCursor valueCoderIDataCursor = valueCoderIData.getCursor();
      if (valueCoderIDataCursor.first(PARAMETERS)) {

        // Reset the name value pairs
        IData valueCoderNvpArrayData = (IData) valueCoderIDataCursor.getValue();
        IDataCursor valueCoderNvpArrayDataCursor = valueCoderNvpArrayData.getCursor();
        if (valueCoderNvpArrayDataCursor.first(NAME_VALUE)) {
          valueCoderNvpArrayDataCursor.setValue(valueCoderNvpArray);
          valueCoderNvpArrayDataCursor.destroy();
        }
      }

      if (valueCoder_decodeAsString != null) {
        valueCoderIDataCursor.insertAfter(DECODE_AS_STRING,
            Boolean.valueOf(valueCoder_decodeAsString));
      }

      if (valueCoder_charsetName != null) {
        valueCoderIDataCursor.insertAfter(CHARSETNAME, valueCoder_charsetName);
      }

      if (valueCoder_documentTypeName != null) {
        valueCoderIDataCursor.insertAfter(DOCUMENT_TYPE_NAME, valueCoder_documentTypeName);
      }


      valueCoderIDataCursor.destroy();

    }
    newSpecRecordDataCursor.destroy();
    // The new spec goes at the end of a fresh list, so the input array is not resized and the
    // caller has to keep the returned array.
    existingSpecArrayData.add(newSpecRecordData);
    return existingSpecArrayData.toArray(new IData[0]);
  }

  private Map<String, String> getNameValuePairs(String nameValuePairs) {
    // Null or empty input gives an empty immutable map, so callers see no pairs.
    if (nameValuePairs == null || "".equals(nameValuePairs)) {
      return Collections.emptyMap();
    }
    // For example a=1,b=2 gives {a=1, b=2}; only the text between the first and second equals sign
    // becomes the value, so x=1=2 yields value 1.
    String[] pairs = nameValuePairs.split(",");
    // Collectors.toMap throws on a duplicate name, a pair without an equals sign fails on pair[1],
    // and the resulting HashMap does not keep the input order.
    return Arrays.stream(pairs).map(pair -> pair.split("="))
         .collect(Collectors.toMap(pair -> pair[0], pair -> pair[1]));
  }

  private void processValues(IData resultData, Properties inputProps) {

    IDataCursor dataCursor = resultData.getCursor();
    for (Object keyObject : inputProps.keySet()) {
      String key = (String) keyObject;

      if (dataCursor.first(key)) {
        dataCursor.setValue(DynamicVariablesHelper.replaceDynamicVariable((String) inputProps.get(key)));
      } else {
        DynamicVariablesLogger.logError(22, new Object[]{inputProps.get(STREAMING_SPEC_RECORD_KEY), key});
      }
    }

    dataCursor.destroy();

  }

  /**
   * Read the streaming aliases configuration file
   *
   * @return IData object containing the streaming aliases configuration
   */
  private IData loadAliasConfig(File root) throws DynamicVariablesException {
    IDataXMLCoder coder = new IDataXMLCoder();
    IData data;
    try {
      // The whole streaming.cnf is decoded into one IData tree; any exception, such as a missing
      // file, is rethrown as DynamicVariablesException.
      data = coder.readFromFile(root);
    } catch (Exception ex) {
      throw new DynamicVariablesException(ex);
    }
    return data;
  }

  /**
   * Get the file object corresponding to the package's streaming.cnf file
   *
   * @param packageName package to which the streaming.cnf belongs to
   * @return configuration file
   */
  protected File getStreamingCfgFile(String packageName) {
    // For package Pkg this gives <server home>/packages/Pkg/config/streaming.cnf; it is protected
    // so a subclass can point elsewhere.
    String fileName = Server.getHomeDir() + File.separator
        + "packages" + File.separator + packageName
        + File.separator + "config" + File.separator
        + STREAMING_CONFIG_FILE;
    return new File(fileName);
  }

}
