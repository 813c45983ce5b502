/*
 * Keeps nine alias stores in memory, keyed by alias type and transport, plus a trigger map, behind
 * one shared instance whose public methods are synchronized. initializeFileStore must run before
 * anything is written: until then the manager is in MEMORY mode, save does nothing and aliases
 * keep their passwords. Every change rewrites the whole file of the affected store, and reads hand
 * out endpoints built from deep copies.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.websvc.WSEndpoint.MessageAddressingProperties;
import com.wm.lang.websvc.WSEndpoint.MessageInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The web service endpoint aliases of the server, one store per alias type and transport
 * (endpoints/consumerHTTP.cnf, ...), each an XML-coded document of the aliases by name, and the
 * triggers of the JMS provider endpoints. An endpoint handed out is a copy: a password set into it
 * (from the outbound password store) stays out of the store.
 */
public class WSEndpointManager {

	public enum StoreType {
		PERSIST, MEMORY
	}

	private static final WSEndpointManager CURRENT = new WSEndpointManager();
	private static final String TRIGGERS_KEY = "endpointTriggers";

	private StoreType storeType = StoreType.MEMORY;
	private final Map<String, File> files = new LinkedHashMap<>();
	private final Map<String, Values> stores = new LinkedHashMap<>();
	/** The JMS provider endpoint triggers by alias, kept apart from the aliases (saved with the provider JMS store). */
	private Values triggers = new Values();

	public static WSEndpointManager current() {
		return CURRENT;
	}

	private static String storeKey(WSEndpointAliasType aliasType, TransportType transportType) {
		// For example, PROVIDER with JMS gives "PROVIDER.JMS".
		return aliasType.name() + "." + transportType.name();
	}

	/** Reads the nine stores, in the order consumer, message addressing, provider, each HTTP, HTTPS, JMS. */
	public synchronized void initializeFileStore(File... storeFiles) throws ServerException {
		// Earlier stores and files are dropped, so a second call replaces all state.
		files.clear();
		stores.clear();
		int i = 0;
		for (WSEndpointAliasType aliasType : new WSEndpointAliasType[] { WSEndpointAliasType.CONSUMER,
				WSEndpointAliasType.MESSAGE_ADDRESSING, WSEndpointAliasType.PROVIDER }) {
			for (TransportType transportType : TransportType.values()) {
				// Needs at least nine files, taken in loop order: consumer HTTP, HTTPS and JMS at
				// indexes 0 to 2, message addressing at 3 to 5, and provider at 6 to 8.
				File file = storeFiles[i++];
				files.put(storeKey(aliasType, transportType), file);
				try {
					// A missing or empty file has length 0 and starts an empty store instead of
					// being parsed.
					stores.put(storeKey(aliasType, transportType), file.length() > 0 ? new XMLCoder().readFromFile(file) : new Values());
				} catch (IOException e) {
					throw new ServerException(e);
				}
			}
		}
		// The triggers are taken out of the provider JMS store so they are not kept among its
		// aliases. save puts them back when writing that file.
		Object saved = store(WSEndpointAliasType.PROVIDER, TransportType.JMS).remove(TRIGGERS_KEY);
		triggers = saved instanceof IData ? Values.use((IData) saved) : new Values();
		// Set last, so a failing read leaves the mode as it was.
		storeType = StoreType.PERSIST;
	}

	public StoreType getStoreType() {
		return storeType;
	}

	private Values store(WSEndpointAliasType aliasType, TransportType transportType) {
		// Creates an empty store on demand, so lookups in a store that was never read still work.
		return stores.computeIfAbsent(storeKey(aliasType, transportType), k -> new Values());
	}

	private void save(WSEndpointAliasType aliasType, TransportType transportType) throws IOException {
		File file = files.get(storeKey(aliasType, transportType));
		if (storeType == StoreType.PERSIST && file != null) {
			// Creates missing parent directories, so the first write of a store does not fail on a
			// missing folder.
			file.getAbsoluteFile().getParentFile().mkdirs();
			Values store = store(aliasType, transportType);
			if (aliasType == WSEndpointAliasType.PROVIDER && transportType == TransportType.JMS && !triggers.isEmpty()) {
				// The triggers go into the result of store.copy() rather than into the store
				// itself, so the in-memory store never holds the trigger key. With no triggers,
				// nothing is added.
				store = store.copy();
				store.put(TRIGGERS_KEY, triggers);
			}
			new XMLCoder(true).writeToFile(file, store);
		}
	}

	public synchronized WSEndpoint[] listEndpoints(WSEndpointAliasType aliasType, TransportType transportType) {
		List<WSEndpoint> endpoints = new ArrayList<>();
		Values store = store(aliasType, transportType);
		for (Enumeration<String> e = store.keys(); e.hasMoreElements();) {
			Object data = store.get(e.nextElement());
			if (data instanceof IData) {
				// Only document values become endpoints, and anything else in the store is
				// skipped. Each one is copied before wrapping, so callers cannot change the store.
				endpoints.add(WSEndpoint.create(WSEndpoint.copy((IData) data)));
			}
		}
		return endpoints.toArray(new WSEndpoint[0]);
	}

	public synchronized WSEndpoint getEndpoint(String alias, WSEndpointAliasType aliasType, TransportType transportType) {
		Object data = alias == null ? null : store(aliasType, transportType).get(alias);
		// A null or unknown alias gives null. A copy is wrapped, so changes to the result, such as
		// a password set into it, stay out of the store.
		return data instanceof IData ? WSEndpoint.create(WSEndpoint.copy((IData) data)) : null;
	}

	/** Stores the alias, replacing the old alias (a rename) or the alias of that name. */
	public synchronized WSEndpoint addEndpoint(String alias, String oldAlias, String description, WSEndpointAliasType aliasType,
			TransportInfo transportInfo, MessageInfo messageInfo, MessageAddressingProperties messageAddressingProperties,
			ReliableMessagingConfiguration reliableMessagingConfiguration, String executeACL) throws IOException {
		WSEndpoint endpoint = new WSEndpoint(alias, description, aliasType, transportInfo, messageInfo, messageAddressingProperties,
				reliableMessagingConfiguration, executeACL);
		// transportInfo must not be null, because its transport type picks the store.
		Values store = store(aliasType, transportInfo.getTransportType());
		// On a rename, the old name is removed from the same store first. When the names match,
		// the put below simply overwrites the entry.
		if (oldAlias != null && !oldAlias.equals(alias)) {
			store.remove(oldAlias);
		}
		// In PERSIST mode, passwords are stripped from the stored document, while the returned
		// endpoint keeps them because getAsData built fresh copies.
		store.put(alias, storeType == StoreType.PERSIST ? withoutPasswords(endpoint.getAsData()) : endpoint.getAsData());
		save(aliasType, transportInfo.getTransportType());
		return endpoint;
	}

	/** A persisted endpoint keeps no password: the outbound password store holds them by handle. */
	private static IData withoutPasswords(IData data) {
		IDataCursor c = data.getCursor();
		List<String> passwords = new ArrayList<>();
		// Nested documents are cleaned recursively. Matching keys are collected first and removed
		// after the walk, so the cursor is not disturbed while iterating.
		while (c.next()) {
			if (c.getValue() instanceof IData) {
				withoutPasswords((IData) c.getValue());
			} else if ("password".equals(c.getKey()) || "clientPassword".equals(c.getKey())) {
				passwords.add(c.getKey());
			}
		}
		for (String key : passwords) {
			IDataUtil.remove(c, key);
		}
		c.destroy();
		return data;
	}

	public synchronized WSEndpoint deleteEndpoint(String alias, WSEndpointAliasType aliasType, TransportType transportType) throws IOException {
		// Reads the endpoint before removal so it can be returned. null means nothing was removed
		// and no file is written.
		WSEndpoint endpoint = getEndpoint(alias, aliasType, transportType);
		if (endpoint != null) {
			store(aliasType, transportType).remove(alias);
			if (aliasType == WSEndpointAliasType.PROVIDER && transportType == TransportType.JMS) {
				// A JMS provider alias also loses its trigger, so the save below writes both
				// changes.
				triggers.remove(alias);
			}
			save(aliasType, transportType);
		}
		return endpoint;
	}

	/** The trigger data of the JMS provider endpoints. */
	public synchronized List<IData> getEndpointTriggersAsData() {
		List<IData> list = new ArrayList<>();
		for (Enumeration<String> e = triggers.keys(); e.hasMoreElements();) {
			// Trigger values are cast to IData, and the list follows the order of the triggers'
			// keys.
			list.add((IData) triggers.get(e.nextElement()));
		}
		return list;
	}

	public synchronized void updateJMSEndpointTrigger(String alias, IData triggerData) {
		triggers.put(alias, triggerData);
		try {
			save(WSEndpointAliasType.PROVIDER, TransportType.JMS);
		} catch (IOException e) {
			// Save failures surface unchecked, since this method declares no IOException. The
			// trigger stays set in memory.
			throw new UncheckedIOException(e);
		}
	}
}
