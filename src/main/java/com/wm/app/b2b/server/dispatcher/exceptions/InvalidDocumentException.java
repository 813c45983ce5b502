package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.util.LocalizedException;

/**
 * A document, or the document type a trigger names, is not what the messaging provider can take.
 */
public class InvalidDocumentException extends LocalizedException {
    private static final long serialVersionUID = 1L;

    public InvalidDocumentException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }
}
