/*
 * Reads config/csrfguard.cnf into a cached Values on first use and reads it again only after
 * reload clears the cache. The landing-page check combines the file's pages with those that
 * processPackage collects from packages. Those package pages live in a separate set that reload
 * does not clear. Tokens are random bytes in URL-safe Base64, kept in the session under
 * "secureCSRFToken".
 */
package com.wm.app.b2b.server.csrfguard;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Guards against cross-site request forgery: each session gets a secret token
 * ("secureCSRFToken") that requests of a browser must send back. The settings are in
 * config/csrfguard.cnf: "enabled", "action" (DENY or REDIRECT), "allowedUserAgents" (clients
 * that need no token, matched as parts of the User-Agent) and "landingPages" (URLs that need no
 * token); a package may add landing pages in its own config/csrfguard.cnf.
 */
public class CSRFGuardManager {

	public static final String SETTINGS_FILE = "csrfguard.cnf";

	private static final CSRFGuardManager instance = new CSRFGuardManager();
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Null until the first read and after reload. It is volatile, so every thread sees the new
	 * value.
	 */
	private volatile Values settings;
	/**
	 * Grows with every package loaded; it has its own lock, and duplicate pages collapse.
	 */
	private final Set<String> packagePages = new LinkedHashSet<>();

	public static CSRFGuardManager getInstance() {
		return instance;
	}

	private Values settings() {
		Values s = settings;
		// Two threads may both find null and read the file; each builds its own copy, and the one
		// assigned last is kept.
		if (s == null) {
			s = new Values();
			File f = file(Server.getConfDir());
			try {
				if (f != null && f.isFile()) {
					s = new XMLCoder().readFromFile(f);
				}
			} catch (Exception e) {
				Server.logError(e);
			}
			settings = s;
		}
		return s;
	}

	private static File file(File dir) {
		return dir == null ? null : new File(dir, SETTINGS_FILE);
	}

	/** Reads the settings file again. */
	public void reload() {
		settings = null;
	}

	public boolean isCSRFGuardEnabled() {
		return settings().getBoolean("enabled");
	}

	/** DENY (refuse the request) or REDIRECT (send the browser to a page that asks to go on). */
	public String getActionToPerform() {
		String a = settings().getString("action");
		// Blank or missing means DENY. Other values are trimmed and upper-cased, e.g. " redirect "
		// gives "REDIRECT", but are not checked against the two names.
		return a == null || a.trim().isEmpty() ? "DENY" : a.trim().toUpperCase();
	}

	/** A new random token for a session. */
	public String generateCSRFToken() {
		// 24 random bytes encode to exactly 32 Base64 characters, so there is never padding to
		// drop.
		byte[] b = new byte[24];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/** The token of the current session, or null. */
	public String getTokenValue() {
		Session s = Service.getSession();
		// Null when there is no session or when no token has been stored in it.
		return s == null ? null : (String) s.get("secureCSRFToken");
	}

	/** Whether a request to the URL must carry the token: all but the landing pages must. */
	public boolean needToCheckToken(String url) {
		if (url == null) {
			// Without a URL, the token is required.
			return true;
		}
		// A leading slash is ignored on both sides, so "/a/b" and "a/b" match. Otherwise the match
		// is exact and case-sensitive, with no prefix or query matching.
		String u = url.startsWith("/") ? url.substring(1) : url;
		for (String page : landingPages()) {
			String p = page.startsWith("/") ? page.substring(1) : page;
			// An empty entry, or a bare "/", would match an empty URL, so such entries are
			// skipped.
			if (!p.isEmpty() && u.equals(p)) {
				return false;
			}
		}
		return true;
	}

	private Set<String> landingPages() {
		Set<String> pages = new LinkedHashSet<>();
		// A fresh set is built on each call, so callers never hold the shared package set.
		String[] own = IDataUtil.getStringArray(settings().getCursor(), "landingPages");
		if (own != null) {
			for (String p : own) {
				pages.add(p);
			}
		}
		// Locked because processPackage may add pages while this copies them.
		synchronized (packagePages) {
			pages.addAll(packagePages);
		}
		return pages;
	}

	/** Whether the client (by its User-Agent) may call without a token. */
	public boolean isAgentAllowed(String userAgent) {
		String[] agents = IDataUtil.getStringArray(settings().getCursor(), "allowedUserAgents");
		// Without a User-Agent or a list, the client is not allowed and needs the token.
		if (userAgent == null || agents == null) {
			return false;
		}
		// Matching is a case-insensitive substring test: the entry "bot" allows "MyBot/1".
		String ua = userAgent.toLowerCase();
		for (String a : agents) {
			if (a != null && !a.trim().isEmpty() && ua.contains(a.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** Adds the landing pages of a package just loaded (its config/csrfguard.cnf). */
	public static void processPackage(String pkgName) {
		// Without server resources there is no package directory to read, so nothing is added.
		if (pkgName == null || Server.getResources() == null) {
			return;
		}
		File f = file(Server.getResources().getPackageConfigDir(pkgName));
		if (f == null || !f.isFile()) {
			return;
		}
		try {
			// Only landingPages is taken from a package file; its other settings are ignored.
			String[] pages = IDataUtil.getStringArray(new XMLCoder().readFromFile(f).getCursor(), "landingPages");
			if (pages != null) {
				synchronized (instance.packagePages) {
					for (String p : pages) {
						instance.packagePages.add(p);
					}
				}
			}
		} catch (Exception e) {
			// A package file that fails to read is logged and its pages are skipped; package
			// loading goes on.
			Server.logError(e);
		}
	}
}
