/*
 * Reads and writes SFTP server and user alias records, kept as IData XML files in an "sftp" folder
 * under either the server's config folder or a package's. Each lookup rereads its file. Each
 * update reads the whole array, replaces, adds or removes the record whose "alias" matches, and
 * writes the array back. A user alias names its server alias, and testConnection joins the two to
 * open and close an SFTP session with JSch. The TenantData of each package is cached in a map and
 * rebuilt after that package's aliases change.
 */
package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SFTP client's aliases, those of the server and those of each package.
 */
public class SFTPClientManager
{
    private static final SFTPClientManager instance = new SFTPClientManager();

    /**
     * Maps a package name to the TenantData last loaded for it; loading a package again replaces
     * its entry.
     */
    private final Map<String, TenantData> packages = new ConcurrentHashMap<String, TenantData>();

    public static SFTPClientManager getInstance()
    {
        return instance;
    }

    /** Reads (again) the SFTP aliases of the package, migrating its server aliases first. */
    public void loadPackageAliases(String packageName) throws IOException
    {
        packages.put(packageName, new TenantData(packageName, Server.getResources()));
    }

    public TenantData getPackageAliases(String packageName)
    {
        return packages.get(packageName);
    }

    /** The folder of the SFTP alias files of the server ("" or null) or of a package. */
    private static File sftpConfigDir(String packageName)
    {
        // A null or empty package name selects the server's config folder; e.g. package "P" uses
        // P's config folder plus "sftp".
        File configDir = packageName == null || packageName.isEmpty() ? Server.getConfDir()
                : Server.getResources().getPackageConfigDir(packageName);
        return new File(configDir, "sftp");
    }

    private static IData[] readAliases(String packageName, String file, String arrayKey)
    {
        File f = new File(sftpConfigDir(packageName), file);
        // A missing file also has length 0, so a missing file and an empty file both give no
        // aliases.
        if (f.length() == 0)
        {
            return new IData[0];
        }
        IDataCursor c;
        try
        {
            c = new IDataXMLCoder().readFromFile(f).getCursor();
        }
        catch (IOException e)
        {
            // A read error is rethrown unchecked, so the list methods declare no IOException.
            throw new UncheckedIOException(e);
        }
        IData[] aliases = IDataUtil.getIDataArray(c, arrayKey);
        c.destroy();
        // A file without the array key also gives an empty array, never null.
        return aliases == null ? new IData[0] : aliases;
    }

    private static IData findAlias(IData[] aliases, IData query)
    {
        String name = new IDataMap(query).getAsString("alias");
        for (IData alias : aliases)
        {
            // Names must match exactly, case included; a query without a name matches nothing, and
            // the first match wins.
            if (name != null && name.equals(new IDataMap(alias).getAsString("alias")))
            {
                return alias;
            }
        }
        return null;
    }

    /** Replaces the alias of the same name in the file (adds it when new; drops it when update is null). */
    private static void updateAlias(String packageName, String name, IData update, String file, String arrayKey) throws IOException
    {
        IData[] aliases = readAliases(packageName, file, arrayKey);
        // The query record is built only to reuse the name lookup of findAlias.
        IData old = findAlias(aliases, IDataMap.of("alias", name).getIData());
        List<IData> list = new ArrayList<IData>(Arrays.asList(aliases));
        if (update == null)
        {
            // With update null the matching record is removed; e.g. null server and user records
            // in updateConnectionAlias delete that name from both files.
            list.remove(old);
        }
        else if (old == null)
        {
            list.add(update);
        }
        else
        {
            // The updated record keeps the old record's position in the file.
            list.set(list.indexOf(old), update);
        }
        IData root = IDataFactory.create();
        IDataCursor c = root.getCursor();
        IDataUtil.put(c, arrayKey, list.toArray(new IData[0]));
        c.destroy();
        File f = new File(sftpConfigDir(packageName), file);
        // Creates the sftp folder if needed; the write then replaces the file's whole content.
        f.getParentFile().mkdirs();
        new IDataXMLCoder().writeToFile(f, root);
    }

    public IData[] listServerAliases(String packageName)
    {
        return readAliases(packageName, "sftpServerAliases.cnf", "SFTPServerAliases");
    }

    /** The server alias named by the "alias" of the query, or null. */
    public SFTPServerAlias getServerAliasInfo(IData query) throws IOException
    {
        // The package comes from the query's "packageName"; without one, the server's aliases are
        // searched.
        IData data = findAlias(listServerAliases(new IDataMap(query).getAsString("packageName")), query);
        if (data == null)
        {
            return null;
        }
        SFTPServerAlias alias = new SFTPServerAlias();
        alias.setIData(data);
        return alias;
    }

    public void updateServerAlias(IData alias) throws IOException
    {
        // Always writes the server's file, whatever package the record names.
        updateAlias(null, new IDataMap(alias).getAsString("alias"), alias, "sftpServerAliases.cnf", "SFTPServerAliases");
    }

    public IData[] listUserAliases(String packageName)
    {
        return readAliases(packageName, "sftpUserAliases.cnf", "SFTPUserAliases");
    }

    /** The user alias named by the "alias" of the query, or null. */
    public SFTPUserAlias getUserAlias(IData query) throws IOException
    {
        IData data = findAlias(listUserAliases(new IDataMap(query).getAsString("packageName")), query);
        if (data == null)
        {
            return null;
        }
        SFTPUserAlias alias = new SFTPUserAlias();
        alias.setIData(data);
        return alias;
    }

    public void updateUserAlias(IData alias) throws IOException
    {
        updateAlias(null, new IDataMap(alias).getAsString("alias"), alias, "sftpUserAliases.cnf", "SFTPUserAliases");
    }

    /**
     * Saves the server alias and the user alias of one name in the files of a package (both
     * null: removes them) and reads the package's aliases again.
     */
    public void updateConnectionAlias(String packageName, String name, IData server, IData user) throws IOException
    {
        updateAlias(packageName, name, server, "sftpServerAliases.cnf", "SFTPServerAliases");
        updateAlias(packageName, name, user, "sftpUserAliases.cnf", "SFTPUserAliases");
        // Reloading keeps the cached TenantData in step with the files just written.
        loadPackageAliases(packageName);
    }

    /** The names of the server's SFTP server aliases. */
    public String[] listSFTPServerAliasNameOnly()
    {
        IData[] aliases = listServerAliases(null);
        String[] names = new String[aliases.length];
        for (int i = 0; i < aliases.length; i++)
        {
            names[i] = new IDataMap(aliases[i]).getAsString("alias");
        }
        return names;
    }

    /** The server's SFTP user aliases by name. */
    public Map<String, SFTPUserAlias> getAllUserAliases()
    {
        Map<String, SFTPUserAlias> users = new LinkedHashMap<String, SFTPUserAlias>();
        for (IData data : listUserAliases(null))
        {
            SFTPUserAlias alias = new SFTPUserAlias();
            alias.setIData(data);
            // Keyed by alias name in file order; a repeated name keeps the last record, in the
            // position of the first.
            users.put(alias.getAlias(), alias);
        }
        return users;
    }

    /**
     * Signs in to the SFTP server of the user alias as its user (password from the outbound
     * password store, or the private key of a public key alias) and opens an SFTP channel.
     *
     * @return 0 when the channel opened
     */
    public int testConnection(String userAliasName) throws Exception
    {
        return testConnection(null, userAliasName);
    }

    /** Tests the user alias of the server (null) or of a package. */
    public int testConnection(String packageName, String userAliasName) throws Exception
    {
        SFTPUserAlias user = getUserAlias(IDataMap.of("alias", userAliasName, "packageName", packageName).getIData());
        if (user == null)
        {
            throw new SFTPClientException("No SFTP user alias " + userAliasName);
        }
        // The user alias names its server alias, which is looked up in the same package's files.
        SFTPServerAlias server = getServerAliasInfo(IDataMap.of("alias", user.getSftpServerAlias(), "packageName", packageName).getIData());
        if (server == null)
        {
            throw new SFTPClientException("No SFTP server alias " + user.getSftpServerAlias());
        }
        IDataMap settings = new IDataMap(user.getIData());
        JSch jsch = new JSch();
        String passwordHandle = settings.getAsString("password");
        // The stored "password" is a handle into the outbound password store, not the password
        // itself.
        String password = passwordHandle == null ? null
                : String.valueOf(OutboundPasswordManager.retrievePassword(passwordHandle));
        if ("publicKey".equalsIgnoreCase(user.getAuthenticationType()))
        {
            // For public key authentication the password serves as the passphrase of the private
            // key file; the session password below is set from it as well.
            jsch.addIdentity(settings.getAsString("privateKey"), password);
        }
        Session session = jsch.getSession(settings.getAsString("userName"), server.getHostName(),
                server.getPort());
        if (password != null)
        {
            session.setPassword(password);
        }
        // Only "yes", in any letter case, turns strict host key checking on; anything else, null
        // included, turns it off.
        session.setConfig("StrictHostKeyChecking", "yes".equalsIgnoreCase(user.getStrictHostKeyChecking()) ? "yes" : "no");
        String timeout = user.getConnTimeout();
        try
        {
            // An empty timeout means 30 seconds; otherwise the value is read as seconds, e.g. "10"
            // gives 10000 ms.
            session.connect(timeout.isEmpty() ? 30000 : Integer.parseInt(timeout) * 1000);
            Channel channel = session.openChannel("sftp");
            channel.connect();
            // The channel is only opened and closed to prove the login works; any failure surfaces
            // as an exception, so the result is always 0.
            channel.disconnect();
            return 0;
        }
        finally
        {
            // The session is closed on both success and failure.
            session.disconnect();
        }
    }
}
