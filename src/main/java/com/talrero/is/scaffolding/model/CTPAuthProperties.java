/*
 * Immutable pair of two account names, set once by the constructor and returned unchanged by the
 * getters, with no validation or defaulting of either value.
 */
package com.talrero.is.scaffolding.model;

public class CTPAuthProperties {
    private String wmioUsername;
    private String wmioGithubAccount;

    public CTPAuthProperties(String wmioUsername, String wmioGithubAccount) {
        this.wmioUsername = wmioUsername;
        this.wmioGithubAccount = wmioGithubAccount;
    }

    public String getWmioUsername() {
        return this.wmioUsername;
    }
    public String getWmioGithubAccount() {
        return this.wmioGithubAccount;
    }
}
