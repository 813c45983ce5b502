/*
 * Moves FTP connection passwords between pipeline documents and the server's outbound password
 * store, and uses them to log in through the pub.client.ftp services. storePassword puts the
 * plaintext password in the store under a handle built from the connection name, and leaves only a
 * mask and that handle in the pipeline. retrievePassword reads the password back by that handle.
 * getConnectionDetail and testFTPAccount each rebuild login input from such a document: they
 * restore the password, force passive mode and add a TLS secure block when sslconfig is true, so a
 * change to one should be made in both. getSessionKey and testFTPAccount then call login, and
 * testFTPAccount logs out again.
 */
package com.talrero.is.util;

import com.talrero.is.connectors.ConnectorConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSName;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.Strings;
import com.wm.util.security.WmSecureString;

public class FTPConnectionUtil
{

    /**
     * setting password for ftp connection store in the inputDataMap. First Gets the password from the inputDataMap. If it is Encrypted, Decrypt it. Store the password in the password store using 'OutBoundPassword' store. Change the password to mask. add key 'passwordhandle' and Value as the passwordKey in
     * pipeline
     *
     * @param inputPipeLineMap
     * @throws ConnectorConfigException
     */
    public static void storePassword(IDataMap inputPipeLineMap) throws ConnectorConfigException
    {
        // Null or empty input is returned unchanged and nothing is stored.
        if (inputPipeLineMap == null || inputPipeLineMap.isEmpty())
            return;
        // Getting the password and connection name from the pipeline
        String password = inputPipeLineMap.getAsString("password");
        String accountName = inputPipeLineMap.getAsString("connectionName");
        // returns if either password or connection name is null
        if (password == null || accountName == null)
        {
            // Without both values no handle can be built, so the pipeline keeps its password as
            // given.
            return;
        }
        // For connectionName "orders" the handle is "wm.is.admin.orders", so a given connection
        // name always gives the same handle.
        String passwordHandle = "wm.is.admin." + accountName;
        try
        {
            // Encrypted values are decrypted first, so the store holds the plaintext that the FTP
            // login needs.
            if (DynamicVariablesEncryptor.instance().isEncrypted(password))
            {
                // Decrypt password if encrypted.
                password = DynamicVariablesEncryptor.instance().decryptData(password);
            }
            WmSecureString securePassword = new WmSecureString(password.toCharArray());
            // Stores the password in password store
            OutboundPasswordStore store = OutboundPasswordStore.getStore();
            store.storePassword(passwordHandle, securePassword);
            // Masks the password
            inputPipeLineMap.put("password", "*****");
            // Adds the passHandle to the pipeline
            inputPipeLineMap.put("passwordhandle", passwordHandle);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            // Any failure, decryption included, surfaces as one ConnectorConfigException that
            // names the connection.
            throw new ConnectorConfigException("Password could not be stored " + accountName);
        }
    }

    /**
     * To retrieve the password from password store using the passwordHandle.
     *
     * @param inputPipeLineMap
     * @return password
     * @throws ConnectorConfigException
     */
    public static String retrievePassword(IDataMap inputPipeLineMap) throws ConnectorConfigException
    {

        // Stays null when the map, its passwordhandle entry or the stored entry is missing.
        String password = null;
        try
        {
            if (inputPipeLineMap != null && inputPipeLineMap.getAsString("passwordhandle") != null)
            {
                // Gets the passwordhandle from the pipeline
                String passwordHandle = inputPipeLineMap.getAsString("passwordhandle");
                // retrieves the password from password store using passwordHandle
                OutboundPasswordStore store = OutboundPasswordStore.getStore();
                WmSecureString securePassword = store.retrievePassword(passwordHandle);
                if (securePassword != null)
                {
                    char[] decryptChars = securePassword.getChars();
                    password = String.valueOf(decryptChars);
                }
            }
            return password;
        }
        catch (PasswordManagerException e)
        {
            // Only password store errors are wrapped here; callers get them as
            // ConnectorConfigException.
            throw new ConnectorConfigException(e);
        }
    }

    public static IData getConnectionDetail(String connectionAlias) throws ConnectorConfigException
    {

        // Resolves the alias in the current namespace, and the cast requires that node to be an
        // account node.
        NSAccount connNode = (NSAccount) Namespace.current().getNode(connectionAlias);
        if (connNode != null)
        {
            IData accountdetails = connNode.getConnectionProperties();
            IDataMap accountMap = new IDataMap(accountdetails);
            // Replaces whatever password the properties hold with the stored one, or with null
            // when they carry no passwordhandle.
            accountMap.put("password", retrievePassword(accountMap));
            accountMap.put("transfertype", "passive");
            // sslconfig defaults to false, so a document without it is treated as plain FTP.
            Boolean ftps = accountMap.getAsBoolean("sslconfig", Boolean.valueOf(false));
            if (ftps)
            {
                IDataMap secure = new IDataMap();
                secure.put("auth", "TLS");
                // securedata defaults to the string "false" when the account does not set it.
                secure.put("securedata", accountMap.getAsString("securedata", "false"));
                accountMap.put("secure", secure.getIData());
            }
            return accountdetails;
        }
        // Null means the alias names no node.
        return null;
    }

    public static String getSessionKey(IDataMap pipelineMap) throws ConnectorConfigException
    {
        String connectionAlias = pipelineMap.getAsString("$connectionAlias");
        IData connectionData = getConnectionDetail(connectionAlias);
        String sessionKey = null;
        try
        {
            // The account document built above is passed directly as the login input.
            IData loginFTP = Service.doInvoke(NSName.create("pub.client.ftp", "login"), connectionData);
            IDataMap loginMap = new IDataMap(loginFTP);
            if (loginMap.containsKey("sessionkey"))
            {
                sessionKey = loginMap.getAsString("sessionkey");
            }
            return sessionKey;
        }
        catch (Exception e)
        {
            // Login errors are rethrown with only the original message text, while lookup errors
            // from getConnectionDetail propagate unchanged.
            throw new ConnectorConfigException("Error in getting the session key " + e.getMessage());
        }
    }

    public static Boolean testFTPAccount(IDataMap inputMap) throws Exception
    {
        Boolean success = false;
        // A password already present is used as given, and an empty or missing one falls back to
        // the stored password named by passwordhandle.
        if (Strings.isEmpty(inputMap.getAsString("password")))
        {
            inputMap.replace("password", retrievePassword(inputMap));
        }
        inputMap.put("transfertype", "passive");
        Boolean ftps = inputMap.getAsBoolean("sslconfig", Boolean.valueOf(false));
        if (ftps)
        {
            IDataMap secure = new IDataMap();
            secure.put("auth", "TLS");
            secure.put("securedata", inputMap.getAsString("securedata", "false"));
            inputMap.put("secure", secure.getIData());
        }
        IData loginFTP = Service.doInvoke((NSName) NSName.create("pub.client.ftp", "login"), (IData) inputMap.getIData());
        IDataMap loginMap = new IDataMap(loginFTP);
        IDataMap logoutMap = new IDataMap();
        String returnCode = loginMap.getAsString("returncode");
        // Only return code "200" counts as success, and the session key from that login is needed
        // for the logout that follows.
        if (returnCode.equals("200"))
        {
            String sessionKey = loginMap.getAsString("sessionkey");
            logoutMap.put("sessionkey", sessionKey);
            Service.doInvoke((NSName) NSName.create("pub.client.ftp", "logout"), (IData) logoutMap.getIData());
            success = true;
        }
        // False whenever login returns any code other than "200".
        return success;
    }
}
