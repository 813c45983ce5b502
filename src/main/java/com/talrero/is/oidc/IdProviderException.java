/*
 * A ServerException subtype carrying only a message, so callers can catch it apart from other
 * server errors.
 */
package com.talrero.is.oidc;

import com.wm.util.ServerException;

public class IdProviderException extends ServerException {

    public IdProviderException(String s) {
        super(s);
    }
}
