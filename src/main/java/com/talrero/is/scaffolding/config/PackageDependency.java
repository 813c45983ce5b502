/*
 * Describes a package that a scaffold depends on: a required, trimmed name, an optional version,
 * nested GitConfig and WpmConfig settings, and a project flag. The flat git and wpm accessors
 * delegate to the two nested objects. The setters create a missing nested object first, while the
 * getters read it directly and need it to be non-null. getConfigAsMap flattens the name, the
 * version and both nested maps into one ordered map.
 */
package com.talrero.is.scaffolding.config;

import com.talrero.is.util.IDataMap;
import com.talrero.is.util.MapUtil;
import com.wm.data.IData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class PackageDependency implements ScaffoldDependencyConfig {

    private String name;
    private String version;
    private GitConfig gitConfig;
    private WpmConfig wpmConfig;
	/**
	 * Reported by toString only. It is not copied by the copy constructor and is not part of
	 * equality or hashing.
	 */
	private boolean isProjectPackage;

    public PackageDependency() {
        this.gitConfig = new GitConfig();
        this.wpmConfig = new WpmConfig();
    }

    /**
     * The copy shares the other object's GitConfig and WpmConfig instances rather than duplicating
     * them, so a setter called on either object changes both. isProjectPackage is not carried
     * over.
     */
    public PackageDependency(PackageDependency other) {
        this(other.getName(), other.getVersion(), other.gitConfig, other.wpmConfig);
    }

    public PackageDependency(String name, String version) {
        this(name, version, new GitConfig(), new WpmConfig());
    }

    /**
     * Only the name is checked. The version and both configs may be null, though the git and wpm
     * getters and getConfigAsMap dereference the configs.
     */
    public PackageDependency(String name, String version, GitConfig gitConfig, WpmConfig wpmConfig) {
        if (name == null) {
            throw new IllegalArgumentException("Name must be provided for a package dependency.");
        }
        this.name = name.trim();
        this.version = version;
        this.gitConfig = gitConfig;
        this.wpmConfig = wpmConfig;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Unlike the constructor, this setter neither trims the name nor rejects null.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public GitConfig getGitConfig() {
        return this.gitConfig;
    }

    public void setGitConfig(GitConfig gitConfig) {
        this.gitConfig = gitConfig;
    }

    public WpmConfig getWpmConfig() {
        return this.wpmConfig;
    }

    public void setWpmConfig(WpmConfig wpmConfig) {
        this.wpmConfig = wpmConfig;
    }

    public boolean isProjectPackage() {
    	return this.isProjectPackage;
    }

    public void setProjectPackage(boolean projectPackage) {
    	this.isProjectPackage = projectPackage;
    }

    public String getGitServerName() {
        return this.gitConfig.getServerName();
    }

    public void setGitServerName(String gitServerName) {
        // Creating the object on demand lets the flat setters work after a constructor or
        // setGitConfig left it null. Every git and wpm setter below repeats this pattern.
        if (this.gitConfig == null) {
            this.gitConfig = new GitConfig();
        }
        this.gitConfig.setServerName(gitServerName);
    }

    public String getGitUrl() {
        return this.gitConfig.getUrl();
    }

    public void setGitUrl(String gitUrl) {
        if (this.gitConfig == null) {
            this.gitConfig = new GitConfig();
        }
        this.gitConfig.setUrl(gitUrl);
    }

    public String getGitUsername() {
        return this.gitConfig.getUsername();
    }

    public void setGitUsername(String gitUsername) {
        if (this.gitConfig == null) {
            this.gitConfig = new GitConfig();
        }
        this.gitConfig.setUsername(gitUsername);
    }

    public String getGitToken() {
        return this.gitConfig.getToken();
    }

    public void setGitToken(String gitToken) {
        if (this.gitConfig == null) {
            this.gitConfig = new GitConfig();
        }
        this.gitConfig.setToken(gitToken);
    }

    public String getGitDeployToken() {
        return this.gitConfig.getDeployToken();
    }

    public void setGitDeployToken(String gitDeployToken) {
        if (this.gitConfig == null) {
            this.gitConfig = new GitConfig();
        }
        this.gitConfig.setDeployToken(gitDeployToken);
    }

    public String getGitBranch() {
        return this.gitConfig.getBranch();
    }

    public String getGitVersion() {
    	// Prefers the branch and falls back to the tag only when the branch is null, so an empty
    	// branch string is still returned.
    	return this.gitConfig.getBranch() == null ? this.gitConfig.getTag() : this.gitConfig.getBranch();
    }

    public void setGitBranch(String gitBranch) {
        if (this.gitConfig == null) {
            this.gitConfig = new GitConfig();
        }
        this.gitConfig.setBranch(gitBranch);
    }

    public String getGitTag() {
        return this.gitConfig.getTag();
    }

    public void setGitTag(String gitTag) {
        if (this.gitConfig == null) {
            this.gitConfig = new GitConfig();
        }
        this.gitConfig.setTag(gitTag);
    }

    public String getWpmServer() {
        return this.wpmConfig.getServer();
    }

    public void setWpmServer(String wpmServer) {
        if (this.wpmConfig == null) {
            this.wpmConfig = new WpmConfig();
        }
        this.wpmConfig.setServer(wpmServer);
    }

    public String getWpmRegistry() {
        return this.wpmConfig.getRegistry();
    }

    public void setWpmRegistry(String wpmRegistry) {
        if (this.wpmConfig == null) {
            this.wpmConfig = new WpmConfig();
        }
        this.wpmConfig.setRegistry(wpmRegistry);
    }

    public String getWpmToken() {
        return this.wpmConfig.getToken();
    }

    public void setWpmToken(String wpmToken) {
        if (this.wpmConfig == null) {
            this.wpmConfig = new WpmConfig();
        }
        this.wpmConfig.setToken(wpmToken);
    }

    public String getWpmVersion() {
        return this.wpmConfig.getVersion();
    }

    public void setWpmVersion(String wpmVersion) {
        if (this.wpmConfig == null) {
            this.wpmConfig = new WpmConfig();
        }
        this.wpmConfig.setVersion(wpmVersion);
    }

    @Override
    public Map<String, Object> getConfigAsMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", this.name);
        // name is always written, while version appears only when MapUtil.isPresent accepts it.
        MapUtil.put(map, "version", this.version, MapUtil::isPresent);
        Map<String, Object> gitMap = this.gitConfig.getAsMap();
        // Nested entries are merged flat after name and version. putAll overwrites any earlier
        // entry with the same key, so the wpm map wins on a clash.
        map.putAll(gitMap);
        Map<String, Object> wpmMap = this.wpmConfig.getAsMap();
        map.putAll(wpmMap);
        return map;
    }

    @Override
    public IData getConfigAsIData() {
        return new IDataMap(getConfigAsMap()).getIData();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PackageDependency that = (PackageDependency) o;
        // The nested configs are compared by value through their own equals, not by identity.
        return Objects.equals(this.name, that.name)
                && Objects.equals(this.version, that.version)
                && Objects.equals(this.gitConfig, that.gitConfig)
                && Objects.equals(this.wpmConfig, that.wpmConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, gitConfig, wpmConfig);
    }

    @Override
    public String toString() {
        return "PackageDependency{" + "name='" + this.name + '\'' + ", version='" + this.version + '\''
                + ", gitConfig=" + this.gitConfig + ", wpmConfig=" + this.wpmConfig
                + ", isProjectPackage=" + this.isProjectPackage + '}';
    }
}
