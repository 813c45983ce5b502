/*
 * Builds a ServiceException whose text is looked up by message key in the server bundle and filled
 * with the given substitution values.
 */
package com.wm.app.b2b.server.util.xref;

import com.wm.app.b2b.server.ServiceException;
import com.wm.resources.B2BServMsgBundle;

/**
 * A failure of the cross-reference store, with its message (facility 105) from the server bundle.
 */
public class XRefException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public XRefException(String key, Object... subs) {
        super(B2BServMsgBundle.class, key, "", subs);
    }
}
