/*
 * Keeps one named package's registry of listener factories and listeners and mirrors it to a
 * config file at _configLocation, which has a "listeners" section and an "access" section, both
 * keyed by listener key. load() reads that file, recomputes HTTP port keys, decodes passwords,
 * builds each listener through its factory, registers it, caches its access nodes in PortManager
 * and chooses the primary listener. Registering, unregistering and saving write the file back, and
 * clear passwords are moved into the outbound password store under handles derived from the
 * listener key. setConfigLocation must be called before load or any save, because every file
 * operation reads _configLocation, and most mutators lock on _listeners.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.ServerException;
import com.wm.util.StringSet;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ListenerManager extends Manager {
	private final static boolean DEBUG = false;

	/** The diagnostic port property name */
	public final static String DIAGNOSTIC_PORT_PROPERTY =
								"watt.server.diagnostic.port";

	/** The default diagnostic port */
	public final static String DIAGNOSTIC_DEFAULT_PORT = "9999";

	/** The diagnostic listener type */
	public final static String DIAGNOSTIC_LISTENER = "Diagnostic";

	/**
	 * The key to use in a listener's properties to get its listener type.
	 */
	public final static String LISTENER_TYPE_KEY = "listenerType";


	/**
	 * Top-level config key whose value maps each listener key to that listener's property record.
	 */
	public final static String LISTENER_SECTION = "listeners";

	/**
	 * Top-level config key whose value maps each listener key to its access record, read for
	 * "key", "nodes" and "default".
	 */
	public final static String ACCESS_SECTION = "access";
	private static final String PASSWORD = "password";
	private static final String HANDLE = "handle";
	private static final String CLIENT_SECRET = "clientSecret";
	/**
	 * Joins the derived listener handle to CLIENT_SECRET_HANDLE to form the client secret's own
	 * store handle.
	 */
	private static final String SEPARATOR = ":";
	private static final String CLIENT_SECRET_HANDLE = "clientSecretHandle";
	/** Property indicating the primary IS listener. */
    public static final String PRIMARY_LISTENER_PROPERTY = "watt.net.primaryListener";

    private  boolean primaryPortUpdatedInDevProfile = false;
    private  boolean primaryPortUpdatedInProdProfile = false;
	// Prefix of the encoded listener password handle
	private static final String HANDLE_PREFIX =  
		"wm.is.admin.listenMgr" + '.';
	/**
	 * Factory key to factory; load() consults this first and falls back to ListenerAdmin's
	 * factories.
	 */
	private Hashtable<String, ListenerFactory> _factories;
	/**
	 * Listener key to live listener; also the monitor that load, save, register, unregister and
	 * the start and stop loops synchronize on.
	 */
	private Hashtable<String, ServerListenerIf> _listeners;
	/**
	 * Properties file read by load() only under the prod or dev security profile, for the
	 * "primary.port.update" override.
	 */
	private File configFile ;
	private Resources resources = null;

	public static final String SECURE_DEFAULT_CONFIG_SETTINGS = "secureDefaultConfigSettings.properties";

	protected String _name;
	protected File _configLocation;

	/**
	 * Builds the maps through initialize(); the config location stays null until setConfigLocation
	 * is called.
	 */
	public ListenerManager(String name) {
		_name = name;
		initialize();
	}

	/**
	 * Replaces both maps, so calling it again drops every registered factory and listener from
	 * memory without touching the file.
	 */
	public void initialize() {
		_factories = new Hashtable<String, ListenerFactory>();
		_listeners = new Hashtable<String, ServerListenerIf>();
		resources = new Resources(Server.getHomeDir(), true);
		configFile = resources.getConfigFile(SECURE_DEFAULT_CONFIG_SETTINGS);
   
	}

	public String getName() {
		return _name;
	}

	public void setConfigLocation(File location) {
		_configLocation = location;
	}

	public File getConfigLocation() {
		return _configLocation;
	}

	
	/**
	 * Port resolution order is Main.getDiagnosticPort(), then the system property, then "9999"
	 * when the property is missing or blank. The resolved port is published to Config, then the
	 * config file is searched for a Diagnostic record on that port; if none is found, or the file
	 * read fails, a record is synthesized. Example: nothing configured and no matching record
	 * gives a synthesized record with port "9999", plain HTTP and ssl "false".
	 */
	public IData getDiagnosticListenerSettings() {

		String diagPort = Main.getDiagnosticPort();

		if(diagPort == null) {
			diagPort =
			    System.getProperty(
				DIAGNOSTIC_PORT_PROPERTY, DIAGNOSTIC_DEFAULT_PORT);	
			// A property set to whitespace, such as "  ", also falls back to the default port.
			if (diagPort == null || diagPort.trim().isEmpty()) {
				diagPort = DIAGNOSTIC_DEFAULT_PORT;
			}
		}
		// publish the diagnostic port as a configuration property
		Config.setProperty(DIAGNOSTIC_PORT_PROPERTY, diagPort);

		// check the configLocation to see if there is an entry in it.  If
		// there is, then use that one.

		try {
			// An IOException here is caught below and leads to the synthesized record, as if no
			// file existed.
			Values config = _load(_configLocation);

			// search listeners vals for a diagnostic entry on the configured port
			Values listeners = (Values)config.get(LISTENER_SECTION);
			Enumeration e = listeners.elements();
			while(e.hasMoreElements()) {
				Values props = (Values)e.nextElement();
				String port = props.getString("port");
				String lsrType = props.getString(LISTENER_TYPE_KEY);
				if(DIAGNOSTIC_LISTENER.equals(lsrType)) {
					// The comparison is on exact strings, so a stored port "09999" does not match
					// a resolved "9999".
					if(port.equals(diagPort)) {
						// found a match
						return props;
					}
				}
			}
		} catch (IOException ioe) {
			// if an io error occurs then simulate the effect
			// of this code not running at all.
			ioe.printStackTrace(System.out);
		}

		// there is no entry, so synthesize one
		String diagProtocol = "HTTP";

		boolean isSSL = false;

		// Synthesized defaults: thread pool of 1 to 5 threads at priority 10, no client auth,
		// enabled, owned by this manager's name as its package.
		Object[][] diagPortArgs = {{"port", diagPort},
							{LISTENER_TYPE_KEY, DIAGNOSTIC_LISTENER},
							{"clientAuth", "none"},
							{"threadPool", "true"},
							{"maxThread", "5"},
							{"minThread", "1"},
							{"threadPriority", 10},
							{"protocol", diagProtocol},
							{"pkg", getName()},
							{"enabled", "true"},
							{"ssl", String.valueOf(isSSL)},
							{"portAlias", "DefaultDiagnostic"},
							{"portDescription", "Default Diagnostic Port"}};
		IData diagSettings = IDataFactory.create(diagPortArgs);
		return diagSettings;
	}
	
	/**
	 * Walks every listener record and, for regularinternal records and regular HTTP records,
	 * recomputes the key from protocol, proxy host and port. A changed key, or any regular HTTP
	 * record, is rewritten under the new key with its access record moved along, and the whole
	 * file is saved once per rewritten record. Returns true if any record was rewritten, which
	 * tells load() to read the file again.
	 */
	private boolean updateListenersCnfFile(Values config) {
		
		boolean updated = false;
		
		Values listenerValues = (Values)config.get(LISTENER_SECTION);
		Values accessSettings = (Values) config.get(ACCESS_SECTION);
		//fetching the Listeners from config file
		Enumeration e = listenerValues.elements();

		while (e.hasMoreElements()) {
			Values portRecord = (Values) e.nextElement();
			String lsrType = portRecord.getString("listenerType");
			String existingKey = portRecord.getString("key");
			String protocal = portRecord.getString("protocol");

			// Proceeding only for regular HTTP ports and regular internal
			// ports
			if (!"regularinternal".equals(lsrType)
					&& !("HTTP".equalsIgnoreCase(protocal) && "regular"
							.equalsIgnoreCase(lsrType))) {
				continue;
			}

			String bindAddress = null;
			// The trimmed proxy host stands in for the bind address in the key.
			if (portRecord.getString("proxyHost") != null) {
				bindAddress = portRecord.getString("proxyHost").trim();
			}
			// The key protocol is HTTPS only when "ssl" parses as true, whatever the stored
			// protocol says.
			String protocol = "HTTP";
			boolean ssl = Boolean.parseBoolean(portRecord.getString("ssl"));
			if (ssl) {
				protocol = "HTTPS";
			}

			String strPort = portRecord.getString("port");
			// A missing or non-numeric port leaves 0, so the key is computed with port 0.
			int intPort = 0;

			if (strPort != null && !strPort.isEmpty()) {
				try {
					intPort = Integer.parseInt(strPort);
				} catch (Exception nfe) {

				}
			}

			String newKey = ListenerKeyGenerator.getHttpPortKey(protocol,
					bindAddress, intPort);
			boolean httpPortEnable = Config.getBooleanProperty(true,
					"watt.server.http.enable");

			// Records whose key is unchanged are skipped, except regular HTTP records, which are
			// always rewritten so the enable setting below is applied to them.
			if (existingKey.equals(newKey) && !("HTTP".equalsIgnoreCase(protocal) && "regular".equalsIgnoreCase(lsrType))) {
				continue;
			}

			// removing handle as key has to be recomputed for the port
			// storing the listener details in portRecord back to file

			decodePassword(portRecord);
			portRecord.put("key", newKey);
			portRecord.remove("handle");
			encodePassword(portRecord);

			// The access record is looked up under the old key and may be null; it is retagged
			// with the new key.
			Values portAccessRecord = accessSettings.getValues(existingKey);
			if (portAccessRecord != null)
				portAccessRecord.put("key", newKey);

			try {
				// The file is reloaded for each record, so records rewritten earlier in this loop
				// are kept in what gets saved.
				Values listenerVals = getListenerValues();
				// apply the http enable setting to regular HTTP ports
				if (!Strings.isEmpty(Server.securityProfile)
						&& portRecord.getString("protocol").equals("HTTP")
						&& "regular".equalsIgnoreCase(portRecord
								.getString("listenerType")))
					portRecord.put("enabled", httpPortEnable);

				// The old entry is always removed, but if a record already sits under the new key,
				// that record is kept and this one is not written.
				listenerVals.remove(existingKey);
				if (!listenerVals.containsKey(newKey))
					listenerVals.put(newKey, portRecord);

				Values accessVals = getSvcAccessSettings();
				accessVals.remove(existingKey);
				if (!accessVals.containsKey(newKey))
					accessVals.put(newKey, portAccessRecord);

				Values listenersCnf = new Values();
				listenersCnf.put(LISTENER_SECTION, listenerVals);
				listenersCnf.put(ACCESS_SECTION, accessVals);

				_save(_configLocation, listenersCnf);
				
			} catch (IOException ioe) {
				// A failed save is only logged; the record still counts as updated.
				JournalLogger.logWarning(6, 70);
				JournalLogger.logDebug(7, 70,
						_configLocation.getName(), ioe.getMessage());
			}
			updated=true;
		}
		return updated;
	}
	
    /**
     * Returns true when the file lacks a listeners section, false on an IOException or unexpected
     * error, and true otherwise even if individual listeners failed to load.
     */
    public boolean load() {

        synchronized (_listeners) {
            boolean success = false;
            Properties prop = null;
            FileInputStream fis = null;
            String primaryPortChangedInSecurtiyProfile = null;
            try {
                Values config = _load(_configLocation);
                // The profile properties are read only for the prod and dev profiles, compared
                // ignoring case.
                if (!Strings.isEmpty(Server.securityProfile)
                        && ("prod".equalsIgnoreCase(Server.securityProfile) || "dev".equalsIgnoreCase(Server.securityProfile))) {

                    fis = new FileInputStream(configFile.getAbsoluteFile());
                    prop = new Properties();
                    prop.load(fis);

                }

                // nothing to load without a "listeners" section
                if (config == null || !config.containsKey("listeners")) {
                    JournalLogger.logDebugPlus(2, 1, 70, _name);
                    return true;
                }
                // check if any HTTP port key has to be recomputed
                if (updateListenersCnfFile(config)) {
                    config = _load(_configLocation);
                    if (config == null || !config.containsKey("listeners")) {
                        JournalLogger.logDebugPlus(2, 1, 70, _name);
                        return true;
                    }
                }
                // This property was set by getDiagnosticListenerSettings, so only the Diagnostic
                // record on that port is loaded.
                String diagPort = Config.getProperty(DIAGNOSTIC_PORT_PROPERTY);
                Values v = (Values) config.get("listeners");
                Enumeration e = v.elements();
                while (e.hasMoreElements()) {
                    Values props = (Values) e.nextElement();
                    String facKey = props.getString("factoryKey");
                    String protocol = props.getString("protocol");
                    String port = props.getString("port");
                    String lsrType = props.getString(LISTENER_TYPE_KEY);
                    props.getString("portAlias");

                    // skip a diagnostic entry that does not match the configured diagnostic port
                    if (DIAGNOSTIC_LISTENER.equals(lsrType)) {

                        if (!port.equals(diagPort)) {
                            continue;
                        }

                    }

                    // Passwords are decoded before createListener so the factory receives clear
                    // values.
                    decodePassword(props);
                    ListenerFactory factory = getFactory(facKey);
                    if (factory == null) {
                        factory = ListenerAdmin.getFactory(facKey);
                    }
                    if (factory == null) {
                        JournalLogger.logDebugPlus(2, 2, 70, protocol, port);
                        continue;
                    }

                    // A factory key ending in "HTTPS" forces ssl on, whatever the record says.
                    if (facKey.endsWith("HTTPS")) {
                        props.put("ssl", "true");
                    }

                    try {

                        ServerListenerIf newListener = factory.createListener(props);

                        // if alias is not unique throw a warning on startup
                        if (!(ListenerAdmin.isUniqueAlias(newListener.getPortAlias(), newListener))) {
                            String[] args = new String[3];
                            args[0] = protocol;
                            args[1] = port;
                            args[2] = newListener.getPortAlias();
                            JournalLogger.logWarning(30, 70, args);
                            String pkgName = props.getString("pkg");

                            // flag the owning package as loaded with a warning
                            if (pkgName != null) {
                                Package pkg = PackageManager.getPackage(pkgName);
                                if (pkg != null) {
                                    ServerException ex = new ServerException(B2BServMsgBundle.class,
                                            "70.30", null, args);
                                    pkg.getState().setLoadedWithWarning(args[2], ex.getLocalizedMessage());
                                }
                            }
                            continue;
                        }

                        String listenerKey = newListener.getKey();
                        // putIfAbsent keeps a listener already registered under this key; the
                        // newly created one is then not stored, but the access steps below still
                        // run for the key.
                        _listeners.putIfAbsent(listenerKey, newListener);

                        // now get node access records
                        Values listenerAccess = getSvcAccessSettings().getValues(listenerKey);

                        cacheSvcAccessForListener(listenerAccess);

                        String defAccess = (String) listenerAccess.get("default");
                        Boolean exclude = "exclude".equalsIgnoreCase(defAccess);

                        // For ports whose default access is exclude and that already have nodes,
                        // other than WebSocket ports, the CSRF replacement service is added to the
                        // node list while the CSRF guard is enabled.
                        if (exclude && PortManager.hasNodes(listenerKey) && !"WebSocket".equalsIgnoreCase(lsrType)
                                && CSRFGuardManager.getInstance().isCSRFGuardEnabled()) {
                            PortManager.addNode(listenerKey, "wm.server.csrfguard:replaceSpecialCharacters");

                        }

                        // With a security profile set, a listener whose port equals
                        // "primary.port.update" becomes primary; if that value is empty, the prod
                        // profile picks port 5543 and the dev profile port 5555. Without a
                        // profile, the listener whose built property value equals the stored
                        // primary value becomes primary.
                        if (!Strings.isEmpty(Server.securityProfile)) {
                            primaryPortChangedInSecurtiyProfile = prop.getProperty("primary.port.update");
                            if (!primaryPortChangedInSecurtiyProfile.equals("")
                                    && String.valueOf(newListener.getPort()).equals(primaryPortChangedInSecurtiyProfile)) {
                                ListenerAdmin.setPrimaryListener(newListener);
                            } else if ("prod".equalsIgnoreCase(Server.securityProfile)
                                    && primaryPortChangedInSecurtiyProfile.equals("") && port.equals("5543")) {
                                ListenerAdmin.setPrimaryListener(newListener);

                            } else if ("dev".equalsIgnoreCase(Server.securityProfile)
                                    && primaryPortChangedInSecurtiyProfile.equals("") && port.equals("5555")) {
                                ListenerAdmin.setPrimaryListener(newListener);
                            }

                        } else {
                            if (ListenerAdmin.buildListenerPropertyValue(newListener)
                                    .equals(ListenerAdmin.getPrimaryListenerPropertyValue())) {
                                ListenerAdmin.setPrimaryListener(newListener);
                            }
                        }
                    } catch (Throwable t) {
                        // Any failure for one record is logged with its protocol and port, and the
                        // loop moves on to the next record.
                        Object[] args = new Object[3];
                        args[0] = protocol;
                        args[1] = port;
                        args[2] = t.getMessage();
                        JournalLogger.logWarning(3, 70, args);

                    }
                }
                success = true;

            } catch (IOException ioe) {
                JournalLogger.logWarning(4, 70);
                JournalLogger.logDebug(5, 70,
                        _configLocation.getName(), ioe.getMessage());
            } catch (Exception e) {

                // Unexpected errors are logged and leave success false.
                Server.logError(e.getMessage(), "Listener Manager " + _name + " encountered unexpected error.");

            }
            return success;
        }
    }

	/**
	 * Pushes the access record of every registered listener into PortManager; a listener with no
	 * record is passed as null and skipped.
	 */
	private void cacheSvcAccess(Values config) {
		if (config != null) {
			Enumeration<ServerListenerIf> e = _listeners.elements();
			while (e.hasMoreElements()) {
				ServerListenerIf l = e.nextElement();
				String listenerKey = l.getKey();
				cacheSvcAccessForListener(config.getValues(listenerKey));
			}
		}
	}

	/**
	 * Caches the record's nodes in PortManager under its "key" field. Here default access counts
	 * as exclude only for the exact lowercase "exclude", whereas load() compares it ignoring case.
	 */
	void cacheSvcAccessForListener(Values listener) {

	synchronized (_listeners) {
			if (listener != null) {
				String key = listener.getString("key");
				StringSet nodes = (StringSet) listener.get("nodes");
				String defAccess = (String) listener.get("default");
				boolean exclude = "exclude".equals(defAccess);
				PortManager.cacheNodes(key, nodes, exclude);
			}
		}

	}

	/**
	 * Returns Values object containing service access info for the specified
	 * listener, or null if one hasn't been created.
	 *
	 * @param listenerKey
	 *            the listener key (obtained from ListenerIf#getKey)
	 */
	Values getPortAccess(String listenerKey) {

	// Reads the file on each call; an empty key returns null before any read.
	synchronized (_listeners) {
			if (Strings.isEmpty(listenerKey)) {
				return null;
			}
			Values access = getSvcAccessSettings();
			return access.getValues(listenerKey);
		}

	}

	/**
	 * Returns null when the file cannot be read or yields no config. Otherwise it returns the
	 * access section, which is created if absent but not saved.
	 */
	private Values getSvcAccessSettings() {
		Values config = null;
		try {
			config = _load(_configLocation);
		} catch (IOException ioe) {
			JournalLogger.logWarning(4, 70);
			JournalLogger.logDebug(5, 70,
					_configLocation.getName(), ioe.getMessage());
		}
		return getOrCreateAccessSection(config);
	}

	/**
	 * Attaches a new empty access section to a config that lacks one, so later writes to the
	 * returned object reach the config.
	 */
	private Values getOrCreateAccessSection(Values config) {
		Values access = null;
		if (config != null) {
			access = config.getValues(ACCESS_SECTION);
			if (access == null) {
				access = new Values();
				config.put(ACCESS_SECTION, access);
			}
		}
		return access;
	}

	/**
	 * Rewrites the file with only the listeners and access sections, minus the given key. Failures
	 * are logged and reported as false rather than thrown.
	 */
	private boolean deleteFromConfigFile(String key) throws IOException {
		boolean status = false;
		try {
			Values listenerVals = getListenerValues();
			listenerVals.remove(key);
			Values accessVals = getSvcAccessSettings();
			accessVals.remove(key);

			Values config = new Values();
			config.put(LISTENER_SECTION, listenerVals);
			config.put(ACCESS_SECTION, accessVals);
			_save(_configLocation, config);
			status = true;
		} catch (IOException ioe) {
			JournalLogger.logWarning(6, 70);
			JournalLogger.logDebug(7, 70,
					_configLocation.getName(), ioe.getMessage());
		}
		return status;
	}

	/**
	 * Writes only this listener's record; other records are kept as they are on disk. Its password
	 * is moved to the store before writing. Parent directories are created if needed, and all
	 * access nodes are recached after the save.
	 */
	public boolean save(ServerListenerIf listener) {

		synchronized (_listeners) {
			boolean status = false;
			JournalLogger.logDebugPlus(610, 145, listener.getKey());
			try {
				Values config = new Values();
				Values listenerVals = getListenerValues();
				listenerVals.remove(listener.getKey()); 
				Values valueToUpdate = listener.getProperties();
				encodePassword(valueToUpdate);
				listenerVals.put(listener.getKey(), valueToUpdate);
				config.put(LISTENER_SECTION, listenerVals);

				Values accessVals = getSvcAccessSettings();
				config.put(ACCESS_SECTION, accessVals);

				File parent = new File(_configLocation.getParent());
				if (!parent.exists()) {
					parent.mkdirs();
				}
				_save(_configLocation, config);
				cacheSvcAccess(accessVals);
				status = true;
			} catch (IOException ioe) {
				JournalLogger.logWarning(6, 70);
				JournalLogger.logDebug(7, 70,
						_configLocation.getName(), ioe.getMessage());
			}
			return status;
		}

	}

	/**
	 * Merges every in-memory listener over the on-disk records; records found only on disk are
	 * kept.
	 */
	public boolean save() {

		synchronized (_listeners) {
			boolean status = false;
			try {
				Values config = new Values();
				Values listenerVals = getListenerValues();

				Enumeration<ServerListenerIf> e = _listeners.elements();
				while (e.hasMoreElements()) {
					ServerListenerIf l = e.nextElement();
					Values lval = l.getProperties();
					encodePassword(lval);
					listenerVals.put(l.getKey(), lval);
				}
				config.put(LISTENER_SECTION, listenerVals);

				Values accessVals = getSvcAccessSettings();
				config.put(ACCESS_SECTION, accessVals);

				File parent = new File(_configLocation.getParent());
				if (!parent.exists()) {
					parent.mkdirs();
				}
				_save(_configLocation, config);
				cacheSvcAccess(accessVals);
				status = true;
				
			} catch (IOException ioe) {
				JournalLogger.logWarning(6, 70);
				JournalLogger.logDebug(7, 70,
						_configLocation.getName(), ioe.getMessage());
			}
			return status;
		}

	}

	/**
	 * Never returns null: a missing file or section yields an empty Values.
	 */
	private Values getListenerValues() throws IOException {
		Values config = _load(_configLocation);
		Values listeners = null;
		if (config != null) {
			listeners = config.getValues(LISTENER_SECTION);
		}
		if (listeners == null) {
			listeners = new Values();
		}
		return listeners;
	}

	/**
	 * Silently does nothing when the input is null, the file yields no config, the record has no
	 * non-empty "key" or that key is not registered. The stored record is not recached into
	 * PortManager here.
	 */
	public void saveSvcAccess(Values accessCfg) throws IOException {

		synchronized (_listeners) {
			if (accessCfg == null) {
				return;
			}
			Values config = _load(_configLocation);
			if (config == null) {
				return;
			}
			String key = accessCfg.getNonEmptyString("key");
			if (key == null || getListener(key) == null) {
				return;
			}
			Values access = getOrCreateAccessSection(config);

			access.put(key, accessCfg);
			_save(_configLocation, config);
		}
	}

	/**
	 * Writes the listener to the configuration file and registers it.
	 *
	 * @param listener
	 *            the listener to add
	 */
	public void bootstrapListener(ServerListenerIf listener) {

		// Writes the record, then registers it, and only then adds the port to PortManager and
		// caches its nodes; any failure along the way is logged as a warning with the key.
		synchronized (_listeners) {
			try {
				Values config = _load(_configLocation);
				if(config==null) {
					config = new Values();
				}

				Values listeners = config.getValues(LISTENER_SECTION);
				if(listeners==null) {
					listeners = new Values();
				}
				String listenerKey = listener.getKey();
				// The record is stored under the listener's key, replacing any earlier record with
				// that key.
				listeners.put(listenerKey, listener.getProperties());
				config.put(LISTENER_SECTION, listeners);

				_save(_configLocation, config);

				// registerListener saves the file again and throws on a duplicate key, port
				// conflict or failed save; that exception skips the port and node steps below.
				registerListener(listener);
				// now get node access records
				Values listenerAccess = getSvcAccessSettings().getValues(listenerKey);
				// add the port entry before caching its nodes
                PortManager.addPort(listenerKey, 
                                     null, true, false);
				// The port entry must exist in PortManager before its nodes are cached.
				cacheSvcAccessForListener(listenerAccess);

			} catch (Exception e) {
				JournalLogger.logWarning(8, 70, listener
								.getKey());

			}
		}

	}

	/**
	 * Returns the factory previously registered under the same key, or null; an empty key throws.
	 */
	public ListenerFactory registerFactory(ListenerFactory factory)
			throws Exception {
		String name = factory.getKey();
		if (Strings.isEmpty(name)) {
			throw new LocalizedException(ServerExceptionBundle.class,
					ServerExceptionBundle.REG_FACT_WITH_INVALID_KEY, "");
		}
		return (ListenerFactory) _factories.put(name, factory);
	}

	/**
	 * An empty name returns null without touching the map.
	 */
	public ListenerFactory unregisterFactory(String name) {
		synchronized (_factories) {
			ListenerFactory fac = null;
			if (!Strings.isEmpty(name)) {
				fac = (ListenerFactory) _factories.remove(name);
			}
			return fac;
		}
	}

	public ListenerFactory getFactory(String name) {
		return (ListenerFactory) _factories.get(name);
	}

	/**
	 * Returns null rather than an empty array when no factory is registered.
	 */
	public ListenerFactory[] listFactories() {
		synchronized (_factories) {
			if (_factories.isEmpty()) {
				return null;
			}
			int size = _factories.size();
			ListenerFactory[] list = new ListenerFactory[size];
			int i = 0;
			Enumeration<ListenerFactory> e = _factories.elements();
			while (e.hasMoreElements()) {
				list[i] = e.nextElement();
				++i;
			}
			return list;
		}
	}

	/**
	 * Steps run in order: reject an empty key, store and save a Diagnostic listener's port as a
	 * system property, reject a duplicate key, reject a port conflict, add the listener, then
	 * save. A failed save removes the listener again and throws.
	 */
	public void registerListener(ServerListenerIf listener) throws Exception {

		synchronized (_listeners) {
			String key = listener.getKey();

			if (Strings.isEmpty(key)) {
				throw new LocalizedException(ServerExceptionBundle.class,
						ServerExceptionBundle.REG_LISTENER_WITH_INVALID_KEY,
						"");
			}
			Values props = listener.getProperties();

			String lsrType = props.getString(LISTENER_TYPE_KEY);

			if (DIAGNOSTIC_LISTENER.equals(lsrType)) {
				// store the port in the watt.server.diagnostic.port property
				updateProperty(DIAGNOSTIC_PORT_PROPERTY, String
						.valueOf(listener.getPort()));
			}

			// ensure that the listener key is unique
			Enumeration<String> listenerKeys = _listeners.keys();
			while (listenerKeys.hasMoreElements()) {
				String listenerKey = (String) listenerKeys.nextElement();
				if (listenerKey.equals(key)) {
					throw new LocalizedException(ServerExceptionBundle.class,
							ServerExceptionBundle.LISTENER_REGED_WITH_KEY, "",
							key);
				}
			}

			// Listeners of these three classes may share ports, so they skip the conflict check.
			String lstnrClass = listener.getClass().getName();
			// Email, RegularInternal and file polling listeners skip the
			// port check
			if (!"wm.server.net.EMailListener"
					.equals(lstnrClass)
					&& !"wm.server.net.HTTPRegularInternalListener"
							.equals(lstnrClass)
					&& !"com.wm.ff.net.FilePollingListener".equals(lstnrClass)) {
				String existingKey = unboundPortExists(props);

				if (existingKey != null) {
					throw new LocalizedException(ServerExceptionBundle.class,
							ServerExceptionBundle.LISTENER_REGED_WITH_KEY, "",
							existingKey);
				}
			}
			// ... add it to the list
			_listeners.put(key, listener);

			boolean success = false;
			// In quiesce mode only this listener's record is written; otherwise all listeners are
			// merged into the file.
			if (ListenerAdmin.quiesceManager.isQuiesceMode()) {
				if (save(listener))
					success = true;
			} else {
				if (save())
					success = true;
			}
			if (!success) {
				_listeners.remove(key);
				JournalLogger.logDebugPlus(2, 9, 70, key);
				throw new LocalizedException(ServerExceptionBundle.class,
						ServerExceptionBundle.FAILED_UPDATE_LISTENER_CONFIG,
						"");
			}

		}

	}

	/*
	 * Returns the key of a registered listener of the same listener type
	 * on the same port where at least one of the two has no bind address,
	 * or null if there is none
	 */
	private String unboundPortExists(Values lstnrProps) {

		// The port is cast to Integer, so the properties must hold an Integer under "port".
		boolean portFound = false;
		Integer newPort = (Integer) lstnrProps.get("port");
		String bindAddress = (String) lstnrProps.get("bindAddress");
		String listenerType = (String) lstnrProps.get("listenerType");

		Enumeration listKeys = _listeners.keys();
		String currentKey = null;
		while (listKeys.hasMoreElements()) {
			currentKey = (String) listKeys.nextElement();
			ServerListenerIf listener = _listeners.get(currentKey);
			Values properties = listener.getProperties();

			if (newPort.equals(properties.get("port"))) {
				if (listenerType.equals(properties.get("listenerType"))) {
					String currPortBindAddress = (String) properties
							.get("bindAddress");

					// Two listeners on the same port and of the same type coexist only if both
					// have bind addresses. Example: a new unbound listener on 5555 conflicts with
					// a bound one of the same type on 5555.
					if (bindAddress != null && currPortBindAddress != null) {
						continue;
					}

					portFound = true;
					break;
				}
			}
		}

		// Returns the key at which the loop stopped only when a conflict was found.
		return portFound ? currentKey : null;

	}

	public boolean unregisterListener(ServerListenerIf listener)
			throws Exception {
		return unregisterListener(listener.getKey());
	}

	/**
	 * IOException from saving the server configuration is ignored.
	 */
	private static void saveConfiguration() {
		try {
			Server.saveConfiguration();
		} catch (IOException e) {
		}
	}

	/**
	 * Sets the system property, then saves the server configuration.
	 */
	private void updateProperty(String key, String value) {
		System.setProperty(key, value);
		saveConfiguration();
	}

	private static void removeProperty(String key) {
		System.clearProperty(key);
		saveConfiguration();
	}

	/**
	 * Returns false for an empty key or an unknown listener. Otherwise it removes the listener
	 * from memory, deletes its stored passwords and clears the diagnostic property for a
	 * Diagnostic listener. It then deletes the whole file if no listener remains, or else removes
	 * the entry from the file. If that removal fails, the listener is put back in the map and an
	 * exception is thrown.
	 */
	public boolean unregisterListener(String key) throws Exception {

		if (key == null || key.isEmpty())
			return false;

		synchronized (_listeners) {
			ServerListenerIf listener = (ServerListenerIf)_listeners.remove(key);

			if (listener == null)
				return false;

			Values props = listener.getProperties();
			removePassword(props);
			String lsrType = props.getString(LISTENER_TYPE_KEY);

			if (DIAGNOSTIC_LISTENER.equals(lsrType)) {
				removeProperty(DIAGNOSTIC_PORT_PROPERTY);
			}

			boolean needSave = true;
			// When the last listener goes and the file is deleted, no rewrite is needed; if
			// deletion fails or throws, the entry is removed by rewriting instead.
			if (_listeners.isEmpty()) {
				if (_configLocation.exists()) {
					try {
						needSave = !_configLocation.delete();
					} catch (Exception e) {
						needSave = true;
					}
				}
			}

			// The primary listener is never stopped here, even when enabled.
			if (listener.isEnabled() && !listener.isPrimary()) {
				stopListener(listener);
			}

			if (needSave) {
				if (!deleteFromConfigFile(key)) {
					_listeners.put(key, listener);
					JournalLogger.logDebugPlus(1, 10, 70, key);
					throw new LocalizedException(
							ServerExceptionBundle.class,
							ServerExceptionBundle.COULD_NOT_UPDATE_CONFIG, "");
				}
				// successfully deleted from config file, let's delete it
				// from cache
				PortManager.deletePort(key, false);
			} else {
				// The file was deleted, so only the PortManager entry remains to remove.
				PortManager.deletePort(key, false);
			}
		}

		
		return true;
	}

	public ServerListenerIf getListener(String key) {
		if (Strings.isEmpty(key)) {
			return null;
		}
		return (ServerListenerIf) _listeners.get(key);
	}

	/**
	 * Returns null rather than an empty array when none is registered; that check runs before
	 * taking the lock.
	 */
	public ServerListenerIf[] listListeners() {
		if (_listeners.isEmpty()) {
			return null;
		}

		synchronized (_listeners) {
			int size = _listeners.size();
			ServerListenerIf[] list = new ServerListenerIf[size];
			int i = 0;
			Enumeration<ServerListenerIf> e = _listeners.elements();
			while (e.hasMoreElements()) {
				list[i] = e.nextElement();
				++i;
			}
			return list;
		}

	}

	/**
	 * Each listener is adjusted before it starts: licence-gated ports are disabled and listed
	 * ports get reverse DNS lookup turned off. It is then started in normal or quiesce mode, and
	 * its host-list task is scheduled.
	 */
	public void startListeners() {
		if (_listeners.isEmpty()) {
			return;
		}
		JournalLogger.logDebugPlus(3, 11, 70, _name);
		if (ListenerAdmin.quiesceManager.isQuiesceMode()) {
			JournalLogger.logInfo(609, 145, _name);
		}
		synchronized (_listeners) {
		
			// get the vector containing the ports which have reverse DNS lookup disabled on them
			Vector<String> portsToDisableRDNSLookup = ListenerAdmin.getPortsToDisableRDNSLookup();

			Enumeration<ServerListenerIf> e = _listeners.elements();
			while (e.hasMoreElements()) {
				ServerListenerIf listener = e.nextElement();

				// without an Enterprise Gateway license these ports are always disabled
				if (!(KeyInfo.getISComponentInfo().isEnterpriseGatewayLicensed()) &&
						listener instanceof HTTPServerListenerIf) {
					if (((HTTPServerListenerIf) listener).isRegularInternalListener() ||
							((HTTPServerListenerIf) listener).isReverseInvokeInternalListener() ||
							((HTTPServerListenerIf) listener).isReverseInvokeListener()) {
						listener.setEnabled(false);
					}
				}
				
				// disable reverse DNS lookup on the listed ports
				if (!portsToDisableRDNSLookup.isEmpty()) {

					// Ports are listed as strings, so the listener's port is converted to a
					// decimal string for the lookup.
					if (portsToDisableRDNSLookup.contains(Integer.toString(listener.getPort()))) {
						listener.setDisableRDNSlookupOnPort(true);
					}
				}
				// start the listener
				if (ListenerAdmin.quiesceManager.isQuiesceMode()) {
					startListenerQuiesce(listener);
				} else {
					startListener(listener);
				}
				try {
					// Scheduling runs whether or not the start succeeded and passes the current
					// enabled flag; failures are only logged.
					listener.scheduleHostListServiceTask(listener.getKey(), listener.getPackage(), listener.isEnabled());
				} catch (ServerListenerException sle) {
					Server.logError(sle);
				}

			}

		}
		
		
	}

	/**
	 * A disabled listener is only logged. A successful start of a listener whose protocol contains
	 * "http", ignoring case, marks listeners as available on the server. A start failure is logged
	 * and the listener is disabled.
	 */
	public void startListener(ServerListenerIf listener) {

		synchronized (_listeners) {
			try {
				if (listener.isEnabled()) {
					listener.startListening();
					if (listener.getProtocol().toLowerCase().contains("http")) {
						Server.setListenersAvailable(true);
					}
				} else {
					JournalLogger.logDebugPlus(2, 12, 70, listener
									.getKey());
				}
			} catch (ServerListenerException sle) {
				JournalLogger.logWarning(13, 70,
						listener.getKey(), sle.getMessage());
				listener.setEnabled(false);
			}

		}
	}

	/**
	 * In quiesce mode only Diagnostic listeners, the listener whose key equals the quiesce port
	 * value, and listeners present in the port handler are started; all others are disabled and
	 * logged.
	 */
	public void startListenerQuiesce(ServerListenerIf listener) {

		Values props = listener.getProperties();
		String lsrType = props.getString(LISTENER_TYPE_KEY);
		String quiescePort = QuiesceModeManager.getInstance().getQuiescePort();

		if (!DIAGNOSTIC_LISTENER.equals(lsrType)
				&& !listener.getKey().equals(quiescePort)
				&& !ListenerAdmin.portHandler.isListenerPresent(listener
						.getKey())) {

			if (listener.isEnabled()) {
				listener.setEnabled(false);
			}
			JournalLogger
					.logDebugPlus(615, 145, listener.getKey());
		} else {
			startListener(listener);
		}

	}

	
	/*
	 * Removes the scheduled tasks of e-mail listeners that are not bound to a port.
	 */
	public void removeSystemTaskForEmailOAuth() {
		// Matches listeners whose key contains "Email", case-sensitively, and whose port is -1.
		if (_listeners.isEmpty()) {
			return;
		}
		synchronized (_listeners) {
			_listeners.forEach((x ,listener) -> {
				if(listener.getKey().contains("Email") && listener.getPort()== -1) {
					removeEmailOAuthCronJob(listener.getKey());
				}
			});
		}
	}

	/**
	 * Cancels every scheduled task whose name equals the key, ignoring case.
	 */
	public void removeEmailOAuthCronJob(String key) {

		CronJob cronJob[] = Scheduler.getTaskList();

		Arrays.stream(cronJob)
		.filter(job -> job.getName().equalsIgnoreCase(key))
		.forEach(Scheduler::cancelTask);
	}


	/**
	 * Stops each registered listener while holding the lock; stop failures are swallowed by
	 * stopListener.
	 */
	public void stopListeners() {
		if (_listeners.isEmpty()) {
			return;
		}
		synchronized (_listeners) {
			Enumeration<ServerListenerIf> e = _listeners.elements();
			while (e.hasMoreElements()) {
				ServerListenerIf listener = e.nextElement();
				stopListener(listener);
			}
		}

	}

	/**
	 * ServerListenerException from stopping is ignored.
	 */
	public void stopListener(ServerListenerIf listener) {
		try {
			listener.stopListening();
		} catch (ServerListenerException e) {
		}
	}

	/**
	 * The diagnostic port is read as an integer system property, falling back to 9999 when it is
	 * missing or not numeric. The listener on that port is left out of the pre-shutdown step.
	 */
	public void preShutdown() {
		if (_listeners.isEmpty()) { 
			// nothing to do
			return; 
		}
		synchronized(_listeners) {
			int diagPort = Integer.getInteger(DIAGNOSTIC_PORT_PROPERTY, 9999).intValue();
			Enumeration<ServerListenerIf> e = _listeners.elements();
			while (e.hasMoreElements()) {
				ServerListenerIf listener = e.nextElement();
				if (listener.getPort() != diagPort) {
					listener.preShutdown();
				}
			}
		}
	}	

	// Static methods to assist in managing password encoding.
	private static void decodePassword(Values values) {
		String password = values.getString(PASSWORD);
		String handle = values.getString(HANDLE);
		// Without a handle, a stored "password" is an encoded value that Password converts to
		// clear text. With a handle, the clear text comes from the outbound store. Either way the
		// clear value is put back under "password", and Kerberos and client-secret values are
		// decoded too.
		if (handle == null) {
			// decode the stored password
			if(password != null)
			{
				values.remove(PASSWORD);
				com.wm.util.Password pwd = new com.wm.util.Password(null);
				pwd.setPasswd(password);
				password = pwd.getClearPasswd();
			}
		} else {
			// retrieve the password by its handle
			password = getPasswordFromOutboundStore(handle);
		}

		if (null != password) {
			values.put(PASSWORD, password);
		}
		decodeKerberosClientPassword(values);
		decodeClientSecret(values);
	}

	private static void encodePassword(Values values) {
		// The clear password is always removed. A non-empty one is stored under the existing
		// handle, or under a new handle made of HANDLE_PREFIX plus the record's key. An empty
		// password is dropped without touching the store.
		if (values.containsKey(PASSWORD)) {
			String clr_pwd = values.getString(PASSWORD);
			values.remove(PASSWORD);
			if (!Strings.isEmpty(clr_pwd)) {

				String handle;
				if (values.containsKey(HANDLE)) {
					handle = values.getString(HANDLE);
				} else {
					handle = extractHandle(values);
					values.put(HANDLE, handle);
				}

				// save the password using the handle
				storePasswordToOutboundStore(clr_pwd, handle);
			}
		}
		encodeKerberosClientPassword(values);
		encodeClientSecret(values);
	}

	/**
	 * Unlike the main password, only a null secret is skipped, so an empty secret is still stored.
	 * For key K the new handle is HANDLE_PREFIX, then K, then ":clientSecretHandle".
	 */
	private static void encodeClientSecret(Values values) {
		if (values.containsKey(CLIENT_SECRET)) {
			String clr_pwd = values.getString(CLIENT_SECRET);
			values.remove(CLIENT_SECRET);
			if (clr_pwd == null)
				return;

			String handle;
			if (values.containsKey(CLIENT_SECRET_HANDLE)) {
				handle = values.getString(CLIENT_SECRET_HANDLE);
			} else {
				handle = Strings.cat(extractHandle(values),
						Strings.cat(SEPARATOR, CLIENT_SECRET_HANDLE));
				values.put(CLIENT_SECRET_HANDLE, handle);
			}

			// save the password using the handle
			storePasswordToOutboundStore(clr_pwd, handle);
		}
	}

	/**
	 * Prepends HANDLE_PREFIX, which already ends with a dot, to the key.
	 */
	public static String keyToHandle(String inKey) {
		return Strings.cat(HANDLE_PREFIX, inKey);
	}

	private static String extractHandle(Values values) {
		return keyToHandle(values.getString("key"));
	}

	private static void debug(String msg) {
		System.err.println("<ListenerManager>: " + msg);
	}

	/**
	 * This handle is built from the port alias rather than the key. The clear Kerberos password is
	 * replaced by the handle only when storing succeeds; on failure the clear value stays in the
	 * settings.
	 */
	private static void encodeKerberosClientPassword(Values properties) {
		Values krbSettings = properties.getValues("kerberosSettings");
		if (krbSettings == null) {
			return;
		}
		String handle = HANDLE_PREFIX
				+ properties.getString("portAlias")
				+ '.'
				+ "kerberos_client_password";
		String principalPassword = krbSettings.getString("clientPassword");
		if (!Strings.isEmpty(principalPassword)) {
			boolean stored = storePasswordToOutboundStore(principalPassword,
					handle);
			if (stored) {
				krbSettings.put("clientPasswordHandle", handle);
				krbSettings.remove("clientPassword");
			}
		}
	}

	/**
	 * Puts the retrieved value back under "clientPassword", which is null when retrieval fails.
	 */
	public static void decodeKerberosClientPassword(Values properties) {
		Values krbSettings = properties.getValues("kerberosSettings");
		if (krbSettings == null) {
			return;
		}
		String principalPasswordHandle = krbSettings
				.getString("clientPasswordHandle");
		if (!Strings.isEmpty(principalPasswordHandle)) {
			String password = getPasswordFromOutboundStore(principalPasswordHandle);
			krbSettings.put("clientPassword", password);
		}
	}

	/**
	 * Deletes from the store each of the main, Kerberos and client-secret handles that is present
	 * and non-empty.
	 */
	private static void removePassword(Values properties) {
		String handle = properties.getString(HANDLE);
		if (!Strings.isEmpty(handle))
			removePasswordFromOutboundStore(handle);
		Values krbSettings = properties.getValues("kerberosSettings");
		if (krbSettings != null) {
			String principalPasswordHandle = krbSettings
					.getString("clientPasswordHandle");
			if (!Strings.isEmpty(principalPasswordHandle))
				removePasswordFromOutboundStore(principalPasswordHandle);
		}

		String clientSecretHandle = properties
				.getString(CLIENT_SECRET_HANDLE);
		if (!Strings.isEmpty(clientSecretHandle)) {
			if (!Strings.isEmpty(clientSecretHandle))
				removePasswordFromOutboundStore(clientSecretHandle);
		}

	}

	/**
	 * Returns null when nothing is stored under the handle or the store throws; the failure is
	 * logged with the handle.
	 */
	private static String getPasswordFromOutboundStore(String handle) {
		String password = null;
		try {
			WmSecureString secPw = OutboundPasswordManager
					.retrievePassword(handle);
			if (secPw != null) {
				password = secPw.toString();
			}
		} catch (PasswordManagerException pme) {
			Server.logError(pme.getMessage(),
					"Listener Manager unable to retrieve password for "
							+ handle);
		}
		return password;
	}

	/**
	 * Returns false and logs the handle when the store rejects the password.
	 */
	private static boolean storePasswordToOutboundStore(String clr_pwd,
			String handle) {
		WmSecureString secPw = new WmSecureString(clr_pwd);
		boolean status = false;
		try {
			OutboundPasswordManager.storePassword(handle, secPw);
			status = true;
		} catch (PasswordManagerException pme) {
			Server.logError(pme.getMessage(),
					"Listener Manager unable to store password for " + handle);
		}
		return status;
	}

	/**
	 * Returns false and logs the handle when removal fails.
	 */
	private static boolean removePasswordFromOutboundStore(String handle) {
		boolean status = false;
		try {
			OutboundPasswordManager.removePassword(handle);
			status = true;
		} catch (PasswordManagerException pme) {
			Server.logError(pme.getMessage(),
					"Listener Manager unable to remove password for " + handle);
		}
		return status;
	}

	/**
	 * Sets "clientSecret" from the store whenever a handle is present, possibly to null if
	 * retrieval fails.
	 */
	private static void decodeClientSecret(Values properties) {
		String clientSecretHandle = properties
				.getString(CLIENT_SECRET_HANDLE);
		if (!Strings.isEmpty(clientSecretHandle)) {
			if (!Strings.isEmpty(clientSecretHandle)) {
				String password = getPasswordFromOutboundStore(clientSecretHandle);
				properties.put(CLIENT_SECRET, password);
			}

		}
	}
}
