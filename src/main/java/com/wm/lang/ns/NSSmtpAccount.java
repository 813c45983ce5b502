/*
 * Defines the smtp kind of connector account. The nested enum lists its connection properties with
 * their required flags. getSmtpConnectionProperties returns each property's template property, in
 * declaration order.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

import com.wm.data.IData;

/**
 * A connector account of kind smtp.
 */
public class NSSmtpAccount extends NSAccount {

    public static final String subType = "smtp";

    /** The connection properties of the kind. */
    public enum SMTPAccountParam implements Param {
        /**
         * Account name, mail host, port, sender and authentication type are required; the user,
         * password, token, TLS setting and truststore alias are optional.
         */
        ACCOUNT_NAME(true),
        DESCRIPTION(false),
        MAILHOST(true),
        MAILHOST_PORT(true),
        FROM(true),
        AUTH_TYPE(true),
        USER(false),
        PASSWORD(false),
        TOKEN(false),
        TRANSPORT_LAYER_SECURITY(false),
        TRUSTSTORE_ALIAS(false);

        private final boolean required;

        SMTPAccountParam(boolean required) {
            this.required = required;
        }

        @Override
        public boolean isRequired() {
            return required;
        }
    }

    public NSSmtpAccount(Namespace ns, IData data) {
        super(ns, data);
    }

    public static NSSmtpAccount create(Namespace ns, IData data) {
        return new NSSmtpAccount(ns, data);
    }

    /** The keys of the kind's connection properties. */
    public static List<String> getSmtpConnectionProperties() {
        // values() returns the constants in declaration order, so the list follows the enum from
        // ACCOUNT_NAME to TRUSTSTORE_ALIAS. Each call builds a new list.
        List<String> keys = new ArrayList<>();
        for (SMTPAccountParam p : SMTPAccountParam.values()) {
            keys.add(p.getTemplateProperty());
        }
        return keys;
    }
}
