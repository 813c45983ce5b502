/*
 * Describes the httpAccount kind of connector account: its subType name and the HTTPAccountParam
 * properties, each marked required or not. The constructor and create pass the namespace and data
 * on to NSAccount.
 */
package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * A connector account of kind httpAccount.
 */
public class NSHTTPAccount extends NSAccount {

    public static final String subType = "httpAccount";

    /** The connection properties of the kind. */
    public enum HTTPAccountParam implements Param {
        /**
         * URL is the only required property; every other constant passes false.
         */
        URL(true),
        AUTH(false),
        USER(false),
        PASSWORD(false),
        TOKEN(false),
        TIMEOUT(false),
        CONNECT_TIMEOUT(false),
        NEWSESSION(false),
        FOLLOWREDIRECT(false),
        HOSTNAMEVERIFICATION(false),
        CHECK_CRL(false),
        MAXKEEPALIVECONNECTION(false),
        KEEPALIVETIMEOUT(false),
        KEYSTORE_ALIAS(false),
        KEY_ALIAS(false),
        TRUSTSTORE(false),
        CIPHERSUITES(false);

        private final boolean required;

        HTTPAccountParam(boolean required) {
            this.required = required;
        }

        @Override
        public boolean isRequired() {
            return required;
        }
    }

    public NSHTTPAccount(Namespace ns, IData data) {
        super(ns, data);
    }

    public static NSHTTPAccount create(Namespace ns, IData data) {
        return new NSHTTPAccount(ns, data);
    }
}
