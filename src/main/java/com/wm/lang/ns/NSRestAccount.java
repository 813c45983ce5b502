/*
 * Defines the restAccount kind of connector account. The subType constant names the kind, and the
 * nested enum lists its connection properties, each with a required flag that isRequired reports.
 * Construction is passed straight to NSAccount.
 */
package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * A connector account of kind restAccount.
 */
public class NSRestAccount extends NSAccount {

    public static final String subType = "restAccount";

    /** The connection properties of the kind. */
    public enum RESTAccountParam implements Param {
        /**
         * Only the source location and version are marked required; every credential and keystore
         * alias entry is optional.
         */
        SOURCE_LOCATION(true),
        SOURCE_VERSION(true),
        KEY_BASIC_USERNAME(false),
        KEY_BASIC_PASSWORD(false),
        KEY_KS_OAUTH(false),
        KEY_KS_API_KEY(false),
        KEY_KS_ALIAS(false),
        KEY_KS_KEY_ALIAS(false),
        KEY_TS_ALIAS(false);

        private final boolean required;

        RESTAccountParam(boolean required) {
            this.required = required;
        }

        @Override
        public boolean isRequired() {
            return required;
        }
    }

    public NSRestAccount(Namespace ns, IData data) {
        super(ns, data);
    }

    public static NSRestAccount create(Namespace ns, IData data) {
        return new NSRestAccount(ns, data);
    }
}
