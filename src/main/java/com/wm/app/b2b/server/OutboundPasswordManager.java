package com.wm.app.b2b.server;

import com.talrero.sc.security.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.security.PackageOutboundPasswordStore;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

/**
* Management class to access the outbound password manager.
*/
public class OutboundPasswordManager
{
    /** The localized message bundle id. */
    public static final String MSG_BUNDLE =
        "com.wm.resources.B2BServMsgBundle";

    /** Handle prefix for administrative passwords. */
    public static final String OPE_ADMIN_HANDLE_PREFIX = "wm.is.admin";
    /** Handle prefix for digest passwords. */
    public static final String OPE_DIGEST_HANDLE_PREFIX = "wm.is.digest";

    /** Security audit event type. */
    private static final String secEventType = "PASSWORDS";

    /** Constants for loging status. */
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";

    /** Constants for jounal loging. */
    private static final int MSG_MAJOR_CODE = 14;
    private static final String MSG_CODE_PREFIX;
    private static final long MSG_MANAGER_HANDLE_NULL = 28;
    static {
        // Computed once when the class loads, so every message id shares the same component and
        // major code.
        MSG_CODE_PREFIX = JournalLogger.getComponentId(MSG_MAJOR_CODE)
             + "."
             + MSG_MAJOR_CODE
             + "."; 
    }

	/**
	 * Initialize this management class.
	 *
	 * @param inMgr			an instance of PasswordManager
	 */

	public static void init(PasswordManager inMgr)
	 	throws PasswordManagerException {

		// A null manager is refused with a journal-coded error before the store is initialized, so
		// the store is never set up with null.
		if (inMgr == null) {

			// The message id takes the form "<component>.14.28", built from the prefix set once in
			// the static block.
			String msgId = MSG_CODE_PREFIX + MSG_MANAGER_HANDLE_NULL;

			throw new PasswordManagerException(msgId,
										MSG_BUNDLE,
										"OutboundPasswordManager.init( NULL )" );
		}

		OutboundPasswordStore.init(inMgr);
    }

    /**
     * @return true if secrets are managed by the vault.
     */
    private static boolean isVaultMode() {
        // If the administrator cannot answer, for example before it is set up, the
        // SECRET_MANAGEMENT_MODE environment variable decides; any Throwable is caught so this
        // check itself never fails a store or lookup.
        try {
            return OutboundPasswordAdministrator.isVaultEnabled();
        } catch (Throwable t) {
            String mode = System.getenv("SECRET_MANAGEMENT_MODE");
            // Matching ignores case and surrounding spaces, so " VAULT " also enables vault mode;
            // an unset variable means not vault mode.
            return mode != null && mode.trim().equalsIgnoreCase("vault");
        }
    }

    /**
    * Compose the effective handle as <package-name>-<base-handle>.
    * Package name may contain slashes for hierarchy; normalized to dashes.
    */
    private static String composeHandle(String pkgName, String baseHandle) {
        // A blank base handle is rejected rather than stored, since with a namespace it would
        // collapse to "<pkg>-" and without one to an empty key.
        if (baseHandle == null || baseHandle.isBlank()) {
            throw new IllegalArgumentException("baseHandle is required");
        }

        String h = baseHandle.trim();
        // Without a package name the trimmed handle is used as is, so vault entries from the
        // package-less overloads and from a null package share one key space.
        if (pkgName == null || pkgName.isBlank()) {
            return h; // no namespace available; use raw handle
        }

        String p = pkgName.trim();
        // Normalize namespace separators and whitespace to dashes
        p = p.replaceAll("[/\\\\]+", "-").replaceAll("\\s+", "-");
        return p + "-" + h;
    }

	/**
	 * Store the encrypted password in Server.
	 *
	 * @param pkgName		the package name where the handle defined
	 * @param inHandle		the handle
	 * @param inPw			the password
	 *
	 * @return true if success, false otherwise
	 */

	public static boolean storePassword(String pkgName, String inHandle, WmSecureString inPw )
	 	throws PasswordManagerException {

        // A null encryption code is passed on to the four-argument form, which decides between the
        // vault and package stores.
        return storePassword( pkgName, inHandle, inPw, null );
    }

	/**
	 * Store the encrypted password in Server.
	 *
	 * @param pkgName		the package name where the handle defined
	 * @param inHandle		the server handle
	 * @param inPw			the server password
	 * @param inCode		the encryption code
	 *
	 *
	 * @return true if success, false otherwise
	 */

	public static boolean storePassword( String pkgName, String inHandle, WmSecureString inPw, String inCode )
	 	throws PasswordManagerException {

		boolean status;

        // In vault mode, always store with namespace-qualified handle directly in vault
        if (isVaultMode()) {
            // In vault mode the package name becomes part of the key and one shared store is used,
            // so a package's entries live under "<pkg>-<handle>", e.g. package "a/b c" and handle
            // "db" give "a-b-c-db"; the plain overloads must be given that composed handle to
            // reach the same entry.
            String effective = composeHandle(pkgName, inHandle);
            status = getPasswordManager().storePassword( effective, inPw, inCode );
            // Audit entries are written only for successful operations; a false result is returned
            // with no log.
            if (AuditLogManager.isSecurityLogEnabled() && status) {
                AuditLogManager.securityLog(
                                    secEventType,
                                    "94",
                                    SUCCESS,
                                    new Object[] { effective });
            }
            return status;
        }

		status = getPasswordManager( pkgName ).storePassword( inHandle, inPw, inCode );
		if ( AuditLogManager.isSecurityLogEnabled() && status ) {
			AuditLogManager.securityLog(
								secEventType,
								"94",
								SUCCESS,
								new Object[] { inHandle });
		}

		return status;
	}

	/**
	 * Store the encrypted password in Server.
	 *
	 * @param inHandle		the server handle
	 * @param inPw			the server password
	 *
	 *
	 * @return true if success, false otherwise
	 */

	public static boolean storePassword( String inHandle, WmSecureString inPw )
	 	throws PasswordManagerException {
		
		// Uses the shared embedded store with no package namespace and a null encryption code.
		return storePassword( inHandle, inPw , null );
	}
	/**
	 * Store the encrypted password in Server.
	 *
	 * @param inHandle		the server handle
	 * @param inPw			the server password
	 * @param inCode		the encryption code
	 *
	 * @return true if success, false otherwise
	 */
	public static boolean storePassword( String inHandle, WmSecureString inPw,  String inCode )
	 	throws PasswordManagerException {

		boolean status = getPasswordManager().storePassword( inHandle, inPw, inCode );
		if ( AuditLogManager.isSecurityLogEnabled() && status ) {
			AuditLogManager.securityLog(
								secEventType,
								"94",
								SUCCESS,
								new Object[] { inHandle });
		}

		return status;
	}

	/**
	 * Retrieve the password from the given handle.
	 *
	 * @param pkgName		the package name where the handle defined
	 * @param inHandle		the server handle
	 *
	 * @return the password, null if not found
	 */
	public static WmSecureString retrievePassword( String pkgName, String inHandle )
	 	throws PasswordManagerException {

        if (isVaultMode()) {
            String effective = composeHandle(pkgName, inHandle);
            return getPasswordManager().retrievePassword( effective );
        }
        return getPasswordManager( pkgName ).retrievePassword( inHandle );
 	}

	/**
	 * Retrieve the password from the given handle.
	 *
	 * @param inHandle		the server handle
	 *
	 * @return the password, null if not found
	 */
	public static WmSecureString retrievePassword( String inHandle )
	 	throws PasswordManagerException {

        return getPasswordManager().retrievePassword( inHandle );
 	}

	/**
	 * Retrieve the encryption code from the given handle.
	 *
	 * @param inHandle		the server handle
	 *
	 * @return the code, null if not found
	 */
	public static String retrieveEncryptionCode( String inHandle )
	 	throws PasswordManagerException {

		return getPasswordManager().retrieveEncryptionCode( inHandle );
 	}

	/**
	 * Retrieve the encryption code from the given handle.
	 *
	 * @param pkgName		the package name where the handle defined
	 * @param inHandle		the server handle
	 *
	 * @return the code, null if not found
	 */
	public static String retrieveEncryptionCode( String pkgName, String inHandle )
	 	throws PasswordManagerException {

		// Unlike the other package overloads this one does not check vault mode, so it always
		// reads the plain handle from the package's manager.
		return getPasswordManager( pkgName ).retrieveEncryptionCode( inHandle );
 	}

	/**
	 * Remove the password associated to the given handle.
	 *
	 * @param inHandle		the server handle
	 *
	 * @return true if success, false otherwise
	 */
	public static boolean removePassword( String inHandle )
	 	throws PasswordManagerException {

		boolean status = getPasswordManager().removePassword( inHandle );
		if ( AuditLogManager.isSecurityLogEnabled() && status ) {
			AuditLogManager.securityLog(
								secEventType,
								"92",
								SUCCESS,
								new Object[] { inHandle });
		}

		return status;
 	}

	/**
	 * Remove the password associated to the given handle.
	 *
	 * @param pkgName		the package name where the handle defined
	 * @param inHandle		the server handle
	 *
	 * @return true if success, false otherwise
	 */
	public static boolean removePassword( String pkgName, String inHandle )
	 	throws PasswordManagerException {

        boolean status = false;

        if (isVaultMode()) {
            String effective = composeHandle(pkgName, inHandle);
            status = getPasswordManager().removePassword( effective );
            if ( AuditLogManager.isSecurityLogEnabled() && status ) {
                AuditLogManager.securityLog(
                                    secEventType,
                                    "94",
                                    SUCCESS,
                                    new Object[] { effective });
            }
            return status;
        }

        // On the server, remove only if the package password manager exists
        if ( Server.inILive() ) {
            // Outside vault mode on a live server, a package with no password manager of its own
            // is treated as having nothing to remove and returns false instead of creating or
            // reaching a store.
            if ( !OutboundPasswordAdministrator.isPkgPassManExist( pkgName ) ) {
                return status;
            }
        }

		status = getPasswordManager( pkgName ).removePassword( inHandle );
		if ( AuditLogManager.isSecurityLogEnabled() && status ) {
			AuditLogManager.securityLog(
								secEventType,
								"94",
								SUCCESS,
								new Object[] { inHandle });
		}

        return status;
 	}

	/**
	 * Verify if the handle is referenced.
	 *
	 * @param inHandle		the server handle
	 *
	 * @return true if handle is in use
	 */

	public static boolean handleInUse( String inHandle ) {
		return getPasswordManager().handleInUse( inHandle );
	}

	/**
	 * Verify if the handle is referenced.
	 *
	 * @param pkgName		the package name where the handle defined
	 * @param inHandle		the server handle
	 *
	 * @return true if handle is in use
	 */

	public static boolean handleInUse( String pkgName, String inHandle )
	 	throws PasswordManagerException {

        // If in vault mode, check existence of namespaced handle directly
        if (isVaultMode()) {
            String effective = composeHandle(pkgName, inHandle);
            // Delegates to the package-less overload with the composed handle, so the lookup goes
            // to the shared store.
            return handleInUse( effective );
        }

        return getPasswordManager( pkgName ).handleInUse( inHandle );
 	}

	/**
	 * Return the embedded password manager.
	 *
	 * @return the passwordManager instance
	 */
	public static com.wm.passman.PasswordManager getPasswordManager(){
		return OutboundPasswordStore.getStore();
	}

	/**
	 * Return the password manager for the given package.
	 *
	 * @param pkgName		the package name where the handle defined
	 * @return the passwordManager instance
	 */
	public static com.wm.passman.PasswordManager getPasswordManager( String pkgName )
	 	throws PasswordManagerException {

		com.wm.passman.PasswordManager pwdMgr;
		// On a live server each call wraps the package's own manager in a new store object;
		// otherwise every package shares the embedded store, so the package name is ignored.
		if ( Server.inILive() ) {
			pwdMgr = new PackageOutboundPasswordStore(
						OutboundPasswordAdministrator.getPkgPassMan( pkgName ));

		} else {
			pwdMgr = getPasswordManager();
		}

		return pwdMgr;
	}
}
