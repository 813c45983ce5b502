// Stand-in for the maker's password manager: the data store in a file (txnPassStore.dat).
package com.talrero.sc.security.passman.impl.datastore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.datastore.DataStorageException;
import com.talrero.sc.security.passman.datastore.DataStore;

/**
 * Keeps the (already encrypted) entries in a properties file, one "handle=code:text" line each.
 * Changes are written at once, or at commit while a transaction is open.
 */
public class DefaultDataStore implements DataStore {

    private File file;
    private Properties entries;
    private Properties saved;

    public void setFileName(String fileName) {
        this.file = new File(fileName);
        this.entries = null;
    }

    private synchronized Properties entries() throws DataStorageException {
        if (entries == null) {
            if (file == null) {
                throw new DataStorageException("The password store has no fileName");
            }
            Properties p = new Properties();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    p.load(in);
                } catch (IOException e) {
                    throw new DataStorageException("Cannot read password store " + file + ": " + e, e);
                }
            }
            entries = p;
        }
        return entries;
    }

    private void save() throws DataStorageException {
        if (saved != null) {
            return;
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            entries.store(out, "outbound passwords");
        } catch (IOException e) {
            throw new DataStorageException("Cannot write password store " + file + ": " + e, e);
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new DataStorageException("Cannot replace password store " + file);
            }
        }
    }

    public synchronized PasswordWrapper retrieve(String handle) throws DataStorageException {
        String v = handle == null ? null : entries().getProperty(handle);
        if (v == null) {
            return null;
        }
        int colon = v.indexOf(':');
        return new PasswordWrapper(v.substring(colon + 1), v.substring(0, colon));
    }

    public synchronized void store(String handle, PasswordWrapper wrapper) throws DataStorageException {
        entries().setProperty(handle, wrapper.getEncryptionCode() + ":" + wrapper.getPassword());
        save();
    }

    public synchronized PasswordWrapper remove(String handle) throws DataStorageException {
        PasswordWrapper w = retrieve(handle);
        if (w != null) {
            entries.remove(handle);
            save();
        }
        return w;
    }

    public synchronized String[] listHandles() throws DataStorageException {
        return entries().stringPropertyNames().toArray(new String[0]);
    }

    public synchronized void beginTransaction() throws DataStorageException {
        saved = (Properties) entries().clone();
    }

    public synchronized void commitTransaction() throws DataStorageException {
        saved = null;
        save();
    }

    public synchronized void rollbackTransaction() throws DataStorageException {
        if (saved != null) {
            entries = saved;
            saved = null;
        }
    }
}
