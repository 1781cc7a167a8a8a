package com.mitavio.usm.model;

import java.io.Serializable;

/**
 * Stand-in for the maker's USMSPermission (stubs/): a permission of the module, in a group.
 */
public class USMSPermission implements Serializable {

    private String pid;
    private String name;
    private String groupId;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
