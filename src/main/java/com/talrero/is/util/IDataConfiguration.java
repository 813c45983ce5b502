/*
 * Keeps a package's settings in an IData document loaded from an XML file in that package's config
 * directory, and writes it back on demand. On construction, read either loads the file or, when
 * the file is missing, calls the subclass's initData and saves the result. Plain fields are read
 * and written through short-lived cursors on the shared document. Password fields store only a
 * handle in the document, while the password itself goes into the server's outbound password
 * manager under that handle. Subclasses supply initData and getPasswordSuffix.
 */
package com.talrero.is.util;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

/**
 * Helper class for working with configuration data.
 * This class wraps an IData document stored in a config file,
 * and provides methods for working with password properties.
 */
public abstract class IDataConfiguration {

    public static final String PASS_HANDLE_PREFIX = "wm.is.admin";

    /**
     * Null when the package is unknown, and then the data lives only in memory.
     */
    private File _file;
    /**
     * The one document that every getter and setter works on.
     */
    private IData _idata;

    public IDataConfiguration(String pkgName) {
        this(pkgName, "config.xml");
    }

    public IDataConfiguration(String pkgName, String fileName) {
        // An unknown package gives a null file, so read only calls initData.
        this(PackageManager.getPackage(pkgName) != null ?
                new File(ServerAPI.getPackageConfigDir(pkgName), fileName) : null);
    }

    public IDataConfiguration(File configFile) {
        _file = configFile;
        // read may call the subclass's initData here, before the subclass's own field initializers
        // have run.
        read();
    }

    /** Get a suffix to append to all password handles. */
    public abstract String getPasswordSuffix();

    /** Get a "password handle", which is a constant prefix + suffix + fieldName. */
    public String getPasswordHandle(String fieldName) {
        // No dot is added after the prefix, so suffix ".pkgA" and field "pwd" give
        // "wm.is.admin.pkgA.pwd", while suffix "pkgA" gives "wm.is.adminpkgA.pwd".
        return PASS_HANDLE_PREFIX + getPasswordSuffix() + "." + fieldName;
    }

    public boolean setField(String fieldName, Object val) {
        IDataCursor dc = _idata.getCursor();
        Object prev = IDataUtil.get(dc, fieldName);
        IDataUtil.put(dc, fieldName, val);
        dc.destroy();
        // Null against null counts as no change, and any other pair is compared with equals.
        boolean changed = (val == null) ?
                prev != null : !val.equals(prev);
        return changed;
    }

    public String getPasswordField(String fieldName) {
        // The field holds the handle and not the password itself.
        String handle = getStringField(fieldName);
        try {
            WmSecureString ss = com.wm.app.b2b.server.OutboundPasswordManager.
                    retrievePassword(handle);
            return ss == null ? null : ss.toString();
        } catch (PasswordManagerException pme) {
            // A password manager error gives null, just as a missing entry does.
            return null;
        }
    }

    /**
     * Set a password field, and return whether the password changed.
     */
    public boolean setPasswordField(String fieldName, String password) {
        WmSecureString ss = null;
        String handle = getPasswordHandle(fieldName);
        // Read before storing, so the result compares the new password with the old one.
        String origPassword = getPasswordField(fieldName);
        // A null password leaves the store as it is but still writes the handle into the field.
        if (password != null) {
            ss = new WmSecureString(password);
            try {
                com.wm.app.b2b.server.OutboundPasswordManager.
                            storePassword(handle, ss);
            } catch (PasswordManagerException pme) {
                // A failed store is only printed, and the field and the result are set as if it
                // had succeeded.
                pme.printStackTrace(System.out);
            }
        }
        setField(fieldName, handle);
        boolean changed = (password == null) ?
                origPassword != null : !password.equals(origPassword);
        return changed;
    }

    public Object getField(String fieldName) {
        IDataCursor dc = _idata.getCursor();
        Object val = IDataUtil.get(dc, fieldName);
        dc.destroy();
        return val;
    }

    public String getStringField(String fieldName) {
        return (String) getField(fieldName);
    }

    public boolean setBooleanField(String fieldName, boolean val) {
        // Booleans are kept as "true" or "false" strings, and the getter below turns any other
        // text into false.
        return setField(fieldName, Boolean.toString(val));
    }

    public boolean getBooleanField(String fieldName, boolean defVal) {
        String val = getStringField(fieldName);
        return val == null ? defVal : Boolean.parseBoolean(val);
    }

    public boolean setArrayField(String fieldName, String[] ary) {
        // Arrays are stored as a Vector, which getArrayField returns as a Collection.
        return setField(fieldName, new Vector<String>(Arrays.asList(ary)));
    }

    public Collection getArrayField(String fieldName, boolean create) {
        Collection c = (Collection) getField(fieldName);
        // With create set, a missing field is replaced by an empty Vector that is also stored, so
        // later additions reach the document.
        if (create && c == null) {
            c = new Vector<String>();
            setField(fieldName, c);
        }
        return c;
    }

    public void write() throws IOException {
        IDataXMLCoder xc = new IDataXMLCoder();
        // Overwrites the whole file with the current document.
        xc.writeToFile(_file, _idata);
    }

    protected IData getIData() {
        return _idata;
    }

    protected void setIData(IData data) {
        _idata = data;
    }

    public abstract void initData();

    public void readFile() {
        IDataXMLCoder xc = new IDataXMLCoder();
        try {
            // A read failure is ignored, and _idata keeps whatever value it had before.
            _idata = xc.readFromFile(_file);
        } catch (IOException ioe) {
        }
    }

    /**
     * final so subclasses cannot change the load-or-initialize order that the constructor depends
     * on.
     */
    public final void read() {
        if (_file != null) {
            if (_file.exists()) {
                readFile();
            } else {
                initData();
                try {
                    // A failed first save is ignored, and the initialized data stays in memory.
                    write();
                } catch (IOException ioe) {
                }
            }
        } else {
            initData();
        }
    }

}
