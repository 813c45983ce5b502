/*
 * Maps logger settings between template keys and the keys of loggers.cnf, in both directions.
 * process turns each incoming template key into a loggers.cnf key with generateOriginalKey, drops
 * the ones that cannot be mapped, and hands the rest to the inherited processProperties.
 * appendTemplateProperties goes the other way: it reads the current loggers.cnf and adds a
 * template key for each entry it can convert with generateTemplateKey. Both directions use the
 * same description-to-code table from getCompDescCompCodeMappings and the same trimming of
 * facility descriptions, so a key converted one way can be converted back.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.sc.StringUtils;
import com.wm.app.b2b.server.Server;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Processor to handle Server Logger SLMs
 */
public class ServerLoggerDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {
	/**
	 * Resolved against the server config directory in both process and appendTemplateProperties,
	 * so reads and writes use the same file.
	 */
	private static final String SERVER_LOGGER_FILE = "loggers.cnf";
	private static final String COMP_DESC_IS = "IS";
	private static final String COMP_CODE_IS = "SERVER";
	public static final String SERVER_LOGGER ="Server Logger";
	
	@Override
	public String getType() {
		return null;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		File serverLoggerCnfFile = new File(Server.getResources().getConfigDir(), SERVER_LOGGER_FILE);
		
		// The inherited file check runs before any key is translated, so it happens even when no
		// incoming key can be mapped.
		checkAndRecreateFile(serverLoggerCnfFile);
		
		/*generate loggers.cnf values from template keys */
		Properties newprops = new Properties();
		String templateKey = null;
		String originalKey = null;
		Set<Map.Entry<Object, Object>> entrySet = p.entrySet();			
		for (Map.Entry<Object, Object> entry : entrySet) {
			templateKey = (String) entry.getKey();
			// A null or empty result means the template key could not be mapped; it is logged with
			// message 116 and left out, and the remaining keys are still applied.
			originalKey = generateOriginalKey(templateKey);
			if (StringUtils.isNotEmpty(originalKey)) {
				newprops.put(originalKey, (String) entry.getValue());
			} else {
				DynamicVariablesLogger.logWarning(116, templateKey);
				continue;
			}
		}

		// Only the translated keys reach the file update; the caller's template keys are not
		// written.
		super.processProperties(serverLoggerCnfFile, newprops);
	}

	/*build original key loggers.cnf from template key */
	private String generateOriginalKey(String templateKey) {
		try {
			StringBuilder originalKeyBuilder = new StringBuilder();
			// Splits on a literal dot, for example "WmParquet.Desc.12" gives three tokens, and
			// "IS" alone gives one.
			String[] tokens = templateKey.split("[.]");
			String facilityId;
			String compDesc = tokens[0];

			if (COMP_DESC_IS.equalsIgnoreCase(compDesc)) {
				originalKeyBuilder.append(COMP_CODE_IS);
				// Only a three-token key gets a facility part; with any other token count the
				// result is just "SERVER".
				if (tokens.length == 3) {
					facilityId = tokens[2];
					String facilityDescFromTemplateKey = tokens[1];
					// The product code comes from the facility id, not from the key, so the
					// template key itself carries no product code.
					String productCode = FacilityInfo.getComponentId(Integer.valueOf(facilityId));
					
					ResourceBundle rb = ResourceBundle.getBundle("com.wm.util.resources.FacilitiesBundle", Locale.getDefault());
					// Integer.valueOf normalises the id before the bundle lookup, so "007" is
					// looked up as "7"; a non-numeric id or a missing bundle entry throws and ends
					// in the catch block below.
					String facilityDescFromBundle = rb.getString(Integer.valueOf(facilityId).toString());
					// The middle token must equal the bundle description with non-alphanumerics
					// removed, ignoring case; on a mismatch the key is rejected and process logs
					// it as a warning.
					if(!facilityDescFromTemplateKey.equalsIgnoreCase(trimSpecialCharactersAndSpaces(facilityDescFromBundle))) {
						return null;
					}
					originalKeyBuilder.append(".").append(productCode).append(".").append(facilityId);
				}
			} else {
				// Component descriptions found in the table are replaced by their code, anything
				// else is copied as is, so "WmParquet.X.12" becomes "PAR.12" and "ABC.X.5" becomes
				// "ABC.5"; the middle token is dropped for non-IS components.
				String compCode = getCompDescCompCodeMappings().get(compDesc);
				if(StringUtils.isNotEmpty(compCode)) {
					originalKeyBuilder.append(compCode);
				} else {
					originalKeyBuilder.append(compDesc);
				}
				if (tokens.length == 3) {
					facilityId = tokens[2];
					originalKeyBuilder.append(".").append(facilityId);
				}
			}
			return originalKeyBuilder.toString();
		} catch (Exception e) {
			// form key exception
			DynamicVariablesLogger.logError(9999, e);
		}
		return null;
	}
	
	@Override
	public Properties appendTemplateProperties(Properties templateProperties) {
		// The same loggers.cnf file that process updates is read here.
		File serverLoggerCnfFile = new File(Server.getResources().getConfigDir(), SERVER_LOGGER_FILE);
		Properties properties = new Properties();
		try(FileInputStream fin = new FileInputStream(serverLoggerCnfFile)) {
			properties.load(fin);
			/*generate template keys from loggers.cnf*/
			Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();			
			for (Map.Entry<Object, Object> entry : entrySet) {
				String templateKey = generateTemplateKey((String) entry.getKey());
				if(templateKey != null) {
					templateProperties.put(templateKey, (String) entry.getValue());
				}
			}
		} catch (Exception e) {
			// A read or parse failure is logged, and templateProperties is returned with whatever
			// entries were added before the failure.
			DynamicVariablesLogger.logError(9999, e);
		}
		return templateProperties;
	}
	
	/*build template key from original key(loggers.cnf) */
	private String generateTemplateKey(String originalKey) {
		try {
			// Every generated key starts with the prefix that LoggerBaseProcessor gives for the
			// Server Logger type.
			StringBuilder templateKeyBuilder = new StringBuilder(LoggerBaseProcessor.getPropertyPrefix(SERVER_LOGGER));
			String[] tokens = originalKey.split("[.]");
			String compCode;
			String compDesc;
			String facilityId;
			if (tokens[0].equalsIgnoreCase(COMP_CODE_IS)) {
				templateKeyBuilder.append(COMP_DESC_IS);
				// The product code token is skipped here; generateOriginalKey looks it up again
				// from the facility id, so it does not need to appear in the template key.
				if (tokens.length == 3) { //SERVER.$Product_Code.$Logger_id
					facilityId = tokens[2];
					ResourceBundle rb = ResourceBundle.getBundle("com.wm.util.resources.FacilitiesBundle");
					String facilityDesc = rb.getString(Integer.valueOf(facilityId).toString());
					String trimmedFacilityDesc = trimSpecialCharactersAndSpaces(facilityDesc);
					templateKeyBuilder.append(".").append(trimmedFacilityDesc).append(".").append(facilityId);
				}
			} else { // $Product_Code	or $Product_Code.$Logger_id
				compCode = tokens[0];
				// An unknown component code makes get return null, and the resulting exception is
				// caught below, so that entry gets no template key.
				compDesc = JournalLogger.getComponents().get(compCode).toString();
				String trimmedCompDesc = trimSpecialCharactersAndSpaces(compDesc);
				// The trimmed description is used only when the table maps it back to a code; for
				// example, a component whose description trims to "WmParquet" gets "WmParquet",
				// which generateOriginalKey later maps back to "PAR".
				if (getCompDescCompCodeMappings().containsKey(trimmedCompDesc)) {
					templateKeyBuilder.append(trimmedCompDesc);
				} else {
					templateKeyBuilder.append(compCode);				
				}
				// A two-token key "CODE.id" becomes "Desc.FacilityDesc.id", which is the
				// three-token form that generateOriginalKey expects for non-IS components.
				if (tokens.length == 2) {
					facilityId = tokens[1];
			        Hashtable facilityMap = (Hashtable) JournalLogger.getComponentFacilities().get(compCode);
					String facilityDesc = (String) facilityMap.get(tokens[1]);
					String trimmedFacilityDesc = trimSpecialCharactersAndSpaces(facilityDesc);
					templateKeyBuilder.append(".").append(trimmedFacilityDesc).append(".").append(facilityId);
				}
			}

			return templateKeyBuilder.toString();
		} catch (Exception e) {
			DynamicVariablesLogger.logError(9999, e);
		}
		return null;
	}

	/*remove special characters and white spaces */
	private static String trimSpecialCharactersAndSpaces(String input) {
		// Null and empty input are returned unchanged; otherwise every character outside A-Z, a-z
		// and 0-9 is removed, so "Service Log" becomes "ServiceLog".
		if (StringUtils.isNotEmpty(input)) {
			String regex = "[^a-zA-Z0-9]";
			String result = input.replaceAll(regex, "");
			return result;
		} else {
			return input;
		}
	}

	@Override
	public Map<String, String> getCompDescCompCodeMappings() {
		// A new map is built on each call, with the IS to SERVER pair plus the server extension
		// descriptions keyed to their logger codes.
		Map<String, String> propertyMap = new HashMap<String, String>();
		propertyMap.put(COMP_DESC_IS, COMP_CODE_IS);
		
		/*add server extensions here */
		propertyMap.put("WmXSLTPackage", "XSL");
		propertyMap.put("WmParquet", "PAR");
		propertyMap.put("WmJSONAPI", "JSONAPI");
		
		return propertyMap;
	}
}
