/*
 * Manages URL aliases through the server's alias admin. require() trims and checks each input, and
 * every write goes through save(), which registers the alias and then confirms that it is known.
 * An alias cannot be changed in place, so updateAlias removes it first. If saving the new version
 * fails, it tries to restore the old target, package and port maps before rethrowing.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.UrlAlias;
import com.wm.data.IData;

/**
 * The wm.server.httpUrlAlias services: list the URL aliases, add or change an alias of a
 * package ("alias", "urlPath", "package", optional "portMapList"), remove one and resolve a
 * request path. Aliases are saved in the package's config/urlalias.cnf.
 */
public class httpUrlAlias {

	private httpUrlAlias() {
	}

	/** aliasList: every alias with its target and package. */
	public static void listAlias(IData pipeline) {
		new IDataMap(pipeline).put("aliasList", URLAliasAdmin.getAliasList());
	}

	public static void addAlias(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String alias = require(p, UrlAlias.ALIAS);
		String target = require(p, UrlAlias.URL_PATH);
		String pkg = require(p, UrlAlias.PACKAGE);
		// Duplicates are rejected before anything is saved, so adding never replaces an existing
		// alias.
		if (URLAliasAdmin.isAlias(alias)) {
			throw new ServiceException("The alias " + alias + " is already registered");
		}
		save(alias, target, pkg, p.getAsIDataArray(UrlAlias.PORT_MAP_LIST));
		p.put("message", "Added URL alias " + alias);
	}

	public static void updateAlias(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String alias = require(p, UrlAlias.ALIAS);
		UrlAlias old = URLAliasAdmin.getAlias(alias);
		if (old == null) {
			throw new ServiceException("No alias " + alias);
		}
		// A missing urlPath or package keeps the old alias's value. The port maps, however, come
		// only from the input portMapList, and are null when it is absent.
		String target = p.getAsString(UrlAlias.URL_PATH, old.getDefaultTargetUrlPath());
		String pkg = p.getAsString(UrlAlias.PACKAGE, old.getPkgName());
		// Removal happens before the save, so a failed save leaves no alias until the restore
		// below succeeds.
		URLAliasAdmin.removeAliasFromPackage(alias);
		try {
			save(alias, target, pkg, p.getAsIDataArray(UrlAlias.PORT_MAP_LIST));
		} catch (ServiceException e) {
			try {
				// If the restore itself fails, that failure is swallowed so the caller sees the
				// original error. When both fail, the alias stays removed.
				save(alias, old.getDefaultTargetUrlPath(), old.getPkgName(),
						new IDataMap(old.getIData()).getAsIDataArray(UrlAlias.PORT_MAP));
			} catch (ServiceException ignored) {
			}
			throw e;
		}
		p.put("message", "Updated URL alias " + alias);
	}

	public static void deleteAlias(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String alias = require(p, UrlAlias.ALIAS);
		if (!URLAliasAdmin.isAlias(alias)) {
			throw new ServiceException("No alias " + alias);
		}
		URLAliasAdmin.removeAliasFromPackage(alias);
		p.put("message", "Deleted URL alias " + alias);
	}

	/** urlPath: the target of the request path "alias" on the port "port" (optional). */
	public static void resolveAlias(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String port = p.getAsString(UrlAlias.PORT);
		// The port is trimmed before it is parsed. A non-numeric port surfaces as a
		// NumberFormatException, not as a ServiceException.
		p.put(UrlAlias.URL_PATH, URLAliasAdmin.resolveUrlAlias(require(p, UrlAlias.ALIAS),
				port == null ? null : Integer.valueOf(port.trim())));
	}

	private static void save(String alias, String target, String pkg, IData[] portMaps) throws ServiceException {
		try {
			URLAliasAdmin.addToPackageAndRegister(alias, target, pkg, portMaps);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		// Checking after registration catches a call that returned normally but left no alias
		// registered.
		if (!URLAliasAdmin.isAlias(alias)) {
			throw new ServiceException("The alias " + alias + " could not be added to package " + pkg);
		}
	}

	private static String require(IDataMap p, String key) throws ServiceException {
		String v = p.getAsString(key);
		// Whitespace-only input counts as missing, and the returned value is trimmed, so " a " is
		// stored as "a".
		if (v == null || v.trim().isEmpty()) {
			throw new ServiceException("Missing input: " + key);
		}
		return v.trim();
	}
}
