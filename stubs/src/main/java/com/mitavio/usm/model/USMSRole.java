package com.mitavio.usm.model;

import java.io.Serializable;

/**
 * Stand-in for the maker's USMSRole (stubs/): a role that a user may be given.
 */
public class USMSRole implements Serializable {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
