/*
 * Describes the ftpAccount kind of connector account: its subType name and, in FTPAccountParam,
 * the kind's connection properties, each marked required or not. The constructor and create pass
 * the namespace and data on to NSAccount.
 */
package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * A connector account of kind ftpAccount.
 */
public class NSFtpAccount extends NSAccount {

    public static final String subType = "ftpAccount";

    /** The connection properties of the kind. */
    public enum FTPAccountParam implements Param {
        ACCOUNT_NAME(true),
        DESCRIPTION(false),
        HOST(true),
        PORT(true),
        USER(true),
        PASSWORD(true),
        TIMEOUT(false),
        SECURE_DATA(false),
        SSL_CONFIG(false),
        KEYSTORE_ALIAS(false),
        KEY_ALIAS(false),
        TRUSTSTORE_ALIAS(false),
        SFTP_SERVER_HOST(false),
        SFTP_SERVER_PORT(false),
        SFTP_SERVER_KEY_EXCHANGE_ALGO(false),
        SFTP_USER_NAME(false),
        SFTP_USER_PASSWORD(false),
        SFTP_USER_AUTHENTICATION_TYPE(false),
        SFTP_USER_COMPRESSION_LEVEL(false),
        SFTP_USER_CONN_TIMEOUT(false),
        SFTP_USER_SESSION_TIMEOUT(false),
        SFTP_USER_MAX_NO_OF_RETRIES(false),
        SFTP_USER_STRICT_HOST_KEY_CHECKING(false),
        MIN_DH_KEY_SIZE(false),
        MAX_DH_KEY_SIZE(false);

        /**
         * Reported by isRequired; the constants marked required are ACCOUNT_NAME, HOST, PORT, USER
         * and PASSWORD.
         */
        private final boolean required;

        FTPAccountParam(boolean required) {
            this.required = required;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        /** The FTP connection reads these two in lower case, with no separator (sslconfig, securedata). */
        @Override
        public String getTemplateProperty() {
            // Removing the underscores before lowering the case turns SSL_CONFIG into "sslconfig";
            // every other constant keeps the form that Param's default method gives.
            return this == SSL_CONFIG || this == SECURE_DATA ? name().replace("_", "").toLowerCase()
                    : Param.super.getTemplateProperty();
        }
    }

    public NSFtpAccount(Namespace ns, IData data) {
        super(ns, data);
    }

    public static NSFtpAccount create(Namespace ns, IData data) {
        return new NSFtpAccount(ns, data);
    }
}
