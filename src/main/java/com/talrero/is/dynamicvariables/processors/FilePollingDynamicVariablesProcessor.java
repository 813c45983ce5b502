/*
 * Rewrites a file polling listener configuration after dynamic values have been applied to it.
 * postProcess first drops empty entries from the alias record. It then finds each configured
 * record's alias through searchIData, builds a new port from the monitor directory and optional
 * file name filter, and moves the matching "listeners" and "access" entries to the key made from
 * that port. applyXMLDataTemplate runs beforehand on the raw configuration and adds every alias
 * field named in the template as an empty string, so the processing sees each field.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class FilePollingDynamicVariablesProcessor extends ListenerDynamicVariablesProcessor {
	
	private static final String MONITOR_DIR_KEY = "monitorDir";
	private static final String FILE_NAME_FILTER_KEY = "fileNameFilter";

	@Override
	public String getType() {
		return "filepolling";
	}

	@Override
	protected IData getXMLDataTemplate() throws DynamicVariablesException {
		return getXMLDataTemplate("Filepolling_Template.xml");
	}
	
	@Override
	protected void postProcess(IData data, DynamicVariablesConfig config) {
		IData alias = getListenerAlias(data);
		IDataCursor aliasCursor = alias.getCursor();
		// Strips alias fields whose String value is empty, so template fields left blank do not
		// stay in the saved listener.
		while (aliasCursor.next()) {
			if (Strings.isEmpty((String) aliasCursor.getValue())) {
				aliasCursor.delete();
			}
		}
		aliasCursor.destroy();

		IDataCursor topCursor = data.getCursor();
		IDataMap listenersData = null;
		IDataMap accessData = null;

		if (topCursor.first("listeners")) {
			listenersData = new IDataMap((IData) topCursor.getValue());
		}

		if (topCursor.first("access")) {
			accessData = new IDataMap((IData) topCursor.getValue());
		}

		try {
			if (listenersData != null) {
				Values values = Values.use(listenersData.getIData());
				Map<String, DynamicVariablesRecord> records = config.getDynamicVariablesRecords();
				Set<String> keys = records.keySet();

				for (String key : keys) {
					DynamicVariablesRecord record = records.get(key);
					Values aliasValue = searchIData(config, values, record);

					if (aliasValue != null && record != null) {
						IDataMap aliasDataMap = new IDataMap(aliasValue.getIData());
						Properties dynamicProperties = record.getProperties();

						// Records that set neither the directory nor the filter are skipped,
						// leaving port and key as they are; setting only one of them keeps the
						// current value of the other.
						if (!dynamicProperties.containsKey(MONITOR_DIR_KEY)
								&& !dynamicProperties.containsKey(FILE_NAME_FILTER_KEY)) {
							continue;
						}

						// Get new monitor dir
						String newMonitorDir = dynamicProperties.containsKey(MONITOR_DIR_KEY)
								? dynamicProperties.getProperty(MONITOR_DIR_KEY)
								: aliasDataMap.getAsString(MONITOR_DIR_KEY);

						String newFileNameFilter = dynamicProperties.containsKey(FILE_NAME_FILTER_KEY)
								? dynamicProperties.getProperty(FILE_NAME_FILTER_KEY)
								: aliasDataMap.getAsString(FILE_NAME_FILTER_KEY);

						String oldPort = aliasDataMap.getAsString("port");
						// Example: monitorDir "/in" with filter "*.xml" gives port "/in@*.xml" and
						// key "FilePollingListener:/in@*.xml". An empty filter gives port "/in".
						String newPort = newMonitorDir + (Strings.isEmpty(newFileNameFilter) ? "" : "@" + newFileNameFilter);
						String oldKey = "FilePollingListener:" + oldPort;
						String newKey = "FilePollingListener:" + newPort;

						aliasDataMap.put("port", newPort);
						aliasDataMap.put("key", newKey);

						// The listener object is stored under the new key before the old key is
						// removed, so the entry is moved, not dropped.
						if (listenersData.containsKey(oldKey)) {
							listenersData.put(newKey, listenersData.get(oldKey));
							listenersData.remove(oldKey);
						}

						if (accessData != null) {
							if (accessData.containsKey(oldKey)) {
								// Sets "key" on a map built from the old access record, then files
								// that record under newKey.
								IDataMap accessMap = new IDataMap((IData) accessData.get(oldKey));
								accessMap.put("key", newKey);

								accessData.put(newKey, accessData.get(oldKey));
								accessData.remove(oldKey);
							}
						}
					}
				}

			}
		} finally {
			// Destroyed in finally so the cursor is released even when a lookup or cast throws.
			topCursor.destroy();
		}
	}

	private IData getListenerAlias(IData data) {
		IDataCursor dc = data.getCursor();
		// Precondition: the first top-level value and the first value inside it must both be
		// IData. Otherwise the cast or the next cursor call fails.
		dc.first();
		IData listeners = (IData) dc.getValue();
		dc.destroy();

		IDataCursor listenersCursor = listeners.getCursor();
		listenersCursor.first();
		IData alias = (IData) listenersCursor.getValue();
		listenersCursor.destroy();
		return alias;
	}

	@Override
	protected void applyXMLDataTemplate(Values values) throws DynamicVariablesException {
		IData template = getXMLDataTemplate();
		IData aliasFromTemplate = getListenerAlias(template);
		IData aliasFromCnf = getListenerAlias(values.getIData());

		IDataCursor tmplAliasCursor = aliasFromTemplate.getCursor();
		IDataCursor cnfAliasCursor = aliasFromCnf.getCursor();

		// Works only on field names: each template key that the configuration alias lacks is
		// inserted with an empty string value, and existing values are never overwritten.
		while (tmplAliasCursor.next()) {
			if (!cnfAliasCursor.first(tmplAliasCursor.getKey())) {
				cnfAliasCursor.insertAfter(tmplAliasCursor.getKey(), "");
			}
		}

		tmplAliasCursor.destroy();
		cnfAliasCursor.destroy();
	}

}
