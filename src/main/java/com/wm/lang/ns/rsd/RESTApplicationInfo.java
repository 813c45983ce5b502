/*
 * Holds the descriptive information of an API as nine independent strings, each with a getter and
 * setter. No field depends on another and none is checked, so any may be null. Contact and licence
 * details are stored as separate strings, not nested objects.
 */
package com.wm.lang.ns.rsd;

/**
 * The API information of a REST descriptor: title, description, version, terms, contact and licence.
 */
public class RESTApplicationInfo {

    private String title;
    private String description;
    /**
     * The API's own version, distinct from any specification version.
     */
    private String appVersion;
    /**
     * Free text or a link, stored without checks.
     */
    private String termsOfService;
    private String contactName;
    /**
     * Stored as given; no address format is checked.
     */
    private String contactEmail;
    private String contactUrl;
    /**
     * The licence name and URL are held side by side, and either may be set without the other.
     */
    private String licenseName;
    private String licenseUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getTermsOfService() {
        return termsOfService;
    }

    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }
}
