// Stand-in for the maker's security infrastructure (its general security exception).
package com.talrero.sin.common.jaas.principals;

import java.security.GeneralSecurityException;

public class WebmethodsGeneralSecurityException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public WebmethodsGeneralSecurityException(String msg) {
        super(msg);
    }

    public WebmethodsGeneralSecurityException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public WebmethodsGeneralSecurityException(Throwable cause) {
        super(cause);
    }
}
