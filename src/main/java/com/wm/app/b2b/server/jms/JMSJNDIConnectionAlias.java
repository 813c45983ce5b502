/*
 * Builds a JMS connection alias that looks up its JMS objects through JNDI, and represents it as a
 * namespace node. setFromData works out the folder and full namespace name from the input and lets
 * the superclass read the JMS fields. It then rebuilds the JNDI properties from the same input and
 * combines the JMS and JNDI data into a JMSJNDIConnectionAliasData node, which it registers with
 * setConnectionDataNode. createConnectionAliasNode creates any missing folder levels in the owning
 * package before the superclass creates the alias node. getAsData and getJNDIConfiguration read
 * fields that are assigned only in setFromData.
 */
package com.wm.app.b2b.server.jms;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.jndi.JNDISSLSettings;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.Properties;

public class JMSJNDIConnectionAlias extends JNDIConnectionAlias {

    /**
     * Keys for the alias IData; aliasNameSpaceFolder carries the folder when the caller passes it
     * apart from the alias name.
     */
    private static final String ALIAS_NAME_SPACE = "aliasNameSpace";
    private static final String ALIAS_NAME_SPACE_FOLDER = "aliasNameSpaceFolder";
    private static final String ALIAS_NAME = "aliasName";
    private static final String PACKAGE = "package";
    private static final String IS_SSL = "isSSL";
    private static final String ASSOCIATIONTYPE = "associationType";
    /**
     * Holds the failover URLs joined by '&'. JMSJNDIPropertiesBuilder writes it, and
     * getJNDIConfiguration removes it from the copy it returns.
     */
    public static final String KEY_PROVIDER_URL_FAILOVER = "is.jndiAlias.java.naming.provider.url.failoverList";

    /**
     * Full namespace name in folder:alias form, also written back into the input under aliasName.
     */
    private String nsName;
    private String packageName;
    private String interfaceName;
    private String sslEnabled;
    private Properties jndiProperties;
    /**
     * Snapshot of the superclass data, taken right after the superclass has parsed the input.
     */
    private IData jmsData;
    /**
     * The unqualified alias name plus "_jndi"; this key is passed to JNDIConfigurationManager when
     * credentials are processed.
     */
    private String jndiAliasName;

    /**
     * The JNDI properties are built from the input before the superclass receives it, so a missing
     * factory or provider URL makes construction fail.
     */
    protected JMSJNDIConnectionAlias(IData data) throws Exception {
        super(data, JMSJNDIUtils.getJNDIConfigurationFromIData(data));
    }

    @Override
    protected void setFromData(IData data) throws JMSSubsystemException {

        IDataCursor dc = data.getCursor();

        String aliasName = IDataUtil.getString(dc, ALIAS_NAME);

        // A separate folder is used only when aliasNameSpace is absent. For example, folder "a.b"
        // with alias "x" gives "a.b:x". Otherwise the folder is taken from the alias itself:
        // "a.b:x" gives folder "a.b", and a plain "x" gives "", which the check below rejects.
        interfaceName = IDataUtil.getString(dc, ALIAS_NAME_SPACE_FOLDER);
        if ((interfaceName != null) && (IDataUtil.getString(dc, ALIAS_NAME_SPACE) == null)) {
            nsName = interfaceName + ":" + aliasName;
        } else {
            nsName = aliasName;
            interfaceName = getInterfaceName(aliasName);
        }
        // The alias is a node, and a node lives in a folder: a name without one is refused.
        if ("".equals(interfaceName)) {
            throw new JMSSubsystemException("JMS connection alias name '" + aliasName + "' needs a folder, as in folder:alias");
        }

        // The qualified name must be in the data before super.setFromData reads it, so the
        // superclass stores folder:alias rather than the bare alias.
        IDataUtil.put(dc, ALIAS_NAME, nsName);

        // The package is replaced only when the input names one; otherwise the previous value
        // stays.
        if (IDataUtil.getString(dc, PACKAGE) != null)
            packageName = IDataUtil.getString(dc, PACKAGE);

        super.setFromData(data);

        jmsData = super.getAsData(true);

        try {
            jndiProperties = JMSJNDIUtils.getJNDIConfigurationFromIData(data);

            // This is built from the alias name as given, not from nsName. Folder "a.b" with alias
            // "x" gives "x_jndi".
            jndiAliasName = aliasName + "_jndi";
            sslEnabled = IDataUtil.getString(dc, IS_SSL);

            IData jndiData = JNDIConfigurationManager.getInstance().createJndiIDataFromProperties(jndiProperties, jndiAliasName);

            IDataCursor jndiCur = jndiData.getCursor();

            // Merges the JMS fields with the JNDI fields; the combined jndiData becomes the node's
            // connectionDetails.
            IDataUtil.merge(jmsData, jndiData);
            IDataUtil.put(jndiCur, "jndi_jndiAliasName", jndiAliasName);
            // Association type 2, the same value getAssociationType returns.
            IDataUtil.put(jndiCur, ASSOCIATIONTYPE, String.valueOf(2));
            IDataUtil.put(jndiCur, IS_SSL, sslEnabled);

            IDataMap connMap = getConnectionMap(nsName, JMSJNDIConnectionAliasData.SUB_TYPE, packageName);
            connMap.put("connectionDetails", jndiData);

            ConnectionDataNode dataNode = new JMSJNDIConnectionAliasData(Namespace.current(), connMap.getIData());
            setConnectionDataNode(dataNode);
        } catch (ServiceException e) {
            JournalLogger.logError(999, 134, "Error setting data for JMS JNDI connection alias: " + e.getMessage());
            throw new JMSSubsystemException("Failed to initialize JMS JNDI connection alias");
        }

    }

    /**
     * Returns the text before the first colon: "a.b:x" gives "a.b", "x" gives "", and null gives
     * null.
     */
    public String getInterfaceName(String aliasName) {
        if (aliasName == null) {
            return null;
        }

        int colonIndex = aliasName.indexOf(':');
        if (colonIndex == -1) {
            return "";
        }

        return aliasName.substring(0, colonIndex);
    }

    /**
     * Builds the header fields of a connectionConfiguration node; the caller adds
     * connectionDetails afterwards.
     */
    public IDataMap getConnectionMap(String nsName, String subType, String packageName) {
        IDataMap connectionMap = new IDataMap();

        connectionMap.put("node_type", "connectionConfiguration");
        connectionMap.put("node_subtype", subType);
        connectionMap.put("node_nsName", nsName);
        connectionMap.put("node_pkg", packageName);

        return connectionMap;
    }


    /**
     * Does nothing while the folder is null. For folder "a.b" it creates "a" and "a.b" as needed,
     * then the alias node.
     */
    @Override
    public void createConnectionAliasNode() throws Exception {
        if (getInterfaceName() != null) {
            String interfaceValues = getInterfaceName();
            String[] parts = interfaceValues.split("\\.");
            createFolders(parts);
            super.createConnectionAliasNode();
        }
    }

    /**
     * The package must exist and be enabled. Each dotted prefix is checked in order, "a" then
     * "a.b", and a folder is created unless it is already in the namespace and also described in
     * the package store.
     */
    private void createFolders(String[] parts)
            throws Exception {
        com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(packageName);
        if (pkg == null) {
            throw new JMSSubsystemException("Package '" + packageName + "' does not exist");
        }
        if (!pkg.isEnabled()) {
            throw new JMSSubsystemException("Package '" + packageName + "' is not enabled");
        }
        StringBuilder interfaceNameBuilder = new StringBuilder();
        for (int i = 0; i < parts.length; ++i) {
            if (i > 0) {
                interfaceNameBuilder.append(".");
            }
            interfaceNameBuilder.append(parts[i]);
            String interfaceName = interfaceNameBuilder.toString();
            NSName nsName = NSName.create(interfaceName);
            boolean available = pkg.getStore().descriptionExists(nsName);
            if (nodeExists(interfaceName) && available) continue;
            createFolder(interfaceName, packageName);
        }
    }

    private static boolean nodeExists(String ifc) {
        return Namespace.current().nodeExists(NSName.create(ifc));
    }


    /**
     * Creates a folder node by invoking wm.server.ns:makeNode with node type "interface"; any
     * failure is logged and rethrown unchanged.
     */
    public static void createFolder(String nsName, String packageName) throws Exception {
        IDataMap map = new IDataMap();
        map.put("node_nsName", nsName);
        map.put("node_pkg", packageName);
        map.put("node_type", "interface");

        try {
            Service.doInvoke((NSName) NSName.create("wm.server.ns:makeNode"), (IData) map.getIData());
        } catch (Exception e) {
            JournalLogger.logError(999, 134, "Error creating folder: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the freshly built JNDI IData, not the superclass data. The superclass fields are
     * merged into it, and the package, folder, association type and SSL flag are added. Its JNDI
     * alias name comes from the stored aliasName plus "_jndi".
     */
    @Override
    public IData getAsData(boolean includeRuntimeData) {
        IData data = super.getAsData(includeRuntimeData);
        IDataCursor cr = data.getCursor();
        IData jndiData = JNDIConfigurationManager.getInstance().createJndiIDataFromProperties(jndiProperties, IDataUtil.getString(cr, ALIAS_NAME) + "_jndi");

        if (data != null) {
            IDataUtil.merge(data, jndiData);
            IDataCursor jndiCur = jndiData.getCursor();
            IDataUtil.put(jndiCur, "jndi_jndiAliasName", jndiAliasName);
            IDataUtil.put(jndiCur, PACKAGE, packageName);
            IDataUtil.put(jndiCur, ALIAS_NAME_SPACE_FOLDER, interfaceName);
            IDataUtil.put(jndiCur, ASSOCIATIONTYPE, String.valueOf(2));
            IDataUtil.put(jndiCur, IS_SSL, sslEnabled);
            cr.destroy();
            jndiCur.destroy();
        }
        return jndiData;
    }

    @Override
    protected int getAssociationType() {
        return 2;
    }

    /**
     * Works on a clone so that credential processing, SSL processing and removal of the failover
     * key leave the stored properties unchanged. Returns null until setFromData has stored
     * properties.
     */
    @Override
    protected Properties getJNDIConfiguration() {
        if (jndiProperties == null) {
            return null;
        }

        Properties propCopy = (Properties) jndiProperties.clone();

        JNDIConfigurationManager.getInstance().processJNDICredentials(jndiAliasName, propCopy, false);
        JNDISSLSettings.processJNDISSLSettings(propCopy);
        propCopy.remove(KEY_PROVIDER_URL_FAILOVER);

        return propCopy;

    }


    public String getNsName() {
        return nsName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

}
