/*
 * Defines the soapAccount kind of connector account. The nested enum lists its connection
 * properties with their required flags. getSoapConnectionProperties returns each property's
 * template property in declaration order, and construction is passed to NSAccount.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

import com.wm.data.IData;

/**
 * A connector account of kind soapAccount.
 */
public class NSSoapAccount extends NSAccount {

    public static final String subType = "soapAccount";

    /** The connection properties of the kind. */
    public enum SOAPAccountParam implements Param {
        /**
         * Only the URL is required; the port, timeout, and the transport and message credentials
         * and keystore aliases are optional.
         */
        URL(true),
        DESCRIPTION(false),
        PORT(false),
        TIMEOUT(false),
        TRANSPORT_TYPE(false),
        TRANSPORT_USER(false),
        TRANSPORT_PASS(false),
        TRANSPORT_SERVER_CERTS_KEYSTORE_ALIAS(false),
        TRANSPORT_SERVER_CERTS_KEY_ALIAS(false),
        MESSAGE_USER(false),
        MESSAGE_PASS(false),
        MESSAGE_SERVER_CERTS_KEYSTORE_ALIAS(false),
        MESSAGE_SERVER_CERTS_KEY_ALIAS(false);

        private final boolean required;

        SOAPAccountParam(boolean required) {
            this.required = required;
        }

        @Override
        public boolean isRequired() {
            return required;
        }
    }

    public NSSoapAccount(Namespace ns, IData data) {
        super(ns, data);
    }

    public static NSSoapAccount create(Namespace ns, IData data) {
        return new NSSoapAccount(ns, data);
    }

    /** The keys of the kind's connection properties. */
    public static List<String> getSoapConnectionProperties() {
        // The keys follow the enum's declaration order, starting with URL. Each call builds a new
        // list.
        List<String> keys = new ArrayList<>();
        for (SOAPAccountParam p : SOAPAccountParam.values()) {
            keys.add(p.getTemplateProperty());
        }
        return keys;
    }
}
