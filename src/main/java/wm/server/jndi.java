/*
 * Stores and reads JNDI provider aliases through the configuration manager, and tests an alias by
 * opening a real InitialContext with its saved properties. setJNDIAliasData builds the properties
 * from pipeline fields, marks whether the alias is new and whether its password changed, adds SSL
 * settings when asked, and saves. The get service merges the manager's data into the pipeline. The
 * lookup test throws only for an unknown alias; naming failures are reported, not thrown.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.JMSJNDIUtils;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.jndi.JNDISSLSettings;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NameClassPair;

/**
 * The wm.server.jndi services: JNDI provider aliases (config/jndi/jndi_&lt;alias&gt;.properties)
 * and a lookup through one of them.
 */
public class jndi {

    private jndi() {
    }

    /**
     * Creates or replaces a JNDI provider alias (jndiAliasName, description, initialContextFactory,
     * providerURL, providerURLFailoverList, securityPrincipal, securityCredentials, passwordChanged,
     * isNew, otherProps, isSSL with its keystore and truststore aliases); the credential goes to
     * the password store.
     */
    public static void setJNDIAliasData(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = p.getAsString("jndiAliasName");
        // Whitespace-only names are rejected, but the untrimmed name is what gets saved.
        if (name == null || name.trim().length() == 0) {
            throw new ServiceException("Missing required parameter: jndiAliasName");
        }
        try {
            Properties prop = JMSJNDIUtils.builder()
                    .withInitialContextFactory(p.getAsString("initialContextFactory"))
                    .withUrl(p.getAsString("providerURL"))
                    .withSecurityPrincipal(p.getAsString("securityPrincipal"))
                    .withSecurityCredentials(p.getAsString("securityCredentials"))
                    .withOtherProps(p.getAsString("otherProps"))
                    .withProviderURLFailoverList(p.getAsString("providerURLFailoverList"))
                    .build();
            // A null from the builder is replaced by empty properties so the flags below can still
            // be set.
            if (prop == null) {
                prop = new Properties();
            }
            JNDIConfigurationManager manager = JNDIConfigurationManager.getInstance();
            // isNew is derived from the manager, not from the isNew input, which is never read.
            boolean isNew = !manager.containsJNDIConfiguration(name);
            prop.setProperty("isNew", String.valueOf(isNew));
            // Without a passwordChanged input, a new alias counts as changed and an existing one
            // as unchanged. With it, only "true" in any case yields true, so "yes" reads as false.
            prop.setProperty("passwordChanged", String.valueOf(p.getAsString("passwordChanged") == null
                    ? isNew : Boolean.parseBoolean(p.getAsString("passwordChanged"))));
            // SSL is turned on only by "Yes" in any case. The SSL helper reads the whole pipeline,
            // and its ServiceException is rethrown unwrapped by the first catch.
            if ("Yes".equalsIgnoreCase(p.getAsString("isSSL"))) {
                prop.putAll(JNDISSLSettings.validateAndGetSSLSettings(pipeline));
            }
            manager.setJNDIConfiguration(name, prop, p.getAsString("description", ""));
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // The success fields are written only after the save has returned.
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "isError", false);
        IDataUtil.put(c, "message", "JNDI provider alias " + name + " saved");
        c.destroy();
    }

    /**
     * aliasDataAry: every JNDI provider alias with its settings (credentials masked); with
     * jndiAliasName, also that alias's settings at the top level.
     */
    public static void getJNDIAliasData(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = p.getAsString("jndiAliasName");
        try {
            JNDIConfigurationManager manager = JNDIConfigurationManager.getInstance();
            // The full alias list goes in first, and the named alias's settings are merged after
            // it. An empty or missing name adds only the list.
            IDataUtil.merge(manager.getAllAsData(), pipeline);
            if (name != null && name.length() > 0) {
                IDataUtil.merge(manager.getAsData(name), pipeline);
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Opens an initial context with the alias's settings and looks up lookupName (or lists the
     * root); test is "success" or "failed", with messages.
     */
    public static void testJNDILookup(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = p.getAsString("jndiAliasName");
        String lookupName = p.getAsString("lookupName");
        // A null alias name is passed straight to the manager; only a null result stops the test
        // with an exception.
        Properties env = JNDIConfigurationManager.getInstance().getJNDIConfiguration(name);
        if (env == null) {
            throw new ServiceException("No JNDI provider alias named " + name + " exists.");
        }
        List<String> messages = new ArrayList<String>();
        String test = "success";
        try {
            // From here on, any failure in creating the context, looking up or closing marks the
            // test as failed and adds the exception text instead of throwing.
            Context ctx = new InitialContext(env);
            try {
                if (lookupName != null && lookupName.length() > 0) {
                    Object o = ctx.lookup(lookupName);
                    // A found object is reported as the lookup name, a colon and its class name; a
                    // null result prints "null".
                    messages.add(lookupName + ": " + (o == null ? "null" : o.getClass().getName()));
                } else {
                    // With no lookupName the root of the context is listed, one message per name
                    // and class.
                    NamingEnumeration<NameClassPair> list = ctx.list("");
                    while (list.hasMore()) {
                        NameClassPair pair = list.next();
                        messages.add(pair.getName() + ": " + pair.getClassName());
                    }
                }
            } finally {
                ctx.close();
            }
        } catch (Exception e) {
            test = "failed";
            messages.add(e.toString());
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "test", test);
        IDataUtil.put(c, "messages", messages.toArray(new String[0]));
        c.destroy();
    }
}
