package com.mitavio.usm.common;

import java.io.Serializable;

/**
 * Stand-in for the maker's USMSOrganizationViewWrapper (stubs/): the place of an organisation in a view.
 */
public class USMSOrganizationViewWrapper implements Serializable {

    private String id;
    private String orgId;
    private String orgNumber;
    private String viewId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }
}
