// Stand-in for the platform framework's IotSecSessionUser (module not available here).
package com.ai.bss.infrastructure.util;

import java.util.List;

public class IotSecSessionUser {

    private boolean isAdmin;

    private String userId;

    private String userName;

    private String orgId;

    private String accessToken;

    private String orgName;

    private List privObject;

    private List privOrg;

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public List getPrivObject() {
        return privObject;
    }

    public void setPrivObject(List privObject) {
        this.privObject = privObject;
    }

    public List getPrivOrg() {
        return privOrg;
    }

    public void setPrivOrg(List privOrg) {
        this.privOrg = privOrg;
    }
}
