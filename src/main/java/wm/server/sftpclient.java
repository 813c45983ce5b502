/*
 * Saves, removes and tests SFTP client connection aliases through SFTPClientManager, and lists key
 * exchange algorithms. Saving splits one flat pipeline of account settings into two records of the
 * same name, a server alias and a user alias, renaming each setting by the pairs in SERVER and
 * USER. A given password goes to the outbound password store under a handle, and the user alias
 * refers to that handle. Every service reads its inputs through an IDataMap over the pipeline and
 * writes "status" back into it.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.sftp.client.SFTPClientCommonConfig;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.data.IData;
import com.wm.util.security.WmSecureString;

/**
 * The wm.server.sftpclient services of the SFTP connector accounts: the connection alias of an
 * account is an SFTP server alias and a user alias of one name ("alias") in its package
 * ("packageName"), the password kept in the outbound password store.
 */
public class sftpclient
{
    /** Account settings (connector names) and the alias settings they become. */
    private static final String[][] SERVER = {
        {"sftpServerHost", "hostname"}, {"sftpServerPort", "port"},
        {"sftpServerKeyExchangeAlgo", "preferredKeyExchangeAlgorithm"},
        {"minDhKeySize", "minDHKeySize"}, {"maxDhKeySize", "maxDHKeySize"}};
    /**
     * Only the settings named here reach the user alias; its server alias name and password handle
     * are added separately in updateConnectionAlias.
     */
    private static final String[][] USER = {
        {"sftpUserName", "userName"}, {"sftpUserAuthenticationType", "authenticationType"},
        {"sftpUserCompressionLevel", "compressionLevel"}, {"sftpUserConnTimeout", "connTimeout"},
        {"sftpUserSessionTimeout", "sessionTimeout"}, {"sftpUserMaxNoOfRetries", "maxRetries"},
        {"sftpUserStrictHostKeyChecking", "strictHostKeyChecking"}};

    private sftpclient()
    {
    }

    /**
     * Returns the trimmed value of key; null, empty or whitespace-only input fails the service, so
     * "  " counts as missing.
     */
    private static String required(IDataMap p, String key) throws ServiceException
    {
        String value = p.getAsString(key);
        if (value == null || value.trim().length() == 0)
            throw new ServiceException("Missing input: " + key);
        return value.trim();
    }

    /**
     * Builds one alias record: the extra key/value pairs first, then "alias", then each setting
     * present in the pipeline, copied from its connector name to its alias name (sftpServerPort 22
     * becomes port 22); absent settings are left out rather than stored as null.
     */
    private static IData alias(IDataMap p, String name, String[][] keys, Object... more)
    {
        IDataMap alias = IDataMap.of(more);
        alias.put("alias", name);
        for (String[] k : keys)
        {
            // A null check, not an emptiness check, so an empty string is still copied.
            if (p.getAsString(k[0]) != null)
                alias.put(k[1], p.getAsString(k[0]));
        }
        return alias.getIData();
    }

    /**
     * Create and update take the same path.
     */
    public static void createConnectionAlias(IData pipeline) throws Exception
    {
        updateConnectionAlias(pipeline);
    }

    /** Saves the server and user alias of the account, a password given going to the password store. */
    public static void updateConnectionAlias(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        String pkg = required(p, "packageName");
        String name = required(p, "alias");
        // Only checked for presence; the host itself reaches the server alias through SERVER.
        required(p, "sftpServerHost");
        // Password store key of the account, e.g. package Sales and alias inbound give
        // wm.is.admin.sftpclient.Sales.inbound.
        String handle = "wm.is.admin.sftpclient." + pkg + "." + name;
        // password wins over sftpUserPassword; an absent or empty password stores nothing, yet the
        // user alias still names the handle.
        String password = p.getAsString("password", p.getAsString("sftpUserPassword"));
        if (password != null && !password.isEmpty())
            OutboundPasswordManager.storePassword(handle, new WmSecureString(password));
        // The user alias carries sftpServerAlias equal to its own name, which ties it to the
        // server alias saved in the same call, and the handle in place of the password itself.
        SFTPClientManager.getInstance().updateConnectionAlias(pkg, name, alias(p, name, SERVER),
                alias(p, name, USER, "sftpServerAlias", name, "password", handle));
        p.put("status", "Success");
    }

    public static void removeConnectionAlias(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        // Both required inputs are checked before the manager is reached; no server or user record
        // is passed.
        SFTPClientManager.getInstance().updateConnectionAlias(required(p, "packageName"), required(p, "alias"), null, null);
        p.put("status", "Success");
    }

    /** Signs in to the server of the account's alias; throws when that fails. */
    public static void testConnection(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        SFTPClientManager.getInstance().testConnection(required(p, "packageName"), required(p, "alias"));
        p.put("status", "Success");
    }

    /** keyExchangeAlgorithmsStr: the key exchange algorithms of the client version ("v1", the default, or "v2"), comma separated. */
    public static void listKeyExchangeAlgorithms(IData pipeline)
    {
        IDataMap p = new IDataMap(pipeline);
        // An absent version falls back to v1.
        p.put("keyExchangeAlgorithmsStr", SFTPClientCommonConfig.getKex(p.getAsString("version", "v1")));
    }
}
