/*
 * Supplies the English subject and body texts for the server's email notifications, keyed by the
 * string constants declared below. Each constant is the decimal text of a number from 9101 to
 * 9134. The contents table pairs each key with a pattern whose {n} placeholders take positional
 * arguments. getContents returns that single static table, while getProdComponent and getFacility
 * return fixed identifiers for the bundle. Adding a message needs both a new constant and a
 * matching row in contents.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * An extension of the ListResourceBundle class that provides localization
 * support for server email messages.
 */
public class EmailMessageBundle extends B2BListResourceBundle {

    /**
     * String.valueOf(9101L) gives the key "9101", whose row in contents reads "Excessive Login
     * Failures". Keys here run from 9101 to 9134 without gaps or repeats, so a new one should take
     * a number not yet used.
     */
    public static final String LOGIN_FAILURE_SUBJECT             = String.valueOf(9101L);
    /**
     * The body pattern takes the user as {0} and the port as {1}. Its text breaks over two lines
     * at the embedded newline.
     */
    public static final String LOGIN_FAILURE_BODY                = String.valueOf(9102L);

    /**
     * The package-key subject fills {0} with the package and {1} with the days left, so the
     * arguments (MyPkg, 14) give "...package MyPkg will expire in 14 days". The matching body has
     * no placeholders.
     */
    public static final String EXPIRE_PKGKEY_SUBJECT             = String.valueOf(9103L);
    public static final String EXPIRE_PKGKEY_BODY                = String.valueOf(9104L);
    /**
     * Unlike the package pair, the server-key body uses {0} twice and {1} once, so a single call
     * still needs only two arguments.
     */
    public static final String EXPIRE_SVRKEY_SUBJECT             = String.valueOf(9105L);
    public static final String EXPIRE_SVRKEY_BODY                = String.valueOf(9106L);
    /**
     * In the invalid-key body, the 30 minutes is literal text rather than a placeholder, so it
     * takes no argument.
     */
    public static final String INVALID_SVRKEY_SUBJECT            = String.valueOf(9107L);
    public static final String INVALID_SVRKEY_BODY               = String.valueOf(9108L);

    /**
     * Only a body key exists for shutdown; this bundle defines no shutdown subject.
     */
    public static final String SVR_SHUTDOWN_BODY                 = String.valueOf(9109L);

    /**
     * The expired master-password texts take the date of the last change as {0}, and the body also
     * takes the expiry interval in days as {1}.
     */
    public static final String OPE_MASTER_EXPIRED_SUBJECT        = String.valueOf(9110L);
    public static final String OPE_MASTER_EXPIRED_BODY           = String.valueOf(9111L);
    /**
     * The expires-soon subject and body each take only the days remaining, as {0}.
     */
    public static final String OPE_MASTER_EXPIRES_SOON_SUBJECT   = String.valueOf(9112L);
    public static final String OPE_MASTER_EXPIRES_SOON_BODY      = String.valueOf(9113L);
    public static final String OPE_MASTER_FAILS_SANITY_SUBJECT   = String.valueOf(9114L);
    public static final String OPE_MASTER_FAILS_SANITY_BODY      = String.valueOf(9115L);

    /**
     * The gateway subject fills {0} with the rule and {1} with the server. The header at 9117
     * repeats those two and adds the count, service type and action as {2} to {4}.
     */
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_SUBJECT = String.valueOf(9116L);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_HEADER = String.valueOf(9117L);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_FOOTER = String.valueOf(9118L);
    /**
     * Each filter-specific body from 9119 to 9123 takes the same four arguments: alert as {0},
     * client address as {1}, request URL as {2}, and date and time as {3}. Each one starts with a
     * newline, as do the header and footer.
     */
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_OAUTH = String.valueOf(9119L);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MSGSIZELIMIT = String.valueOf(9120L);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_DOS = String.valueOf(9121L);
    /**
     * The no-filter body keeps the same layout but leaves a blank indented line where the other
     * bodies name the failed filter.
     */
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_NO_FILTER = String.valueOf(9122L);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MOBILE_APP = String.valueOf(9123L);

    /**
     * The expiring-password texts come as a subject, a header with no placeholders, per-user lines
     * and a footer. The per-user lines and the footer each start with a newline.
     */
    public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_SUBJECT    = String.valueOf(9124L);
    public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_HEADER  = String.valueOf(9125L);
    /**
     * The in-days line takes the user as {0} and the day count as {1}, with the user placeholder
     * written between doubled apostrophes in the pattern.
     */
    public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_PER_USER_IN_DAYS = String.valueOf(9126L);
    /**
     * The today line takes only the user as {0}, with no day count.
     */
    public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_PER_USER_TODAY = String.valueOf(9127L);
    public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_FOOTER    = String.valueOf(9128L);
    /**
     * The expired body takes every affected user through the single argument {0}, instead of one
     * line per user as the expiring texts use.
     */
    public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRED_SUBJECT = String.valueOf(9129L);
    public static final String PASSWORD_EXPIRATION_PASSWORDS_EXPIRED_BODY = String.valueOf(9130L);

    /**
     * These default master-password texts take no arguments, and neither do the default
     * administrator texts below.
     */
    public static final String OPE_MASTER_PASSWORD_DEFAULT_SUBJECT = String.valueOf(9131L);
    public static final String OPE_MASTER_PASSWORD_DEFAULT_BODY    = String.valueOf(9132L);

    public static final String ADMIN_PASSWORD_DEFAULT_SUBJECT      = String.valueOf(9133L);
    public static final String ADMIN_PASSWORD_DEFAULT_BODY         = String.valueOf(9134L);



    /**
     * Get the product component.
     *
     * @return product component.
     */
    public String getProdComponent() {
	// Returns the same literal "S" as the other bundles in this package.
	return "S";
    }

    /**
     * Get the facility.
     *
     * @return facility.
     */
    public int getFacility() {
        // Returns a fixed facility number; the other bundles here return 181, 180 and 84.
        return 25;
    }

    /**
     * Return an array of the component messages.
     *
     * @return array of messages.
     */
    public Object[][] getContents() {
        // Reading contents here is legal even though the field is declared further down, because a
        // method body may refer to any field. Only the table's own initializer depends on the key
        // constants being declared above it.
        return contents;
    }

    /**
     * The component message keys, which correspond with constants
     * defined earlier in this file, and the associated message text.
     */
    static final Object[][] contents = {
    {LOGIN_FAILURE_SUBJECT,
     "Excessive Login Failures"
    },
    {LOGIN_FAILURE_BODY,
     "The Integration Server has detected excessive login \n" +
     "failures for user {0} on port {1}.  See the server log file for details."
    },
    {EXPIRE_PKGKEY_SUBJECT,
     "The license key for the package {0} will expire in {1} days"
    },
    {EXPIRE_PKGKEY_BODY,
     "The Package will not run without a valid license key.\n" +
     "Please contact IBM for a new license key."
    },
    {EXPIRE_SVRKEY_SUBJECT,
     "{0} license key expires in {1} days"
    },
    {EXPIRE_SVRKEY_BODY,
     "Your {0} license key will expire in about {1} days.\n" +
     "The {0} will not run without a valid license key.\n" +
     "Please contact IBM for a new license key."
    },
    {INVALID_SVRKEY_SUBJECT,
     "Integration Server has no valid license key"
    },
    {INVALID_SVRKEY_BODY,
     "The server will shutdown in 30 minutes unless a license key is provided."
    },
    {SVR_SHUTDOWN_BODY,
     "The server has shut down."
    },
    {OPE_MASTER_EXPIRED_SUBJECT,
     "Master password was last changed on {0}"
    },
    {OPE_MASTER_EXPIRED_BODY,
     "Your master password for outbound password encryption was last " +
     "changed on {0}.\nThe master password is configured to expire " +
     "after {1} days, and has now done so.\n" +
     "Please change either the master password or the expiration interval."
    },
    {OPE_MASTER_EXPIRES_SOON_SUBJECT,
     "Master password expires in {0} days"
    },
    {OPE_MASTER_EXPIRES_SOON_BODY,
     "Your master password for outbound password encryption will " +
     "expire in about {0} days.\n" +
     "Please change either the master password or the expiration interval."
    },
    {OPE_MASTER_FAILS_SANITY_SUBJECT,
     "Master password failed a sanity check"
    },
    {OPE_MASTER_FAILS_SANITY_BODY,
     "The sanity check for the master password for outbound password " +
     "encryption has failed.\n" +
     "Further attempts to decrypt outbound passwords with this master can also be expected\n" +
     "to fail.  This failure might indicate corruption of a stored master or that an\n" +
     "invalid master password value was supplied during Integration Server startup."
    },
    {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_SUBJECT,
     "Rule Violation Alert: Enterprise Gateway Rule \"{0}\" on Integration Server \"{1}\""
    },
    {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_HEADER,
     "\nA rule violation occurred for Enterprise Gateway rule \"{0}\" on " +
     "Integration Server \"{1}\".\n Alert Summary:\n" +
     "         Count: {2}\n" +
     "  Service Type: {3}\n        Action: {4}\n"
    },
    {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_FOOTER,
     "\nFor details about the rule violation, see the Integration Server server log file."
    },
    {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MSGSIZELIMIT,
     "\nAlert {0}\n" +
     "    Message Size Limit filter failed.\n" +
     "    Client IP Address: {1}\n" +
     "    Request URL      : {2}\n" +
     "    Date & Time      : {3}\n"
    },
    {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_OAUTH,
     "\nAlert {0}\n" +
     "    OAuth Credentials filter failed.\n" +
     "    Client IP Address: {1}\n" +
     "    Request URL      : {2}\n" +
     "    Date & Time      : {3}\n"
    },
    {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_DOS,
     "\nAlert {0}\n" +
     "    Denial of Service Protection filter failed.\n" +
     "    Client IP Address: {1}\n" +
     "    Request URL      : {2}\n" +
     "    Date & Time      : {3}\n"
    },
    {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_NO_FILTER,
     "\nAlert {0}\n" +
     "    \n" +
     "    Client IP Address: {1}\n" +
     "    Request URL      : {2}\n" +
     "    Date & Time      : {3}\n"
    },
    {ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MOBILE_APP,
     "\nAlert {0}\n" +
     "    Mobile Application filter failed.\n" +
     "    Client IP Address: {1}\n" +
     "    Request URL      : {2}\n" +
     "    Date & Time      : {3}\n"
    },
    {PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_SUBJECT,
        "Password Expiry Notification"
    },
    {PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_HEADER,
        "Passwords of the following users will expire soon:"
    },
    {PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_PER_USER_IN_DAYS,
        "\n - Password of user \'\'{0}\'\' will expire in {1} day(s)."
    },
    {PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_PER_USER_TODAY,
        "\n - Password of user \'\'{0}\'\' will expire today."
    },
    {PASSWORD_EXPIRATION_PASSWORDS_EXPIRING_BODY_FOOTER,
        "\n To continue using Integration Server, " +
                "change the password of above user(s) before it expires."
    },
    {PASSWORD_EXPIRATION_PASSWORDS_EXPIRED_SUBJECT,
        "Password Expired"
    },
    {PASSWORD_EXPIRATION_PASSWORDS_EXPIRED_BODY,
        "Password has expired for user(s): {0}.\n"
        + "To continue using Integration Server, " +
        "change the expired passwords or the expiration interval."
    },
    {OPE_MASTER_PASSWORD_DEFAULT_SUBJECT,
     "Default outbound master password is in use"
    },
    {OPE_MASTER_PASSWORD_DEFAULT_BODY,
     "It is highly recommended to change the outbound master password."
    },
    {ADMIN_PASSWORD_DEFAULT_SUBJECT,
     "Default Administrator password is in use"
    },
    {ADMIN_PASSWORD_DEFAULT_BODY,
     "It is highly recommended to change the Administrator password."
    },
    };
}
