/*
 * Keeps a registry of named Kerberos alias settings backed by an XML-coded configuration file,
 * loaded by the static block when the class is first used. Callers read the whole set as a merged
 * copy, look up one alias as a KerberosAlias, or add, rename and delete entries by name. Every
 * method works on the one shared static registry, so any call to init replaces what all later
 * calls see.
 */
package com.wm.app.b2b.server.auth;

import com.talrero.is.client.kerberos.KerberosAlias;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;

public class KerberosAliasUtil {
    
    private static String configFile = null;
    private static IDataRegistry krb_aliases = null;

    static {
        // Resolves to security/kerberos/kerberos_aliases.cnf under the server's configuration
        // directory.
        configFile = Server.getConfDir().getAbsolutePath() + File.separator + 
        "security" + File.separator + 
        "kerberos" + File.separator + 
        "kerberos_aliases.cnf";
        init();
    }        

    public static void init() {
        init(configFile);
    }
    
    /**
     * Replaces the shared registry with one read from the given file; the previous registry object
     * is dropped.
     */
    public static void init(String configFileName) {         
        krb_aliases = new IDataRegistry(configFileName, new IDataXMLCoder());
    }               
    
    /**
     * Merges the registry contents into a fresh IData, so callers get a new top-level document
     * rather than the registry object itself.
     */
    public static IData getKerberosAliases() {
        IData out = IDataFactory.create();
        IDataUtil.merge(krb_aliases, out);
        return out;
    }

    public static void addKerberosAlias(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();        

        String oldAliasName = IDataUtil.getString( cursor, "oldAliasName" );                
        String aliasName = IDataUtil.getString( cursor, "KrbAliasName" );

        // A different oldAliasName means a rename: the old key is removed before the new entry is
        // stored. With the same or no old name, the entry is put under KrbAliasName and replaces
        // any entry already stored there.
        if (oldAliasName != null && !oldAliasName.equals(aliasName)) {
            deleteKrbAlias(oldAliasName);            
        }

        cursor.destroy();

        krb_aliases.putWithWrite(aliasName, getKerberosAliasFields(pipeline));    
    }
    
    /**
     * Copies exactly six named fields from the pipeline; a field missing from the pipeline is
     * inserted with a null value.
     */
    private static IData getKerberosAliasFields(IData pipeline) {
        IData krbAlias = IDataFactory.create();
        IDataCursor idc = pipeline.getCursor();
        IDataCursor idc2 = krbAlias.getCursor();
        
        idc2.insertAfter("KrbAliasName", IDataUtil.getString( idc, "KrbAliasName" ) );
        idc2.insertAfter("JaasContext", IDataUtil.getString( idc, "JaasContext" ) );
        idc2.insertAfter("PrincipalName", IDataUtil.getString( idc, "PrincipalName" ) );
        idc2.insertAfter("PrincipalPassword", IDataUtil.getString( idc, "PrincipalPassword" ) );
        idc2.insertAfter("ServicePrincipalName", IDataUtil.getString( idc, "ServicePrincipalName" ) );        
        idc2.insertAfter("ServicePrincipalNameFormat", IDataUtil.getString( idc, "ServicePrincipalNameFormat" ) );
     
    	idc.destroy();
    	idc2.destroy();    
    	return krbAlias;
    }

    public static void deleteKrbAlias(String aliasName) {
        krb_aliases.removeWithWrite(aliasName);
    }            
    
    /**
     * Returns null when no entry exists under the name.
     */
    public static KerberosAlias getKerberosAlias(String AliasName) {
    	IData data = (IData) krb_aliases.get(AliasName);
    	if (data != null) {
    		return new KerberosAlias(data);
    	} 
    	return null;
    }
    
    public static void createTestData() {

        KerberosAlias alias = new KerberosAlias("krbAlias1", "jaasContext1", "principalName1", "principalPassword1", "servicePrincipalName1", "username");
        addKerberosAlias(alias.getIData());

        alias = new KerberosAlias("krbAlias2", "jaasContext2", "principalName2", "principalPassword2", "servicePrincipalName2", "hostname");
        addKerberosAlias(alias.getIData());
    }
    
    public static void main(String[] args) {
        createTestData();
    }
}
