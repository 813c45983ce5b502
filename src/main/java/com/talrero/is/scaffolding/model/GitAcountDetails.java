/*
 * Carries two account names and, optionally, a Git username and token; ManifestData can hold one
 * of these next to a parsed manifest. Fields are set only through the constructors and never
 * change afterwards.
 */
package com.talrero.is.scaffolding.model;

public class GitAcountDetails {
    private String wmioUsername;
    private String gitUsername;
    private String gitToken;
    private String wmioGithubAccount;

    /**
     * Leaves all four fields null.
     */
    public GitAcountDetails(){
        super();
    }

    /**
     * Git username and token stay null with this constructor, so getGitUsername and getGitToken
     * return null.
     */
    public GitAcountDetails(String wmioUsername, String wmioGithubAccount) {
        super();
        this.wmioUsername = wmioUsername;
        this.wmioGithubAccount = wmioGithubAccount;
    }

    public GitAcountDetails(String wmioUsername, String wmioGithubAccount, String gitUsername, String gitToken) {
        super();
        this.gitUsername = gitUsername;
        this.gitToken = gitToken;
        this.wmioUsername = wmioUsername;
        this.wmioGithubAccount = wmioGithubAccount;
    }

    public String getWmioUsername() {
        return this.wmioUsername;
    }

    public String getGitUsername() {
        return this.gitUsername;
    }

    public String getGitToken() {
        return this.gitToken;
    }
    public String getWmioGithubAccount() {
        return this.wmioGithubAccount;
    }
}
