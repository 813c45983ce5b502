/*
 * Holds the Git source settings of a package dependency: server name, URL, username, two tokens,
 * branch and tag. Values arrive through the field constructor, through setters, or from a map read
 * by MapUtil using keys such as gitServerName. getAsMap writes them back under those same keys, so
 * its output can feed the map constructor again. Equality, hashing and toString cover all seven
 * fields.
 */
package com.talrero.is.scaffolding.config;

import com.talrero.is.util.MapUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class GitConfig {

    private String serverName;
    private String url;
    private String username;
    private String token;
    private String deployToken;
    private String branch;
    private String tag;

    /**
     * Stores each argument as given, with no checks; any of them may be null.
     */
    public GitConfig(String serverName, String url, String username, String token, String deployToken, String branch,
            String tag) {
        this.serverName = serverName;
        this.url = url;
        this.username = username;
        this.token = token;
        this.deployToken = deployToken;
        this.branch = branch;
        this.tag = tag;
    }

    /**
     * No key is required. A missing key leaves the field with whatever MapUtil.getString returns
     * for it.
     */
    public GitConfig(Map<String, Object> map) {
        this.serverName = MapUtil.getString(map, "gitServerName");
        this.url = MapUtil.getString(map, "gitUrl");
        this.username = MapUtil.getString(map, "gitUsername");
        this.token = MapUtil.getString(map, "gitToken");
        this.deployToken = MapUtil.getString(map, "gitDeployToken");
        this.branch = MapUtil.getString(map, "gitBranch");
        this.tag = MapUtil.getString(map, "gitTag");
    }

    /**
     * All seven fields start as null.
     */
    public GitConfig() {
        this(null, null, null, null, null, null, null);
    }

    public String getServerName() {
        return this.serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDeployToken() {
        return this.deployToken;
    }

    public void setDeployToken(String deployToken) {
        this.deployToken = deployToken;
    }

    public String getBranch() {
        return this.branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Entries keep this fixed order. A field is written only when MapUtil.isPresent accepts its
     * value, so the map may hold fewer than seven keys.
     */
    public Map<String, Object> getAsMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        MapUtil.put(map, "gitServerName", this.serverName, MapUtil::isPresent);
        MapUtil.put(map, "gitUrl", this.url, MapUtil::isPresent);
        MapUtil.put(map, "gitUsername", this.username, MapUtil::isPresent);
        MapUtil.put(map, "gitToken", this.token, MapUtil::isPresent);
        MapUtil.put(map, "gitDeployToken", this.deployToken, MapUtil::isPresent);
        MapUtil.put(map, "gitBranch", this.branch, MapUtil::isPresent);
        MapUtil.put(map, "gitTag", this.tag, MapUtil::isPresent);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GitConfig gitConfig = (GitConfig) o;
        // Every field takes part in equality, the token and deploy token included, so two configs
        // that differ only in a credential are not equal.
        return Objects.equals(this.serverName, gitConfig.serverName)
                && Objects.equals(this.url, gitConfig.url)
                && Objects.equals(this.username, gitConfig.username)
                && Objects.equals(this.token, gitConfig.token)
                && Objects.equals(this.deployToken, gitConfig.deployToken)
                && Objects.equals(this.branch, gitConfig.branch)
                && Objects.equals(this.tag, gitConfig.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverName, url, username, token, deployToken, branch, tag);
    }

    @Override
    public String toString() {
        return "GitConfig{" +
                "serverName='" + this.serverName + '\'' +
                ", url='" + this.url + '\'' +
                ", username='" + this.username + '\'' +
                ", token='" + this.token + '\'' +
                ", deployToken='" + this.deployToken + '\'' +
                ", branch='" + this.branch + '\'' +
                ", tag='" + this.tag + '\'' +
                '}';
    }
}
