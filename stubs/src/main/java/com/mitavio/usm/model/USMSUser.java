package com.mitavio.usm.model;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the maker's USMSUser (stubs/): a user of USMS. PropertyType names the parts of a
 * user that a query may ask for.
 */
public class USMSUser implements Serializable {

    public enum PropertyType { PERMISSIONS, ROLES }

    private String loginName;
    private String password;
    private String email;
    private String orgId;
    private List<USMSPermission> permissions;
    private List<USMSRole> roles;

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public List<USMSPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<USMSPermission> permissions) {
        this.permissions = permissions;
    }

    public List<USMSRole> getRoles() {
        return roles;
    }

    public void setRoles(List<USMSRole> roles) {
        this.roles = roles;
    }
}
