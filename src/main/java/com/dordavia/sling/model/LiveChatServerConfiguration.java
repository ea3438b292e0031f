/*
 * Carries five connection strings (API key, app id, database URL, project id and xApiKey) as a
 * plain bean. Setters store each value and getters return it unchanged without checks, so a value
 * that was never set reads as null.
 */
package com.dordavia.sling.model;

public class LiveChatServerConfiguration {

    String apiKey;
    String appId;
    String dbUrl;
    String projectId;
    String xApiKey;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getxApiKey() {
        return xApiKey;
    }

    public void setxApiKey(String xApiKey) {
        this.xApiKey = xApiKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
