/*
 * Defines the sftpAccount kind of connector account. The subType constant names the kind, and the
 * nested enum lists its connection properties, each with a required flag that isRequired reports.
 * Construction is passed straight to NSAccount.
 */
package com.wm.lang.ns;

import com.wm.data.IData;

/**
 * A connector account of kind sftpAccount.
 */
public class NSSftpAccount extends NSAccount {

    public static final String subType = "sftpAccount";

    /** The connection properties of the kind. */
    public enum SFTPAccountParam implements Param {
        /**
         * Only the server host and port are required; credentials, timeouts, retries, host key
         * checking and the key size bounds are all optional.
         */
        SFTP_SERVER_HOST(true),
        SFTP_SERVER_PORT(true),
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

        private final boolean required;

        SFTPAccountParam(boolean required) {
            this.required = required;
        }

        @Override
        public boolean isRequired() {
            return required;
        }
    }

    public NSSftpAccount(Namespace ns, IData data) {
        super(ns, data);
    }

    public static NSSftpAccount create(Namespace ns, IData data) {
        return new NSSftpAccount(ns, data);
    }
}
