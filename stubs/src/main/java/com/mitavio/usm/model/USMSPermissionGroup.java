package com.mitavio.usm.model;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the maker's USMSPermissionGroup (stubs/): the permissions of one group.
 */
public class USMSPermissionGroup implements Serializable {

    private String id;
    private List<USMSPermission> permissions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<USMSPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<USMSPermission> permissions) {
        this.permissions = permissions;
    }
}
