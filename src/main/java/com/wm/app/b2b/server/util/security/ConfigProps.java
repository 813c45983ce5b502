/*
 * Converts a flat properties file into the nested IData the password manager reads. Prefixed
 * data-store and master-password keys lose their prefix and go into two child documents. The two
 * encryptor keys go into a third document under fixed names, and the master password class is
 * copied to the top level. The three documents are attached after all properties have been read.
 */
package com.wm.app.b2b.server.util.security;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Reads configPassman.cnf, the properties form of the password manager settings
 * ("outbound.password.store.field.<name>", "MasterPasswordClass", "master.password.field.<name>",
 * "default.encryptor", "sanity.encryptor"), into the shape of passman.cnf.
 */
public class ConfigProps {

    private static final String DS_FIELD = "outbound.password.store.field.";
    private static final String MPW_FIELD = "master.password.field.";

    public static IData dataFromPropsFile(File propsFile) throws IOException {
        Properties props = new Properties();
        try (Reader in = new FileReader(propsFile)) { // the platform charset, as the file is written
            props.load(in);
        }
        IData ds = IDataFactory.create();
        IData mpw = IDataFactory.create();
        IData enc = IDataFactory.create();
        IDataCursor dsc = ds.getCursor();
        IDataCursor mpc = mpw.getCursor();
        IDataCursor ec = enc.getCursor();
        IData out = IDataFactory.create();
        IDataCursor oc = out.getCursor();
        // stringPropertyNames returns a set, so fields are added in no guaranteed order. Keys
        // matching none of the forms below are dropped.
        for (String k : props.stringPropertyNames()) {
            String v = props.getProperty(k);
            if (k.startsWith(DS_FIELD)) {
                // The prefix is stripped: outbound.password.store.field.url becomes the field url
                // in the data-store document.
                dsc.insertAfter(k.substring(DS_FIELD.length()), v);
            } else if (k.startsWith(MPW_FIELD)) {
                mpc.insertAfter(k.substring(MPW_FIELD.length()), v);
            } else if (k.equals(OPMConfig.MPW_CLASS_NAME_KEY)) {
                oc.insertAfter(OPMConfig.MPW_CLASS_NAME_KEY, v);
            } else if (k.equals("default.encryptor")) {
                ec.insertAfter(OPMConfig.DEF_ENC_KEY, v);
            } else if (k.equals("sanity.encryptor")) {
                ec.insertAfter(OPMConfig.SANITY_ENC_KEY, v);
            }
        }
        // Added even when empty, so the result always carries all three documents.
        oc.insertAfter(OPMConfig.DS_PARAMS_KEY, ds);
        oc.insertAfter(OPMConfig.MPW_PARAMS_KEY, mpw);
        oc.insertAfter(OPMConfig.ENC_INFO_KEY, enc);
        dsc.destroy();
        mpc.destroy();
        ec.destroy();
        oc.destroy();
        return out;
    }
}
