/*
 * Contract for authenticating callers and invoking services by qualified name with IData input.
 * Callers can authenticate with a user name and password or an X509 certificate chain, optionally
 * for an instance ID. Sessions can be removed by token. Passwords are passed as char arrays. The
 * contract also returns an instance token for a given instance ID.
 */
package com.talrero.is.jmx.core;

import com.talrero.is.jmx.core.exceptions.ServiceException;
import com.wm.data.IData;

import java.security.cert.X509Certificate;

public interface Service {
    public String authenticate(String userName, char[] password) throws ServiceException;

    public String authenticate(String userName, char[] password, String instanceID) throws ServiceException;

    public String authenticate(X509Certificate[] certchain) throws ServiceException;

    public String authenticate(X509Certificate[] certchain, String instanceID) throws ServiceException;

    public void removeSession(String sessionToken) throws ServiceException;

    public IData invoke(String userName, char[] password, String qualifiedName, IData input) throws ServiceException;

    public IData invoke(X509Certificate[] certchain, String qualifiedName, IData input) throws ServiceException;

    /**
     * This overload identifies the caller by a session token instead of credentials.
     */
    public IData invoke(String sessionToken, String qualifiedName, IData input) throws ServiceException;

    public char[] getInstanceToken(String instanceId);
}
