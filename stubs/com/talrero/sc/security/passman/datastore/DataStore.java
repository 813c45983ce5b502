// Stand-in for the maker's password manager: where the encrypted passwords are kept.
package com.talrero.sc.security.passman.datastore;

import com.talrero.sc.security.passman.PasswordWrapper;

public interface DataStore {

    PasswordWrapper retrieve(String handle) throws DataStorageException;

    void store(String handle, PasswordWrapper wrapper) throws DataStorageException;

    PasswordWrapper remove(String handle) throws DataStorageException;

    String[] listHandles() throws DataStorageException;

    void beginTransaction() throws DataStorageException;

    void commitTransaction() throws DataStorageException;

    void rollbackTransaction() throws DataStorageException;
}
