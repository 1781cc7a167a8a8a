package com.mitavio.usm.model;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the maker's USMSOrgMutiPViewNode (stubs/): a node of a view under a parent node, none
 * for the root; children is filled in only by getViewTree.
 */
public class USMSOrgMutiPViewNode implements Serializable {

    private String id;
    private String viewId;
    private String parentId;
    private String name;
    private List<USMSOrgMutiPViewNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<USMSOrgMutiPViewNode> getChildren() {
        return children;
    }

    public void setChildren(List<USMSOrgMutiPViewNode> children) {
        this.children = children;
    }
}
